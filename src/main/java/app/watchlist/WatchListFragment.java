/*
 * Shows the saved watch list as a read-only list of quote rows; tapping a row selects that code
 * and switches menu. loadWatchList copies MQS.watchList into codes and builds a new quotes map,
 * and initViews leaves the list hidden behind the loading view. onResume and refresh start
 * FetchCodesThread, which stores request results in codeResults. Each feed batch runs
 * QuoteUpdateTask on MQS.executor, which updates quotes in place and sends message 1;
 * handleMessage then copies codes into the adapter, shows the list and sets the update time.
 * onDestroyView drops the view references and the map, and the next view rebuilds them.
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

public class WatchListFragment extends BaseFragment2 {

	private LinearLayout loadingLayout;
	private View rootView;
	private TouchInterceptor listView;
	private WatchAdapter adapter;
	/**
	 * Replaced by loadWatchList each time a view is made and set to null in onDestroyView.
	 */
	Map<String, Object> quotes = new HashMap<String, Object>();
	private final int listType = 1;
	/**
	 * Result of AppData.requestQuotes, written by FetchCodesThread and passed to
	 * NameTextUtil.setUpdateTime in handleMessage.
	 */
	private String[] codeResults = new String[2];
	private String refreshTip="";
	TransTextView timeView;
	private String quoteTitle="";
	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(com.telvezo.ssplus.android.R.layout.recent_search_layout, null);
		loadWatchList();	
        initViews();
		return rootView;
	}
	/**
	 * The next onCreateView rebuilds all of these through loadWatchList and initViews.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		loadingLayout = null;
		adapter = null;
		rootView = null;
		listView = null;
		quotes = null;
			
	}


	
	/**
	 * Load the Watch List Codes
	 */
	private void loadWatchList() {
		// Appends MQS.watchList to codes, which every other method in this class reads, and gives
		// each code its quote here on the UI thread, before any feed batch can list it; the
		// threads then only read the map. A view made again starts a new list and map.
		codes.clear();
		quotes = new HashMap<String, Object>();
		codes.addAll(MQS.watchList);
		NameTextUtil.loadQuotes(codes, quotes);
	}
	
	
	/**
	 * Initialize all Views
	 */
	private void initViews() {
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
		// The list stays hidden until handleMessage gets message 1.
		setLoadingState(false);
		adapter = new WatchAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position is looked up in codes, which is copied into the adapter's
				// list on each message 1.
				MQS.selectedCode = codes.get(position);
				MQS.codeChanged = true;	
				MQS.lastMenu = MQS.getCurrentMenu();
				MenuFragment.switchMenu(22);	
			}
		});
	
	}

	/**
	 * Update all Quotes
	 */
	private void refreshQuotes() {
		// Each code is put in front of the string built so far, so [A,B] gives "B,A,".
		String codeList = "";
		for (String item : codes) {
			codeList = item + "," + codeList;
		}
		// With no codes, nothing is requested and the empty list is shown at once, with no message
		// 1, so the update time is not set.
		if(codeList.equals("")){
			setLoadingState(true);
		}else{
			// The thread sends no message; in this class message 1 comes only from
			// QuoteUpdateTask.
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
	 * Runs on MQS.executor over copies of the codes and feed list, and the map of the view it was
	 * made for. It only updates quotes already loaded into the map, then always posts message 1.
	 */
	class QuoteUpdateTask implements Runnable {
    	
    	private List<String> codes;
    	
    	private List<FeedItem> quoteList;
    	
    	/**
    	 * Taken when onFeedUpdate builds the task, so when onDestroyView later sets the field to
    	 * null, run still has a map.
    	 */
    	private Map<String, Object> quotes = WatchListFragment.this.quotes;
    	
    	public void setCodes(List<String> codes) {
    		this.codes = new ArrayList<String>(codes);
		}
    	
    	public void setQuoteList(List<FeedItem> quoteList) {
    		this.quoteList = new ArrayList<FeedItem>(quoteList);
		}
    	
    	/**
    	 * Only FeedGroups with a positive count are read; other FeedItem kinds are ignored, and so
    	 * are entries whose code is null, empty or not among the copied codes.
    	 */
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
		// message 1.
		setLoadingState(false);
		refreshQuotes();
    }

	/**
	 * Stores the request result in codeResults for handleMessage; loadWatchList has already
	 * loaded the codes' quotes into the map.
	 */
	class FetchCodesThread extends Thread {
		String codeList;
		
		public FetchCodesThread(String codeList) {
			this.codeList = codeList;
		}
		
		public void run() {
			super.run();
			codeResults = AppData.requestQuotes(quoteTitle,codeList);
		}
	}


	@Override
	public void handleMessage(Message msg) {

		// Copies codes into the adapter and redraws. The loading view is switched off only while
		// the list is still hidden.
		if (msg.what == 1) {
			adapter.setItems(codes);
			adapter.notifyDataSetChanged();
			if (listView.getVisibility() == View.GONE) {
				setLoadingState(true);
			}			
			NameTextUtil.setUpdateTime(codeResults,timeView, refreshTip);
		} 

		
	}

	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		// Builds a new task for each batch, with copies of codes and the items taken now.
		QuoteUpdateTask update = new QuoteUpdateTask();
		update.setCodes(codes);
		update.setQuoteList(items);	    		
		MQS.executor.execute(update);
	}
	

	/**
	 * setItems swaps in a new copy, so changes to codes show only after the next message 1. Each
	 * item id is the hash of its code.
	 */
	class WatchAdapter extends BaseAdapter {

		List<String> items = new ArrayList<String>();

		public void setItems(List<String> codes) {
			items = new ArrayList<String>(codes);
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
			return items.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WatchViewHolder viewHolder;

			// A row is inflated and given a WatchViewHolder tag only when no recycled view is
			// given.
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.context).inflate(
						com.telvezo.ssplus.android.R.layout.watch_list_adapter_layout, null);
				viewHolder = new WatchViewHolder();

				viewHolder.stockLayout = (LinearLayout) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.stock);
				viewHolder.codeView = (TransTextView) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.code);
				viewHolder.arrowView = (ImageView) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.arrow_img);
				viewHolder.nominalView = (TransTextView) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.nominal);
				viewHolder.nameView = (TransTextView) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.name);
				viewHolder.changeView = (TransTextView) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.change);
				viewHolder.changePerView = (TransTextView) convertView
						.findViewById(com.telvezo.ssplus.android.R.id.change_per);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (WatchViewHolder) convertView.getTag();
			}

			String item = items.get(position);
			// The quote is used without a null check, so every code placed in items needs an entry
			// in quotes.
			StockQuote data = (StockQuote) quotes.get(item);
			// A null or empty code shows as empty; otherwise every "SH." is removed.
			String displayCode = (data.getCode() == null || data.getCode() .equals("")) ? "" : data.getCode().replace("SH.", "");
			viewHolder.codeView.setText(displayCode);
			// English puts a space between market and name.
			if(MQS.isLanguage("en")){
				viewHolder.nameView.setText(data.getMarket() + " " + data.getName());	
			}else{
				viewHolder.nameView.setText(data.getMarket()  + data.getName());	
			}

			viewHolder.nominalView.setText(data.getNominal());
			viewHolder.changeView.setText(data.getChange());
			// A non-empty percentage is shown in brackets.
			if(data.getChangePercent().equals("")){
				viewHolder.changePerView.setText("");	
			}else{
				viewHolder.changePerView.setText("(" + data.getChangePercent() + ")");
			}
			// With no change, the price is black and the arrow is hidden. Otherwise ColorUtil gets
			// the change with "+" removed and returns the colours and arrow settings.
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
			// This call runs after the arrow setup above, so whatever it sets on arrowView takes
			// effect over that.
			NameTextUtil.setStatusIcon(data.getStatus(), viewHolder.arrowView);
			return convertView;
		}

	}

	private class WatchViewHolder {
		LinearLayout stockLayout;
		TransTextView codeView;
		TransTextView nameView;
		ImageView arrowView;
		TransTextView nominalView;
		TransTextView changeView;
		TransTextView changePerView;
	}

}
