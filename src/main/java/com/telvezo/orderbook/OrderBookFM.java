/*
 * Shows an account's order book as a filterable list inside a drawer layout, with cancel and
 * modify actions for each order. An orderBook message replaces allOrders, and applyFilters copies
 * the orders that pass the tab and filter checks into filteredOrders. rebuildStockNames then
 * queries any stock names not yet cached, and either showOrders or onStockInfoReceived passes the
 * list to OrderListAdapter. Trade updates are merged into allOrders in place and mark the stock
 * code and account tables as stale. Request replies queued by handleTradeResponse are matched by
 * request id on the handler's thread to the order book, the cancel result or an open modify
 * ticket.
 */
package com.telvezo.orderbook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.etnet.global.MQS;
import com.telvezo.nstd.msg.CancelOrderRequest;
import com.telvezo.nstd.msg.CancelOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import login.LoginHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import trading.TradeSession;

import base.BaseFragment;

import common.AppLog;

import data.AppData;

import tradeevent.MessageListener;
import tradeevent.RequestSession;
import tradeevent.ScreenHelper;
import tradeevent.TradeEvent;

import trade.MessageRouter;
import trade.ResponseChecker;
import trade.ReturnMessages;

import dialog.ErrorDialogHelper;

import stock.StockInfo;

