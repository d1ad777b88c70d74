/*
 * Adds to BaseFragment2 a host MainActivity, chains of overridable callbacks, subscriptions and a
 * stock-info lookup. Messages, feed batches, stock-info replies, back keys and order events each
 * pass through a fixed chain of methods ending in an empty one. A screen overrides whichever name
 * it uses, and overriding an earlier link without calling super cuts off the later ones.
 * Stock-info requests are numbered so that only the reply to the latest one is delivered.
 */
package base;

import android.content.Context;
import android.os.Message;
import android.view.Menu;
import android.text.TextUtils;

import com.etnet.android.MainActivity;
import com.etnet.global.MQS;

import java.util.ArrayList;
import java.util.List;

import data.AppData;
import feed.FeedItem;
import stock.StockInfo;
import tradeevent.TradeEvent;

/**
 * The base of the quote, ticket, order and notify screens: the page of a pager that gets the
 * screen's feed, the screen's own feed subscription, and the back key through the host activity.
 */
public class BaseFragment extends BaseFragment2 {

	protected BaseFragment2 currentPageFragment, currentPage;
	protected MainActivity host;
	/** The last stock-info request; the answer of an earlier one is dropped. */
	private int stockRequest;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The fragment must be attached to a MainActivity; any other host makes this cast throw.
		host = (MainActivity) context;
	}

	@Override
	public void handleMessage(Message msg) {
		// This takes over BaseFragment2's handleMessage, so onMessageReceived(Message) is not
		// reached here and screens of this type override onMessage instead.
		onMessage(msg);
	}

	public void onMessage(Message msg) {
	}

	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		// The chain goes onFeedData, then onQuotesReceived, then onQuoteListUpdated;
		// BaseFragment2's onListLoaded is not called on this path.
		onFeedData(items);
	}

	public void onFeedData(List<FeedItem> items) {
		onQuotesReceived(items);
	}

	public void onQuotesReceived(List<FeedItem> items) {
		onQuoteListUpdated(items);
	}

	public void onQuoteListUpdated(List<FeedItem> items) {
	}

	/** The back key while this screen is the host's back handler; true when consumed. */
	public boolean onBackPressed() {
		// Returns false by default, so MainActivity goes on with its default back handling.
		return onBackKey();
	}

	public boolean onBackKey() {
		return false;
	}

	/** Subscribes the codes' fields: mode "2" pushes a batch every feed interval, "1" sends one. */
	public void subscribe(List<String> codes, List<String> fields, String mode) {
		// The lists are joined on the caller's thread so the worker only sees strings; any mode
		// but "2" is sent as false.
		final String codeList = TextUtils.join(",", codes), fieldList = TextUtils.join(",", fields);
		MQS.executor.execute(() -> AppData.subscribe(codeList, fieldList, mode.equals("2")));
	}

	public void unsubscribe(List<String> codes, List<String> fields) {
		// Unlike subscribe, this runs on the caller's thread.
		AppData.unsubscribe(TextUtils.join(",", codes));
	}

	/**
	 * Fetches the stock data of the codes (the quote server's codes) off the main thread and hands
	 * the stocks found to onStockInfoReceived on the main thread, also while this has no view. The
	 * reply always carries the trading data, whatever fields ask; the flag is not used.
	 */
	public void searchStock(List<String> codes, List<String> fields, boolean refresh) {
		// Each call takes a new number; the reply is delivered only if no later search or reset
		// has raised the counter. For example, call 3 replying after call 4 has started sees 3 !=
		// 4 and is dropped.
		final int request = ++stockRequest;
		// The codes are copied so changes the caller makes to its list after this call do not
		// reach the worker.
		final List<String> keys = new ArrayList<String>(codes);
		MQS.executor.execute(() -> {
			final ArrayList<StockInfo> found = AppData.requestStockInfo(keys);
			// post runs the Runnable on the main looper without passing through the handler's
			// handleMessage, so the no-view check there does not apply; the counter is read on the
			// main thread.
			handler.post(() -> {
				if (request == stockRequest) {
					onStockInfoReceived(found);
				}
			});
		});
	}

	/** Drops the answer of the stock-info request still on its way. */
	public void resetStockSearch(List<String> codes, List<String> fields) {
		// Raising the counter makes the pending reply's number stale, so it is dropped when it
		// arrives.
		stockRequest++;
	}

	/** The answer of a stock-info request, handed on under the names the screens override. */
	public void onStockInfoReceived(ArrayList<StockInfo> stocks) {
		// The chain goes onStockList, then onStockInfoUpdate, then onAccountsLoaded.
		onStockList(stocks);
	}

	public void onStockList(ArrayList<StockInfo> stocks) {
		onStockInfoUpdate(stocks);
	}

	public void onStockInfoUpdate(ArrayList<StockInfo> stocks) {
		onAccountsLoaded(stocks);
	}

	public void onAccountsLoaded(ArrayList<StockInfo> stocks) {
	}

	/** An order this screen opened was placed: the screen refreshes. */
	public void onFragmentReady() {
	}

	/** Called by a screen's onCreateView before it inflates its layout. */
	public void prepareView() {
	}

	/** The host's options menu was made. */
	public void onMenuCreated(Menu menu) {
	}

	/** A raw reply of the trade server for this screen. */
	public void handleTradeResponse(TradeEvent event) {
	}

	/** The screen is shown afresh. */
	public void onReset() {
	}

	public void onOrderComplete() {
		// A finished order and cleared data both lead to the same refresh hook.
		onFragmentReady();
	}

	public void onDataCleared() {
		onFragmentReady();
	}

	/** Whether the screen subscribes its codes' quotes again each time it is shown. */
	protected boolean autoSubscribe;

	/** Binds the screen's views (a screen that has them calls it from onCreateView). */
	protected void initView() {
	}

	/** Clears the stock the screen shows. */
	public void clearStock() {
	}
}
