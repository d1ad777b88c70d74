/*
 * The root screen class: a main-thread handler that sends FEED_UPDATE messages to onFeedUpdate and
 * all others to handleMessage, and drops both while there is no view. Messages and trade-server
 * replies each pass through a short chain of overridable methods. The fragment is a feed listener
 * of AppData only between onResume and onPause.
 */
package base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.telvezo.nstd.msg.MsgBase;

import java.util.ArrayList;
import java.util.List;

import data.AppData;
import feed.FeedItem;

/**
 * The base of the screens: a main-thread handler that hands messages to handleMessage while the
 * view exists, feed batches (message FEED_UPDATE) to onFeedUpdate, and the feed while resumed.
 */
public class BaseFragment2 extends Fragment {

	/**
	 * Every other message code sent to these handlers, such as 201, 1001 or 1009 to 1011, must
	 * differ from this one.
	 */
	public static final int FEED_UPDATE = 756934658;

	protected List<String> codes = new ArrayList<String>();

	/**
	 * The handler is bound to the main looper, so messages sent from worker threads are handled on
	 * the main thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive before onCreateView or after onDestroyView are dropped, not
			// queued.
			if (getView() == null) {
				return;
			}
			if (msg.what == FEED_UPDATE) {
				// The message's obj must be the List<FeedItem> of the batch; anything else fails
				// in the cast or in the listener.
				onFeedUpdate((List<FeedItem>) msg.obj);
			} else {
				// The qualified call reaches the fragment's method, not the Handler's own
				// handleMessage being overridden here.
				BaseFragment2.this.handleMessage(msg);
			}
		}
	};
	/** The same handler, by the name some screens use. */
	public Handler pageHandler = handler;

	public void handleMessage(Message msg) {
		// This calls the Message overload of onMessageReceived; the MsgBase overload below is a
		// separate method.
		onMessageReceived(msg);
	}

	public void onMessageReceived(Message msg) {
	}

	/** A reply or push of the trade server, from MessageRouter on the main thread. */
	public void onMessage(MsgBase m) {
		// The chain goes onMsgResponse, then onMessageReceived(MsgBase).
		onMsgResponse(m);
	}

	protected void onMsgResponse(MsgBase m) {
		onMessageReceived(m);
	}

	public void onMessageReceived(MsgBase m) {
	}

	/** A refresh asked for by the menu's refresh button; event names what asked. */
	public void refresh(String event) {
	}

	public void onFeedUpdate(List<FeedItem> items) {
		onListLoaded(items);
	}

	public void onListLoaded(List<FeedItem> items) {
	}

	/** The back key, while this is the screen shown; true when it was handled here. */
	public boolean onBackPressed() {
		return false;
	}

	/** The quote screen's search bar was shown or hidden. */
	public void onSearchToggled() {
	}

	public void onSearchBarChanged() {
		onSearchToggled();
	}

	public void onSearchPopupToggled() {
		onSearchToggled();
	}

	/** Loads again, e.g. the index bar. */
	public void refresh() {
		// A subclass's own refresh(), such as IndexBarFragment's, overrides this and never reaches
		// refresh(String).
		refresh("refresh");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts only while resumed; with QuotePagerAdapter's behaviour, only the
		// pager's visible page gets feed pushes.
		AppData.addFeedListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppData.removeFeedListener(this);
	}
}
