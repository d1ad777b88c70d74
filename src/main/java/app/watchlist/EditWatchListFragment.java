/*
 * Shows the saved watch list as a list of quote rows that can be reordered and deleted, and writes
 * changes back through MQS.saveWatchList when editing finishes. Codes are copied from
 * MQS.editWatchList into watchCodes, which drops, delete icons, row clicks and saving all index.
 * The adapter keeps its own copy, which setItems brings back in line. onResume and refresh show
 * the loading view and start FetchCodesThread, which stores request results. Each feed batch runs
 * QuoteUpdateTask on MQS.executor, which updates quotes in place and sends message 1;
 * handleMessage then redraws the list, shows it and sets the update time.
 */
package app.watchlist;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.etnet.android.MenuFragment;
import com.etnet.components.TouchInterceptor;
import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.BaseFragment2;
import data.AppData;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;
import model.StockQuote;
import ui.ColorUtil;
import util.NameTextUtil;

/**
 * initViews registers this fragment as the click listener of the edit and finish buttons of both
 * toolbars, and onClick tells them apart by view id.
 */
public class EditWatchListFragment extends BaseFragment2 implements View.OnClickListener{
	private LinearLayout loadingLayout;
	private View rootView;
	private TouchInterceptor listView;
	private EditWatchAdapter adapter;
	/**
	 * Maps each code to its StockQuote, filled by loadWatchList. QuoteUpdateTask changes those
	 * quotes in place and getView reads them, so rows show new values only after
	 * notifyDataSetChanged.
	 */
	Map<String, Object> quotes = new HashMap<String, Object>();
	private final int listType = 1;
	private String quoteTitle="";
	private String refreshTip;
	/**
	 * Result of AppData.requestQuotes, written by FetchCodesThread and passed to
	 * NameTextUtil.setUpdateTime in handleMessage.
	 */
	private String[] codeResults = new String[2];
	TransTextView timeView;
	/**
	 * Moves the code at from to index to in watchCodes, then copies the list into the adapter. The
	 * removal happens first, so to is read against the shorter list. With [A,B,C], drop(0,2)
	 * leaves [B,C]; 2 is not below size 2, so A is appended, giving [B,C,A]. drop(2,0) gives
	 * [C,A,B].
	 */
	private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
	    public void drop(int from, int to) {
			if (from == to) {
				return;
			}
			modified = true;
			String item = watchCodes.get(from);
			watchCodes.remove(from);
			if (to < watchCodes.size()) {
				watchCodes.add(to, item);
			} else {
				watchCodes.add(item);
			}
			adapter.setItems(watchCodes);
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Set by drops and deletes and cleared when edit mode starts or a save runs; the finish button
	 * saves only while it is true.
	 */
	private boolean modified = false;
	
	public EditWatchListFragment() {
		super();
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(com.telvezo.ssplus.android.R.layout.recent_search_layout, null);
		loadWatchList();	
        initViews();
		return rootView;
	}
	/**
	 * Working list of codes in display order; the adapter's list has to stay in this same order,
	 * since row positions index this list.
	 */
	public List<String> watchCodes = new ArrayList<String>();
	/**
	 * Load the Watch List Codes
	 */
	private void loadWatchList() {
		// Edits go to this fragment's list; MQS.editWatchList is not changed until saveWatchList
		// runs on finish. A new view starts again from the saved list. Each code gets its quote
		// here on the UI thread, so the threads only read the map.
		watchCodes.clear();
		watchCodes.addAll(MQS.editWatchList);
		NameTextUtil.loadQuotes(watchCodes, quotes);
	}
	
	
	/**
	 * Initialize all Views
	 */
	private void initViews() {
		
		// Each new view starts out of edit mode with nothing changed, so rows hide their delete
		// and drag icons until the edit button is pressed.
		WatchListToolbar.editing = false;
		modified = false;
		/** Refresh Timer **/
		timeView = (TransTextView) rootView.findViewById(R.id.time);
		refreshTip = MQS.resources.getString(com.telvezo.ssplus.android.R.string.tip_submenu_refresh);
		quoteTitle = MQS.resources.getString(com.telvezo.ssplus.android.R.string.ashare_right_list_quote);
		/** Loading Layout **/
		loadingLayout = (LinearLayout) rootView
				.findViewById(com.telvezo.ssplus.android.R.id.fullscreen_loading_style);
		/** Watch List **/
		listView = (TouchInterceptor) rootView
				.findViewById(com.telvezo.ssplus.android.R.id.listView);
		// The list stays hidden behind the loading view until handleMessage gets message 1.
		setLoadingState(false);
		adapter = new EditWatchAdapter();
		listView.setAdapter(adapter);
		listView.setDropListener(dropListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are not opened while the list is in edit mode
				if(parent.getChildAt(0)!=null&&parent.getChildAt(0).findViewById(com.telvezo.ssplus.android.R.id.drag_icon).getVisibility() == View.VISIBLE) {
					return;
				}
				// position indexes watchCodes, which is kept in the same order as the adapter
				// items.
				MQS.selectedCode = watchCodes.get(position);
				MQS.codeChanged = true;	
				MQS.lastMenu = MQS.getCurrentMenu();
				MenuFragment.switchMenu(22);
			}
		});
		// Each toolbar button is wired only when its static reference is not null.
		if(TabletWatchListToolbar.editButton != null){
        	TabletWatchListToolbar.editButton.setOnClickListener(this);
        }
        if(TabletWatchListToolbar.finishButton != null)
        {
        	TabletWatchListToolbar.finishButton.setOnClickListener(this);
        }
        if(TabletWatchListToolbar.refreshIcon != null)
        	TabletWatchListToolbar.refreshIcon.setVisibility(View.GONE);
        /** Watch List Modify **/
		if(WatchListToolbar.editButton != null)
			WatchListToolbar.editButton.setOnClickListener(this);
		if(WatchListToolbar.finishButton != null)
			WatchListToolbar.finishButton.setOnClickListener(this);
		
	
	}

	/**
	 * Update all Quotes
	 */
	private void refreshQuotes() {
		// Each code is put in front of the string built so far, so codes come out in reverse with
		// a trailing comma: [A,B] builds "A," and then "B,A,".
		String codeList = "";
		for (String item : watchCodes) {
			codeList = item + "," + codeList;
		}
		// An empty list needs no request; message 1 makes handleMessage replace the loading view
		// with the empty list.
		if(watchCodes.isEmpty()){
			handler.sendEmptyMessage(1);
		}else{
			// The thread sends no message itself; in this class message 1 comes only from the
			// empty case above and from QuoteUpdateTask.
			new FetchCodesThread(codeList).start();
		}
	}
	
	/**
	 * Set the Loading State
	 * 
	 * @param state
	 *            <code>true</code> to show the data,
	 *            <code>false</code> to show the loading bar
	 */
	
	private void setLoadingState(boolean state) {
		if (state) {
			timeView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			timeView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		refreshQuotes();
	}
	
	/**
	 * Runs on MQS.executor. The setters copy the codes and feed items, so later changes to
	 * watchCodes do not alter the list being walked. Only FeedGroups with a positive count are
	 * read. An entry is applied only if its code is not empty, is among the copied codes and
	 * already has a StockQuote in quotes; that quote is updated in place by
	 * NameTextUtil.updateQuote. Message 1 is sent even when nothing matched.
	 */
	class QuoteUpdateTask implements Runnable {
    	
    	private List<String> codes;
    	
    	private List<FeedItem> quoteList;
    	
    	public void setCodes(List<String> codes) {
    		this.codes = new ArrayList<String>(codes);
		}
    	
    	public void setQuoteList(List<FeedItem> quoteList) {
    		this.quoteList = new ArrayList<FeedItem>(quoteList);
		}
    	
    	public void run() {
    		for (FeedItem item : quoteList) {
				if (item instanceof FeedGroup) {
					FeedGroup group = (FeedGroup) item;
					int count = group.getCount();
					if(count > 0) {
						for (FeedEntry entry : group.getEntries()) {
							String quoteCode = entry.getCode();
							Map<String, Object> quote = entry.getFields();
							
							if (quoteCode != null && !"".equals(quoteCode) && codes.contains(quoteCode)) {
								StockQuote old = (StockQuote) quotes.get(quoteCode);
								if (old != null) {
									NameTextUtil.updateQuote(quoteCode, old, quote);
								}
							}
						}
					}
				}
    		}
    		handler.sendEmptyMessage(1);
    	}
    	
    }


    @Override
	public void refresh(String event) {		
		super.refresh(event);
		// Showing the loading view first leaves the list GONE, so handleMessage shows it again on
		// the next message 1.
		setLoadingState(false);
		refreshQuotes();
    }

	/**
	 * Stores the request result in codeResults, which handleMessage passes to setUpdateTime;
	 * loadWatchList has already filled the codes' quotes.
	 */
	class FetchCodesThread extends Thread {
		String codeList;
		public FetchCodesThread(String codeList) {
			this.codeList = codeList;
		}
		public void run() {
			super.run();
			codeResults = AppData.requestQuotes(quoteTitle, codeList);
		}
	}


	@Override
	public void handleMessage(Message msg) {
		// Copies watchCodes into the adapter and redraws. The loading view is switched off only
		// while the list is still hidden.
		if (msg.what == 1) {
			adapter.setItems(watchCodes);
			adapter.notifyDataSetChanged();
			if (listView.getVisibility() == View.GONE) {
				setLoadingState(true);
			}			
			NameTextUtil.setUpdateTime(codeResults,timeView, refreshTip);
		} 
		
	}
	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		// Builds a new task for each batch, with copies of watchCodes and the items taken at this
		// moment.
		QuoteUpdateTask update = new QuoteUpdateTask();
		update.setCodes(watchCodes);
		update.setQuoteList(items);	    		
		MQS.executor.execute(update);
	}
	/**
	 * Keeps its own list of codes, which setItems clears and refills from watchCodes. A delete
	 * removes the same index from both lists, so they stay aligned until the next setItems.
	 */
	class EditWatchAdapter extends BaseAdapter {
		private List<String> items = new ArrayList<String>();

		public void setItems(List<String> codes) {
			items.clear();
			items.addAll(codes);
		}

		

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			EditViewHolder viewHolder;
			// A row is inflated and its views are cached in an EditViewHolder tag only when no
			// recycled view is given; a reused row reads its holder back.
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.context).inflate(com.telvezo.ssplus.android.R.layout.watch_list_adapter_layout, null);

				viewHolder = new EditViewHolder();
				viewHolder.stockLayout = (LinearLayout) convertView.findViewById(com.telvezo.ssplus.android.R.id.stock);
				viewHolder.deleteIcon = (ImageView) convertView.findViewById(com.telvezo.ssplus.android.R.id.delete_icon);
				viewHolder.codeView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.R.id.code);
				viewHolder.arrowView = (ImageView) convertView.findViewById(com.telvezo.ssplus.android.R.id.arrow_img);
				viewHolder.nominalView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.R.id.nominal);
				viewHolder.nameView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.R.id.name);
				viewHolder.changeView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.R.id.change);
				viewHolder.changePerView = (TransTextView) convertView.findViewById(com.telvezo.ssplus.android.R.id.change_per);
				viewHolder.dragIcon = (ImageView) convertView.findViewById(com.telvezo.ssplus.android.R.id.drag_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (EditViewHolder) convertView.getTag();
			}
			final String item = items.get(position);
			StockQuote data = (StockQuote) quotes.get(item);
			// A row is filled only when its code has a quote in the map.
			if(data != null){
	

				// A null or empty code shows as empty; otherwise every "SH." is removed, so
				// "SH.ABC" shows as "ABC".
				String displayCode = (data.getCode() == null || data.getCode() .equals("")) ? "" : data.getCode().replace("SH.", "");
				viewHolder.codeView.setText(displayCode);
				// English puts a space between market and name; other languages join them
				// directly.
				if(MQS.isLanguage("en")){
					viewHolder.nameView.setText(data.getMarket() + " " + data.getName());	
				}else{
					viewHolder.nameView.setText(data.getMarket()  + data.getName());	
				}
	
				viewHolder.nominalView.setText(data.getNominal());
				viewHolder.changeView.setText(data.getChange());
				// A non-empty percentage is wrapped in brackets, so "1.5%" shows as "(1.5%)".
				if(data.getChangePercent().equals("")){
					viewHolder.changePerView.setText("");	
				}else{
					viewHolder.changePerView.setText("(" + data.getChangePercent() + ")");
				}
				// With no change, the price is black and the arrow is hidden. Otherwise the
				// change, with any "+" removed ("+0.5" becomes "0.5"), gets its text colour, arrow
				// image and arrow visibility from ColorUtil.
				if(data.getChange() == null || data.getChange().equals("")){
					viewHolder.nominalView.setTextColor(Color.BLACK);	
					viewHolder.arrowView.setVisibility(View.INVISIBLE);
				}else{
					// [0] text color, [1] arrow background, [2] arrow visibility
					int[] colors = ColorUtil.getChangeColors(MQS.context, data.getChange().replace("+",""), com.telvezo.ssplus.android.R.color.black);
					viewHolder.nominalView.setTextColor(colors[0]);
					viewHolder.changeView.setTextColor(colors[0]);
					viewHolder.changePerView.setTextColor(colors[0]);	
					viewHolder.arrowView.setBackgroundResource(colors[1]);
					viewHolder.arrowView.setVisibility(colors[2]);

				}
			
				
				// This call runs after the arrow is set up above, so whatever it sets on arrowView
				// takes effect over that.
				NameTextUtil.setStatusIcon(data.getStatus(), viewHolder.arrowView);
				// The edit icons follow the static editing flag of either toolbar, read when the
				// row is drawn; this is why onClick redraws the adapter after changing the flag.
				if (WatchListToolbar.editing || TabletWatchListToolbar.editing) {
					viewHolder.deleteIcon.setVisibility(View.VISIBLE);
					viewHolder.dragIcon.setVisibility(View.VISIBLE);
					// The listener keeps the position this row had when it was drawn. It removes
					// that index from watchCodes and from the adapter's list so both stay aligned,
					// and marks the list as changed so finishing saves it.
					viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							watchCodes.remove(position);
							items.remove(position);
							adapter.notifyDataSetChanged();
							modified = true;
						}
					});
				} else {
					viewHolder.deleteIcon.setVisibility(View.GONE);
					viewHolder.dragIcon.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	private class EditViewHolder {
		LinearLayout stockLayout;
		ImageView deleteIcon;
		TransTextView codeView;
		TransTextView nameView;
		ImageView arrowView;
		TransTextView nominalView;
		TransTextView changeView;
		TransTextView changePerView;
		ImageView dragIcon;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tablet in landscape uses the tablet toolbar; otherwise the phone toolbar is used.
		// Starting edit mode clears modified, so only changes made after this point cause a save.
		case com.telvezo.ssplus.android.R.id.edit_mywatch:
			if(MQS.isTablet && MQS.isLandscape()){
				TabletWatchListToolbar.setEditing(true,true);
			}else{
				WatchListToolbar.setEditing(true);
			}
			
			modified = false;
			break;
		case com.telvezo.ssplus.android.R.id.edit_finish:
			if(MQS.isTablet && MQS.isLandscape()){
				TabletWatchListToolbar.setEditing(false,true);
			}else{
				WatchListToolbar.setEditing(false);
			}
			
			// watchCodes is saved only after a drop or delete; if that left the list empty,
			// message 10003 is also sent.
			if (modified) {
				MQS.saveWatchList(watchCodes, true);
				modified = false;
				if (watchCodes.size() <= 0) {
					handler.sendEmptyMessage(10003);
				}
			}
			break;
		// Other ids return before the adapter is resynced.
		default:
			return;

		}
		// Resyncs and redraws so every row picks up the new editing flag.
		adapter.setItems(watchCodes);
		adapter.notifyDataSetChanged();
	}

}