import adapter.OrderListAdapter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class OrderBookFM extends BaseFragment implements MessageListener {

    /**
     * Static, so every instance shares one queue. handleTradeResponse appends to it and
     * tradeEventHandler drains it.
     */
    public static ScreenHelper tradeEventQueue = new ScreenHelper();

	// Filter controls
	private Button filterButton, ahShareFilterButton, statusFilterButton, stockCodeFilterButton, buySellFilterButton, accountFilterButton;

	private Button stockCodeDrawerButton, buySellDrawerButton, accountDrawerButton;
	public Button statusDrawerButton;

	// Loading overlay
    private LinearLayout loadingLayout;
    // Tab controls
	private TextView[] tabViews = new TextView[2];
	/**
	 * Drawable ids for the tab backgrounds, indexed like tabViews. TabClickListener swaps between
	 * the two arrays when the selected tab changes.
	 */
	private int[] unselectedTabDrawables = new int[2];
	private int[] selectedTabDrawables = new int[2];

    /**
     * Set to 0, 1, 2 or 3 by the four drawer buttons to record which button opened the drawer.
     */
    private int drawerTabIndex;

    // Order list
	private ListView orderListView;
	/**
	 * Shows statusMessage in place of the list when no order matches or a request fails.
	 */
	private TextView messageText;

    private View rootView;
	/**
	 * Read in onCreateView and copied into each CancelOrderRequest.
	 */
	private String sessionId = null;

	private TextView accountNoText;
	private Spinner accountSpinner;

	/**
	 * Filled in onCreateView. The contains checks keep a recreated view from adding the same
	 * options twice.
	 */
	private ArrayList<String> statusOptions = new ArrayList<String>();

	private ArrayList<String> buySellOptions = new ArrayList<String>();

    OrderListAdapter orderAdapter;
	ArrayList<OrderStruct> cachedOrders = new ArrayList<OrderStruct>();

	/*
	 * Filter criteria
	 */
	private String ahShareFilter = "ALL";

	/**
	 * Each filter holds "ALL" or the tag of the chosen drawer cell. "ALL" lets every order through
	 * matchesFilters and hides the matching chip button.
	 */
	private String statusFilter = "ALL";

	private String stockCodeFilter = "ALL";

	private String buySellFilter = "ALL";

	private String accountFilter = "ALL";

	/**
	 * filteredOrders is the list handed to the adapter and is refilled in place by applyFilters.
	 * allOrders is the whole book from the last orderBook response plus merged trade updates.
	 * handleOrderBookResult parses straight into filteredOrders instead.
	 */
	private ArrayList<OrderStruct> filteredOrders = new ArrayList<OrderStruct>();
	private ArrayList<OrderStruct> allOrders = new ArrayList<OrderStruct>();
	/**
	 * Set by trade updates and cleared when openFilterDrawer rebuilds the matching table.
	 */
	private AtomicBoolean needStockFilterRefresh = new AtomicBoolean(false);
	private AtomicBoolean needAccountFilterRefresh = new AtomicBoolean(false);
	/**
	 * selectedTab picks the tab rule in matchesFilters: 0 keeps every order and 1 keeps only W and
	 * Q orders. previousTab lets TabClickListener restyle the tab being left.
	 */
	private int selectedTab = 0, previousTab = -1;

	/**
	 * Holds the last trade update whose order id and exchange differed from the stored one.
	 * applyOrderUpdate compares later updates against it to decide whether to scroll to the top.
	 * Cleared when the page is hidden.
	 */
	Order lastModifyOrder;

	/**
	 * The order shown in the cancel confirmation, held until one of the dialog buttons is pressed.
	 */
	private OrderStruct pendingCancelOrder = null;
	/**
	 * An empty statusMessage means the list should be shown. Any other text is shown in
	 * messageText instead of the list.
	 */
	private String statusMessage = "";
	private String returnCode = "";

	/**
	 * onCreateView resets this flag, so each new view gets its fixed filter tables exactly once.
	 */
	private boolean filtersBuilt = false;

	/**
	 * Static and shared by all instances. listHeight is taken from the first nonzero measurement
	 * and kept after that.
	 */
	public static int sharedIndex, listHeight;

	AlertDialog confirmDialog;

    /**
     * These ids are matched against queued TradeEvents in tradeEventHandler. The value -1 means no
     * request is pending, and orderBookRequestId and cancelRequestId go back to -1 once their
     * reply is handled.
     */
    private int orderBookRequestId = -1, cancelRequestId = -1, refreshRequestId = -1;
	/**
	 * footerView sits under the last order, and footerTouchView is its inner view sized from the
	 * screen height.
	 */
	View footerTouchView, footerView;

	/**
	 * visible mirrors setUserVisibleHint. While it is false, applyOrderUpdate only sets
	 * pendingRefresh, and the next time the page becomes visible the list redraws once and the
	 * flag is cleared.
	 */
	private AtomicBoolean visible = new AtomicBoolean(false);
	private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

	/**
	 * Hold the stock codes that lack cached info and the field ids to request for them.
	 * rebuildStockNames fills both, and resetStockSearch is called on them before they are
	 * refilled and when the view or page goes away.
	 */
	private List<String> stockCodesToQuery = new ArrayList<String>();
	private List<String> stockInfoTypes = new ArrayList<String>();

	/**
	 * Set by onDestroyView and cleared by onCreateView. Reply handlers return early while it is
	 * true, because the widgets belong to a destroyed view.
	 */
	private boolean viewDetached = false;
    public int selectedRow = -1;

	// Order modify
	BidAskTicketForQuoteFM hkTicket = null;
	/**
	 * Both tickets are created lazily by modifyOrder and then reused. tradeEventHandler routes
	 * replies to them by their pending request ids.
	 */
	BidAskChinaTicketForQuoteFM chinaTicket;
	/**
	 * Set by newInstance and passed to OrderListAdapter.
	 */
	TradeSession tradeSession;

	// Loading
	ProgressDialog progressDialog = null;

	View overlayView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registering here rather than in onCreateView keeps the fragment receiving messages for
		// its whole life, including while its view is destroyed. That is why the handlers check
		// getActivity, rootView and viewDetached. onDestroy removes the same three registrations.
		super.onCreate(savedInstanceState);

		MessageRouter.register("orderBook", this);
		MessageRouter.register("tradeUpdate", this);
		MessageRouter.register("cancelOrder", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.prepareView();
		rootView = inflater.inflate(R.layout.trade_status, null);
		sessionId = AppData.loginInfo.get("sessionId");

		((DrawerLayout) rootView).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The drawer cannot be swiped open and opens only through openDrawer calls.
		viewDetached = false;
		// A new view gets its own adapter and filter tables.
		orderAdapter = null;
		filtersBuilt = false;
        Resources resources;
        accountNoText = (TextView) rootView.findViewById(R.id.tv_acc_no);
		accountNoText.setText(AppData.loginInfo.get("accountId"));

		accountSpinner = (Spinner) rootView.findViewById(R.id.sp_acc_id);
		ArrayList<String> accounts = new ArrayList<String>();
		accounts.addAll(AppData.accountList);

		// The "all" label becomes the first spinner entry, and matchesFilters treats that label as
		// matching any account.
		accounts.add(0, getResources().getText(R.string.acc_all).toString());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, accounts);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.myspinner_item);
		accountSpinner.setAdapter(spinnerArrayAdapter);

		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the message means a later onStockInfoReceived shows the list instead of
                // stale text. The same pattern recurs in every filter change handler.
                statusMessage = "";
				reloadOrders(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);

        orderListView = (ListView) rootView.findViewById(R.id.lv_trade_sts);
        // Footer below the last order that consumes its own touches
		footerView = inflater.inflate(R.layout.listview_footer, null);
        footerTouchView = footerView.findViewById(R.id.list_footView);
		// The footer is the screen height divided by 1.75, so a 1920 px screen gives 1097 px of
		// blank space below the last order. Returning true from onTouch consumes every touch on
		// that blank area.
		footerTouchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (MQS.screenHeight / 1.75)));
		footerTouchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        orderListView.addFooterView(footerView);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);

		orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Keep the footer from being scrolled fully into view
					int lastRow = orderListView.getCount() - 1 - 1;
					if (orderListView.getFirstVisiblePosition() >= lastRow)
						orderListView.setSelection(lastRow);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		tabViews[0] = (TextView) rootView.findViewById(R.id.tv_tab_0);
		tabViews[1] = (TextView) rootView.findViewById(R.id.tv_tab_1);

		unselectedTabDrawables[0] = R.drawable.trdsts_tab_unsel;
		unselectedTabDrawables[1] = R.drawable.trdsts_tab_unsel;

		selectedTabDrawables[0] = R.drawable.trdsts_tab_sel;
		selectedTabDrawables[1] = R.drawable.trdsts_tab_sel;

        // Each tab gets its own listener instance, which finds the tab's index by comparing the
        // clicked view with tabViews.
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setOnClickListener(new TabClickListener());
        }

		filterButton = (Button) rootView.findViewById(R.id.filter_btn);
		ahShareFilterButton = (Button) rootView.findViewById(R.id.filter_ah_share_btn);
		statusFilterButton = (Button) rootView.findViewById(R.id.filter_status_btn);
		stockCodeFilterButton = (Button) rootView.findViewById(R.id.filter_stock_code_btn);
		buySellFilterButton = (Button) rootView.findViewById(R.id.filter_buy_sell_btn);
		accountFilterButton = (Button) rootView.findViewById(R.id.filter_acc_id_btn);

		Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.button_blink);
		filterButton.startAnimation(blinkAnimation);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter_options panel toggles between GONE and VISIBLE. Any other visibility
				// state is left unchanged.
				View filterOptions = rootView.findViewById(R.id.filter_options);
				if (filterOptions.getVisibility() == View.GONE) {
					filterOptions.setVisibility(View.VISIBLE);
				}
				else if (filterOptions.getVisibility() == View.VISIBLE) {
					filterOptions.setVisibility(View.GONE);
				}
			}
		});

		initFilterButton();

		// Each chip button shows an active filter. Tapping it resets that filter to "ALL", fades
		// the chip out and reloads the list.
		ahShareFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ahShareFilter = "ALL";
				updateAhShareFilterButton();
				statusMessage = "";
				reloadOrders(true);
			}
		});

		statusFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusFilter = "ALL";
				updateStatusFilterButton();
				statusMessage = "";
				reloadOrders(true);
			}
		});

		stockCodeFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stockCodeFilter = "ALL";
				updateStockCodeFilterButton();
				statusMessage = "";
				reloadOrders(true);
			}
		});

		buySellFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buySellFilter = "ALL";
				updateBuySellFilterButton();
				statusMessage = "";
				reloadOrders(true);
			}
		});

		accountFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountFilter = "ALL";
				updateAccountFilterButton();
				statusMessage = "";
				reloadOrders(true);
			}
		});

		statusDrawerButton = (Button) rootView.findViewById(R.id.status_drawer_btn);
		statusDrawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The status and buy/sell buttons open the drawer directly because their tables
				// are fixed. The stock code and account buttons go through openFilterDrawer, which
				// first rebuilds those tables if a trade update marked them stale.
				drawerTabIndex = 0;
				((DrawerLayout) rootView).openDrawer(Gravity.END);
			}
		});
		initStatusButton();

		stockCodeDrawerButton = (Button) rootView.findViewById(R.id.stock_code_drawer_btn);
		stockCodeDrawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerTabIndex = 1;
				openFilterDrawer();
			}
		});

		buySellDrawerButton = (Button) rootView.findViewById(R.id.buy_sell_drawer_btn);
		buySellDrawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerTabIndex = 2;
				((DrawerLayout) rootView).openDrawer(Gravity.END);
			}
		});

		accountDrawerButton = (Button) rootView.findViewById(R.id.acc_id_drawer_btn);
		accountDrawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerTabIndex = 3;
				openFilterDrawer();
			}
		});

		resources = getActivity().getBaseContext().getResources();

		// Set the drawer button's color
		GradientDrawable gradientDrawable = (GradientDrawable) stockCodeDrawerButton.getBackground();
		gradientDrawable.setColor(resources.getColor(R.color.trdsts_drawer_btn_bg_color));

		gradientDrawable = (GradientDrawable) buySellDrawerButton.getBackground();
		gradientDrawable.setColor(resources.getColor(R.color.trdsts_drawer_btn_bg_color));

		gradientDrawable = (GradientDrawable) accountDrawerButton.getBackground();
		gradientDrawable.setColor(resources.getColor(R.color.trdsts_drawer_btn_bg_color));

		/*
		 * Status options: "ALL" "Q" "CN" "F" "Rej"
		 */
		if (statusOptions.size() != 5) {
			if (!statusOptions.contains("ALL")) statusOptions.add("ALL");
			if (!statusOptions.contains("Q")) statusOptions.add("Q");
			if (!statusOptions.contains("CN")) statusOptions.add("CN");
			if (!statusOptions.contains("F")) statusOptions.add("F");
			if (!statusOptions.contains("Rej")) statusOptions.add("Rej");
		}

		/*
		 * Buy/Sell options: "ALL" "BID" "ASK"
		 */
		if (buySellOptions.size() != 3) {
			if (!buySellOptions.contains("ALL")) buySellOptions.add("ALL");
			if (!buySellOptions.contains("BID")) buySellOptions.add("BID");
			if (!buySellOptions.contains("ASK")) buySellOptions.add("ASK");
		}

        orderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long click unconsumed, so the list's normal
                // long-press handling still runs after this fragment is recorded as current.
                MQS.currentFragment = OrderBookFM.this;
                return false;
            }
        });
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

        // Claims MQS.currentFragment only when setUserVisibleHint last reported the page as
        // visible.
        if (visible.get()) MQS.currentFragment = OrderBookFM.this;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Cancels any pending order book request before the view is marked detached. The stock
        // query lists are then reset because the list they would fill is gone.
        resetTradeState();
		viewDetached = true;
		resetStockSearch(stockCodesToQuery, stockInfoTypes);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		MessageRouter.unregister("orderBook", this);
		MessageRouter.unregister("tradeUpdate", this);
		MessageRouter.unregister("cancelOrder", this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onMenuCreated(Menu menu) {
		Resources resources = getActivity().getBaseContext().getResources();
		Drawable drawable = resources.getDrawable(R.drawable.background_trade_cell);
		getOverlayView().setBackgroundDrawable(drawable);
	}
	
	@Override
	public void handleTradeResponse(final TradeEvent event) {
		AppLog.debug("TradeStatusActivity", "handleTradeResponse is called");
		// The event may arrive on any thread. Queuing it and posting a message moves the
		// processing onto the looper that tradeEventHandler was created on.
		tradeEventQueue.add(event);
		tradeEventHandler.sendMessage(tradeEventHandler.obtainMessage());
	}

    public Handler tradeEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
				// One message may find several events queued, or none if an earlier message
				// already drained them.
				if (tradeEventQueue.size() == 0)
                    return;
				// When refreshRequestId equals 1, every queued event is consumed here without
				// being dispatched, and one matching orderBookRequestId sets refreshRequestId back
				// to -1. The loop below then finds the queue empty.
				if (refreshRequestId == 1) {
					while (tradeEventQueue.size() > 0) {
						TradeEvent event = tradeEventQueue.poll();
						if (orderBookRequestId == event.getRequestId()) {
                            refreshRequestId = -1;
						}
					}
				}
				// Each event goes to at most one target, checked in this order: order book,
				// cancel, hkTicket modify reply, hkTicket pending charge query, chinaTicket modify
				// reply, chinaTicket retry. Events that match none are dropped. The ticket's
				// submit button is re-enabled before the ticket handles the reply.
				while (tradeEventQueue.size() > 0) {
					TradeEvent event = tradeEventQueue.poll();
					if (orderBookRequestId == event.getRequestId()) {
                        orderBookRequestId = -1;
						handleOrderBookResult(event.getMessage());
					} else if (cancelRequestId == event.getRequestId()) {
                        cancelRequestId = -1;
						showCancelResult(event.getMessage());
					} else if (hkTicket != null && hkTicket.getModifyOrderRefIndex() == event.getRequestId()) {
						hkTicket.setSubmitEnabled(true);
						hkTicket.handleModifyReply(event.getMessage());
					} else if (hkTicket != null && hkTicket.getPendingIndex() == event.getRequestId()) {
						hkTicket.setSubmitEnabled(true);
						hkTicket.showOrderConfirm(hkTicket.parseOrderCharge(event.getMessage()));
					} else if (chinaTicket != null && chinaTicket.getPendingModifyCode() == event.getRequestId()) {
						chinaTicket.setButtonEnabled(true);
						chinaTicket.handleModifyResponse(event.getMessage());
					} else if (chinaTicket != null && chinaTicket.getRetryCode() == event.getRequestId()) {
						chinaTicket.setButtonEnabled(true);
						chinaTicket.showOrderConfirm(chinaTicket.parseOrderCharge(event.getMessage()));
					}
				}
        }
    };

    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // Reloads from allOrders only while a view exists. Messages arriving after
            // onDestroyView are ignored.
            if (!viewDetached) {
                reloadOrders(false);
                return;
            }
        }
	};

	/**
	 * Refilters allOrders and redraws without any server request. When nothing matches,
	 * statusMessage becomes the RTN00004 text and replaces the list text.
	 */
	public void reloadOrders(boolean compareList) {
		applyFilters();

		// Show the empty message when no order matches
		if (filteredOrders.size() == 0) {
			Resources resources = getActivity().getBaseContext().getResources();
			statusMessage = resources.getText(R.string.RTN00004).toString();
			messageText.setText(statusMessage);
		} else messageText.setText("");
		// Refresh the order list
		showOrders(filteredOrders);
	}

	protected void rebuildStockNames() {
		// The previous query is reset before its lists are cleared and refilled.
		resetStockSearch(stockCodesToQuery, stockInfoTypes);
		stockCodesToQuery.clear();
		stockInfoTypes.clear();
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < filteredOrders.size(); i++) {
			OrderStruct order = filteredOrders.get(i);
			if (order.getStockCode().length() != 0) {
				String stockCode = Util.toSymbol(order.getExchangeId(), order.getStockCode());
				StockInfo stockInfo = AppData.getStockInfo(stockCode);
				// Name and currency are blanked first, so an order without cached info shows
				// nothing until onStockInfoReceived fills it in. For ASHG orders the "ASHG."
				// prefix is stripped and Util.toAShareSymbol converts the rest into the code to
				// query.
				order.setStockName("");
				order.setStockCcy("");
				if (Util.isEmpty(stockInfo)) {
					if (order.getExchangeId().equals("ASHG")) {
						stockCode = stockCode.replace("ASHG.", "");
						stockCode = Util.toAShareSymbol(stockCode);
					}
					// The HashSet removes duplicates, so ten orders in the same uncached stock
					// produce one query code.
					set.add(stockCode);
				} else {
					order.setStockName(stockInfo.getName());
					order.setStockCcy(stockInfo.getCurrency());
				}
			}
		}

		// If every stock is cached, no query is sent and the caller shows the list at once.
		// Otherwise the caller leaves the loading layout up and onStockInfoReceived finishes the
		// display.
		if (set.size() > 0) {
			stockCodesToQuery.addAll(set);
			// Field ids requested for each missing stock
			stockInfoTypes.add("2");
			stockInfoTypes.add("3");
			stockInfoTypes.add("4");
			stockInfoTypes.add("84");
            stockInfoTypes.add("85");
            stockInfoTypes.add("201");
			searchStock(stockCodesToQuery, stockInfoTypes, false);
			AppLog.info("TradeStatusActivity", "Send request to server for stockInfo");
		}
	}

	@Override
	public void onStockInfoReceived(ArrayList<StockInfo> dataList) {
		// Both lists are updated because filteredOrders can hold objects that are not in
		// allOrders, since handleOrderBookResult parses straight into it. Names come from the
		// AppData cache, not from dataList.
		for (int i = 0; i < allOrders.size(); i++) {
			OrderStruct order = allOrders.get(i);
			if (order.getStockCode().length() != 0) {
				StockInfo stockInfo = AppData.getStockInfo(Util.toSymbol(order.getExchangeId(), order.getStockCode()));
				if (stockInfo != null) {
                    order.setStockName(stockInfo.getName());
                    order.setStockCcy(stockInfo.getCurrency().trim());
				}
			}
		}
        for (int i = 0; i < filteredOrders.size(); i++) {
			OrderStruct order = filteredOrders.get(i);
            if (order.getStockCode().length() != 0) {
                StockInfo stockInfo = AppData.getStockInfo(Util.toSymbol(order.getExchangeId(), order.getStockCode()));
                if (stockInfo != null) {
                    order.setStockName(stockInfo.getName());
                    order.setStockCcy(stockInfo.getCurrency().trim());
                }
            }
        }
        // The loading layout is hidden before the detached check, so it never stays up after a
        // reply.
        loadingLayout.setVisibility(View.GONE);
        if (viewDetached) return;
		if (stockCodesToQuery.size() > 0)
			resetStockSearch(stockCodesToQuery, stockInfoTypes);
		// addFooterView makes the ListView wrap its adapter in a HeaderViewListAdapter, so the
		// cast unwraps it to tell OrderListAdapter about the new names.
		if (orderListView.getAdapter() != null)
            ((BaseAdapter) ((HeaderViewListAdapter) orderListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		// With no pending message the list is shown, and the adapter is created if this is the
		// view's first result. Otherwise the message text is shown.
		if (statusMessage.equals("")) {
			if (orderAdapter == null) showOrders(filteredOrders);
			orderListView.setVisibility(View.VISIBLE);
		} else messageText.setText(statusMessage);
    }

    /**
     * Token layout: index 0 is the return code, index 1 the record count, then 12 tokens per
     * order. pointer starts at 1 and is pre-incremented, so the first order reads tokens 2 to 13
     * and the second reads 14 to 25. The array needs at least 2 + 12 * count tokens, or
     * ArrayIndexOutOfBoundsException is thrown. A malformed number throws NumberFormatException.
     */
    private ArrayList<OrderStruct> parseOrderArray(String[] rawMsgTokenArray, int count) {
		ArrayList<OrderStruct> orders = new ArrayList<OrderStruct>();

		if (count <= 0)
			return orders;

		int pointer = 1; // skip return code and record count
		for (int i = 0; i < count; i++) {
			OrderStruct order = new OrderStruct();
            order.setRecordIndex(Integer.parseInt(rawMsgTokenArray[++pointer]));
			order.setOrderType(rawMsgTokenArray[++pointer]);
			order.setStockCode(rawMsgTokenArray[++pointer]);
			order.setStockName(rawMsgTokenArray[++pointer]);
			double orderPrice = Double.parseDouble(rawMsgTokenArray[++pointer]);
            order.setOrderPrice(orderPrice);
			double orderQty = Double.parseDouble(rawMsgTokenArray[++pointer]);
            // Quantities arrive as decimals and are truncated to int, so 100.9 becomes 100.
            order.setOrderQty((int) orderQty);
            order.setAvgExePrice(Double.parseDouble(rawMsgTokenArray[++pointer]));
			double exeQty = Double.parseDouble(rawMsgTokenArray[++pointer]);
            order.setExeQty((int) exeQty);
			order.setStatus(rawMsgTokenArray[++pointer]);
			order.setOrigOrderType(rawMsgTokenArray[++pointer]);
			order.setOrderDatetime(Util.formatDateTime(rawMsgTokenArray[++pointer]));
			order.setRefNumber(rawMsgTokenArray[++pointer]);
			// Amount uses the untruncated values. modifyQty is the unexecuted part: an order
			// quantity of 1000 with 400 executed gives 600.
			order.setAmount(orderPrice * orderQty);
            order.setModifyQty((int) (orderQty - exeQty));

			orders.add(order);
		}

		return orders;
	}

	/**
	 * Reads the same fields as parseOrderArray, but by key from the orderBookList entries, and
	 * also reads stockCcy and goodTillDate. Missing keys leave the OrderStruct defaults. A missing
	 * price, quantity or executed quantity counts as 0, which makes amount and modifyQty 0 as
	 * well. queueType is stored as the original order type.
	 */
	private ArrayList<OrderStruct> parseOrderMap(String rawMsg) {

		ArrayList<OrderStruct> orders = new ArrayList<OrderStruct>();
        ArrayList<HashMap<String, String>> orderList = Util.parseMessageList(rawMsg, "orderBookList");

		for (int i = 0; i < orderList.size(); i++) {
            HashMap<String, String> orderEntry = orderList.get(i);

			OrderStruct order = new OrderStruct();
            if (orderEntry.containsKey("recordIndex"))
                order.setRecordIndex(Integer.parseInt(orderEntry.get("recordIndex")));
			if (orderEntry.containsKey("orderType"))
				order.setOrderType(orderEntry.get("orderType"));
			if (orderEntry.containsKey("stockCode"))
				order.setStockCode(orderEntry.get("stockCode"));
			if (orderEntry.containsKey("stockName"))
				order.setStockName(orderEntry.get("stockName"));
            double orderPrice = orderEntry.containsKey("orderPrice") ? Double.parseDouble(orderEntry.get("orderPrice")) : 0.0;
            order.setOrderPrice(orderPrice);
			double orderQty = orderEntry.containsKey("orderQty") ? Double.parseDouble(orderEntry.get("orderQty")) : 0.0;
            order.setOrderQty((int) orderQty);
			if (orderEntry.containsKey("avgExePrice"))
				order.setAvgExePrice(Double.parseDouble(orderEntry.get("avgExePrice")));
			double exeQty = orderEntry.containsKey("exeQty") ? Double.parseDouble(orderEntry.get("exeQty")) : 0.0;
            order.setExeQty((int) exeQty);
			if (orderEntry.containsKey("status"))
				order.setStatus(orderEntry.get("status"));
			if (orderEntry.containsKey("stockCcy"))
				order.setStockCcy(orderEntry.get("stockCcy"));
			if (orderEntry.containsKey("queueType"))
				order.setOrigOrderType(orderEntry.get("queueType"));
			if (orderEntry.containsKey("orderDatetime"))
				order.setOrderDatetime(Util.formatDateTime(orderEntry.get("orderDatetime")));
			if (orderEntry.containsKey("goodTillDate"))
				order.setGoodTillDate(Util.formatGoodTillDate(orderEntry.get("goodTillDate")));
			if (orderEntry.containsKey("refNumber"))
				order.setRefNumber(orderEntry.get("refNumber"));
			order.setAmount(orderPrice * orderQty);
			order.setModifyQty((int) (orderQty - exeQty));

			orders.add(order);
		}

		return orders;
	}

    @SuppressLint("RestrictedApi")
	private TextView createFilterCell() {
		Context ctx = getActivity().getBaseContext();
		AppCompatTextView filterCell = new AppCompatTextView(ctx);
		filterCell.setAutoSizeTextTypeUniformWithConfiguration(
                8, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        filterCell.setMaxLines(1);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.width = 0;
		layoutParams.setMargins(1, 1, 1, 1);           // width of 1
		layoutParams.weight = 1;                       // equal share of the row width
		filterCell.setLayoutParams(layoutParams);
		filterCell.setGravity(Gravity.CENTER);
		filterCell.setPadding(0, 14, 0, 14);
		return filterCell;
	}

	/**
	 * The adapter is created on the first call for each view and reused afterwards.
	 */
	void showOrders(ArrayList<OrderStruct> orders) {
		if (orderAdapter == null) {
            orderAdapter = new OrderListAdapter(this, orders, orderListView, tradeSession);
            orderListView.setDividerHeight(0);
            orderListView.setAdapter(orderAdapter);
		} else {
            orderAdapter.setOrders(orders);
            orderAdapter.notifyDataSetChanged();
		}
        // If the user had scrolled down, the adapter is set again and row 0 is selected, so a new
        // result always starts from the top.
        if (orderListView.getFirstVisiblePosition() != 0) {
            orderListView.setAdapter(orderAdapter);
            orderListView.setSelection(0);
        }
		orderListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rows are appended without clearing the tables first, so this must run only once per view;
	 * onMessageReceived guards it with filtersBuilt. With more than one exchange the HK id is
	 * moved to the front and the ASHG id right after it, so [X, ASHG, HK] becomes [HK, ASHG, X].
	 * With a single exchange the separator is hidden and the exchange table gets no rows.
	 */
	private void buildFilterTables() {
		Context ctx = getActivity().getBaseContext();

		ArrayList<String> ahShares = new ArrayList<String>();
		ArrayList<String> statuses = new ArrayList<String>();
		// This local list shadows the buySellOptions field and holds only BID and ASK. The status
		// list below also includes W, which the statusOptions field does not.
		ArrayList<String> buySellOptions = new ArrayList<String>();
        Locale locale = ctx.getResources().getConfiguration().locale;
		View separatorView = rootView.findViewById(R.id.separator01);
		if(AppData.getExchangeList().size() > 1 ){
		ahShares = (ArrayList<String>) AppData.getExchangeList().clone();
		if(ahShares.remove(getActivity().getString(R.string.ExchangeIdList_ASHG)))
			ahShares.add(0, getActivity().getString(R.string.ExchangeIdList_ASHG));
		if(ahShares.remove(getActivity().getString(R.string.ExchangeIdList_HK)))
			ahShares.add(0, getActivity().getString(R.string.ExchangeIdList_HK));
		}
		else separatorView.setVisibility(View.GONE);

        statuses.add("Q");
        statuses.add("CN");
        statuses.add("F");
        statuses.add("Rej");
        statuses.add("W");

        buySellOptions.add("BID");
        buySellOptions.add("ASK");
		
		TableLayout tableLayout = null;

        // Generate AH Share Table
        tableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_ah_share_table);

        // Rows hold two cells. When the item count is odd, the final row gets a blank cell so its
        // one real cell keeps half the width; five statuses give rows [Q, CN], [F, Rej] and [W,
        // blank]. An even count such as BID and ASK ends exactly, with no blank cell.
        int index = 0;
        int cols = 2;
		for (; index < ahShares.size(); ) {
			TableRow row = new TableRow(ctx);
			TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams();
			tableLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tableLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.setLayoutParams(tableLayoutParams);
			for (int j = 0; j < cols; j++) {  // # of columns in a row
				if (index == ahShares.size()) {
					TextView filterCell = createFilterCell();
					row.addView(filterCell);
					break;
				}
				String ahShare = ahShares.get(index);
				TextView filterCell = createFilterCell();
				// The tag carries the exchange id, so the click listener knows which filter to
				// apply.
				filterCell.setTag(ahShare);
				filterCell.setText(Util.exchangeName(ahShare, getActivity()));
				adjustTextSize(filterCell);
				filterCell.setTextColor(getResources().getColor(R.color.orderdetail_tvbg_white));
				filterCell.setBackgroundColor(Util.getExchangeColor(ahShare, getActivity()));
				row.addView(filterCell);
				filterCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String ahShare = (String) v.getTag();
						// Choosing the value already in force only closes the drawer, without a
						// reload.
						if (!ahShareFilter.equals(ahShare)) {
							ahShareFilter = ahShare;
							updateAhShareFilterButton();
                            statusMessage = "";
							reloadOrders(true);
						}
						closeDrawerFrom(v);
					}
				});
				index++;
			}
			tableLayout.addView(row);
		}

		// Generate Status Table
		tableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_sts_table);
		index = 0;
        cols = 2;
		for (; index < statuses.size(); ) {
			TableRow row = new TableRow(ctx);
			TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams();
			tableLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tableLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.setLayoutParams(tableLayoutParams);
			for (int j = 0; j < cols; j++) {  // # of columns in a row
				if (index == statuses.size()) {
					TextView filterCell = createFilterCell();
					row.addView(filterCell);
					break;
				}
				String id = statuses.get(index);
				TextView filterCell = createFilterCell();
				filterCell.setTag(id);
                OrderStatusStruct orderStatusStruct = OrderStatusStruct.getOrderStatusStruct(ctx, id);
                // The struct supplies a string resource id for the label plus its own text and
                // background colours.
                filterCell.setText(orderStatusStruct.getStatusStringId());
				adjustTextSize(filterCell);
                filterCell.setTextColor(orderStatusStruct.getStatusColor());
				// Each cell gets the ord_sts_tv shape coloured with the status background, and the
				// cast requires that drawable to be a GradientDrawable.
				GradientDrawable gradientDrawable = (GradientDrawable) ctx.getResources().getDrawable(R.drawable.ord_sts_tv);
                gradientDrawable.setColor(orderStatusStruct.getStatusBackgroundColor());
				filterCell.setBackground(gradientDrawable);
				row.addView(filterCell);
				filterCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String sts = (String) v.getTag();
						if (!statusFilter.equals(sts)) {
							statusFilter = sts;
							updateStatusFilterButton();
                            statusMessage = "";
							reloadOrders(true);
						}
						closeDrawerFrom(v);
					}
				});
				index++;
			}
			tableLayout.addView(row);
		}

		// Generate Buy/Sell Table
		tableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_buy_sell_table);
		index = 0;
        cols = 2;
		for (; index < buySellOptions.size(); ) {
			TableRow row = new TableRow(ctx);
			TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams();
			tableLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tableLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.setLayoutParams(tableLayoutParams);
			for (int j = 0; j < cols; j++) {  // # of columns in a row
				if (index == buySellOptions.size()) {
					TextView filterCell = createFilterCell();
					row.addView(filterCell);
					break;
				}
				String id = buySellOptions.get(index);
				TextView filterCell = createFilterCell();
				filterCell.setTag(id);
				int textColor;
				int backgroundColor;

                Resources resources = ctx.getResources();
                // Text is white for both cells. The background stays white unless the id is BID or
                // ASK, which take the bid or ask colour and a localized title.
                backgroundColor = resources.getColor(R.color.white);
				textColor = resources.getColor(R.color.white);
				String title = id;

				if (id.equals("BID")) {
					title = (String) resources.getText(R.string.bid_for_orderbook);
                    backgroundColor = resources.getColor(R.color.bid);
				} else if (id.equals("ASK")) {
					title = (String) resources.getText(R.string.ask_for_orderbook);
                    backgroundColor = resources.getColor(R.color.ask);
				}

				filterCell.setText(title);
				adjustTextSize(filterCell);
				filterCell.setTextColor(textColor);
				GradientDrawable gradientDrawable = (GradientDrawable) resources.getDrawable(R.drawable.ord_sts_tv);
                gradientDrawable.setColor(backgroundColor);
				filterCell.setBackground(gradientDrawable);
				row.addView(filterCell);
				filterCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String bs = (String) v.getTag();
						if (!buySellFilter.equals(bs)) {
							buySellFilter = bs;
							updateBuySellFilterButton();
                            statusMessage = "";
							reloadOrders(true);
						}
						closeDrawerFrom(v);
					}
				});
				index++;
			}
			tableLayout.addView(row);
		}
	}

    private void adjustTextSize(TextView textView) {
        Resources resources = getResources();
        // setTextSize without a unit uses sp, so extra-large screens get 28 sp cells.
        if (resources.getBoolean(R.bool.isXlarge)) {
            // Larger text on extra-large screens
            textView.setTextSize(28);
        }
    }

	/**
	 * removeAllViews makes this safe to repeat, unlike buildFilterTables. Ids come from
	 * getAccountIds, so only accounts that appear in allOrders are listed.
	 */
	private void buildAccountFilterTable() {
		Context ctx = getActivity().getBaseContext();

		ArrayList<String> accs = getAccountIds();

		TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_acc_table);
        tableLayout.removeAllViews();
		for (int index = 0, cols = 2; index < accs.size();) {
			TableRow row = new TableRow(ctx);
			TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams();
			tableLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tableLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.setLayoutParams(tableLayoutParams);
			for (int j = 0; j < cols; j++) {  // # of columns in a row
				if (index == accs.size()) {
					TextView filterCell = createFilterCell();
					row.addView(filterCell);
					break;
				}
				String id = accs.get(index);
				TextView filterCell = createFilterCell();
				filterCell.setTag(id);
				Resources resources = ctx.getResources();
				filterCell.setText(id);
				adjustTextSize(filterCell);
				filterCell.setTextColor(resources.getColor(R.color.black));
				GradientDrawable gradientDrawable = (GradientDrawable) resources.getDrawable(R.drawable.ord_sts_tv);
				gradientDrawable.setColor(resources.getColor(R.color.white));
				filterCell.setBackground(gradientDrawable);

				row.addView(filterCell);
				filterCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = (String) v.getTag();
						if (!accountFilter.equals(id)) {
							accountFilter = id;
							updateAccountFilterButton();
                            statusMessage = "";
							reloadOrders(true);
						}
						closeDrawerFrom(v);
					}
				});
				index++;
			}
			tableLayout.addView(row);
		}
	}

	/**
	 * Updates the table according to new data
	 */
	private void buildStockCodeFilterTable() {
		Context ctx = getActivity().getBaseContext();

		// Codes come from allOrders, so a stock drops out of the table once no order in the book
		// uses it.
		ArrayList<String> stockCodes = getStockCodes();

		TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_stock_code_table);
        tableLayout.removeAllViews();
		for (int index = 0, cols = 2; index < stockCodes.size();) {
			TableRow row = new TableRow(ctx);
			TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams();
			tableLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tableLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.setLayoutParams(tableLayoutParams);
			for (int j = 0; j < cols; j++) {  // # of columns in a row
				if (index == stockCodes.size()) {
					TextView filterCell = createFilterCell();
					row.addView(filterCell);
					break;
				}
				String id = stockCodes.get(index);
				TextView filterCell = createFilterCell();
				filterCell.setTag(id);
				Resources resources = ctx.getResources();
				filterCell.setText(id);
				adjustTextSize(filterCell);
				filterCell.setTextColor(resources.getColor(R.color.black));
				GradientDrawable gradientDrawable = (GradientDrawable) resources.getDrawable(R.drawable.ord_sts_tv);
				gradientDrawable.setColor(resources.getColor(R.color.white));
				filterCell.setBackground(gradientDrawable);

				row.addView(filterCell);
				filterCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String code = (String) v.getTag();
						if (!stockCodeFilter.equals(code)) {
							stockCodeFilter = code;
							updateStockCodeFilterButton();
                            statusMessage = "";
							reloadOrders(true);
						}
						closeDrawerFrom(v);
					}
				});
				index++;
			}
			tableLayout.addView(row);
		}
	}

	/**
	 * Walks up the parent chain from the tapped cell until it reaches a DrawerLayout, then closes
	 * its end drawer. The cell must sit somewhere inside a DrawerLayout for the walk to end.
	 */
	private void closeDrawerFrom(View v) {
		DrawerLayout drawer = null;
        while (true) {
            Object parent = v.getParent();
            if (parent instanceof DrawerLayout) {
                drawer = (DrawerLayout) parent;
                break;
            }
            v = (View) parent;
        }

		if (drawer != null) {
			drawer.closeDrawer(Gravity.END);
		}
	}

    /**
     * Sets the default look of the status drawer button
     */
    private void initStatusButton() {
		statusDrawerButton.setText(getActivity().getResources().getString(R.string.orderbook_status));
		statusDrawerButton.setTextColor(getActivity().getResources().getColor(R.color.text_color_order_status_other));
		GradientDrawable gradientDrawable  = (GradientDrawable) statusDrawerButton.getBackground();
		gradientDrawable.setColor(getActivity().getResources().getColor(R.color.background_color_order_status_other));
	}

	/**
	 * For a specific status, the chip takes that status's text and colours from OrderStatusStruct
	 * and becomes visible. For "ALL" it fades out over 100 ms and is hidden.
	 */
	private void updateStatusFilterButton() {
        if (!statusFilter.equals("ALL")) {
			OrderStatusStruct orderStatusStruct = OrderStatusStruct.getOrderStatusStruct(rootView.getContext(), statusFilter);
			statusFilterButton.setText(orderStatusStruct.getStatusStringId());
			statusFilterButton.setTextColor(orderStatusStruct.getStatusColor());
			GradientDrawable gradientDrawable = (GradientDrawable) statusFilterButton.getBackground();
			gradientDrawable.setColor(orderStatusStruct.getStatusBackgroundColor());
			statusFilterButton.setVisibility(View.VISIBLE);
		}
		else {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
			fadeOutAnimation.setDuration(100);
			statusFilterButton.startAnimation(fadeOutAnimation);
			statusFilterButton.setVisibility(View.GONE);
		}
	}

    /**
     * The stock code and account chips show the raw code or id as text on a fixed background
     * colour.
     */
    private void updateStockCodeFilterButton() {
        GradientDrawable gradientDrawable = (GradientDrawable) stockCodeFilterButton.getBackground();
        gradientDrawable.setColor(getActivity().getResources().getColor(R.color.background_color_order_status_other));
        if (!stockCodeFilter.equals("ALL")) {
            stockCodeFilterButton.setText(stockCodeFilter);
            stockCodeFilterButton.setVisibility(View.VISIBLE);
        } else {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
            fadeOutAnimation.setDuration(100);
            stockCodeFilterButton.startAnimation(fadeOutAnimation);
            stockCodeFilterButton.setVisibility(View.GONE);
        }
    }

    private void updateBuySellFilterButton() {
        if (buySellFilter.equals("ALL")) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
            fadeOutAnimation.setDuration(100);
			buySellFilterButton.startAnimation(fadeOutAnimation);
			buySellFilterButton.setVisibility(View.GONE);
		}
		else {
			GradientDrawable gradientDrawable = (GradientDrawable) buySellFilterButton.getBackground();

            if (buySellFilter.equals("BID")) {
                gradientDrawable.setColor(getActivity().getResources().getColor(R.color.bid));
                buySellFilterButton.setText(R.string.bid);
            } else if (buySellFilter.equals("ASK")) {
                gradientDrawable.setColor(getActivity().getResources().getColor(R.color.ask));
                buySellFilterButton.setText(R.string.ask);
            }
			buySellFilterButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The exchange chip uses Util's colour and display name for the chosen exchange id.
	 */
	private void updateAhShareFilterButton() {
		GradientDrawable gradientDrawable = (GradientDrawable) ahShareFilterButton.getBackground();
        if (!ahShareFilter.equals("ALL")) {
			gradientDrawable.setColor(Util.getExchangeColor(ahShareFilter, getActivity()));

			ahShareFilterButton.setText(Util.exchangeName(ahShareFilter, getActivity()));
			ahShareFilterButton.setVisibility(View.VISIBLE);
		}
		else {
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
            fadeOutAnimation.setDuration(100);
			ahShareFilterButton.startAnimation(fadeOutAnimation);
			ahShareFilterButton.setVisibility(View.GONE);
		}
    }

	private void updateAccountFilterButton() {
        GradientDrawable gradientDrawable = (GradientDrawable) accountFilterButton.getBackground();
        Resources resources = getActivity().getResources();
        gradientDrawable.setColor(resources.getColor(R.color.background_color_order_status_other));

        int visibility;
        if (!accountFilter.equals("ALL")) {
            accountFilterButton.setText(accountFilter);
            visibility = View.VISIBLE;
        } else {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
            fadeOutAnimation.setDuration(100);
            accountFilterButton.startAnimation(fadeOutAnimation);
            visibility = View.GONE;
        }
        accountFilterButton.setVisibility(visibility);
	}

	private void initFilterButton() {
		GradientDrawable gradientDrawable  = (GradientDrawable) filterButton.getBackground();
		int colour = getActivity().getResources().getColor(R.color.background_color_order_status_other);
		gradientDrawable.setColor(colour);
	}

	/**
	 * Collects each distinct account id from allOrders in first-seen order, then sorts them by
	 * String order, so [B2, A1, B2] becomes [A1, B2].
	 */
	private ArrayList<String> getAccountIds() {
		ArrayList<String> accountIds = new ArrayList<String>();

		for (int i = 0; i < allOrders.size(); i++) {
			OrderStruct order = allOrders.get(i);
			String id = order.getAccountId();
			if (!accountIds.contains(id)) {
				accountIds.add(id);
			}
		}

		Collections.sort(accountIds);

		return accountIds;
	}

	/**
	 * Same as getAccountIds but for stock codes. Sorting is by String order, so "10" comes before
	 * "9".
	 */
	private ArrayList<String> getStockCodes() {
		ArrayList<String> stockCodes = new ArrayList<String>();

		for (int i = 0; i < allOrders.size(); i++) {
			OrderStruct order = allOrders.get(i);
			String id = order.getStockCode();
			if (!stockCodes.contains(id)) {
				stockCodes.add(id);
			}
		}

		Collections.sort(stockCodes);

		return stockCodes;
	}

	private boolean matchesFilters(OrderStruct order) {

		// Each check rejects the order as soon as one criterion fails. First, the spinner entry
		// must equal the order's account id, ignoring case, unless it is the "all" label.
		String selectedAccountId = (String) accountSpinner.getSelectedItem();

		if (!(selectedAccountId.equalsIgnoreCase(order.getAccountId()))
				&& !selectedAccountId.equalsIgnoreCase(getResources().getText(R.string.acc_all).toString()))
			return false;

        // Each drawer filter passes everything at "ALL" and otherwise needs an exact,
        // case-sensitive match.
        if (!order.getStockCode().equals(stockCodeFilter) && !stockCodeFilter.equals("ALL"))
			return false;

        if (!ahShareFilter.equals("ALL") && !ahShareFilter.equals(order.getExchangeId()))
		    return false;

		if (!order.getStatus().equals(statusFilter) && !statusFilter.equals("ALL"))
			return false;

		// BID keeps only order type "B" and ASK keeps only order type "S".
		if (!buySellFilter.equals("ALL")) {
			if (buySellFilter.equals("BID") && !order.getOrderType().equals("B"))
				return false;
			else if (buySellFilter.equals("ASK") && !order.getOrderType().equals("S"))
				return false;
		}

		if (!accountFilter.equals("ALL") && !accountFilter.equals(order.getAccountId()))
			return false;

		// first tab shows every order
		if (selectedTab == 0)
			return true;

		// second tab shows only orders with status W or Q
        if (selectedTab == 1 && (order.getStatus().equalsIgnoreCase("W") || order.getStatus().equalsIgnoreCase("Q"))) {
			return true;
		}

		// Reached on tab 1 for any status other than W or Q, such as F, so those orders are hidden
		// even when every filter passes.
		return false;
	}

	/**
	 * Tab clicks refilter locally and send no request. Clicking the tab that is already selected
	 * does nothing.
	 */
	class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			previousTab = selectedTab;
            for (int i = 0; i < tabViews.length; i++) {
                if (v == tabViews[i]) {
					selectedTab = i;
					break;
				}
			}
			if (selectedTab == previousTab)
				return;

            reloadOrders(false);

            if (previousTab >= 0) {
				// previous tab should be unselected
				tabViews[previousTab].setBackgroundResource(unselectedTabDrawables[previousTab]);
                tabViews[previousTab].setTextColor(getActivity().getResources().getColor(R.color.trdsts_tv_color));
            }
			// set new tab as selected
			tabViews[selectedTab].setBackgroundResource(selectedTabDrawables[selectedTab]);
            tabViews[selectedTab].setTextColor(getActivity().getResources().getColor(R.color.trdsts_tv_selected_tab_color));
		}
	}

	/**
	 * Class for comparing order date time
	 */
	class OrderDateComparator implements Comparator<OrderStruct> {
        /**
         * Keeps the last result. A pair whose date fails to parse gets that result again, and the
         * starting value is -1.
         */
        int lastComparison = -1;
		public int compare(OrderStruct a, OrderStruct b) {
			int result;
			try {
                Long aDateTime = parseOrderDateTime(a.getOrderDatetime());
                Long bDateTime = parseOrderDateTime(b.getOrderDatetime());
				// Compares the text of b's time with a's, so for times with the same number of
				// digits a later time sorts first.
				result = String.valueOf(bDateTime).compareTo(String.valueOf(aDateTime));
			} catch (ParseException e) {
				// if exception occurred, simply keep the sorting of previous comparison
				result = lastComparison;
                e.printStackTrace();
			}
			// store the current comparison result
            lastComparison = result;
			return result;
		}
	}

    /**
     * Factory that sets tradeSession, which the no-argument constructor leaves null.
     */
    public static OrderBookFM newInstance(TradeSession tradeSession) {
		OrderBookFM fragment = new OrderBookFM();
        fragment.tradeSession = tradeSession;
        return fragment;
    }
	
	private void showToast(final String msg) {
		Toast requestErrorToast = Toast.makeText(MQS.context, msg, Toast.LENGTH_LONG);
		// A vertical margin of 0.3 of the screen height moves the toast up from its default
		// position.
		requestErrorToast.setMargin(0, 0.3f);
		requestErrorToast.show();
	}
	
	/**
	 * Builds a new formatter on each call and parses in the default time zone, returning epoch
	 * milliseconds. Text that does not match the pattern throws ParseException, which
	 * OrderDateComparator catches.
	 */
	private Long parseOrderDateTime(String dateString) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = simpleDateFormat.parse(dateString);
		return d.getTime();
	}
	
	/**
	 * Parses a raw cancel reply the same way handleOrderBookResult does. returnCode starts as
	 * RTN00001 and stays so when the reply is exactly that text. A map reply needs both returnCode
	 * and refNum, otherwise RTN00002 is used; without returnCode it falls back to errorCode or
	 * RTN00002. Other replies are split, with the first token as the code and the second as the
	 * reference number.
	 */
	private void showCancelResult(String result) {
		dismissProgressDialog();
		
		Resources resources = getResources();
        returnCode = "RTN00001";
		String refNum = null;

		if (!result.equals("RTN00001")) {
			if (Util.looksLikeMap(result)) {
				Map map = Util.parseMap(result);
				if (map.containsKey("returnCode")) {
					if (map.containsKey("refNum")) {
						returnCode = (String) map.get("returnCode");
						refNum = (String) map.get("refNum");
					}
					else {
						returnCode = "RTN00002";
					}
				}
				else {
					if (map.containsKey("errorCode"))
						returnCode = (String) map.get("errorCode");
					else {
						returnCode = "RTN00002";
					}
				}
			}
			else {
				String[] params = Util.splitReturnCodes(result);
				if (params.length != 1) {
					returnCode = params[0];
					refNum = params[1];
				}
                else {
					returnCode = params[0];
                }
			}
		}
		
		statusMessage = "";
		String title = "";
		// Only RTN00000 counts as success. Any other code gives the fail title plus the
		// ReturnMessages text and a newline. A reference number is appended when present, so ref
		// 123 ends the message with the ref label followed by " : 123".
		if (returnCode.equals("RTN00000")) {
			title = resources.getText(R.string.trdsts_cancel_success).toString();
        } else {
			title = resources.getText(R.string.trdsts_cancel_fail).toString();
            statusMessage = ReturnMessages.getMessage(returnCode, resources, null);
			statusMessage += "\n";
		}
		if (refNum != null) {
            statusMessage += resources.getText(R.string.trdsts_ref_no) + " : " + refNum;
        }
				
		AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
		builder.setTitle(title)
				.setMessage(statusMessage)
				.setCancelable(false)
				.setPositiveButton(resources.getText(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// returnCode is read when the button is pressed, so it holds the field's
						// value at that moment. The code "-3" logs the user out.
						if(returnCode.equals("-3")){
							LoginHelper.logout();
						}
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Reloads from allOrders for every code except RTN00003.
		if (!returnCode.equals("RTN00003"))
			reloadOrders(true);
	}

	/**
	 * Handles raw replies routed by request id from tradeEventHandler. The repeated viewDetached
	 * checks stop the work if the view is destroyed between steps.
	 */
	private void handleOrderBookResult(String rawMsg) {

		if (viewDetached)
			return;

		if (getActivity() == null)
			return;

        messageText.setText("");
        if (orderListView.getVisibility() != View.GONE)
            orderListView.setVisibility(View.GONE);
        if (loadingLayout.getVisibility() != View.VISIBLE)
            loadingLayout.setVisibility(View.VISIBLE);
		Resources resources = getActivity().getBaseContext().getResources();
		// The reply is parsed directly into filteredOrders rather than allOrders, so the filters
		// and tab rule are not applied to this result.
		filteredOrders.clear();

		if (viewDetached) {
			return;
		}
        returnCode = "RTN00001";
		if (!rawMsg.equals("RTN00001")) {
			int totalRecord = 0;
			if (Util.looksLikeMap(rawMsg)) {
				Map map = Util.parseMap(rawMsg);
				if (map.containsKey("returnCode")) {
					if (map.containsKey("totalRecord")) {
						returnCode = (String)map.get("returnCode");
						totalRecord = Integer.parseInt((String)map.get("totalRecord"));
						// Orders are parsed only when totalRecord is positive and the list key is
						// present. Otherwise filteredOrders stays empty.
						if (totalRecord > 0 && map.containsKey("orderBookList")) {
							filteredOrders = parseOrderMap(rawMsg);
						}
					}
					else {
						returnCode = "RTN00002";
					}
				}
				else {
					if (map.containsKey("errorCode"))
						returnCode = (String)map.get("errorCode");
					else {
                        returnCode = "RTN00002";
					}
				}
			}
			else {
				String[] orderItems = Util.splitReturnCodes(rawMsg);
				if (orderItems.length != 1) {
					returnCode = orderItems[0];
					totalRecord = Integer.parseInt(orderItems[1]);
					if (totalRecord > 0)
						filteredOrders = parseOrderArray(orderItems, totalRecord);
				}
                else {
					returnCode = orderItems[0];
                }
			}
		}

		if (viewDetached) {
			return;
		}
		// RTN00000 with no orders shows the RTN00004 text. Any other code shows its ReturnMessages
		// text.
		if (returnCode.equals("RTN00000")) {
			if (filteredOrders.size() != 0)
                statusMessage = "";
			else {
				statusMessage = resources.getText(R.string.RTN00004).toString();
			}
		} else {
			statusMessage = ReturnMessages.getMessage(returnCode, resources, null);
		}

		if (viewDetached) {
			return;
		}
        // listHeight is static and measured only while it is 0, as the loading layout height minus
        // the account row height. For example, 1500 - 120 = 1380, and every instance then reuses
        // that value.
        if (listHeight == 0) {
            listHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
        }
		// When stock names must be fetched, the loading layout stays up and onStockInfoReceived
		// shows the result. Otherwise the result is shown here.
		rebuildStockNames();
		if (stockCodesToQuery.size() == 0) {
			if (statusMessage.equals(""))
				showOrders(filteredOrders);
            else
                messageText.setText(statusMessage);
            loadingLayout.setVisibility(View.GONE);
        }
	}

	/**
	 * Redraws from allOrders after an order book response. statusMessage comes from
	 * handleOrderBookResponse, and an empty filtered result replaces it with the RTN00004 text.
	 */
	private void refreshOrderList() {
        messageText.setText("");
        if (orderListView.getVisibility() != View.GONE)
            orderListView.setVisibility(View.GONE);
        if (loadingLayout.getVisibility() != View.VISIBLE)
            loadingLayout.setVisibility(View.VISIBLE);
		Resources resources = getActivity().getBaseContext().getResources();
		filteredOrders.clear();
		applyFilters();
        if (listHeight == 0) {
            listHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
        }
		if (filteredOrders.size() == 0) {
			statusMessage = resources.getText(R.string.RTN00004).toString();
		}
		rebuildStockNames();
        // Checked again in case the first attempt measured 0.
        if (listHeight == 0) {
            listHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
        }
		if (stockCodesToQuery.size() == 0) {
			if (statusMessage.equals(""))
				showOrders(filteredOrders);
            else
                messageText.setText(statusMessage);
            loadingLayout.setVisibility(View.GONE);
        }
	}

	/**
	 * Success shows only a toast and does no reload here. Failure opens ErrorDialogHelper with the
	 * return code and the ReturnMessages text.
	 */
	private void handleCancelResponse(CancelOrderResponse cancelOrderResponse) {
		if (getActivity() == null)
			return;
		dismissProgressDialog();
		Resources resources = getActivity().getBaseContext().getResources();
		String msg = "";

		if (ResponseChecker.isSuccess(cancelOrderResponse)) {
			msg = resources.getText(R.string.trdsts_cancel_success).toString();
            showToast(msg);
        } else {
			msg = resources.getText(R.string.trdsts_cancel_fail).toString();
            String returnCode = cancelOrderResponse.getReturnCode();
            statusMessage = ReturnMessages.getMessage(cancelOrderResponse.getMsgType(), returnCode, resources, cancelOrderResponse.getReturnMsg());
            Context ctx = rootView.getContext();
			CharSequence positiveButtonText = resources.getText(R.string.confirm);
			ErrorDialogHelper.show(ctx, msg, positiveButtonText, returnCode, statusMessage);
		}
    }

    /**
     * A failed response keeps the previous allOrders and sets the error message. refreshOrderList
     * runs in both cases.
     */
    private void handleOrderBookResponse(OrderBookResponse response) {
		if (getActivity() == null)
			return;

		Resources resources;

		statusMessage = "";
		if (ResponseChecker.isSuccess(response)) {
			allOrders = parseOrderBookResponse(response);
		} else {
			resources = getActivity().getBaseContext().getResources();
			statusMessage = ReturnMessages.getMessage(response.getReturnCode(), resources, response.getReturnMsg());
		}
		refreshOrderList();
	}

	/**
	 * Orders with an empty security id are skipped. getOrderDetails receives the position in the
	 * response list, which counts skipped entries.
	 */
	private ArrayList<OrderStruct> parseOrderBookResponse(OrderBookResponse response) {
		ArrayList<OrderStruct> orders = new ArrayList<OrderStruct>();
        List<Order> orderList = response.getOrders();

		for (int i = 0; i < orderList.size(); i++) {
			Order order = orderList.get(i);
			if (!order.getSecId().equalsIgnoreCase(""))
				orders.add(order.getOrderDetails(i));
		}

		return orders;
	}

    private void handleTradeUpdate(UpdateResponse updateResponse) {
		if (getActivity() == null)
			return;
        statusMessage = "";
        applyOrderUpdate(updateResponse);
	}

    /**
     * Updates with no order, or with an empty security id, are ignored.
     */
    private void applyOrderUpdate(UpdateResponse updateResponse) {

		Order orderUpdate = updateResponse.getOrder();
		if (orderUpdate == null)
			return;
		if (orderUpdate.getSecId().equalsIgnoreCase(""))
			return;

		// Scroll to the top once a modification of the last modified order is accepted
		boolean smartScroll = false;

		boolean isNewOrder = true;

		// An update for the order stored in lastModifyOrder (same original order id and exchange)
		// is checked for a scroll. An update for any other order replaces lastModifyOrder instead.
		if(lastModifyOrder != null &&
				orderUpdate.getOrigOrderId().equals(lastModifyOrder.getOrigOrderId()) &&
				orderUpdate.getExchangeId().equals(lastModifyOrder.getExchangeId())) {

			String updateRequestType = orderUpdate.getRequestType();
			String updateRequestStatus = orderUpdate.getRequestStatus();
			String lastModifyRequestType = lastModifyOrder.getRequestType();

			// Scrolls when both share the same modify request type (A_MOD, A_CC_MOD or A_OM_MOD),
			// this update is Acpt while the stored one was not, and either the price differs or
			// the quantity grew. For example, a stored price of 10.0 and an update price of 10.5
			// scroll the list.
			if (updateRequestType.equals(lastModifyRequestType) &&
					(updateRequestType.equals("A_MOD") || updateRequestType.equals("A_CC_MOD") || updateRequestType.equals("A_OM_MOD")) &&
					updateRequestStatus.equals("Acpt") && !lastModifyOrder.getRequestStatus().equals("Acpt") &&
					(Double.parseDouble(orderUpdate.getPrice()) != Double.parseDouble(lastModifyOrder.getPrice())
							|| orderUpdate.getQty() > lastModifyOrder.getQty())) {
				smartScroll = true;
			}
        } else {
			lastModifyOrder = updateResponse.getOrder();
		}

		// An existing order is found by reference number and exchange, then replaced at the same
		// index.
		for (int i=0; i < allOrders.size(); i++) {
			OrderStruct order = allOrders.get(i);
			if (orderUpdate.getOrigOrderId().equals(order.getRefNumber()) &&
					orderUpdate.getExchangeId().equals(order.getExchangeId())) {
				OrderStruct updateOrder = orderUpdate.getOrderDetails(i);
				allOrders.set(i, updateOrder);
				isNewOrder = false;
				break;
			}
		}

		// A new order goes to the front without sorting. A replaced order triggers a full re-sort
		// by date, and only that path can scroll to the top and clear lastModifyOrder.
		if (isNewOrder) {
			OrderStruct order = orderUpdate.getOrderDetails(allOrders.size());
			allOrders.add(0, order);
		}
		else {
			Collections.sort(allOrders, new OrderDateComparator());

			if (smartScroll){
				orderListView.smoothScrollToPosition(0);
				lastModifyOrder = null;
			}
		}

		// Only refresh the UI while the page is visible
		if (visible.get()) {
			// Refresh the order list
			applyFilters();
			// Queries names for any stock in the update that is not cached. While the page is
			// hidden this work waits for setUserVisibleHint through pendingRefresh.
			rebuildStockNames();
			if (orderListView.getAdapter() != null)
				((BaseAdapter) ((HeaderViewListAdapter) orderListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			else
				showOrders(filteredOrders);
		}
		else
			pendingRefresh.set(true);
    }

    /**
	 * Posts a refresh of the order list
	 */
	@Override
	public void refresh() {
		// refreshHandler does not inspect the message's what value, so any message it receives
		// reloads the list.
		refreshHandler.sendEmptyMessage(201);
	}

    /**
     * Clears first, so the list is empty when allOrders is null.
     */
    private void applyFilters() {
		filteredOrders.clear();
		if (allOrders == null)
			return;

		for (int i = 0; i < allOrders.size(); i++) {
			OrderStruct order = allOrders.get(i);
			if (matchesFilters(order))
				filteredOrders.add(order);
		}
	}

	/**
	 * The dialog is built once, with the first context passed in, and reused. Its message is reset
	 * on each call.
	 */
	public void showProgressDialog(Context c) {
		if(progressDialog == null) progressDialog = new ProgressDialog(c);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A call made while the dialog is showing is ignored, so a double tap cannot open two dialogs
	 * or replace pendingCancelOrder.
	 */
	public void showCancelConfirmDialog(final OrderStruct orderToCancel) {

		Resources resources = getResources();

		// Check if the confirm dialog is being shown
		if (confirmDialog != null) {
			if (confirmDialog.isShowing()) {
				return;
			}
		}

		pendingCancelOrder = orderToCancel;

		LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View confirmView = inflater.inflate(R.layout.modify_order_confirm, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
		builder.setView(confirmView);

		confirmDialog = builder.create();
		int backgroundId;
		// Order type "B" uses the buy title and background. Every other type uses the sell ones.
		if ("B".equals(orderToCancel.getOrderType())) {
			confirmDialog.setTitle(resources.getText(R.string.dialog_cancel_buy_title));
			backgroundId = R.drawable.bidconfirmbg;
		} else {
			confirmDialog.setTitle(resources.getText(R.string.dialog_cancel_sell_title));
			backgroundId = R.drawable.askconfirmbg;
		}
		confirmView.setBackgroundResource(backgroundId);

		// Set the UI
		((TextView) confirmView.findViewById(R.id.confirm_msg)).setText(getResources().getText(R.string.order_cancelConfirm));
		((TextView) confirmView.findViewById(R.id.Ref_num)).setText(orderToCancel.getRefNumber());
		((TextView) confirmView.findViewById(R.id.exchange_code)).setText(Util.exchangeName(orderToCancel.getExchangeId(), rootView.getContext()));

        TextView textView = (TextView) confirmView.findViewById(R.id.Action_Val);
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(orderToCancel.getOrigOrderType(), rootView.getContext());
		// Shows the localized name when the struct has a string id above 0, otherwise the raw
		// code.
		if (orderTypeStruct.getOrderTypeStringId() > 0)
            textView.setText(orderTypeStruct.getOrderTypeStringId());
		else
            textView.setText(orderTypeStruct.getOrderTypeCode());

		textView = (TextView) confirmView.findViewById(R.id.StockCode_Val);
		textView.setTextColor(resources.getColor(R.color.black));
		textView.setText(orderToCancel.getStockCode());

		textView = (TextView) confirmView.findViewById(R.id.StockName_Val);
		textView.setTextColor(resources.getColor(R.color.black));
		textView.setLayoutParams(new TableRow.LayoutParams(MQS.screenWidth*1/2, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(orderToCancel.getStockName());

		textView = (TextView) confirmView.findViewById(R.id.Price_Val);
		textView.setTextColor(resources.getColor(R.color.black));
		String priceText;

		// For order type codes A and M the price is shown as the currency followed by "-" instead
		// of a number.
		if (orderTypeStruct.getOrderTypeCode().equals("A") || orderTypeStruct.getOrderTypeCode().equals("M") ) {
            priceText = orderToCancel.getStockCcy() + "-";
        } else {
            priceText = orderToCancel.getStockCcy() + " " + Util.formatPrice(orderToCancel.getOrderPrice());
        }
        textView.setText(priceText);

		textView = (TextView) confirmView.findViewById(R.id.Qty_Val);
		textView.setTextColor(resources.getColor(R.color.black));
		textView.setText(Util.formatQty(orderToCancel.getOrderQty()));

        // Good Till Date only for HKG orders
		if (orderToCancel.getExchangeId().equals("HKG")) {
            confirmView.findViewById(R.id.goodTillDate_row).setVisibility(View.VISIBLE);
			textView = (TextView) confirmView.findViewById(R.id.goodTillDate_Val);
            String goodTillDateUiDisplay;
            // An empty good-till date shows the "today" string.
            if (orderToCancel.getGoodTillDate().equals("")) {
                goodTillDateUiDisplay = resources.getString(R.string.goodTillDate_today);
            } else {
                goodTillDateUiDisplay = Util.formatGoodTillDate(orderToCancel.getGoodTillDate());
            }
            textView.setText(goodTillDateUiDisplay);
        } else {
            confirmView.findViewById(R.id.goodTillDate_row).setVisibility(View.GONE);
        }

		confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getText(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirm sends the cancel for the stored order and then clears it. The negative
				// button only clears it.
				sendCancelOrder(pendingCancelOrder);
				pendingCancelOrder = null;
			}
		});
		confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				pendingCancelOrder = null;
			}
		});

		confirmDialog.show();
	}

	/**
	 * The progress dialog stays up until the reply arrives as a cancelOrder message and
	 * handleCancelResponse dismisses it.
	 */
	private void sendCancelOrder(OrderStruct orderToCancel) {

		showProgressDialog(getActivity());
		CancelOrderRequest cancelOrderRequest = new CancelOrderRequest();
        cancelOrderRequest.setSessionId(sessionId);
        cancelOrderRequest.setOrigOrderId(orderToCancel.getRefNumber());
        cancelOrderRequest.setExchangeId(orderToCancel.getExchangeId());

		MessageRouter.send(cancelOrderRequest);
	}

	@Override
	public void onMessageReceived(MsgBase response) {

		String msgType = response.getMsgType();

		// The fixed filter tables are built once per view. The stock code and account tables are
		// rebuilt from each new book.
		if (msgType.equalsIgnoreCase("orderBook")) {
			// handleOrderBookResponse must run first, because the stock code and account tables
			// are built from the allOrders it sets.
			if (getActivity() == null || rootView == null) return;
			handleOrderBookResponse((OrderBookResponse) response);
			if (!filtersBuilt) {
				filtersBuilt = true;
				buildFilterTables();
			}
			buildStockCodeFilterTable();
			buildAccountFilterTable();
        } else if (msgType.equalsIgnoreCase("tradeUpdate")) {
			handleTradeUpdate((UpdateResponse) response);

			// After a trade update the tables are only flagged. They are rebuilt when the drawer
			// next opens through openFilterDrawer.
			needStockFilterRefresh.set(true);
			needAccountFilterRefresh.set(true);

            // The tickets are notified only after the update has been merged into the list.
            if (hkTicket != null) {
                hkTicket.onFragmentReady();
            }
            if (chinaTicket != null) {
                chinaTicket.onOrderComplete();
            }
		} else if (msgType.equalsIgnoreCase("cancelOrder")) {
            handleCancelResponse((CancelOrderResponse) response);
		}
	}

    /**
     * Cancels the pending order book request and marks none pending, so a late reply no longer
     * matches in tradeEventHandler.
     */
    public void resetTradeState() {
        RequestSession.cancel(orderBookRequestId);
        orderBookRequestId = -1;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// This can be called before onCreateView, which is why rootView is checked before any
		// widget is touched.
		super.setUserVisibleHint(isVisibleToUser);
        visible.set(isVisibleToUser);
        if (isVisibleToUser) {
			// The posted refresh reloads the list, and deferred trade updates are applied straight
			// afterwards if any arrived while hidden.
			refresh();
            if (rootView != null && pendingRefresh.getAndSet(false)) {
                // Refresh the order list
				applyFilters();
				rebuildStockNames();
				if (orderListView.getAdapter() != null)
                    ((BaseAdapter) ((HeaderViewListAdapter) orderListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                else
					showOrders(filteredOrders);
            }
        } else {
			// Hiding the page resets the stock query, forgets lastModifyOrder, cancels the pending
			// request and closes the drawer, so the page reopens with the drawer shut.
			resetStockSearch(stockCodesToQuery,
					stockInfoTypes);
			lastModifyOrder = null;
            resetTradeState();

			if (rootView != null) {
                    if (((DrawerLayout) rootView).isDrawerOpen(Gravity.END)) {
                        ((DrawerLayout) rootView).closeDrawer(Gravity.END);
                    }
            }
        }

	}

	public View getOverlayView() {
		return overlayView;
	}

	/**
	 * Closes the drawer if it is open; otherwise openFilterDrawer rebuilds stale tables and opens
	 * it.
	 */
	public void toggleDrawer() {
		if (((DrawerLayout) rootView).isDrawerOpen(Gravity.END)) {
			((DrawerLayout) rootView).closeDrawer(Gravity.END);
		}
		else {
			openFilterDrawer();
		}
	}

	public void openFilterDrawer() {
		// getAndSet clears each flag as it reads it, so a table is rebuilt at most once however
		// many trade updates arrived.
		if (needStockFilterRefresh.getAndSet(false))
			buildStockCodeFilterTable();
		if (needAccountFilterRefresh.getAndSet(false))
			buildAccountFilterTable();
		((DrawerLayout) rootView).openDrawer(Gravity.END);
	}

	/**
	 * Packs the order into an Intent bundle for a modify ticket. BID_ASK is "A" for any order type
	 * other than "B", and the good-till date is added only for HKG.
	 */
	public void modifyOrder(OrderStruct order) {
		Intent i = new Intent();
		Bundle bundle = new Bundle();

        bundle.putString("STOCK_CODE", order.getStockCode());
        bundle.putString("BID_ASK", !order.getOrderType().equals("B") ? "A" : "B");
        bundle.putBoolean("SET_NOMINAL_PRICE", false);
        bundle.putString("ALLOW_ACTION", "C");
        bundle.putDouble("PRICE", order.getOrderPrice());
        bundle.putLong("QTY", order.getOrderQty());
        bundle.putString("QUEUE_TYPE", order.getOrigOrderType());
        bundle.putBoolean("FLOAT_WIN", true);
        bundle.putBoolean("RT_QUOTE", true);
        bundle.putString("ORDER_ACTION", "M");
        bundle.putString("REF_NO", order.getRefNumber());
        bundle.putString("STOCK_NAME", order.getStockName());
        bundle.putString("SRC", BidAskTicketForQuoteFM.SRC_MODIFY);
        if (order.getExchangeId().equals("HKG")) {
            bundle.putString("GTD", order.getGoodTillDate());
        }
        bundle.putBoolean("ISFOCUS", true);
        bundle.putString("EXCHANGE_CODE", order.getExchangeId());
        bundle.putString("CURRENCY", order.getStockCcy());
        bundle.putString("ACCOUNT", order.getAccountId());
		i.putExtras(bundle);

        // HKG orders open hkTicket and every other exchange opens chinaTicket. Each ticket is
        // created on first use with this fragment and reused, and its request ids are then matched
        // in tradeEventHandler.
        if (order.getExchangeId() != null && order.getExchangeId().equals("HKG")) {
            if (hkTicket == null) {
                hkTicket = BidAskTicketForQuoteFM.newInstance(OrderBookFM.this);
            }
            hkTicket.showTicket(i, getActivity());

        } else {
            if (chinaTicket == null) {
                chinaTicket = BidAskChinaTicketForQuoteFM.newInstance(OrderBookFM.this);
            }
            chinaTicket.showTicket(i, getActivity());
        }
    }
}
