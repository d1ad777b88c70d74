/*
 * Hosts the order ticket as a container fragment that shows one child ticket fragment per market
 * (local, China A-share, global) in R.id.ticket_home. onCreateView inflates the layout, runs
 * initView to build the market tabs, account picker, keyboard and good-till dates, then shows the
 * child for the static selectedMarket. Tab clicks then hide the current child and show or add the
 * chosen one, and they update the tab highlight and the host's trade tab. Trade responses are
 * pushed into a static queue and drained by tradeHandler, which clears matching pending or last
 * trade ids. Visibility changes are forwarded to the selected child and drive subscribing and
 * unsubscribing of market keys.
 */
package com.telvezo.ticket;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import account.AccountPicker;

import base.BaseFragment;

import data.AppData;

import feed.FeedItem;

import stock.StockInfo;

import host.TicketHost;

import order.keypad.OrderKeyboard;

import common.AppLog;

import quote.QuoteHelper;

import trade.ScreenHelper;

import trade.SocketRequest;

import trade.TradeResponseListener;

/**
 * Fragment that owns the market tabs and child tickets, receives trade responses, and handles tab
 * clicks. It must be built through create() so that ticketHost is set before any child is made.
 */
public class BidAskTicketContainer extends BaseFragment
implements TradeResponseListener,View.OnClickListener 
{
	/**
	 * Static, so the last chosen market carries over to new instances and picks the child shown in
	 * onCreateView: 0 is local (HK), 1 is China A-share, and any other value is global.
	 */
	public static int selectedMarket = 0;
	
	protected LinearLayout marketLayout;
	
	TicketHost ticketHost;

	// layouts
	protected LinearLayout bottomLayout;

	protected TableLayout ticketLayout;
	
	protected TransTextView localMarketView;
	protected TransTextView chinaMarketView;
	protected TransTextView globalMarketView;
	/**
	 * Visible tabs in on-screen order, which is the order updateMarketTabs uses for positions.
	 */
	protected List<TransTextView> marketViews = new ArrayList<TransTextView>();

	ImageView separatorView;
	RelativeLayout accountLayout;
	TextView accountIdView;
	AccountPicker accountPicker;
	
	BidAskTicketFMForHK hkTicketFm = null;
	BidAskGlobalTicketFM globalTicketFm = null;
	BidAskChinaTicketFM chinaTicketFm = null;
	BaseFragment currentFragment;
	
	protected View rootView;
	
	ArrayList<String> goodTillDateList = new ArrayList<String>();
	
	
	private int maxCount = 50;
	private int defaultCount = 50;
	private boolean pendingFlag = false;
	protected NumberFormat quantityFormat = new DecimalFormat("#,###,###");
	private String lastStatus = null;
	private String lastMessage = null;
	protected String sessionId = null;
	protected String orderNo = "";
	protected String sideCode = "B";
	protected int orderQuantity = 0;
	protected int selectedIndex = -1;
	protected double priceValue = 0;
	protected String priceText = "";
	protected String orderTypeCode = "R";
	protected String conditionFlag = "N";
	protected String remark = "";
	protected boolean marketChanged =false;
	protected boolean tradeEnabled = true;
	protected boolean sellMode = false;
	protected boolean buyMode = false;
	protected boolean priceEditable = false;
	protected boolean qtyEditable = false;
	protected boolean showDisclaimer = false;
	protected boolean confirmOrder = false;
	protected boolean refreshing = false;
	
	protected String lastStockCode = "";
	protected boolean confirmModify = false;
	protected StockInfoStruct stockInfo = new StockInfoStruct();
	
	protected Handler uiHandler = new Handler();
	
	// trade variables
	protected int pendingTradeId = -1;
	protected int lastTradeId = -1;
	protected List<String> marketKeys = new ArrayList<String>();
	protected List<String> marketValues = new ArrayList<String>();
	protected QuoteHelper quoteHelper = new QuoteHelper();
	
	// store data
	private String[] goodTillDates = null;
	/**
	 * status starts at 0 and is set to statusDone by statusHandler.
	 */
	final int statusPending = 1;
	final int statusDone = 2;
	int status = 0;
	String statusText = "";
	String buyCount = "0";
	String sellCount = "0";
	private String totalCount = "0";
	ProgressDialog progressDialog = null;
	OrderKeyboard orderKeyboard = null;
	boolean viewCreated = false;
	private boolean visibleFlag = false;
	protected int lastMarket = -1;
	private Object lock = new Object();
	private HashMap<String, MsgBase> messageMap = new HashMap<String, MsgBase>();

    public BidAskTicketContainer() {
	}
	
	/**
	 * Returns null when the input is null or shorter than one eight-character yyyyMMdd value. If
	 * decoding fails, the raw string is used. Plain string sorting of yyyyMMdd values also gives
	 * chronological order. Example: "12345678" becomes "78/56/1234".
	 */
	private String[] parseGoodTillDates(String result) {
		if (result == null || result.length() < 8)
			return null;
		try {
			result = URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] array = result.split(",");
		Arrays.sort(array, new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				return object1.compareTo(object2);
			}
		});
		// Keeps the sorted raw values before the loop overwrites the array with display text.
		goodTillDates = array.clone();
		// yyyyMMdd -> dd/MM/yyyy
		for (int i = 0; i < array.length; i++) {
			String cell = array[i];
			cell = new String(cell.substring(6) + "/" + cell.substring(4, 6) + "/" + cell.substring(0, 4));
			array[i] = cell;
		}
		return array;
	}	
	
	/**
	 * Only this factory sets ticketHost; children receive it through their newInstance calls.
	 */
	public static BidAskTicketContainer create(TicketHost host)
	{
		BidAskTicketContainer ticket = new BidAskTicketContainer();
		ticket.ticketHost = host;
		return ticket;
	}
	
	/**
	 * replace drops whatever child was in ticket_home and records the new one in currentFragment,
	 * which onClick's hide() relies on later.
	 */
	private void showMarketFragment(int market){
		FragmentTransaction fmTransaction = getChildFragmentManager().beginTransaction();
		if(market == 0){
			hkTicketFm = BidAskTicketFMForHK.newInstance(ticketHost,this);
			fmTransaction.replace(R.id.ticket_home, hkTicketFm, "HK").commit();
			currentFragment=hkTicketFm;
		}else if(market == 1){
			chinaTicketFm = BidAskChinaTicketFM.newInstance(ticketHost,this);
			fmTransaction.replace(R.id.ticket_home, chinaTicketFm, "AShare").commit();
			currentFragment=chinaTicketFm;
		}else{
			globalTicketFm = BidAskGlobalTicketFM.newInstance(ticketHost,this);
			fmTransaction.replace(R.id.ticket_home, globalTicketFm, "Global").commit();
			currentFragment=globalTicketFm;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		rootView.findViewById(R.id.TicketLayout).setMinimumWidth(dm.widthPixels);
		sessionId = AppData.sessionData.get("sessionId");
		
		ticketLayout = (TableLayout) rootView.findViewById(R.id.TicketLayout);
		separatorView=(ImageView)rootView.findViewById(R.id.separator);
		accountLayout = (RelativeLayout)rootView.findViewById(R.id.rl_acc);
		marketLayout = (LinearLayout)rootView.findViewById(R.id.layout_market);
		bottomLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout02);


		localMarketView = (TransTextView)rootView.findViewById(R.id.market_local);
		chinaMarketView = (TransTextView)rootView.findViewById(R.id.market_ashg);
		globalMarketView = (TransTextView)rootView.findViewById(R.id.market_global);
		localMarketView.setOnClickListener(this);
		chinaMarketView.setOnClickListener(this);
		globalMarketView.setOnClickListener(this);
		
		// The local tab is always first. China and global tabs are added only when enabled, so a
		// tab's list position need not match its market index. A view created again starts a new list.
		marketViews.clear();
		marketViews.add(localMarketView);
		if (AppData.aShareEnabled) {
			chinaMarketView.setVisibility(View.VISIBLE);
			marketViews.add(chinaMarketView);
		}
		if (AppData.globalEnabled) {
			globalMarketView.setVisibility(View.VISIBLE);
			marketViews.add(globalMarketView);
		}
		// Highlights the tab for the remembered market.
		updateMarketTabs(marketViews,selectedMarket);
		
		accountIdView = (TextView)rootView.findViewById(R.id.sp_acc_id);
		Util.prepareAccountField(accountIdView);
		Util.applyAccountStyle(accountIdView);
		accountPicker = new AccountPicker(getActivity());
		// A picked account is stored app-wide and shown, and the global ticket, if one exists, is
		// reloaded with an empty code.
		accountPicker.setOnSelectListener(new AccountPicker.OnSelectListener() {
			@Override
			public void onSelected(String selectedAccount) {
				AppData.selectedAccount = selectedAccount;
				accountIdView.setText(selectedAccount);
				if(globalTicketFm!=null){
					globalTicketFm.loadStock("");
				}
			}
		});
		accountIdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountPicker.show(accountIdView,accountIdView.getText().toString(),AppData.accountList);
			}
		});
		// The keyboard survives view recreation because it is created only once.
		if(orderKeyboard == null)
			orderKeyboard = new OrderKeyboard(getActivity(), false);
		
		String[] dates = parseGoodTillDates(AppData.sessionData.get("goodTillDates"));
		// With no usable dates, a single empty entry keeps the adapter non-empty and goodTillDates
		// non-null.
		if(dates==null){
			dates = new String[]{""};
			goodTillDates = dates;
		}
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),R.layout.my_spinner_text,dates);
		listAdapter.setDropDownViewResource(R.layout.myspinner_item);
		
		// Only "N" or "n" turns modify confirmation off; any other resource text turns it on.
		String modify_comfirmation = getActivity().getResources().getText(R.string.modify_comfirmation).toString();
		if(modify_comfirmation.equals("N")||modify_comfirmation.equals("n"))
			confirmModify = false;
		else
			confirmModify = true;
	}	
	
	@Override
	public void clearStock() {
		// Null marks that no stock is loaded, and the clear is passed on to the visible child.
		lastStockCode = null;
		if(currentFragment!=null)
			currentFragment.clearStock();
	}
	
	public String getAccountId() {
		// Reads the account from the view, so initView must have run.
		return accountIdView.getText().toString();
	}
	
	@Override
	public void onStockInfoUpdate(ArrayList<StockInfo> stockList) {
		
	}
	
	/**
	 * With a single tab the whole market bar is hidden. Otherwise the selected tab gets a selected
	 * background chosen by its position (left, right or middle) and the others get the matching
	 * normal background. Example with three tabs and index 1: tab 0 is normal_left, tab 1 is
	 * selected_middle and tab 2 is normal_right. An index with no tab leaves every tab unselected.
	 */
	public void updateMarketTabs(List<TransTextView> viewList,int index){
		if(viewList.size()==1){
			marketLayout.setVisibility(View.GONE);
		}else{
			int selectColor = MQS.context.getColor(R.color.market_selected_title);
			int normalColor = MQS.context.getColor(R.color.market_unselected_title);
			
			//两个市场 "港股" 和 "大中华", 单个数组所以 index为2的时候会越界, 需要设置为1
			if (viewList.size() == 2 && index == 2) {
				index = 1;
			}
			
			for(int i=0;i<viewList.size();i++){
				if(i==index){
					if(index==0){
						viewList.get(i).setBackgroundResource(R.drawable.selected_left);
					}else if (index == viewList.size() - 1){
						viewList.get(i).setBackgroundResource(R.drawable.selected_right);
					}else{
						viewList.get(i).setBackgroundResource(R.drawable.selected_middle);
					}
					if(viewList.get(i)!=null)
						viewList.get(i).setTextColor(selectColor);
				}else{
					if(i == 0){
						viewList.get(i).setBackgroundResource(R.drawable.normal_left);
					}else if (i == viewList.size() - 1){
						viewList.get(i).setBackgroundResource(R.drawable.normal_right);
					}else{
						viewList.get(i).setBackgroundResource(R.drawable.normal_middle);
					}
					if(viewList.get(i)!=null)
						viewList.get(i).setTextColor(normalColor);
				}
			}
		}
	}
	
	
	@Override
	public void handleTradeResponse(SocketRequest response) {
		AppLog.debug("BidAskTicket2", "handleTradeResponse is called");
		tradeResponseQueue.add(response);
		tradeHandler.sendMessage(tradeHandler.obtainMessage());
	}
	
	@Override
	public void onFeedUpdate(List<FeedItem> items) {
		super.onFeedUpdate(items);
	}
	
	@Override
	public boolean onBackKey(){
		if(orderKeyboard!=null && orderKeyboard.dismissIfShowing())
			return true;
		return super.onBackKey();
	}
	
	@Override
	public void onClick(View v) {
		// Each tab creates its child on first use, then hides currentFragment and shows or adds
		// the target, so children keep their state across switches. This differs from the replace
		// in showMarketFragment. currentFragment must already be set, which onCreateView ensures.
		// The host's trade tab is enabled for local only in hkTradeMode "1" or "3", always for
		// China and never for global.
		switch (v.getId()) {
			case R.id.market_local:		
				selectedMarket=0;
				if(hkTicketFm == null){
					hkTicketFm = BidAskTicketFMForHK.newInstance(ticketHost,this);
				}
				FragmentTransaction hkTransaction = getChildFragmentManager().beginTransaction();
				if(hkTicketFm.isAdded()){
					hkTransaction.hide(currentFragment).show(hkTicketFm).commit();
				}else{
					hkTransaction.hide(currentFragment).add(R.id.ticket_home,hkTicketFm).commit();
				}
				//控制交易tab
				if (AppData.hkTradeMode.equals("1") || AppData.hkTradeMode.equals("3"))
					ticketHost.setTradeTabEnabled(true);
				else
					ticketHost.setTradeTabEnabled(false);
				if(globalTicketFm!=null){
					globalTicketFm.loadStock("");
				}
				currentFragment=hkTicketFm;
			break;
			case R.id.market_ashg:
				selectedMarket=1;
				if(chinaTicketFm == null){
					chinaTicketFm = BidAskChinaTicketFM.newInstance(ticketHost,this);
				}
				FragmentTransaction chinaTransaction = getChildFragmentManager().beginTransaction();
				if(chinaTicketFm.isAdded()){
					chinaTransaction.hide(currentFragment).show(chinaTicketFm).commit();
				}else{
					chinaTransaction.hide(currentFragment).add(R.id.ticket_home,chinaTicketFm).commit();
				}
				ticketHost.setTradeTabEnabled(true);
				if(globalTicketFm!=null){
					globalTicketFm.loadStock("");
				}
				currentFragment=chinaTicketFm;
				// With two or fewer tabs the China tab sits at list position 1, so it is
				// highlighted directly and the common update below is skipped.
				if(marketViews.size()<=2){
					updateMarketTabs(marketViews,1);
					return;
				}
			break;
		case R.id.market_global:
			selectedMarket=2;
			if(globalTicketFm == null){
				globalTicketFm = BidAskGlobalTicketFM.newInstance(ticketHost,this);
			}
			FragmentTransaction globalTransaction = getChildFragmentManager().beginTransaction();
			if(globalTicketFm.isAdded()){
				globalTransaction.hide(currentFragment).show(globalTicketFm).commit();
			}else{
				globalTransaction.hide(currentFragment).add(R.id.ticket_home,globalTicketFm).commit();
			}
			ticketHost.setTradeTabEnabled(false);
			currentFragment=globalTicketFm;
			// With two tabs the global tab is at position 1 (China disabled). With three tabs,
			// selectedMarket 2 already matches its position.
			if(marketViews.size()<=2){
				updateMarketTabs(marketViews,1);
				return;
			}
			break;
		default:
			return;
		}
		updateMarketTabs(marketViews,selectedMarket);
	}
	
	public static ScreenHelper tradeResponseQueue = new ScreenHelper();
	/**
	 * Drains every queued response. A response whose id equals pendingTradeId resets it to -1 and
	 * skips further checks. Otherwise a matching lastTradeId is reset. The queue is static, so a
	 * message to any instance drains responses queued through all of them.
	 */
	public Handler tradeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (tradeResponseQueue.size() == 0)
				return;
			while (tradeResponseQueue.size() > 0){
				SocketRequest clsSocketRequest = tradeResponseQueue.poll();
				if(pendingTradeId==clsSocketRequest.getId() ){
					pendingTradeId=-1;
					continue;
				}
				if(lastTradeId == clsSocketRequest.getId() || lastMarket == clsSocketRequest.getId()){
					lastTradeId=-1;
				}
			}				
		}
	};
	
    
    // handle UI
    public Handler statusHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		status = statusDone;
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The order matters: inflate before initView, then set viewCreated so setUserVisibleHint
	 * starts forwarding, then show the child for selectedMarket.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		visibleFlag = true;
		rootView = inflater.inflate(R.layout.order_ticket, container, false);
		initView();
		viewCreated = true;
		showMarketFragment(selectedMarket);
		return rootView;
	}

	@Override
	public void onDestroy() {
		AppLog.info("!!!!", "---- onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		visibleFlag = false;
		// Unsubscribes market keys only when the ASHG market is enabled.
		if(Util.isMarketEnabled("ASHG")){
			unsubscribe(marketKeys,marketValues);
		}
		
	}

	@Override
	public void onResume() {
		visibleFlag = true;
		super.onResume();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.visibleFlag = isVisibleToUser;

		if(viewCreated&&currentFragment!=null){
			if(selectedMarket==0){
				hkTicketFm.setUserVisibleHint(isVisibleToUser);
			}else if(selectedMarket==1){
				chinaTicketFm.setUserVisibleHint(isVisibleToUser);
			}else if(selectedMarket==2){
				globalTicketFm.setUserVisibleHint(isVisibleToUser);
			}
			if (isVisibleToUser) {
				currentFragment.onResume();
				if(autoSubscribe){
					searchStock(marketKeys, marketValues, true);
				}
				String id =accountIdView.getText().toString();
				Util.prepareAccountField(accountIdView);
				if(globalTicketFm!=null&&!id.equals(accountIdView.getText().toString())){
					globalTicketFm.loadStock("");
				}
			}else{
				unsubscribe(marketKeys,marketValues);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		visibleFlag = false;
	}
}
