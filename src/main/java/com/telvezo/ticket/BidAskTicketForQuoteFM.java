/*
 * Runs a popup order ticket for one stock: showTicket creates or reuses the ticket and keypad
 * PopupWindows, attachWindows stores them, and readIntentExtras copies the launch extras into
 * fields before bindViews and bindKeyboardViews wire up every widget. The bid/ask button validates
 * the fields and shows a confirmation dialog; its confirm button has submitNewOrder or
 * submitModifyOrder send a request through MessageRouter, which is then held in pendingRequests
 * under its message ref. onMessage matches each response to its request by that ref and can resend
 * it after a consideration warning or an approval dialog. A second path takes raw reply strings
 * from responseQueue through tradeHandler into handleNewOrderReply or handleModifyReply, which
 * parse return codes and show the result dialogs.
 */
package com.telvezo.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.ModifyOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.rtquote.RTQuoteActivityForFM;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.tfa.TextStyler;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import stock.StockInfo;

import login.LoginHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import order.keypad.DecimalInputFilter;
import order.keypad.ErrorAlert;
import order.keypad.KeypadSettings;

import data.AppData;
import s1.AppSettings;

import base.BaseFragment;

import common.AppLog;
import util.CodeFormatter;

import account.AccountPicker;

import response.TradeResponseQueue;
import tradeevent.MessageListener;
import response.TradeResponse;

import trade.MessageRouter;
import trade.ResponseChecker;
import trade.ReturnMessages;
import trade.TradeService;

/**
 * Fragment that listens for "modOrder" and "newOrder" messages; bindViews registers it with
 * MessageRouter and dismissOrderPopup unregisters it when it closes a ticket that is showing, so
 * each rebind of the views registers it again.
 */
public class BidAskTicketForQuoteFM extends BaseFragment implements MessageListener {

	/**
	 * Taken from the "CURRENCY" extra in showTicket; it is read only by handleConsideration, which
	 * scales the order amount by 1000 when it equals "JPY".
	 */
	private String currency;
	/**
	 * Height reapplied to the submit button after every restyle in updateTitleAndButton and
	 * switchBidAsk, so a background change does not leave it at the drawable's own height.
	 */
	private final int buttonHeight = 40;
	public final int popupWidth = 320;
	/**
	 * Shared across instances; computeKeyboardOffset sets it to the screen height minus the
	 * on-screen y of the title or price field.
	 */
	public static int keyboardOffset = -100;
	/**
	 * Decides which view computeKeyboardOffset measures and, in handleModifyReply, whether the
	 * result dialog is built on the stored activity with a slide-out transition.
	 */
	boolean isPopupMode = true;
	private String sessionId = null;

	/**
	 * Written by the reply and response handlers and read later by dialog button callbacks, so
	 * those callbacks act on the code of the most recent reply rather than on a copy taken when
	 * the dialog was built.
	 */
	private String lastReturnCode = "";
	/**
	 * "B" for bid or "A" for ask; submitNewOrder and the direct-trade check send any value other
	 * than "B" as the sell side "S".
	 */
	private String bidAskSide = "B";
	private String stockCode = "";
	String goodTillDate = null;
	/**
	 * Quantity from the "QTY" extra (0 when absent); a value above zero prefills the quantity
	 * field, otherwise bindViews uses one lot step above zero.
	 */
	private long initialQty = -1;
	/**
	 * Price from the "PRICE" extra, forced to 0 when setNominalPrice is set so the stock's nominal
	 * price is used instead.
	 */
	private double initialPrice = 0;
	/**
	 * Number of values generated below and above the current quantity in createSpinnerAdapter, and
	 * the number shown in the quantity prompt text.
	 */
	private int qtyStepCount = 50;
	/**
	 * Same as qtyStepCount for the price list; the downward run can stop earlier when the price
	 * cannot step any lower.
	 */
	private int priceStepCount = 50;
	/**
	 * Built on first use by getSpinnerPrompt from the resource strings and the step count, then
	 * reused for the life of this instance.
	 */
	private String qtyPromptCache = null;
	private String pricePromptCache = null;
	/**
	 * While false, createSpinnerAdapter reverses its ascending list so the highest value comes
	 * first and remaps the selected index to match.
	 */
	private boolean reverseSpinner = false;

	/**
	 * Order type code of an existing order; when not empty the order type spinner is hidden and
	 * fixed at that type, and the codes "A" and "M" make getPrice return 0 and disable the price
	 * field.
	 */
	private String queueType = "";
	private String allowAction = "R"; // R=reset, C=close
	/**
	 * "N" places a new order and "M" modifies the order in refNo; confirmOrder returns without
	 * showing anything for any other value.
	 */
	private String orderAction = "N";
	/**
	 * Order id of the order being modified; submitModifyOrder sends it as the original order id
	 * and bindViews shows it in brackets in the title.
	 */
	private String refNo = "";
	/**
	 * When true the "PRICE" extra is ignored, the price field is filled from the stock's nominal
	 * price, and bindViews always runs a fresh stock search rather than trusting the cache.
	 */
	private boolean setNominalPrice = false;
	private boolean refreshPending = false;
	/**
	 * Set by confirmOrder just before the confirmation dialog opens and cleared by both of its
	 * buttons; while set, onPriceChanged leaves the price field alone.
	 */
	public boolean confirmPending = false;

	/**
	 * Each "held" flag is set by its button's long-click listener and cleared on ACTION_UP or by
	 * the next click; the matching repeat runnable reschedules itself only while its flag stays
	 * set.
	 */
	private boolean priceMinusHeld = false;
	private boolean pricePlusHeld = false;
	private boolean qtyMinusHeld = false;
	private boolean qtyPlusHeld = false;
	/**
	 * Set from the "NEWS_CONTENT" extra; it opens the ticket with blank price and quantity, shows
	 * the bid/ask switch layout instead of the title row and stops applyStockInfo from prefilling
	 * the lot size.
	 */
	protected boolean fromNews = false;

	/**
	 * Set by showOrderConfirm from bidAskSide to choose between the buy and sell titles of the
	 * modify confirmation dialog.
	 */
	private boolean buySide = false;

	// Sources the ticket can be opened from
	public static String SRC_QUOTE = "1";
	public static String SRC_MODIFY = "2";
	public static String SRC_PORTFOLIO = "3";
	public static String SRC_OTHER = "4";
	public static String SRC_LAND_QUOTE = "5";
	public static String SRC_LAND_PORTFOLIO = "6";
	/**
	 * The "SRC" extra; the landscape codes select the landscape keyboard, popup height and
	 * compacted layout, the portfolio codes retitle the sell side and take the account from
	 * presetAccount, and SRC_MODIFY shows the order type as fixed text.
	 */
	private String source = SRC_QUOTE;
	/**
	 * Stock details behind validation and stepping: spread type for prices, lot size for
	 * quantities, plus name, currency and nominal price. It is filled by applyStockInfo.
	 */
	private StockInfoStruct stockInfo = new StockInfoStruct();
	/**
	 * Holds the alternate stock loaded through loadStockForCode; only its name, code and currency
	 * reach the screen, so lot size and spread checks keep using stockInfo.
	 */
	private StockInfoStruct recentStockInfo = new StockInfoStruct();
	/**
	 * Posts the four step runnables, 300 ms after a long press and then every 80 ms while the
	 * button is held.
	 */
	private Handler repeatHandler = new Handler();
	/**
	 * A TradeResponse whose ref id equals this value is routed to handleNewOrderReply;
	 * tradeHandler puts it back to -1 on a match so a second reply with the same id is dropped.
	 */
	private int newOrderRef = -1;
	/**
	 * Same role as newOrderRef for replies handed to handleModifyReply.
	 */
	private int modifyOrderRef = -1;
	/**
	 * Reused for every stock search: resetStockFields and loadStockForCode clear it and add the
	 * single code to look up.
	 */
	private List<String> stockCodeList = new ArrayList<String>();
	/**
	 * Stock type codes passed with each search; left empty when the stock is already cached and
	 * filled with six codes when it is not.
	 */
	private List<String> stockTypeFilter = new ArrayList<String>();
	Resources res = null;
	/**
	 * Each showProgress call replaces this with a new dialog, and dismissProgress closes whichever
	 * one it holds at that moment.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Alternate stock code from the "DTDC_STOCK" extra; when it is not empty the toggle button is
	 * shown. It is not reset when a later intent lacks the key.
	 */
	private String dtdcStockCode = "";
	/**
	 * True while the alternate stock is on screen; submitNewOrder then sends the ticket's
	 * stockCode as the security id instead of stockInfo's code.
	 */
	boolean dtdcMode = false;
	/**
	 * Routes the next onAccountsLoaded result to applyRecentStock instead of applyStockInfo;
	 * applyRecentStock clears it again.
	 */
	boolean useRecentStock = false;
	/**
	 * Set to "0" before normal submissions and to transferRequest when the user accepts the
	 * transfer prompt in handleNewOrderReply.
	 */
	private String dtdcConfirmFlag = "0";

	/**
	 * Amount parsed from a new-order reply map and shown in the transfer prompt; it goes back to
	 * "0" on cancel and on any other reply.
	 */
	String transferRequest = "0";
	/**
	 * When set, closing the ticket with reset or a successful order broadcasts an "isQuoteDual"
	 * intent once and clears the flag so the broadcast is not repeated.
	 */
	boolean isQuoteDual = false;
	/**
	 * Together with isPopupMode, makes handleModifyReply build its dialog on the parent fragment's
	 * activity rather than on the stored activity.
	 */
	public static boolean useFragmentDialog;
	/**
	 * Keeps applyStockInfo from replacing the quantity with the lot size more than once per
	 * instance, so later stock reloads do not overwrite what the user typed.
	 */
	boolean lotDefaultApplied = false;
	/**
	 * Set from the "IS_QUOTE" extra on a full rebuild; a later quote intent arriving while the
	 * ticket is still showing then only switches side and refreshes the price.
	 */
	public boolean isQuoteMode = false;
	protected int pendingIndex = -1;
	/**
	 * "ACCOUNT" extra or null; the submit button prefers it for the direct-trade check, while
	 * submitNewOrder and the confirmation dialog use it only for SRC_PORTFOLIO, falling back to
	 * AppData.selectedAccount when it is blank.
	 */
	String presetAccount = null;
	/**
	 * Set when the user accepts a consideration warning and the request is resent; each response
	 * handler clears it. While it or ccRequired is set, onMessage drops messages if the order
	 * popup is no longer showing.
	 */
	private boolean considerationConfirmed = false;
	/**
	 * Set when a response offers a CC retry and cleared by either approval dialog button; it feeds
	 * the same drop rule in onMessage.
	 */
	private boolean ccRequired = false;
	/**
	 * Monitor guarding pendingRequests: every send and insert happens inside one synchronized
	 * block, and the response handlers remove entries under the same lock.
	 */
	private Object lock = new Object();
	/**
	 * Requests waiting for a response, keyed by message ref. The response handlers remove an entry
	 * before acting on it, so a resend after a consideration or approval dialog must put the
	 * request back, which those dialogs do.
	 */
	private HashMap<String, MsgBase> pendingRequests = new HashMap<String, MsgBase>();
	/**
	 * Cleared when the submit button starts a confirmation and set again by the dialog buttons;
	 * while false, setTextKeepCursor ignores writes, so the step buttons cannot change the fields
	 * behind a dialog.
	 */
	boolean confirmationEnabled = true;
	/**
	 * Static queue shared by all tickets: onTradeResponse adds to it and tradeHandler drains it.
	 */
	public static TradeResponseQueue responseQueue = new TradeResponseQueue();
	/**
	 * Static last keypad tab (0 for keys, 1 for quantity shortcuts); toggleQtyKeyboard restores it
	 * the next time the quantity field gets the keypad, across ticket instances.
	 */
	private static int keyboardTab = 0;
	/**
	 * Read once at construction; Integer.parseInt throws if the setting is not a whole number.
	 * Values above 1 give that many good-till entries, anything else gives only the today entry.
	 */
	int goodTillDays = Integer.parseInt(SysSettings.getSetting(SysSettings.SysSettingId.GOOD_TILL_DATE));
	/**
	 * Set by buildTradeDates; formatTradeDate compares each date with it to decide whether to show
	 * the today label.
	 */
	Date tradeDate;

	/**
	 * Fractions for the four quantity-shortcut rows built by populateQtyButtons; index 0 is the
	 * whole buyable or sellable amount and matches the first label in buyAbleLabels and
	 * sellAbleLabels.
	 */
	private double[] stepFractions = new double[] {
			1.0, 0.75, 0.5, 0.25
	};

	/** Creates a dynamic array of tradeDates. */
	private String[] buildTradeDates(int count) {
		// TRADE_DATE format "yyyyMMddHHmmss"
		String tradeDateStr = AppData.sessionValues.get("tradeDate");
		// Parses the session's trade date; if it cannot be parsed the current time is used so the
		// date list is still built.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		try {
			tradeDate = dateFormat.parse(tradeDateStr);
		} catch (ParseException error) {
			AppLog.error("BidAskTicketForQuote", "Unable to parse trade date [" + tradeDateStr + "] " + error);
			tradeDate = new Date(System.currentTimeMillis());
		}

		List<String> dateList = new ArrayList<String>();
		// Builds one entry per day starting at the trade date, so a count of 3 gives the trade
		// date plus the dates Util.addDays returns for offsets 1 and 2, each passed through
		// formatTradeDate.
		for (int c = 0; c < count; c++) {
			Date date = Util.addDays(tradeDate, c);
			dateList.add(formatTradeDate(date));
		}
		return dateList.toArray(new String[dateList.size()]);
	}

	/** Formats a trade date. */
	public String formatTradeDate(Date date) {
		// A date exactly equal to tradeDate shows the localized today label; submitNewOrder maps
		// that label back to an empty good-till date.
		if (tradeDate.equals(date))
			return res.getString(R.string.goodTillDate_today);

		// Other dates use yyyy-MM-dd, and submitNewOrder strips the dashes to get the yyyyMMdd
		// value it sends.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}

	/**
	 * Sets parentFragment, which almost every method dereferences for its activity or view, and
	 * publishes the new ticket through Util.currentTicket.
	 */
	public static BidAskTicketForQuoteFM newInstance(Fragment fragment) {
		BidAskTicketForQuoteFM ticket = new BidAskTicketForQuoteFM();
		ticket.parentFragment = fragment;
		Util.currentTicket = ticket;
		return ticket;
	}

	/**
	 * Passes the displayed code, name and auction flag to the quote screen, then recomputes
	 * keyboardOffset from the current view positions.
	 */
	protected void openRtQuote() {

		Bundle bundle = new Bundle();
		bundle.putString("STOCK_CODE", stockCodeView.getText().toString());
		bundle.putString("STOCK_NAME", stockNameView.getText().toString());
		bundle.putBoolean("IS_AUCTION", isAuctionOrderType());

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(parentFragment.getActivity(), RTQuoteActivityForFM.class);

		parentFragment.getActivity().startActivity(intent);
		computeKeyboardOffset();

	}

	/**
	 * Gives every launch key a default except DTDC_STOCK, so a reused ticket does not keep values
	 * from the previous intent. It must run after attachWindows, because the bindViews and
	 * bindKeyboardViews calls at its end read rootView and keyboardPopup.
	 */
	public void readIntentExtras(Intent intent) {

		Bundle extras = intent.getExtras();
		bidAskSide = extras.containsKey("BID_ASK")? extras.getString("BID_ASK") : "B";

		if (extras.containsKey("STOCK_CODE")) {
			stockCode = extras.getString("STOCK_CODE");
		} else {
			stockCode = "";
		}

		// Strip leading zeros from the stock code.
		if (!stockCode.equals("")) {
			// Integer round trip strips leading zeros, so "00005" becomes "5"; a code containing
			// non-digits throws NumberFormatException here.
			stockCode = String.valueOf(Integer.parseInt(stockCode));
		}

		// For quote dual mode, the ticket is closed after placing an order
		if (extras.containsKey("IS_QUOTE_DUAL")) {
			String quoteDualFlag = extras.getString("IS_QUOTE_DUAL");
			if(quoteDualFlag.equals("Y")){
				isQuoteDual = true;
			}else{
				isQuoteDual = false;
			}

		}else{
			isQuoteDual = false;
		}

		if (extras.containsKey("GTD")) {
			goodTillDate = extras.getString("GTD");
		} else{
			goodTillDate = "";
		}
		initialQty = extras.containsKey("QTY")? extras.getLong("QTY") : 0L;
		// Baselines that hasValuesChanged compares the edited fields against before a modification
		// is sent.
		originalQty = initialQty;

		if (extras.containsKey("SET_NOMINAL_PRICE")) {
			setNominalPrice = extras.getBoolean("SET_NOMINAL_PRICE");
		} else {
			setNominalPrice = false;
		}

		if (extras.containsKey("NEWS_CONTENT")) {
			fromNews = extras.getBoolean("NEWS_CONTENT");
		} else {
			fromNews = false;
		}
		// A price is taken from the extra only when nominal pricing is off; otherwise it stays 0
		// and the nominal price fills the field later.
		initialPrice = !setNominalPrice && extras.containsKey("PRICE") ? extras.getDouble("PRICE") : 0.0;
		originalPrice = initialPrice;

		allowAction = extras.containsKey("ALLOW_ACTION")? extras.getString("ALLOW_ACTION"): "R";

		if (extras.containsKey("QUEUE_TYPE")) {
			queueType = extras.getString("QUEUE_TYPE");
		} else {
			queueType = "";
		}
		orderAction = extras.containsKey("ORDER_ACTION")? extras.getString("ORDER_ACTION"):"N";
		if (extras.containsKey("REF_NO")) {
			refNo = extras.getString("REF_NO");
		} else {
			refNo = "";
		}

		// Defaults to SRC_QUOTE; bindViews, adjustLayoutParams and updateTitleAndButton all branch
		// on this value and call equals on it.
		source = extras.containsKey("SRC")? extras.getString("SRC"): SRC_QUOTE;

		if (extras.containsKey("DTDC_STOCK")) {
			dtdcStockCode = extras.getString("DTDC_STOCK");
		}
		// bindViews runs first because its listeners and the account, stock and price set-up
		// expect the ticket views; bindKeyboardViews then wires the keypad popup that showTicket
		// chose.
		bindViews();
		bindKeyboardViews();

	}

	/* view variables */
	private View rootView, compactedView;
	/**
	 * compactedView on the line above remembers which rootView adjustLayoutParams has already
	 * shrunk, so a rebind of the same view is not shrunk again.
	 */
	private TableLayout toBidAskLayout;
	private TableLayout ticketTable;
	private LinearLayout ticketLayout;
	private LinearLayout titleLayout;
	TableRow accountRow;
	private TableRow orderTypeRow;
	private TableRow goodTillDateRow;
	private TextView titleView;
	private TextView stockNameView;
	private TextView stockCodeView;
	private TextView currencyView;
	private TextView lotView;
	private TextView orderType2View;
	private TextView goodTillDateView;
	private TextView orderTypeLandView;
	private Button toBidButton;
	private Button toAskButton;
	private Button rtQuoteButton;
	private Button qtyPlusButton;
	private Button qtyMinusButton;
	private Button pricePlusButton;
	private Button priceMinusButton;
	private Button bidAskButton;
	private Button resetButton;

	private EditText priceEdit;
	private EditText qtyEdit;
	private Spinner orderTypeSpinner;
	private Spinner goodTillDateSpinner;
	/**
	 * Created in showTicket and passed to attachWindows as orderPopup, so the two fields refer to
	 * the same window once a ticket has been attached.
	 */
	public PopupWindow ticketPopup;
	/**
	 * Landscape and portrait keypad popups are created once and kept; showTicket points
	 * keyboardPopup at one of them according to the source.
	 */
	public PopupWindow landKeyboardPopup;
	public PopupWindow portraitKeyboardPopup;
	private PopupWindow orderPopup;
	private PopupWindow keyboardPopup;
	private ImageButton dtdcButton;
	TextView accountView;
	AccountPicker accountPicker;

	// dialogs
	private AlertDialog confirmDialog;
	/**
	 * Each dialog field is checked before a new dialog is built, so only one confirmation,
	 * consideration or approval dialog of each kind is open at a time.
	 */
	private AlertDialog considerationDialog;
	private AlertDialog approvalDialog;

	/* others */
	private Activity activity;
	/**
	 * Values captured from the intent extras and never changed by edits, so hasValuesChanged
	 * reports whether the user moved either field.
	 */
	private double originalPrice;
	private long originalQty;

	private ViewSwitcher keyboardSwitcher;
	private TableRow keyboardSpinnerRow;
	private TextView keyLabelView;
	private Spinner keySpinner;
	private TextView keyboardDefaultView;
	private TextView keyboardQtyView;
	private LinearLayout keyboardModeRow;
	private TextView purchasePowerView;
	private TextView sellAllView;
	Fragment parentFragment;
	private TableLayout buyAbleTable;
	private TableLayout sellAbleTable;
	/**
	 * Four row labels each for the buy and sell shortcut tables, built in bindKeyboardViews with
	 * one entry per stepFractions value.
	 */
	private String[] buyAbleLabels;
	private String[] sellAbleLabels;

	/**
	 * Returns 0 when the queue type is an auction code or the field is empty, and also when
	 * Util.parsePrice fails, so callers never see a parse exception.
	 */
	private double getPrice() {
		String price=priceEdit.getText().toString();
		if(this.queueType.equals("A") || this.queueType.equals("M")){
			price="";//auction
		}
		if(price.equals(""))price="0.0";
		double r;
		try {
			r = Util.parsePrice(price);
		} catch (ParseException e) {
			if (Log.isLoggable("BidAskTicketForQuote", Log.ERROR)) {
				AppLog.error("BidAskTicketForQuote", e.toString());
			}
			r=0;
		}
		return r;
	}

	/**
	 * Removes grouping commas so "1,000" reads as 1000. An empty field is rewritten to "0" as a
	 * side effect, and text that does not fit an int, such as a value past Integer.MAX_VALUE,
	 * yields 0.
	 */
	private int getQty() {
		String qtyStr = qtyEdit.getText().toString();
		qtyStr=qtyStr.replaceAll(",", "");//in case user input filter as 1,000
		if(qtyStr.equals("")){
			qtyEdit.setText("0");
			qtyStr = "0";
		}
		int qty = 0;
		try {
			qty = Integer.valueOf(qtyStr);
		} catch (Exception e) {
			if (Log.isLoggable("BidAskTicketForQuote", Log.ERROR)) {
				AppLog.error("BidAskTicketForQuote", e.toString());
			}
		}
		return qty;
	}

	/**
	 * Returns the prompt for the keypad spinner label, such as left text + " 50 " + price text for
	 * the price field, and an empty string for any other field including null.
	 */
	private String getSpinnerPrompt(EditText m) {
		if (m == priceEdit) {
			if (pricePromptCache == null)
				pricePromptCache = parentFragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left)
						+ " " + priceStepCount + " " + parentFragment.getActivity().getResources().getString(R.string.orderSpinnerValue_price_right);
			return pricePromptCache;
		}
		if (m == qtyEdit) {
			if (qtyPromptCache == null)
				qtyPromptCache = parentFragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left)
						+ " " + qtyStepCount + " " + parentFragment.getActivity().getResources().getString(R.string.orderSpinnerValue_qty_right);
			return qtyPromptCache;
		}
		return "";
	}

	/**
	 * Looks up the order type for the spinner's selected item id and returns its localized name
	 * for the confirmation dialog.
	 */
	private String getOrderTypeText(int ts) {
		OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), parentFragment.getActivity());
		return parentFragment.getActivity().getResources().getString(orderTypeStruct.getOrderTypeStringId());
	}

	/** Whether the current order type is an auction order type (no price). */
	private boolean isAuctionOrderType() {
		// A modification judges the auction type from queueType because its spinner is fixed; a
		// new order uses the spinner's current position. Codes "A" and "M" count as auction.
		OrderTypeStruct orderTypeStruct;
		if (orderAction.equals("M")) {
			orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity());
		} else {
			orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(orderTypeSpinner.getSelectedItemPosition(), parentFragment.getActivity());
		}
		return "A".equals(orderTypeStruct.getOrderTypeCode()) || "M".equals(orderTypeStruct.getOrderTypeCode());
	}

	/** Whether the order type at the given spinner position is an auction order type. */
	private boolean isAuctionOrderTypeAt(int position) {
		// A negative position, which the spinner reports when nothing is selected, counts as
		// non-auction so the price stays editable.
		if (position < 0) {
			return false;
		}
		OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(position, parentFragment.getActivity());
		return "A".equals(orderTypeStruct.getOrderTypeCode()) || "M".equals(orderTypeStruct.getOrderTypeCode());
	}

	/**
	 * Shown after a -100 response: it closes the progress dialog and re-enables submit first, and
	 * returns early if a consideration dialog is already open so repeated responses do not stack
	 * dialogs.
	 */
	private void showConsiderationWarning(double considerAmt, double orderAmt, final MsgBase request) {

		dismissProgress();
		setSubmitEnabled(true);

		if (considerationDialog != null && considerationDialog.isShowing())
			return;

		Context context = parentFragment.getActivity();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.consideration_warning,
				(ViewGroup)rootView.findViewById(R.id.ConfirmView_Layout_Root));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		considerationDialog = builder.create();
		considerationDialog.setCancelable(false);

		Resources r = parentFragment.getActivity().getResources();

		TextView tv = (TextView)layout.findViewById(R.id.Consideration_Warning);
		tv.setText(Util.formatMoney(considerAmt));

		tv = (TextView)layout.findViewById(R.id.Consideraction_Order);
		tv.setText(Util.formatMoney(orderAmt));

		considerationDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				r.getText(R.string.consideration_continue_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Accepting resends the same request object, whose consideration-warning
						// flag handleConsideration already set to "N", and marks the confirmation
						// so onMessage knows a resend is in flight.
						showProgress(parentFragment.getActivity());
						dtdcConfirmFlag = "0";
						considerationConfirmed = true;
						setSubmitEnabled(false);
						// Send and record under one lock so a response handler that takes the lock
						// after the send can find the request by its message ref.
						synchronized (lock) {
							MessageRouter.send(request);
							pendingRequests.put(request.getMsgRef(), request);
						}
					}
				});

		considerationDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				r.getText(R.string.consideration_continue_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setSubmitEnabled(true);
					}
				});

		considerationDialog.show();
	}

	/**
	 * Clears the stock display and quantity, then searches again for the ticket's own stockCode
	 * with useRecentStock unchanged, so a result delivered to onAccountsLoaded goes to
	 * applyStockInfo.
	 */
	private void resetStockFields() {
		stockNameView.setText("");
		stockCodeView.setText("");
		currencyView.setText("");
		lotView.setText("");
		qtyEdit.setText("");

		resetStockSearch(stockCodeList, stockTypeFilter);
		String stockCode=String.valueOf(this.stockCode);
		stockCodeList.clear();
		stockCodeList.add(stockCode);

		stockTypeFilter.clear();
		// The six type codes are added only for a stock missing from the cache; for a cached stock
		// the filter goes out empty.
		if(AppData.findStock(stockCode) == null) {
			// Stock not cached: search these stock types
			stockTypeFilter.add("2");
			stockTypeFilter.add("3");
			stockTypeFilter.add("4");
			stockTypeFilter.add("84");
			stockTypeFilter.add("85");
			stockTypeFilter.add("201");
		}
		searchStock(stockCodeList, stockTypeFilter, false);
	}

	/**
	 * Same search as resetStockFields for another code, but it first sets useRecentStock so
	 * onAccountsLoaded hands the result to applyRecentStock and leaves stockInfo alone.
	 */
	private void loadStockForCode(String s) {
		useRecentStock = true;
		resetStockSearch(stockCodeList, stockTypeFilter);
		String stockCode=String.valueOf(s);
		stockCodeList.clear();
		stockCodeList.add(stockCode);

		stockTypeFilter.clear();
		if(AppData.findStock(stockCode) == null) {
			// Stock not cached: search these stock types
			stockTypeFilter.add("2");
			stockTypeFilter.add("3");
			stockTypeFilter.add("4");
			stockTypeFilter.add("84");
			stockTypeFilter.add("85");
			stockTypeFilter.add("201");
		}
		searchStock(stockCodeList, stockTypeFilter, false);
	}

	@Override
	public void onAccountsLoaded(ArrayList<StockInfo> stockInfos){
		// Only the first result is used; an empty list leaves the ticket unchanged.
		if (stockInfos.size() > 0) {
			StockInfo stockInfo = stockInfos.get(0);
			if(!useRecentStock) {
				applyStockInfo(stockInfo);
			} else {
				applyRecentStock(stockInfo);
			}
		}
	}

	/**
	 * Fills recentStockInfo and shows its name, code and currency; the code is taken from
	 * dtdcStockCode rather than from the result, and the flag is cleared so the next result goes
	 * back to applyStockInfo.
	 */
	private void applyRecentStock(StockInfo stockInfo) {

		if (stockInfo == null) return;

		recentStockInfo.setValuesFromRecent(stockInfo);
		recentStockInfo.setStockCode(CodeFormatter.format(dtdcStockCode));
		String code = recentStockInfo.getStockCode();
		stockNameView.setText(recentStockInfo.getStockName());
		stockCodeView.setText(CodeFormatter.format(code));
		currencyView.setText(recentStockInfo.getCurrency());

		useRecentStock = false;
	}

	/**
	 * Fills the ticket from the cache; with an empty stockCode or an uncached stock nothing
	 * changes, since applyStockInfo ignores null.
	 */
	private void loadStockInfo() {
		if ("".equals(stockCode))
			return;

		applyStockInfo(AppData.findStock("" + stockCode));
	}

	/**
	 * Copies the stock into stockInfo and the display. The lot label and one-time quantity prefill
	 * happen only for a lot size above zero, and the price is overwritten with the nominal price
	 * only when setNominalPrice is set.
	 */
	private void applyStockInfo(StockInfo stockInfo) {

		if (stockInfo == null) return;

		this.stockInfo.setValuesFromRecent(stockInfo);
		this.stockInfo.setStockCode(CodeFormatter.format(stockCode));
		String code = this.stockInfo.getStockCode();
		stockNameView.setText(this.stockInfo.getStockName());
		stockCodeView.setText(CodeFormatter.format(code));
		currencyView.setText(this.stockInfo.getCurrency());
		Resources r = rootView.getContext().getResources();
		if(this.stockInfo.getLotSize() > 0) {
			lotView.setText(this.stockInfo.getLotSize() + " / " + r.getString(R.string.OrdTicket_Lot));
			if(!fromNews && !lotDefaultApplied){
				qtyEdit.setText(Util.formatQty(this.stockInfo.getLotSize()));
				lotDefaultApplied=true;
			}
		}

		if (setNominalPrice) {
			priceEdit.setText(Util.formatPrice(this.stockInfo.getNominalPrice()));
		}

		if (refreshPending) {
			refreshPending = false;
		}
	}

	/** Returns false if validation fails, true if validation succeeds. */
	private boolean validateOrder() {

		// Checks price, quantity, order type and account in that order; the first failure shows
		// its toast and returns false, so submit stops at the earliest problem.
		Resources resources = parentFragment.getResources();

		OrderTypeStruct orderTypeStruct;

		// A non-empty queueType takes priority over the spinner for the first check, matching a
		// ticket opened on an existing order.
		if (queueType != null && !queueType.equals("")) {
			orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity());
		} else {
			orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), parentFragment.getActivity());
		}

		// The price is validated against the stock's spread type only for non-auction types, since
		// auction orders carry no price.
		if (!(orderTypeStruct.getOrderTypeCode().equals("A") || orderTypeStruct.getOrderTypeCode().equals("M")) && !isAuctionOrderType()) {
			double price = getPrice();
			if (!Util.isValidPrice(stockInfo.getSpreadType(), price)) {
				Toast.makeText(rootView.getContext(), resources.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		int qty = getQty();
		// The quantity must pass Util.isValidQty for the stock's lot size; on failure the text is
		// selected so the next key press replaces it.
		if (!Util.isValidQty(qty, stockInfo.getLotSize())) {
			Toast.makeText(rootView.getContext(), resources.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT).show();
			qtyEdit.selectAll();
			return false;
		}

		// Here only a modification uses queueType; a new order uses the spinner id even when
		// queueType is set. An empty type code is rejected.
		orderTypeStruct = orderAction.equals("M")? OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity())
				: OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), parentFragment.getActivity());
		if (orderTypeStruct.getOrderTypeCode().equals("")) {
			Toast.makeText(rootView.getContext(), resources.getText(R.string.RTN00202), Toast.LENGTH_SHORT).show();
			return false;
		}
		// New orders need a non-blank account unless opened from the portfolio, which takes its
		// account from presetAccount or the global selection.
		if(orderAction.equals("N") && (source!= null && !source.equals(SRC_PORTFOLIO)) && Util.isBlank(this.accountView.getText().toString())){
			Toast t = Toast.makeText(parentFragment.getActivity().getBaseContext(),resources.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
			t.setMargin(0, 0.20f);
			t.show();
			return false;
		}
		return true;
	}

	private void updateQuoteButton() {

		// Quote mode "1" shows the real-time label only when the quote count parses to a number
		// above zero, so a missing or non-numeric count gives the delayed label; mode "3" always
		// gives the delayed label and any other mode the real-time one.
		if (AppData.quoteMode.equals("1")) {
			int rtQuoteCount = 0;
			try{
				rtQuoteCount = Integer.parseInt(AppData.getQuoteCount());
			}catch(Exception e){
			}
			if (rtQuoteCount > 0){
				rtQuoteButton.setText(res.getString(R.string.OrdTicket_RTQuote));
			}else{
				rtQuoteButton.setText(res.getString(R.string.OrdTicket_DLQuote));
			}
		} else if (AppData.quoteMode.equals("3")) {
			rtQuoteButton.setText(res.getString(R.string.OrdTicket_DLQuote));
		} else {
			rtQuoteButton.setText(res.getString(R.string.OrdTicket_RTQuote));
		}
		// Also reapplies the text selection of the focused field, so every caller of
		// updateQuoteButton refreshes the selection too.
		selectEditText();
	}

	/* UI */

	protected void bindViews() {


		// The session id kept here is what submitModifyOrder sends; submitNewOrder reads the
		// session map again at send time.
		sessionId = AppData.sessionValues.get("sessionId");

		// Registration happens on every bindViews call, paired with the unregister in
		// dismissOrderPopup when a showing ticket closes.
		MessageRouter.register("modOrder", this);
		MessageRouter.register("newOrder", this);

		ticketLayout = (LinearLayout)rootView.findViewById(R.id.TicketLayout);
		toBidAskLayout = (TableLayout)rootView.findViewById(R.id.ToBidAskLayout);
		ticketTable = (TableLayout)rootView.findViewById(R.id.layout_ticket);
		res = rootView.getContext().getResources();

		titleView = (TextView)rootView.findViewById(R.id.TextView_Title);
		titleLayout = (LinearLayout)rootView.findViewById(R.id.lv_title);
		stockNameView=(TextView)rootView.findViewById(R.id.StockNameValue);
		orderTypeLandView=(TextView)rootView.findViewById(R.id.tv_ordertype_land);
		orderType2View=(TextView)rootView.findViewById(R.id.tv_orderType2);
		stockCodeView=(TextView)rootView.findViewById(R.id.StockCodeValue);
		stockNameView.setText("");
		stockCodeView.setText("");
		currencyView=(TextView)rootView.findViewById(R.id.TextView_Currency);
		lotView=(TextView)rootView.findViewById(R.id.TextView_Lot);
		rtQuoteButton=(Button)rootView.findViewById(R.id.Btn_RTQuote);

		priceEdit=(EditText)rootView.findViewById(R.id.EditTextPrice);
		priceEdit.setBackgroundResource(R.drawable.edittext_bg);
		priceEdit.setEnabled(true);
		priceEdit.setText("");
		priceEdit.setFilters(new InputFilter[] {
				new DecimalInputFilter(4, 3)
		});

		String plusStr = rootView.getContext().getString(R.string.OrdTicket_Plus);
		String minusStr = rootView.getContext().getString(R.string.OrdTicket_Minus);
		accountRow =(TableRow)rootView.findViewById(R.id.TableRow_account);
		accountView=(TextView)rootView.findViewById(R.id.sp_acc_id);

		// Mode "0" keeps the layout's button roles; any other value swaps them, so the button laid
		// out as price-minus acts and is labelled as price-plus, and the quantity pair likewise.
		if("0".equals(AppSettings.plusMinusMode)){
			pricePlusButton = (Button)rootView.findViewById(R.id.Btn_PricePlus);
			priceMinusButton = (Button)rootView.findViewById(R.id.Btn_PriceMinus);
			qtyPlusButton=(Button)rootView.findViewById(R.id.Btn_QtyPlus);
			qtyMinusButton=(Button)rootView.findViewById(R.id.Btn_QtyMinus);
			pricePlusButton.setText(plusStr);
			priceMinusButton.setText(minusStr);
			qtyPlusButton.setText(plusStr);
			qtyMinusButton.setText(minusStr);
		}else{
			pricePlusButton = (Button)rootView.findViewById(R.id.Btn_PriceMinus);
			pricePlusButton.setText(plusStr);
			priceMinusButton = (Button)rootView.findViewById(R.id.Btn_PricePlus);
			priceMinusButton.setText(minusStr);
			qtyPlusButton=(Button)rootView.findViewById(R.id.Btn_QtyMinus);
			qtyPlusButton.setText(plusStr);
			qtyMinusButton=(Button)rootView.findViewById(R.id.Btn_QtyPlus);
			qtyMinusButton.setText(minusStr);
		}
		pricePlusButton.setEnabled(true);
		priceMinusButton.setEnabled(true);
		toBidButton=(Button)rootView.findViewById(R.id.Btn_ToBid);
		toBidButton.setText(R.string.OrdTicket_Bid);
		toAskButton=(Button)rootView.findViewById(R.id.Btn_ToAsk);
		toAskButton.setText(R.string.OrdTicket_Ask);
		qtyEdit=(EditText)rootView.findViewById(R.id.EditTextQty);
		qtyEdit.setBackgroundResource(R.drawable.edittext_bg);

		qtyEdit.setText("");
		orderTypeRow = (TableRow)rootView.findViewById(R.id.TableRow_OrdType);
		orderTypeSpinner=(Spinner)rootView.findViewById(R.id.OrdTypeSpinner);
		orderTypeSpinner.setAdapter(OrderTypeStruct.getArrayAdapter(parentFragment.getActivity()));

		goodTillDateRow=(TableRow)rootView.findViewById(R.id.TableRow_GoodTillDate);
		goodTillDateView=(TextView)rootView.findViewById(R.id.tv_goodTillDate);
		goodTillDateSpinner =(Spinner)rootView.findViewById(R.id.OrdGtdSpinner);
		// New orders choose a good-till date from a spinner; modifications show the order's
		// existing date as fixed text, with an empty value shown as today.
		if(orderAction.equals("N")){

			goodTillDateView.setVisibility(View.GONE);
			goodTillDateSpinner.setVisibility(View.VISIBLE);
			String[] tradeDates;
			if(goodTillDays > 1) {
				tradeDates = buildTradeDates(goodTillDays);
			} else {
				tradeDates = new String[] {
						res.getString(R.string.goodTillDate_today)
					};
			}
			// adding tradedates
			ArrayAdapter<String> gtdAdapter = new ArrayAdapter<String>(parentFragment.getActivity(), R.layout.my_spinner_text, tradeDates);
			gtdAdapter.setDropDownViewResource(R.layout.myspinner_item);

			goodTillDateSpinner.setAdapter(gtdAdapter);
			goodTillDateSpinner.setSelection(0);

		}else{
			goodTillDateView.setVisibility(View.VISIBLE);
			goodTillDateSpinner.setVisibility(View.GONE);
			if(goodTillDate.equals("")){
				goodTillDateView.setText(res.getString(R.string.goodTillDate_today));//default:today
			}
			else{
				goodTillDateView.setText(Util.formatGoodTillDate(goodTillDate));
			}
		}

		rootView.setFocusableInTouchMode(true);
		// Back first closes the keypad and moves the ticket back to y 0; with no keypad showing it
		// closes the ticket. Returning false leaves the key event unconsumed.
		rootView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if((keyboardPopup != null && keyboardPopup.isShowing())){
							keyboardPopup.dismiss();
							// update(x, y, width, height) with -1 keeps the popup's current size
							// and only repositions it; toggleQtyKeyboard raises it by the keypad
							// height instead of 0.
							orderPopup.update(0, 0, -1, -1);
							rootView.requestFocus();
						}else{
							dismissOrderPopup();
						}
					}
				}
				return false;

			}
		});

		bidAskButton = (Button)rootView.findViewById(R.id.Btn_BidAsk);
		setSubmitEnabled(true);
		resetButton = (Button)rootView.findViewById(R.id.Btn_Reset);

		//adjust font size, gap and linespace to fit the landscape layout
		adjustLayoutParams();

		TextView tvStockCode = (TextView)rootView.findViewById(R.id.TextView_StockCode);
		TextView tvPrice = (TextView)rootView.findViewById(R.id.TextView_Price);
		tvPrice.setText(res.getString(R.string.OrdTicket_Price));
		TextView tvQty = (TextView)rootView.findViewById(R.id.TextView_Qty);
		tvQty.setText(res.getString(R.string.OrdTicket_Qty));
		TextView tvOrdType = (TextView)rootView.findViewById(R.id.TextView_OrdType);
		tvOrdType.setText(res.getString(R.string.OrdTicket_OrderType));
		TextView tvOrdType1 = (TextView)rootView.findViewById(R.id.TextView_OrdType1);
		tvOrdType1.setText(res.getString(R.string.OrdTicket_OrderType));

		rtQuoteButton.setText(res.getString(R.string.OrdTicket_RTQuote));
		// Styles the title and submit button for the initial side before the stock-specific set-up
		// below changes the title text.
		updateTitleAndButton();

		// Plain text input type; numeric entry comes from the custom keypad, and the touch
		// listeners further down stop the soft keyboard from opening.
		priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		dtdcButton = (ImageButton) this.rootView.findViewById(R.id.dtdc_btn);
		// The toggle appears only when the launch extras supplied an alternate stock code.
		if ((dtdcStockCode != null) && (!dtdcStockCode.equals(""))) {
			dtdcButton.setVisibility(View.VISIBLE);
		} else {
			dtdcButton.setVisibility(View.GONE);
		}
		// Each tap swaps between the main stock and the alternate code. Going back restores
		// stockInfo's code, name and currency; going to the alternate uses its cached details or
		// starts a search through loadStockForCode.
		dtdcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (dtdcMode) {
					// parseInt turns the stored, possibly zero-padded code back into the bare form
					// that stockCode uses elsewhere.
					stockCode = String.valueOf(Integer.parseInt(stockInfo.getStockCode()));
					stockCodeView.setText(CodeFormatter.format(stockCode));
					stockNameView.setText(stockInfo.getStockName());
					currencyView.setText(stockInfo.getCurrency());
					dtdcMode = false;
				} else {
					stockCode = String.valueOf(Integer.parseInt(dtdcStockCode));
					stockCodeView.setText(dtdcStockCode);
					StockInfo stockInfo = AppData.findStock(String.valueOf(Integer.parseInt(dtdcStockCode)));
					if (stockInfo == null) {
						loadStockForCode(String.valueOf(Integer.parseInt(dtdcStockCode)));
					} else {
						stockNameView.setText(stockInfo.getStockName());
						currencyView.setText(stockInfo.getCurrency());
					}
					dtdcMode = true;
				}
			}
		});

		// The title, account row and stock load run only when the ticket has a stock code; without
		// one those views keep their layout defaults.
		if (!"".equals(this.stockCode)) {
			if (fromNews) {
				titleLayout.setVisibility(View.GONE);
				toBidAskLayout.setVisibility(View.VISIBLE);
			}
			else {
				titleLayout.setVisibility(View.VISIBLE);
				toBidAskLayout.setVisibility(View.GONE);
			}

			if (this.orderAction.equals("N")) {
				if (this.bidAskSide.equals("B")) {
					titleView.setText(res.getText(R.string.OrdTicket_Bid));
				} else {
					titleView.setText(res.getText(R.string.OrdTicket_Ask));
				}
				// Show the account selector unless opened from the portfolio.
				if(source == null || !source.equals(SRC_PORTFOLIO)){
					// The account row gets a picker whose selection also writes
					// AppData.selectedAccount, so the choice is shared beyond this ticket.
					accountRow.setVisibility(View.VISIBLE);
					accountView=(TextView)rootView.findViewById(R.id.sp_acc_id);
					Util.prepareAccountField(accountView);
					accountPicker = new AccountPicker(rootView.getContext());
					accountPicker.setOnSelectListener(new AccountPicker.OnSelectListener() {
						public void onSelected(String acct) {
							AppData.selectedAccount = acct;
							accountView.setText(acct);
						}
					});
					accountView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							accountPicker.show(parentFragment.getView(), accountView.getText().toString(), AppData.accountFilter);
						}
					});

					// apply style settings
					Util.applyAccountStyle(accountView);
				}else{
					accountRow.setVisibility(View.GONE);
				}
			}else {
				if (this.bidAskSide.equals("B")) {
					titleView.setText(res.getText(R.string.modOrd_bid_title));
				} else {
					titleView.setText(res.getText(R.string.modOrd_ask_title));
				}
				// A modification title gets the order reference appended, for example the bid
				// title followed by "(12345)".
				titleView.setText(titleView.getText() + "(" + this.refNo + ")");
				accountRow.setVisibility(View.GONE);
			}
			orderTypeSpinner.setVisibility(View.VISIBLE);
			orderType2View.setVisibility(View.GONE);

			StockInfo stockInfo = AppData.findStock(this.stockCode);
			// A cached stock fills the fields at once; nominal pricing or a cache miss clears them
			// and starts a search instead.
			if (setNominalPrice || stockInfo == null) {
				resetStockFields();
			} else {
				loadStockInfo();
			}
			titleView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		}

		if (source.equals(SRC_PORTFOLIO) || source.equals(SRC_LAND_PORTFOLIO)){
			if (this.bidAskSide.equals("B")) {
				titleView.setText(res.getText(R.string.OrdTicket_Bid));
			}else {
				titleView.setText(res.getText(R.string.portfolio_liquidate).toString().trim());
			}
		}

		rtQuoteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				refreshPending = false;

				if (!refreshPending) {
					openRtQuote();
				}

			}
		});
		// Outside news mode the quantity comes from the extra, or else one lot step above zero,
		// and the price from the nominal price, the extra, or a formatted zero.
		if(this.fromNews){
			priceEdit.setText("");
			qtyEdit.setText("");
		}else{
			if(this.initialQty>0){
				qtyEdit.setText(Util.formatLong(this.initialQty));
			}else{
				int qty = Util.stepQtyUp(0, stockInfo.getLotSize());
				qtyEdit.setText(Util.formatQty(qty));
			}
			String price = setNominalPrice
				? Util.formatPrice(stockInfo.getNominalPrice())
				: (this.initialPrice == 0? Util.formatPrice(0.0): Util.formatPrice(this.initialPrice));
			priceEdit.setText(price);
		}

		// Only the label differs: "R" shows Reset and "C" shows Close, while the click listener
		// does the same closing work for both.
		if (this.allowAction.equals("R")) {
			resetButton.setText(R.string.OrdTicket_Reset);
		} else if (this.allowAction.equals("C")) {
			resetButton.setText(R.string.OrdTicket_Close);
		}

		// With no queue type the spinner starts at the configured default; with one, the row is
		// hidden, the spinner is fixed at that type's position, and an auction type also blanks
		// and locks the price controls.
		if (this.queueType.equals("")) {
			orderTypeRow.setVisibility(View.VISIBLE);
			orderTypeSpinner.setSelection(KeypadSettings.defaultOrderType);
			orderTypeSpinner.setEnabled(true);
		} else {
			orderTypeRow.setVisibility(View.GONE);
			int pos = OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity()).getOrderTypePosition();
			orderTypeSpinner.setSelection(pos);
			orderTypeSpinner.setEnabled(false);
			if (isAuctionOrderTypeAt(pos)) {
				priceEdit.setText("");
				priceEdit.setEnabled(false);
				pricePlusButton.setEnabled(false);
				priceMinusButton.setEnabled(false);
			}
		}

		// Press-and-hold: each long-click listener sets its flag and starts a runnable after 300
		// ms, and each touch listener clears the flag and cancels it on ACTION_UP. Returning false
		// keeps the button's normal click and long-click handling.
		pricePlusButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && pricePlusHeld) {
					pricePlusHeld = false;
					repeatHandler.removeCallbacks(pricePlusRunnable);
				}
				return false;
			}
		});

		qtyPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				qtyPlusHeld = true;
				repeatHandler.postDelayed(qtyPlusRunnable, 300);
				return false;
			}
		});

		qtyMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				qtyMinusHeld = true;
				repeatHandler.postDelayed(qtyMinusRunnable, 300);
				return false;
			}
		});

		pricePlusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				pricePlusHeld = true;
				repeatHandler.postDelayed(pricePlusRunnable, 300);
				return false;
			}
		});

		priceMinusButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && priceMinusHeld) {
					priceMinusHeld = false;
					repeatHandler.removeCallbacks(priceMinusRunnable);
				}
				return false;
			}
		});

		priceMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				priceMinusHeld = true;
				repeatHandler.postDelayed(priceMinusRunnable, 300);
				return false;
			}
		});

		pricePlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the repeat is still flagged, this click only stops it; otherwise it applies
				// one price step for the stock's spread type through setTextKeepCursor.
				if (pricePlusHeld) {
					pricePlusHeld = false;
					repeatHandler.removeCallbacks(pricePlusRunnable);
				} else {
					double val = getPrice();
					double result = Util.stepPriceUp(stockInfo.getSpreadType(), val);
					setTextKeepCursor(priceEdit, Util.formatPrice(result));
				}
			}
		});

		priceMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (priceMinusHeld) {
					priceMinusHeld = false;
					repeatHandler.removeCallbacks(priceMinusRunnable);
				} else {
					double val = getPrice();
					double result = Util.stepPriceDown(stockInfo.getSpreadType(), val);
					setTextKeepCursor(priceEdit, Util.formatPrice(result));
				}
			}
		});

		qtyPlusButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && qtyPlusHeld) {
					qtyPlusHeld = false;
					repeatHandler.removeCallbacks(qtyPlusRunnable);
				}
				return false;
			}
		});

		qtyPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qtyPlusHeld) {
					qtyPlusHeld = false;
					repeatHandler.removeCallbacks(qtyPlusRunnable);
				} else {
					// One quantity step for the stock's lot size; setTextKeepCursor drops the
					// change while a confirmation is pending.
					int val = getQty();
					int result = Util.stepQtyUp(val, stockInfo.getLotSize());
					setTextKeepCursor(qtyEdit, Util.formatQty(result));
				}
			}
		});

		qtyMinusButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && qtyMinusHeld) {
					qtyMinusHeld = false;
					repeatHandler.removeCallbacks(qtyMinusRunnable);
				}
				return false;
			}
		});

		qtyMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qtyMinusHeld) {
					qtyMinusHeld = false;
					repeatHandler.removeCallbacks(qtyMinusRunnable);
				} else {
					int val = getQty();
					int result = Util.stepQtyDown(val, stockInfo.getLotSize());
					setTextKeepCursor(qtyEdit, Util.formatQty(result));
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing from the reset button sends the quote-dual broadcast once before the
				// ticket and keypad are dismissed.
				if(isQuoteDual){
					Intent i = new Intent("isQuoteDual");
					activity.sendBroadcast(i);
					isQuoteDual = false;
				}
				dismissOrderPopup();
				keyboardPopup.dismiss();
			}
		});
		// Falls back to the default order type if nothing ended up selected, so later lookups by
		// position have a valid item.
		if (orderTypeSpinner.getSelectedItem() == null) {
			orderTypeSpinner.setSelection(KeypadSettings.defaultOrderType);
		}
		orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking an auction type blanks and disables the price and its step buttons; any
				// other type re-enables them.
				if (isAuctionOrderTypeAt(position)) {
					priceEdit.setText("");
					priceEdit.setEnabled(false);
				} else {
					priceEdit.setEnabled(true);
				}
				pricePlusButton.setEnabled(priceEdit.isEnabled());
				priceMinusButton.setEnabled(priceEdit.isEnabled());
				updateTitleAndButton();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				updateTitleAndButton();
			}
		});

		toBidButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchBidAsk("B");
			}
		});

		toAskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchBidAsk("A");
			}
		});

		bidAskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Submit flow: restyle, hide the keypad and move the ticket down, validate, then
				// start at most one confirmation.
				updateTitleAndButton();

				if (keyboardPopup.isShowing()) {
					keyboardPopup.dismiss();
					orderPopup.update(0, 0, -1, -1);
				}

				if (!validateOrder()) {
					return;
				}

				if (confirmDialog != null && confirmDialog.isShowing())
					return;

				// Blocks field writes from step buttons while the dialogs below are open; the
				// dialog buttons turn writes back on.
				setConfirmationEnabled(false);

				double price = getPrice();
				String buySell = bidAskSide.equals("B")? "B": "S";
				String stockCode = BidAskTicketForQuoteFM.this.stockCode;
				// The direct-trade check uses presetAccount whenever one was passed, regardless of
				// source, and otherwise the account field.
				String account = presetAccount != null? presetAccount: accountView.getText().toString();
				int qty = getQty();

				String orderTypeCode = orderAction.equals("M")? OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity()).getOrderTypeCode()
						: OrderTypeStruct.getOrderTypeStruct(orderTypeSpinner.getSelectedItemPosition(), parentFragment.getActivity()).getOrderTypeCode();
				// Auction orders are checked with price 0 because the price field is not sent for
				// them.
				double displayPrice = isAuctionOrderType() ? 0.0 : price;
				boolean dMode = Util.isDirectTrade("HKG", buySell, stockCode, displayPrice, account, orderTypeCode);

				// When Util.isDirectTrade answers true, only a message dialog is shown and no
				// order goes out; its button just re-enables field writes.
				if (dMode) {
					showDirectTradeDialog();
				} else {
					confirmOrder(qty);
				}
			}
		});

		// Closing the ticket by any path also closes the keypad so it is not left floating alone.
		orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (keyboardPopup != null && keyboardPopup.isShowing()) {
					keyboardPopup.dismiss();
				}
			}
		});

		priceEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if ((keyboardPopup != null && keyboardPopup.isShowing())){
							keyboardPopup.dismiss();
							orderPopup.update(0, 0, -1, -1);
							rootView.requestFocus();
						}else{
							dismissOrderPopup();

						}
					}
				}
				return false;
			}
		});

		priceEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Points the keypad spinner at the price field and opens the keypad on the key tab
				// if it is not already showing.
				keyboardSpinnerRow.setVisibility(View.VISIBLE);
				bindSpinnerToField(keyLabelView, keySpinner, priceEdit);

				if (!keyboardPopup.isShowing()) {
					updateTitleAndButton();
					toggleQtyKeyboard(false);
					keyboardPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
				}
			}
		});

		priceEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				keyboardSpinnerRow.setVisibility(View.VISIBLE);
				EditText editText = (EditText) v;
				// Input type is cleared only for the EditText's own touch handling, so the caret
				// moves without the soft keyboard opening, then restored; consuming the event
				// keeps the default handling from running again.
				int inType = editText.getInputType(); // backup the input type
				editText.setInputType(InputType.TYPE_NULL); // disable soft input
				editText.onTouchEvent(event); // call native handler
				editText.setInputType(inType); // restore input type
				v.requestFocus();
				bindSpinnerToField(keyLabelView, keySpinner, priceEdit);
				return true; // consume touch event
			}
		});

		qtyEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				keyboardSpinnerRow.setVisibility(View.VISIBLE);
				EditText editText = (EditText) v;
				int inType = editText.getInputType(); // backup the input type
				editText.setInputType(InputType.TYPE_NULL); // disable soft input
				editText.onTouchEvent(event); // call native handler
				editText.setInputType(inType); // restore input type
				v.requestFocus();
				bindSpinnerToField(keyLabelView, keySpinner, qtyEdit);
				return true; // consume touch event
			}
		});

		qtyEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (keyboardPopup != null && keyboardPopup.isShowing()){
							keyboardPopup.dismiss();
							orderPopup.update(0, 0, -1, -1);
							rootView.requestFocus();
						}else{
							dismissOrderPopup();
						}
					}
				}
				return false;
			}
		});

		priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing a non-zero price while the quantity reads 0 fills in one lot step; getQty
				// also rewrites an empty quantity to "0" here.
				if (getQty() == 0 && !"".equals(s.toString()) && !"0".equals(s.toString())) {
					int qty = Util.stepQtyUp(0, stockInfo.getLotSize());
					qtyEdit.setText(Util.formatQty(qty));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus on price hides the quantity shortcut tab and forces the key tab; focus on
				// quantity shows it and restores the last tab. The keypad opens if needed.
				if (hasFocus) {
					keyboardSpinnerRow.setVisibility(View.VISIBLE);
					bindSpinnerToField(keyLabelView, keySpinner, priceEdit);

					selectEditText();
					toggleQtyKeyboard(false);
				}
				if (hasFocus && !keyboardPopup.isShowing()) {
					updateTitleAndButton();
					keyboardPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
				}
			}
		});

		qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keyboardSpinnerRow.setVisibility(View.VISIBLE);
					bindSpinnerToField(keyLabelView, keySpinner, qtyEdit);

					selectEditText();
					toggleQtyKeyboard(true);
				}
				if (hasFocus && !keyboardPopup.isShowing()) {
					updateTitleAndButton();
					keyboardPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
				}
			}
		});

		qtyEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keyboardSpinnerRow.setVisibility(View.VISIBLE);
				bindSpinnerToField(keyLabelView, keySpinner, qtyEdit);

				if (!keyboardPopup.isShowing()) {
					updateTitleAndButton();
					toggleQtyKeyboard(true);
					keyboardPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
				}
			}
		});

		rtQuoteButton.setVisibility(View.VISIBLE);
		pricePlusButton.setVisibility(View.VISIBLE);
		priceMinusButton.setVisibility(View.VISIBLE);
		qtyPlusButton.setVisibility(View.VISIBLE);
		qtyMinusButton.setVisibility(View.VISIBLE);
		currencyView.setVisibility(View.VISIBLE);
		lotView.setVisibility(View.VISIBLE);

		View nameRow = rootView.findViewById(R.id.StockName_row);
		// The stock name row is hidden when opened from the quote screen.
		if (source.equals(SRC_QUOTE)) {
			// Hiding the name row leaves a gap, so the price row gets 25 px of top padding
			// instead.
			nameRow.setVisibility(View.GONE);
			View row2 = rootView.findViewById(R.id.stockPrice_row);
			row2.setPadding(row2.getPaddingLeft(), 25, row2.getPaddingRight(), row2.getPaddingBottom());
		}else{
			nameRow.setVisibility(View.VISIBLE);
		}

		if (source.equals(SRC_PORTFOLIO) || source.equals(SRC_LAND_PORTFOLIO)){
			if (this.bidAskSide.equals("B")) {
				titleView.setText(res.getText(R.string.OrdTicket_Bid));
			}else {
				titleView.setText(res.getText(R.string.portfolio_liquidate).toString().trim());
			}
		}

		// Three order type displays: a modification shows the type as fixed text, landscape
		// sources show it in the landscape label and hide the quote button, and the rest show the
		// spinner row.
		View orderTypeRow1 = rootView.findViewById(R.id.OrderType_Row1);
		orderTypeRow1.setVisibility(View.GONE);
		orderTypeLandView.setVisibility(View.GONE);
		View orderTypeRow2 = rootView.findViewById(R.id.TableRow_OrdType);

		if (source.equals(SRC_MODIFY))  {
			orderTypeRow1.setVisibility(View.VISIBLE);
			orderTypeRow2.setVisibility(View.GONE);
			TextView tvOrderType = (TextView)rootView.findViewById(R.id.TextView_OrderTypeValue);
			OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity());
			// A string id above zero is shown as localized text; otherwise the raw type code is
			// shown.
			if(orderTypeStruct.getOrderTypeStringId() > 0){
				tvOrderType.setText(orderTypeStruct.getOrderTypeStringId());
			}else{
				tvOrderType.setText(orderTypeStruct.getOrderTypeCode());
			}
		}else if (source.equals(SRC_LAND_QUOTE)||source.equals(SRC_LAND_PORTFOLIO)){
			rtQuoteButton.setVisibility(View.GONE);
			orderTypeLandView.setVisibility(View.VISIBLE);
			OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity());
			orderTypeLandView.setText(orderTypeStruct.getOrderTypeStringId());
		}else {
			orderTypeRow2.setVisibility(View.VISIBLE);
		}

		// Runs last so the quote button label and the field selection reflect the finished set-up.
		updateQuoteButton();

	}

	/**
	 * Show a dialog for direct trade order confirmation
	 */
	private void showDirectTradeDialog() {
		// Non-cancelable notice for direct-trade orders; its only button re-enables field writes,
		// and no order is sent from here.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());
		Resources res = rootView.getResources();

		alertDialogBuilder.setMessage(res.getString(R.string.direct_trade_msg));
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(res.getString(R.string.confirm),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setConfirmationEnabled(true);
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * One keypad spinner serves both fields, so each call replaces its listeners to write into the
	 * latest field; the value list is only built when the label is tapped.
	 */
	private void bindSpinnerToField(final TextView label, final Spinner spinner, final EditText field) {
		// Let's bind price label
		label.setText(getSpinnerPrompt(field));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String val = parent.getItemAtPosition(position).toString();
				// The chosen value replaces the field text and the caret moves to its end.
				field.setText(val);
				field.setSelection(val.length());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The adapter is rebuilt from the field's current value on every label tap, so the
				// list is centred on what the user typed last.
				createSpinnerAdapter(spinner, field);
				spinner.performClick();
			}
		});
	}

	/* new order request */
	protected void submitNewOrder() {
		// Builds the request from the current fields. The spinner id gives the type code, and the
		// today label becomes an empty good-till date while other dates lose their dashes, giving
		// yyyyMMdd.
		String orderSide = bidAskSide.equals("B")? "B": "S";
		String orderType = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), parentFragment.getActivity()).getOrderTypeCode();
		String item = goodTillDateSpinner.getSelectedItem().toString();
		String gtd= item.equals(res.getString(R.string.goodTillDate_today))? "": item.replace("-","");
		NewOrderRequest request = new NewOrderRequest();

		request.setSessionId(AppData.sessionValues.get("sessionId"));
		String accountId;
		// Portfolio tickets use presetAccount, or the global selection when it is blank; other
		// sources use the account field.
		if(source!= null && source.equals(SRC_PORTFOLIO)){
			accountId= !Util.isBlank(presetAccount)
					? presetAccount
					: AppData.selectedAccount;
		} else {
			accountId= accountView.getText().toString();
		}
		request.setAccId(accountId);
		Account account = TradeService.findAccount(accountId);
		String accountType;
		// An account found by TradeService supplies client id and type; otherwise the account id
		// doubles as client id and the type "C" is sent.
		if (account != null) {
			request.setClientId(account.getClientId());
			accountType = account.getAccType();
		} else {
			request.setClientId(accountId);
			accountType = "C";
		}
		request.setAccType(accountType);

		request.setOrderSide(orderSide);
		request.setOrderType(orderType);
		request.setPrice(getPrice());
		request.setQty(getQty());
		// The security id is the stock's own code unless that code is empty or the alternate stock
		// is on screen, in which case stockCode is sent.
		String s = stockInfo.getStockCode();
		// The ticket's stockCode when stockInfo has no code yet, or the DTDC stock is shown.
		request.setSecId(s.equals("") || dtdcMode? stockCode: s);
		request.setExchangeId("HKG");
		// "Y" lets the server answer with a -100 consideration response; handleConsideration
		// switches it to "N" before the request is resent.
		request.setConsiderationWarning("Y");
		request.setGoodtillDate(gtd);
		request.setSettleCcy("");
		// Recording under the lock pairs this request with its response in handleNewOrderResponse
		// by message ref.
		synchronized (lock) {
			MessageRouter.send(request);
			pendingRequests.put(request.getMsgRef(), request);
		}

	}

	/**
	 * Offers a CC retry for a request whose toCC flag retryWithCc has already set to "Y"; only one
	 * approval dialog is shown at a time.
	 */
	private void showApprovalDialog(final MsgBase request, String returnCode) {

		dismissProgress();
		if (approvalDialog != null && approvalDialog.isShowing())
			return;

		final Context context = parentFragment.getActivity();
		Resources resources = context.getResources();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		String alertTitle = " ";
		// Return codes "20008" and "20024" get their own titles with the code in brackets; any
		// other code leaves a single-space title.
		if (returnCode.equals("20008")) {
			alertTitle = resources.getString(R.string.approval_dialog_title_08) +"(" +returnCode+")";
		} else if (returnCode.equals("20024")) {
			alertTitle = resources.getString(R.string.approval_dialog_title_24) +"(" +returnCode+")";
		}

		builder.setTitle(alertTitle);
		builder.setMessage(R.string.approval_dialog_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Accepting resends the same request under the lock and records it again,
						// since the response handler removed it; both buttons clear ccRequired and
						// re-enable submit.
						synchronized (lock) {
							MessageRouter.send(request);
							ccRequired = false;
							pendingRequests.put(request.getMsgRef(), request);
						}
						showProgress(context);
						setSubmitEnabled(true);
					}
				})
				.setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ccRequired = false;
						setSubmitEnabled(true);
					}
				});
		approvalDialog = builder.create();
		approvalDialog.show();
	}

	private boolean hasValuesChanged() {
		// Compares the parsed fields with the launch values; for a ticket opened at 10.0 and 2000
		// that still shows 10.0 and 2000 this is false, and the caller reports no change.
		return originalPrice != getPrice() || originalQty != getQty();
	}

	/**
	 * Repeating step used while the price-plus button is held: one spread step, then a reschedule
	 * every 80 ms until the flag is cleared.
	 */
	private Runnable pricePlusRunnable = new Runnable() {
		@Override
		public void run() {
			double val = getPrice();
			double result = Util.stepPriceUp(stockInfo.getSpreadType(), val);
			setTextKeepCursor(priceEdit, Util.formatPrice(result));
			if (pricePlusHeld) {
				repeatHandler.postDelayed(this, 80);
			}
		}
	};

	private Runnable priceMinusRunnable = new Runnable() {
		@Override
		public void run() {
			double val = getPrice();
			double result = Util.stepPriceDown(stockInfo.getSpreadType(), val);
			setTextKeepCursor(priceEdit, Util.formatPrice(result));
			if (priceMinusHeld) {
				repeatHandler.postDelayed(this, 80);
			}
		}
	};

	/**
	 * Same repeat pattern for the quantity, stepping by the stock's lot size.
	 */
	private Runnable qtyPlusRunnable = new Runnable() {
		@Override
		public void run() {
			int val = getQty();
			int result = Util.stepQtyUp(val, stockInfo.getLotSize());
			setTextKeepCursor(qtyEdit, Util.formatQty(result));
			if (qtyPlusHeld) {
				repeatHandler.postDelayed(this, 80);
			}
		}
	};

	private Runnable qtyMinusRunnable = new Runnable() {
		@Override
		public void run() {
			int val = getQty();
			int result = Util.stepQtyDown(val, stockInfo.getLotSize());
			setTextKeepCursor(qtyEdit, Util.formatQty(result));
			if (qtyMinusHeld) {
				repeatHandler.postDelayed(this, 80);
			}
		}
	};

	private void selectEditText() {
		// Works on the focused field, defaulting to quantity when neither has focus;
		// KeypadSettings.selectAllOnFocus chooses between selecting all text and placing the caret
		// at the end.
		if (KeypadSettings.selectAllOnFocus) {
			if (qtyEdit != null && qtyEdit.isFocused()) {
				qtyEdit.selectAll();
			} else if (priceEdit != null && priceEdit.isFocused()) {
				priceEdit.selectAll();
			} else {
				qtyEdit.selectAll();
			}
		} else {
			if (qtyEdit != null && qtyEdit.isFocused()) {
				qtyEdit.setSelection(qtyEdit.getText().toString().length());
			} else if (priceEdit != null && priceEdit.isFocused()) {
				priceEdit.setSelection(priceEdit.getText().toString().length());
			} else {
				qtyEdit.setSelection(qtyEdit.getText().toString().length());
			}
		}
	}

	public void setSubmitEnabled(boolean arg) {
		bidAskButton.setEnabled(arg);
	}

	public void onPriceChanged(double nominalPrice) {
		// Pushes an incoming nominal price into the ticket only while it is showing and no
		// confirmation dialog is open, so the confirmed price cannot change underneath.
		if (ticketPopup != null && ticketPopup.isShowing()) {
			if (!confirmPending) {
				updatePriceField(nominalPrice);
			}
		}
	}

	public void setConfirmationEnabled(boolean isEnabled) {
		confirmationEnabled = isEnabled;
	}

	/**
	 * Sets the text and keeps the cursor at its end.
	 */
	private void setTextKeepCursor(EditText field, String value) {
		// Writes only when field writes are enabled, leaving the field untouched while a
		// confirmation or direct-trade dialog is open; the caret goes to the end of the new text.
		if (confirmationEnabled) {
			int len = value.length();
			field.setText(value);
			field.setSelection(len, len);
		}
	}

	/**
	 * Refresh the price/qty and update
	 */
	public void updatePriceField(double nominalPrice) {
		// A negative price leaves the field as it is but still refreshes the quote button; auction
		// types blank and disable the field instead of showing the price.
		if (nominalPrice >= 0) {
			if (isAuctionOrderType()) {
				priceEdit.setText("");
				priceEdit.setEnabled(false);
			} else {
				priceEdit.setText(Util.formatPrice(nominalPrice));
				priceEdit.setEnabled(true);
			}
			pricePlusButton.setEnabled(priceEdit.isEnabled());
			priceMinusButton.setEnabled(priceEdit.isEnabled());
		}

		updateQuoteButton();
	}

	public void computeKeyboardOffset() {
		int[] location = new int[2];
		// In popup mode the title's top edge is measured; otherwise the price field's, raised 20
		// px. On a 1920 px tall screen with the measured top at y 1200 the offset is 720.
		if (isPopupMode) {
			titleView.getLocationOnScreen(location);
		} else {
			priceEdit.getLocationOnScreen(location);
			location[1] -= 20; // keyboard offset
		}
		int tY = location[1];
		DisplayMetrics dm = new DisplayMetrics();
		parentFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenSize = dm.heightPixels;
		keyboardOffset = screenSize - tY;
	}

	/**
	 * Add the main popup window and the keyboard popup window for this activity
	 * @param activity is the root Activity instance
	 * @param main the order popup window (Ticket)
	 * @param keyboard the keyboard popup window
	 */
	public void attachWindows(Activity activity, PopupWindow main, PopupWindow keyboard) {
		// Must run before readIntentExtras, since bindViews and bindKeyboardViews find every view
		// through rootView and keyboardPopup.
		this.activity = activity;
		orderPopup = main;
		keyboardPopup = keyboard;
		rootView = main.getContentView();
	}

	public void showOrderConfirm(String[] charges) {

		// Closes any progress dialog and returns if a confirmation dialog is already open, so a
		// second submit tap cannot stack dialogs.
		dismissProgress();

		if (confirmDialog != null && confirmDialog.isShowing())
			return;

		Context context = parentFragment.getActivity();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		double price = getPrice();
		int qty = getQty();
		String stockCurrency = stockInfo.getCurrency();
		// Notional amount for the amount row, for example 2000 × 10.5 = 21000; the row is only
		// filled for non-JPY stocks and shows "-" for auctions.
		double amount = qty * price;

		View layout;
		if (orderAction.equals("N")) {
			layout = inflater.inflate(R.layout.orderconfirm,
				(ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
			layout.findViewById(R.id.tr_refval).setVisibility(View.GONE);
		} else {
			layout = inflater.inflate(R.layout.modify_order_confirm,
				(ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
		}

		// The background and buySide follow the side; buySide picks the buy or sell title for
		// modification dialogs.
		if (bidAskSide.equals("B")) {
			layout.setBackgroundResource(R.drawable.bidconfirmbg);
			buySide = true;
		}else if (bidAskSide.equals("A")) {
			layout.setBackgroundResource(R.drawable.askconfirmbg);
			buySide = false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		confirmDialog = builder.create();
		if (orderAction.equals("N")) {
			confirmDialog.setTitle(rootView.getResources().getText(R.string.order_confirm));
		} else {
			if (buySide) {
				confirmDialog.setTitle(rootView.getResources().getText(R.string.dialog_modify_buy_title));
			} else {
				confirmDialog.setTitle(rootView.getResources().getText(R.string.dialog_modify_sell_title));
			}
		}

		// Three decimals with grouping, so 1234.5 is shown as "1,234.500".
		String priceText=new DecimalFormat("#,###,##0.000").format(price);
		boolean isAuction = isAuctionOrderType();
		TextView tvRef;
		// Modification layout: reference, fixed order type, half-screen name column, a blank price
		// for auction types, and the order's existing good-till date.
		if(orderAction.equals("M")) {
			tvRef = (TextView) layout.findViewById(R.id.Ref_num);
			tvRef.setText(refNo);
			TextView tvAction = (TextView) layout.findViewById(R.id.Action_Val);
			OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, parentFragment.getActivity());
			if(orderTypeStruct.getOrderTypeStringId() > 0){
				tvAction.setText(orderTypeStruct.getOrderTypeStringId());
			}else{
				tvAction.setText(orderTypeStruct.getOrderTypeCode());
			}
			if (bidAskSide.equals("B")) {
				tvRef = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
				tvRef.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_B));
			}else if (bidAskSide.equals("A")) {
				tvRef = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
				tvRef.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_S));
			}
			tvRef = (TextView) layout.findViewById(R.id.StockCode_Val);
			// The code is parsed as an int and zero-padded to five digits, so "5" is shown as
			// "00005"; it comes from the code view, or from stockInfo when that view is empty.
			tvRef.setText(String.format("%05d",Integer.parseInt((stockCodeView.getText()!=null && !stockCodeView.getText().toString().equals(""))?
					stockCodeView.getText().toString() :stockInfo.getStockCode())));
			tvRef = (TextView) layout.findViewById(R.id.StockName_Val);
			TableRow.LayoutParams stockNameParam = new TableRow.LayoutParams(MQS.screenWidth*1/2, ViewGroup.LayoutParams.WRAP_CONTENT);
			tvRef.setLayoutParams(stockNameParam);
			tvRef.setText(stockInfo.getStockName()==null?stockNameView.getText().toString():stockInfo.getStockName());
			tvRef = (TextView) layout.findViewById(R.id.Price_Val);
			if(!isAuction && !orderTypeStruct.getOrderTypeCode().equals("A") && !orderTypeStruct.getOrderTypeCode().equals("M")) {
				tvRef.setText(currencyView.getText() + " " + priceText);
			} else {
				tvRef.setText(currencyView.getText() + " - ");
				// Confirming an auction modification also blanks and locks the price field so the
				// value sent matches the "-" shown.
				priceEdit.setText("");
				priceEdit.setEnabled(false);
			}
			layout.findViewById(R.id.goodTillDate_row).setVisibility(View.VISIBLE);
			tvRef = (TextView) layout.findViewById(R.id.goodTillDate_Val);
			tvRef.setText(goodTillDate.equals("")?res.getString(R.string.goodTillDate_today):Util.formatGoodTillDate(goodTillDate));
			if(!stockCurrency.equalsIgnoreCase("JPY")){
				tvRef = (TextView) layout.findViewById(R.id.Amount_Val);
				layout.findViewById(R.id.amount_row).setVisibility(View.VISIBLE);
				tvRef.setText(!isAuction?stockCurrency + " " + Util.formatMoney(amount): stockCurrency + " - ");
			}
		} else {
			// New-order layout; the account shown follows the same source rule as submitNewOrder,
			// so the dialog names the account that will be sent.
			tvRef = (TextView) layout.findViewById(R.id.AccNo_Val);

			// When opened from the portfolio, the preset account is used
			tvRef.setText(((source!= null && source.equals(SRC_PORTFOLIO)) ? (!Util.isBlank(presetAccount)?presetAccount:AppData.selectedAccount) : accountView.getText().toString()) +"        ");

			tvRef = (TextView) layout.findViewById(R.id.Action_Val);
			tvRef.setText(getOrderTypeText((int) (orderTypeSpinner.getSelectedItemId())));
			tvRef = (TextView) layout.findViewById(R.id.BidAsk_Val);
			if (this.bidAskSide.equals("B")) {
				tvRef.setText(rootView.getResources().getText(R.string.OrdTicket_Bid));
				tvRef = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
				tvRef.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_B));
			}else if (this.bidAskSide.equals("A")) {
				tvRef.setText(rootView.getResources().getText(R.string.OrdTicket_Ask));
				tvRef = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
				tvRef.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_S));
			}
			tvRef = (TextView) layout.findViewById(R.id.StockCode_Val);
			tvRef.setText(String.format("%05d",Integer.parseInt((stockCodeView.getText()!=null && !stockCodeView.getText().toString().equals(""))?
					stockCodeView.getText().toString() :stockInfo.getStockCode())));
			View tr_sn = layout.findViewById(R.id.tr_stockName);
			tr_sn.setVisibility(View.VISIBLE);
			tvRef = (TextView) layout.findViewById(R.id.StockName_Val);
			tvRef.setText(stockNameView.getText());

			View tr_name = layout.findViewById(R.id.tr_stockName);
			tr_name.setVisibility(View.VISIBLE);

			tvRef = (TextView) layout.findViewById(R.id.Price_Val);
			tvRef.setText(isAuction
					? stockInfo.getCurrency() + " - "
					: stockInfo.getCurrency() + " " + priceText);

			// The good-till row shows the spinner's current text, which is the today label or a
			// yyyy-MM-dd date.
			if(orderAction.equals("N")){
				layout.findViewById(R.id.tr_goodTillDate).setVisibility(View.VISIBLE);
				tvRef=(TextView)layout.findViewById(R.id.Goodtilldate);
				tvRef.setText(goodTillDateSpinner.getSelectedItem().toString());
			}else {
				layout.findViewById(R.id.tr_goodTillDate).setVisibility(View.GONE);
			}
			if (!stockCurrency.equalsIgnoreCase("JPY")) {
				tvRef = (TextView) layout.findViewById(R.id.Amount_Val);
				layout.findViewById(R.id.amount_row).setVisibility(View.VISIBLE);
				tvRef.setText(!isAuction ? stockCurrency + " " + Util.formatMoney(amount) : stockCurrency + " - ");
			}else{
				layout.findViewById(R.id.amount_row).setVisibility(View.GONE);
			}
		}

		tvRef = (TextView) layout.findViewById(R.id.Qty_Val);
		tvRef.setText(Util.formatQty(qty));

		tvRef = (TextView) layout.findViewById(R.id.exchange_code);
		tvRef.setText(Util.exchangeName("HKG",context));

		confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, rootView.getResources().getText(R.string.confirm),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// New orders are sent at once; an unchanged modification only gets a toast,
					// and a changed one is sent. Either way the dialog state is cleared and field
					// writes are re-enabled.
					if (orderAction.equals("N")) {
						showProgress(parentFragment.getActivity());
						dtdcConfirmFlag = "0";
						submitNewOrder();

						setSubmitEnabled(false);
					} else if (!hasValuesChanged()) {
						String msg = res.getText(R.string.modOrd_no_change).toString();
						showToast(msg);
					} else {
						showProgress(parentFragment.getActivity());
						submitModifyOrder();

						setSubmitEnabled(false);
					}

					confirmPending = false;
					setConfirmationEnabled(true);
				}
			});
		confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, rootView.getResources().getText(R.string.cancel),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmPending = false;
				setConfirmationEnabled(true);
			}
		});

		confirmDialog.setCancelable(false);
		confirmDialog.show();
	}

	/**
	 * Returns net charge, net amount and currency in that order; the reply "RTN00001" or a non-map
	 * reply gives three empty strings, and an errorCode of "RTN00003" shows a dialog whose button
	 * logs out and makes this return null.
	 */
	public String[] parseOrderCharge(String input) {
		String[] charge = { "", "", "" };
		AppLog.error("info", "orderCharge response:" + input);
		if (!input.equals("RTN00001") && Util.looksLikeMap(input)) {
			String errorCode = (String)Util.parseMap(input).get("errorCode");
			if (errorCode != null && errorCode.equals("RTN00003")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parentFragment.getActivity());
				builder.setMessage(ReturnMessages.getMessage(errorCode, parentFragment.getActivity().getResources()))
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							LoginHelper.logout();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				return null;
			}
			Map orderChargeMap = Util.parseMap(input);
			// Charge fields are read only when the map also carries a returnCode; otherwise the
			// empty defaults are returned.
			if (orderChargeMap.containsKey("returnCode")) {
				if (orderChargeMap.containsKey("netCharge"))
					charge[0] = (String)orderChargeMap.get("netCharge");
				if (orderChargeMap.containsKey("netAmount"))
					charge[1] = (String)orderChargeMap.get("netAmount");
				if (orderChargeMap.containsKey("ccy"))
					charge[2] = (String)orderChargeMap.get("ccy");
			}
		}
		return charge;
	}

	@Override
	public void onMessage(MsgBase message) {

		// Once a resend state is set, messages that arrive after the order popup has closed are
		// ignored.
		if (!orderPopup.isShowing() && (considerationConfirmed || ccRequired))
			return; // When order popup activity isn't active.

		String msgType = message.getMsgType();

		if (msgType.equalsIgnoreCase("modOrder")) {
			ModifyOrderResponse resp = (ModifyOrderResponse) message;
			handleModifyResponse(resp);
			// After a response is handled, the ticket stays open only if a consideration or
			// approval dialog is now showing for a resend.
			if (considerationDialog != null && considerationDialog.isShowing()) {
				return;
			}
			if (approvalDialog != null && approvalDialog.isShowing()) {
				return;
			}
		} else if (msgType.equalsIgnoreCase("newOrder")) {
			NewOrderResponse resp = (NewOrderResponse) message;
			handleNewOrderResponse(resp);
			if (considerationDialog != null && considerationDialog.isShowing()) {
				return;
			}
			if (approvalDialog != null && approvalDialog.isShowing()) {
				return;
			}
		} else {
			return;
		}
		// Every other outcome closes the ticket, including failures whose error alert the handler
		// has already shown; message types other than the two orders are ignored above.
		dismissOrderPopup();
	}

	/**
	 * Computes the order's value in the response's rate: 1000 × 5.0 × 0.9 = 4500. A null request,
	 * one already removed or never recorded, shows nothing.
	 */
	private void handleConsideration(double exRate, double considerAmt, MsgBase request) {

		dismissProgress();

		if (request == null)
			return;

		double orderAmt = 0;
		if (request instanceof NewOrderRequest) {
			NewOrderRequest newRequest = (NewOrderRequest)request;
			orderAmt = newRequest.getQty();
			orderAmt *= newRequest.getPrice();
			orderAmt *= exRate;
			// Clearing the flag means the resend accepted in showConsiderationWarning does not
			// trigger the warning again.
			newRequest.setConsiderationWarning("N");
		} else if (request instanceof ModifyOrderRequest) {
			ModifyOrderRequest modifyRequest = (ModifyOrderRequest)request;
			orderAmt = modifyRequest.getQty();
			orderAmt *= modifyRequest.getPrice();
			orderAmt *= exRate;
			modifyRequest.setConsiderationWarning("N");
		}

		// JPY amounts are scaled by 1000
		if (currency != null && currency.equals("JPY")) {
			// With the ticket currency set to JPY the amount is multiplied by 1000, so 4500 is
			// shown as 4,500,000.
			orderAmt=orderAmt*1000;
		}
		showConsiderationWarning(considerAmt, orderAmt, request);
	}

	private void handleModifyResponse(final ModifyOrderResponse resp) {

		// Any response ends the consideration resend, so the flag is cleared before the early
		// return for a missing activity.
		considerationConfirmed = false;
		Activity activity = parentFragment.getActivity();
		if (activity == null)
			return;

		String pendingOrderRequestKey = resp.getMsgRef();
		ModifyOrderRequest request;
		synchronized (lock) {
			// Takes the matching request out of pendingRequests under the lock; a consideration or
			// CC resend puts it back.
			request = (ModifyOrderRequest)pendingRequests.remove(pendingOrderRequestKey);
		}

		dismissProgress();
		Resources resources = rootView.getResources();

		// "-100" leads to the consideration warning, and a ccAvailable of "Y" leads to the
		// approval dialog; both return before any success or failure message.
		if (resp.getReturnCode().equals("-100")) {
			handleConsideration(resp.getExRate(), resp.getConsiderationAmount(), request);
			return;
		} else if (resp.getCcAvailable() != null && resp.getCcAvailable().equals("Y")) {
			ccRequired = true;
			retryWithCc(request, resp.getReturnCode());
			return;
		}

		String alertTitle;
		String alertMessage;
		if (ResponseChecker.isSuccess(resp)) {
			alertTitle = resources.getText(R.string.modOrd_change_success).toString();
			showToast(alertTitle);
		}else {
			// failure
			alertTitle = resources.getText(R.string.modOrd_change_fail).toString();
			this.lastReturnCode = resp.getReturnCode();
			alertMessage = resp.getReturnMsg();
			// An empty server message is replaced by the ReturnMessages text for the message type
			// and return code.
			if (alertMessage.equals("")) {
				alertMessage = ReturnMessages.getMessage(resp.getMsgType(), lastReturnCode, resources, resp.getReturnMsg());
			}
			// ErrorAlert receives this instance and the name onAlertConfirm along with the return
			// code; onAlertConfirm re-enables submit and logs out for "-3".
			ErrorAlert.show(rootView.getContext(), alertTitle, resources.getText(R.string.confirm), lastReturnCode, alertMessage, this, "onAlertConfirm");
		}
	}

	private void showToast(String alertTitle) {
		// Uses the application context from MQS rather than the ticket's activity, with a vertical
		// margin of 0.3.
		Toast toast = Toast.makeText(MQS.appContext, alertTitle, Toast.LENGTH_LONG);
		toast.setMargin(0,0.3f);
		toast.show();
	}

	private void handleNewOrderResponse(final NewOrderResponse resp){

		considerationConfirmed = false;
		Activity activity = parentFragment.getActivity();
		if (activity == null)
			return;

		String pendingOrderRequestKey = resp.getMsgRef();
		NewOrderRequest request;
		synchronized (lock) {
			// Same pairing as handleModifyResponse: the request is removed under the lock before
			// the return code is examined.
			request = (NewOrderRequest)pendingRequests.remove(pendingOrderRequestKey);
		}

		dismissProgress();
		Resources resources = rootView.getResources();

		if (resp.getReturnCode().equals("-100")) {
			handleConsideration(resp.getExRate(), resp.getConsiderationAmount(), request);
			return;
		} else if (resp.getCcAvailable() != null && resp.getCcAvailable().equals("Y")) {
			ccRequired = true;
			retryWithCc(request, resp.getReturnCode());
			return;
		}

		String alertTitle;
		String alertMessage;
		if (ResponseChecker.isSuccess(resp)) {
			alertTitle = resources.getText(R.string.new_order_success).toString();
			// Success closes the ticket first, then sends the quote-dual broadcast once and toasts
			// the success text with the returned order id.
			this.dismissOrderPopup();

			// For quote dual, close the order ticket after placing the order
			if(isQuoteDual){
				Intent i = new Intent("isQuoteDual");
				this.activity.sendBroadcast(i);
				isQuoteDual = false;
			}

			// Two lines: the success text, then the reference label, " : " and the order id.
			alertMessage = String.format(Locale.getDefault(),
					"%s\n%s : %s",
					resources.getText(R.string.new_order_success),
					resources.getText(R.string.OrdTicket_RefNo), resp.getOrigOrderId());

			Toast toast = Toast.makeText(MQS.appContext,alertMessage,Toast.LENGTH_LONG);
			toast.setMargin(0,0.3f);
			toast.show();

		} else {
			alertTitle = resources.getText(R.string.new_order_fail).toString();
			this.lastReturnCode = resp.getReturnCode();
			alertMessage = resp.getReturnMsg();
			if (alertMessage.equals("")) {
				alertMessage = ReturnMessages.getMessage(resp.getMsgType(), lastReturnCode, resources, resp.getReturnMsg());
			}
			ErrorAlert.show(rootView.getContext(), alertTitle, resources.getText(R.string.confirm), lastReturnCode, alertMessage, this, "onAlertConfirm");
		}
	}

	public void onAlertConfirm(String errorCode) {
		// Called through ErrorAlert after a failure; re-enables submit, and the code "-3" also
		// logs the user out.
		bidAskButton.setEnabled(true);
		if (errorCode.equals("-3"))
			LoginHelper.logout();
	}

	public void dismissOrderPopup() {
		// Only a showing ticket is dismissed and unregistered, so this is a no-op for a ticket
		// that is already closed.
		if (ticketPopup != null && ticketPopup.isShowing()) {
			ticketPopup.dismiss();
			MessageRouter.unregister("modOrder", this);
			MessageRouter.unregister("newOrder", this);
		}
	}

	public void showProgress(Context context) {
		// Non-cancelable loading dialog kept in progressDialog for dismissProgress.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		String msg = parentFragment.getActivity().getResources().getString(R.string.loading);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/** Updates the ticket title, colours and submit button for the current side. */
	private void updateTitleAndButton() {
		Resources r = rootView.getResources();

		// The bid or ask title is set only for new orders, so a modification keeps the reference
		// title from bindViews; portfolio sources then override the sell title and SRC_MODIFY
		// relabels the button.
		if ("N".equals(this.orderAction)) {
			if (this.bidAskSide.equals("B")) {
				titleView.setText(R.string.OrdTicket_Bid);
			} else if (this.bidAskSide.equals("A")) {
				titleView.setText(R.string.OrdTicket_Ask);
			}
		}

		if (this.bidAskSide.equals("B")) {
			ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
			titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
			bidAskButton.setBackgroundResource(R.drawable.bidbutton);
			bidAskButton.setText(R.string.OrdTicket_Bid);
		} else if (this.bidAskSide.equals("A")) {
			ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
			titleLayout.setBackgroundResource(R.drawable.askheaderbg);
			bidAskButton.setBackgroundResource(R.drawable.askbutton);
			bidAskButton.setText(R.string.OrdTicket_Ask);
		}
		if(source.equals(SRC_PORTFOLIO) || source.equals(SRC_LAND_PORTFOLIO)){
			if (this.bidAskSide.equals("B")) {
				titleView.setText(r.getText(R.string.OrdTicket_Bid));
			}else {
				titleView.setText(r.getText(R.string.portfolio_liquidate).toString().trim());
			}
		}

		if(source.equals(SRC_MODIFY)) {
			bidAskButton.setText(R.string.confirm);
		}

		bidAskButton.invalidate();
		bidAskButton.setHeight(buttonHeight);
		bidAskButton.invalidate();

	}

	public void showTicket(Intent intent, Activity activity) {
		Bundle b = intent.getExtras();
		// The ticket currency and preset account are taken from every intent, including the quote
		// re-entry path that skips readIntentExtras.
		this.currency = b.getString("CURRENCY");
		boolean isQuote = b.containsKey("IS_QUOTE");
		String requestSource = b.containsKey("SRC") ? b.getString("SRC") : SRC_QUOTE;

		if (b.containsKey("ACCOUNT")) {
			presetAccount = b.getString("ACCOUNT");
		} else {
			presetAccount = null;
		}

		Display display = activity.getWindowManager().getDefaultDisplay();
		boolean newPopup = false;

		// A new ticket popup is built whenever none is showing, so a closed ticket is rebuilt with
		// fresh views and listeners; MQS.isLandscape picks the layout.
		if (ticketPopup == null || !ticketPopup.isShowing()) {
			newPopup = true;
			LayoutInflater inflater = activity.getLayoutInflater();
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			int layoutId = MQS.isLandscape
					? R.layout.order_ticket_quote_land
					: R.layout.order_ticket_quote;

			ticketPopup = new PopupWindow(inflater.inflate(layoutId, null), width, height);
		}
		// Quote and modify tickets on displays 600 px tall or less take half the height, 600
		// giving 300; landscape sources take 52 %, 1080 giving 561; all others wrap their content.
		if ((requestSource.equals(SRC_QUOTE) || requestSource.equals(SRC_MODIFY)) && display.getHeight() <= 600) {
			ticketPopup.setHeight(display.getHeight() / 2);
		} else if (requestSource.equals(SRC_LAND_PORTFOLIO) || requestSource.equals(SRC_LAND_QUOTE)) {
			ticketPopup.setHeight((int)(display.getHeight() * 0.52));
		} else {
			ticketPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Landscape sources use the landscape keyboard
		if (requestSource.equals(SRC_LAND_PORTFOLIO) || requestSource.equals(SRC_LAND_QUOTE)) {

			if (landKeyboardPopup == null) {
				landKeyboardPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2_land,null),ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			keyboardPopup = landKeyboardPopup;
		} else {
			if (portraitKeyboardPopup == null) {
				portraitKeyboardPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2,null),ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			keyboardPopup = portraitKeyboardPopup;
		}

		// Measured before it is shown so getKeyboardHeight can move the ticket above the keypad on
		// the first open.
		keyboardPopup.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		// A quote intent for a ticket already showing in quote mode only switches side and price,
		// keeping the user's quantity and account.
		if (isQuoteMode && isQuote && !newPopup) {
			Bundle quoteBundle = intent.getExtras();
			switchBidAsk(quoteBundle.getString("BID_ASK"));
			updatePriceField(quoteBundle.getDouble("PRICE"));

		} else {
			// Any other intent rebinds everything: windows are attached and readIntentExtras
			// rebuilds the views.
			isQuoteMode = isQuote;
			this.buySide = false;
			attachWindows(activity, ticketPopup, keyboardPopup);
			readIntentExtras(intent);
		}

		if (!ticketPopup.isShowing()) {
			Bundle bOrdTicket = intent.getExtras();
			// "ISFOCUS" decides whether the popup takes focus; it defaults to false.
			boolean isFocus = bOrdTicket.containsKey("ISFOCUS")?bOrdTicket.getBoolean("ISFOCUS"):false;

			ticketPopup.setFocusable(isFocus);
			ticketPopup.setAnimationStyle(R.style.AnimationPopupWindow);
			ticketPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
		}
	}

	/** Fills the spinner with prices or quantities around the field's current value. */
	private void createSpinnerAdapter(final Spinner spinner, final EditText field) {
		// An uncached stock gives a one-item list holding "0", since spread and lot size are
		// needed to generate steps.
		StockInfo info = AppData.findStock(stockCode);
		List<String> values = new ArrayList<String>();
		if (info == null) {
			if (field == qtyEdit) {
				values.add("0");
				spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
			} else if (field == priceEdit) {
				values.add("0");
				spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(R.layout.myspinner_item);
			spinner.setAdapter(adapter);
			return;
		}
		String value = field.getText().toString();
		int spreadType = Integer.parseInt(info.getSpreadType());
		int lotSize = Integer.parseInt(info.getLotSize());
		int selected;
		// The list is built ascending around the current quantity, raised to the next valid lot
		// multiple first. With a lot of 1000 and 3000 typed, if each step moves one lot, the lower
		// run gives 1000 and 2000, stops at 0, and the current value sits at index 2.
		if (field == qtyEdit) {
			int qty;
			if (!"".equals(value)) {
				try {
					qty = Util.parseQty(value);
				} catch (ParseException e) {
					qty = Integer.parseInt(value);
				}
			} else {
				qty = 0;
			}
			if (!Util.isValidQty(qty, lotSize)) {
				qty = Util.stepQtyUp(qty, lotSize);
			}
			values.add(0, Util.formatQty(qty));
			int lower = qty;
			for (int n = 0; n < qtyStepCount; n++) {
				lower = Util.stepQtyDown(lower, lotSize);
				if (lower <= 0) {
					break;
				}
				values.add(0, Util.formatQty(lower));
			}
			// The selected index is the current value's slot at the end of the lower run, before
			// upper steps are appended.
			selected = values.size() - 1;
			for (int n = 0; n < qtyStepCount; n++) {
				qty = Util.stepQtyUp(qty, lotSize);
				values.add(Util.formatQty(qty));
			}
			spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
		} else if (field == priceEdit) {
			double price;
			// Prices parse through Util.parsePrice with Double.parseDouble as a fallback, and
			// invalid prices are raised to the next valid spread step.
			if (!"".equals(value)) {
				try {
					price = Util.parsePrice(value);
				} catch (ParseException e) {
					price = Double.parseDouble(value);
				}
			} else {
				price = 0.0;
			}
			if (!Util.isValidPrice(spreadType, price)) {
				price = Util.stepPriceUp(spreadType, price);
			}
			values.add(0, Util.formatPrice(price));
			double lower = price;
			int n = 0;
			// The lower run ends early when a step down returns the same price, as at the bottom
			// of the spread table, so the list never repeats its lowest value.
			while (n < priceStepCount) {
				double next = Util.stepPriceDown(spreadType, lower);
				if (lower == next) {
					break;
				}
				values.add(0, Util.formatPrice(next));
				n++;
				lower = next;
			}
			selected = values.size() - 1;
			for (int m = 0; m < priceStepCount; m++) {
				price = Util.stepPriceUp(spreadType, price);
				values.add(Util.formatPrice(price));
			}
			spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
		} else {
			selected = -1;
		}
		// Reversing moves the current value's index, so with 53 entries and the value at 2 it
		// becomes 53 − 2 − 1 = 50.
		if (!reverseSpinner) {
			List<String> reversed = new ArrayList<String>();
			int size = values.size();
			for (int n = size - 1; n >= 0; n--) {
				reversed.add(values.get(n));
			}
			selected = size - selected - 1;
			values = reversed;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(R.layout.myspinner_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selected);
	}

	public void switchBidAsk(String type) {
		// Only a real side change restyles the ticket and swaps the buy or sell shortcut table;
		// asking for the current side just reapplies the button label and height.
		if ("A".equals(type)) {
			if (bidAskSide.equals("B")) {
				bidAskSide = "A";
				ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
				titleLayout.setBackgroundResource(R.drawable.askheaderbg);
				titleView.setText(R.string.OrdTicket_Ask);
				bidAskButton.setBackgroundResource(R.drawable.askbutton);
				bidAskButton.setText(R.string.OrdTicket_Ask);
				updateBuySellVisibility(bidAskSide);
			}
		} else if ("B".equals(type)) {
			if (bidAskSide.equals("A")) {
				bidAskSide = "B";
				ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
				titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
				titleView.setText(R.string.OrdTicket_Bid);
				bidAskButton.setBackgroundResource(R.drawable.bidbutton);
				bidAskButton.setText(R.string.OrdTicket_Bid);
				updateBuySellVisibility(bidAskSide);
			}
		}
		if(source.equals(SRC_MODIFY))	bidAskButton.setText(R.string.confirm);
		bidAskButton.invalidate();
		bidAskButton.setHeight(buttonHeight);
		bidAskButton.invalidate();

	}

	/**
	 * Shows the buy shortcut table for "B" and the sell table for "A"; any other value leaves both
	 * as they are.
	 */
	private void updateBuySellVisibility(String side) {
		if (side.equals("B")) {
			keyboardPopup.getContentView().findViewById(R.id.buy_able).setVisibility(View.VISIBLE);
			buyAbleTable.setVisibility(View.VISIBLE);
			keyboardPopup.getContentView().findViewById(R.id.sell_able).setVisibility(View.GONE);
			sellAbleTable.setVisibility(View.GONE);
		} else if (side.equals("A")) {
			keyboardPopup.getContentView().findViewById(R.id.buy_able).setVisibility(View.GONE);
			buyAbleTable.setVisibility(View.GONE);
			keyboardPopup.getContentView().findViewById(R.id.sell_able).setVisibility(View.VISIBLE);
			sellAbleTable.setVisibility(View.VISIBLE);
		}
	}

	public void confirmOrder(int qty) {
		// New orders go straight to confirmation; modifications need a changed price or quantity
		// first, otherwise a toast is shown and field writes are re-enabled.
		if (orderAction.equals("N")) {
		} else if (orderAction.equals("M")) {
			if (!hasValuesChanged()) {
				showToast(res.getText(R.string.modOrd_no_change).toString());
				setConfirmationEnabled(true);
				return;
			}
		} else {
			return;
		}
		// Marks the dialog as pending so onPriceChanged leaves the price alone until a dialog
		// button clears it.
		confirmPending = true;
		showOrderConfirm(null);
	}

	public void clearQtyButtons() {
		// Empties both shortcut tables so populateQtyButtons can rebuild them without duplicate
		// rows.
		if (buyAbleTable.getChildCount() > 0)
			buyAbleTable.removeAllViews();

		if (sellAbleTable.getChildCount() > 0)
			sellAbleTable.removeAllViews();
	}

	/** Builds the buy/sell quantity shortcut rows of the quantity keyboard. */
	public void populateQtyButtons() {
		// Rebuilds the buy and sell shortcut rows from the account's purchasing power, the
		// sellable holding, the price field and the lot size.
		clearQtyButtons();
		StockInfo stockInfo = AppData.findStock(Util.makeSecId("HKG", String.valueOf(this.stockCode)));
		Context context = parentFragment.getActivity();

		String s = AppData.selectedAccount;
		// Uses the selected account, or the default one when none is selected, looked up with type
		// "ALL".
		Account account = TradeService.findAccountByType(s == null ? AppData.defaultAccount : s, "ALL");
		purchasePowerView.setText(account == null ? "HKD ---" : "HKD " + Util.formatMoney(account.getPurchasePower()));

		double purchasingPower;
		double price;
		int lotSize;
		int multiplier;
		long sellAllShares;
		double exchangeRate;

		if (account != null && stockInfo != null) {
			// Negative purchasing power is treated as 0, so every buy row shows 0 shares.
			purchasingPower = account.getPurchasePower() < 0.0 ? 0.0 : account.getPurchasePower();
			price = getPrice();
			lotSize = Integer.parseInt(stockInfo.getLotSize());
			sellAllShares = 0L;
			for (Portfolio portfolio : TradeService.getPortfolios()) {
				// Sellable shares come from the first portfolio entry with the same account and
				// stock code.
				if (account.getAccId().equals(portfolio.getAccId()) && stockInfo.getStockCode().equals(Util.toStockCode(portfolio.getSecId()))) {
					sellAllShares = portfolio.getSellableQty();
					break;
				}
			}
			String ccy = stockInfo.getCurrency();
			// JPY stocks use a multiplier of 1000 in the buy formula; all others use 1.
			if (ccy.equals("JPY")) {
				multiplier = 1000;
			} else {
				multiplier = 1;
			}
			exchangeRate = TradeService.getExchangeRate(ccy);
			sellAllView.setText(context.getResources().getString(R.string.keyboard_shares, Util.formatLong(sellAllShares)));
		} else {
			sellAllView.setText(context.getResources().getString(R.string.keyboard_shares, "---"));
			multiplier = 1;
			sellAllShares = 0L;
			purchasingPower = 0.0;
			price = 0.0;
			lotSize = 0;
			exchangeRate = 0.0;
		}

		TableLayout.LayoutParams maskParamsForm = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams maskParamsDesp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		maskParamsDesp.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams maskParamsValu = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		maskParamsValu.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout btnRow;
		TextView title, titleUnit;
		TransTextView buyBtn, sellBtn;
		for (int i = 0; i < stepFractions.length; i++) {
			btnRow = new LinearLayout(context);

			// For BUY qty button
			title = new TextView(context);
			title.setTextColor(context.getResources().getColor(R.color.white));
			title.setTextSize(16);
			if(i == 0) {
				title.setText(buyAbleLabels[i]);
				btnRow.addView(title);
			}else{
				title.setText(Html.fromHtml("<font><big><big>"+ buyAbleLabels[i] +"</big></big></font>"));
				btnRow.addView(title);

				titleUnit = new TextView(context);
				titleUnit.setTextColor(context.getResources().getColor(R.color.white));
				titleUnit.setTextSize(16);
				titleUnit.setText("\b" + context.getString(R.string.buy_able_unit));
				btnRow.addView(titleUnit,maskParamsDesp);
			}

			buyBtn = new TransTextView(context, null);
			buyBtn.setTextColor(context.getResources().getColor(R.color.white));
			buyBtn.setTextSize(Util.scaledTextSize(context, 16));
			buyBtn.setLocation("right|center_vertical");
			// Buy lots are floor(fraction × power ÷ (price × lot × multiplier × rate)): with
			// 100000 power, price 10, lot 1000, multiplier 1 and rate 1, the full row gives 10
			// lots (10000 shares) and the 0.75 row floor(7.5) = 7 lots.
			double maxLotsBuy = Math.floor(stepFractions[i] * purchasingPower / (price * lotSize * multiplier * exchangeRate));
			double sharesBuy = maxLotsBuy * lotSize;
			String sBuyText = "0";
			// A zero price, lot size or rate makes the division above produce infinity or NaN, so
			// "0" is shown instead.
			if (price != 0 && lotSize != 0 && exchangeRate != 0) {
				sBuyText = Util.formatShares(sharesBuy);
			}

			buyBtn.setText(context.getResources().getString(R.string.keyboard_shares, sBuyText));
			btnRow.addView(buyBtn, maskParamsValu);
			btnRow.setPadding(Util.dpToPx(context, 12), Util.dpToPx(context, 6), Util.dpToPx(context, 12), Util.dpToPx(context, 4));
			btnRow.setBackground(context.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));

			final String buyText = sBuyText;
			// Tapping a row writes its share count into the quantity field and closes the keypad.
			btnRow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					qtyEdit.setText(buyText);
					qtyEdit.setSelection(buyText.length());
					dismissKeyboardPopup();
				}
			});

			buyAbleTable.addView(btnRow, maskParamsForm);

			// For SELL qty button

			btnRow = new LinearLayout(context);

			title = new TextView(context);
			title.setTextColor(context.getResources().getColor(R.color.white));
			title.setTextSize(16);
			if(i == 0) {
				title.setText(sellAbleLabels[i]);
				btnRow.addView(title);
			}else{
				title.setText(Html.fromHtml("<font><big><big>"+ sellAbleLabels[i] +"</big></big></font>"));
				btnRow.addView(title);

				titleUnit = new TextView(context);
				titleUnit.setTextColor(context.getResources().getColor(R.color.white));
				titleUnit.setTextSize(16);
				titleUnit.setText("\b" + context.getString(R.string.sell_able_unit));
				btnRow.addView(titleUnit,maskParamsDesp);
			}

			sellBtn = new TransTextView(context, null);
			sellBtn.setTextColor(context.getResources().getColor(R.color.white));
			sellBtn.setTextSize(Util.scaledTextSize(context, 16));
			sellBtn.setLocation("right|center_vertical");
			// Sell shares are whole lots of the holding: 4500 sellable with a lot of 1000 gives
			// floor(2.25) × 1000 = 2000 on the half row.
			double sharesSell = Math.floor(sellAllShares * stepFractions[i] / lotSize) * lotSize;
			String sSellText = "0";
			if (lotSize != 0) {
				sSellText = Util.formatShares(sharesSell);
			}
			sellBtn.setText(context.getResources().getString(R.string.keyboard_shares, sSellText));
			btnRow.addView(sellBtn, maskParamsValu);
			btnRow.setPadding(Util.dpToPx(context, 12), Util.dpToPx(context, 6), Util.dpToPx(context, 12), Util.dpToPx(context, 4));
			btnRow.setBackground(context.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));

			final String sellText = sSellText;
			btnRow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					qtyEdit.setText(sellText);
					qtyEdit.setSelection(sellText.length());
					dismissKeyboardPopup();
				}
			});
			sellAbleTable.addView(btnRow, maskParamsForm);
		}
		// After rebuilding, only the table for the current side stays visible.
		updateBuySellVisibility(bidAskSide);
	}

	private void toggleQtyKeyboard(boolean show) {
		// Showing the mode row restores the last tab and fills the shortcuts when that tab is 1;
		// hiding it forces the key tab.
		if (show) {
			keyboardModeRow.setVisibility(View.VISIBLE);
			switchKeyboardTab(keyboardTab);
			if (keyboardTab == 1) {
				populateQtyButtons();
			}
		} else {
			keyboardModeRow.setVisibility(View.GONE);
			if (keyboardSwitcher.getDisplayedChild() != 0) {
				keyboardSwitcher.setDisplayedChild(0);
			}
		}

		// Posted so the ticket is raised by the keypad's measured height after this UI pass has
		// applied the visibility changes.
		keyboardModeRow.post(new Runnable() {
			@Override
			public void run() {
				orderPopup.update(0, getKeyboardHeight(), -1, -1);
			}
		});
	}

	/** Closes the keyboard popup and moves the order popup back down. */
	private void dismissKeyboardPopup() {
		// Closes the keypad, moves the ticket back to y 0 and returns focus to the ticket root;
		// does nothing when the keypad is not showing.
		if (keyboardPopup != null && keyboardPopup.isShowing()) {
			keyboardPopup.dismiss();
			orderPopup.update(0, 0, -1, -1);
			rootView.requestFocus();
		}
	}

	public void dismissKeyboardPopupIfShown() {
		// Unlike dismissKeyboardPopup, leaves the ticket where it is and does not move focus.
		if (keyboardPopup != null && keyboardPopup.isShowing()) {
			keyboardPopup.dismiss();
		}
	}

	private void switchKeyboardTab(int id) {

		// Stored statically so the next ticket opens the quantity keypad on the same tab.
		keyboardTab = id;

		if (keyboardSwitcher.getDisplayedChild() != id) {
			keyboardSwitcher.setDisplayedChild(id);
		}

		if (id == 0) {
			keyboardDefaultView.setBackgroundColor(parentFragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
			keyboardDefaultView.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_selected_title));
			keyboardQtyView.setBackgroundColor(0);
			keyboardQtyView.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_unselected_title));
		} else {
			keyboardDefaultView.setBackgroundColor(0);
			keyboardDefaultView.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_unselected_title));
			keyboardQtyView.setBackgroundColor(parentFragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
			keyboardQtyView.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_selected_title));
		}
	}

	private int getKeyboardHeight() {
		// Height from the measure call in showTicket; it stays 0 if that call has not run.
		return keyboardPopup.getContentView().getMeasuredHeight();
	}

	private void bindKeyboardViews() {

		// Looks up every keypad view; the quantity tab's divider line is hidden and four labels
		// are built for each shortcut table.
		keyboardSpinnerRow = (TableRow) keyboardPopup.getContentView().findViewById(R.id.tableRowSpinner);
		keyLabelView = (TextView) keyboardPopup.getContentView().findViewById(R.id.tv_key);
		keySpinner = (Spinner) keyboardPopup.getContentView().findViewById(R.id.keySpinner);

		keyboardModeRow = (LinearLayout) keyboardPopup.getContentView().findViewById(R.id.modeRow);
		keyboardDefaultView = (TextView) keyboardPopup.getContentView().findViewById(R.id.keyboardMode_default);
		keyboardQtyView = (TextView) keyboardPopup.getContentView().findViewById(R.id.keyboardMode_qty);
		keyboardSwitcher = (ViewSwitcher) keyboardPopup.getContentView().findViewById(R.id.viewSwitcher);
		purchasePowerView = (TextView) keyboardPopup.getContentView().findViewById(R.id.keyboard_pp);
		sellAllView = (TextView) keyboardPopup.getContentView().findViewById(R.id.keyboard_sell_all);

		buyAbleTable = (TableLayout) keyboardPopup.getContentView().findViewById(R.id.buyTable);
		sellAbleTable = (TableLayout) keyboardPopup.getContentView().findViewById(R.id.sellTable);

		keyboardPopup.getContentView().findViewById(R.id.keyboardMode_qty_line).setVisibility(View.GONE);

		buyAbleLabels = new String[] {
			parentFragment.getActivity().getString(R.string.buy_able_all),
			"\u00be",
			"\u00bd",
			"\u00bc"
		};

		sellAbleLabels = new String[] {
			parentFragment.getActivity().getString(R.string.sell_able_all),
			"\u00be",
			"\u00bd",
			"\u00bc"
		};

		TextStyler.setSize(keyboardPopup.getContentView().findViewById(R.id.buy_able_title), 14);
		TextStyler.setSize(keyboardPopup.getContentView().findViewById(R.id.sell_able_title), 14);
		TextStyler.setSize(purchasePowerView, 14);
		TextStyler.setSize(sellAllView, 14);
		// One listener type for all keypad keys, dispatched on the view id; it acts only on
		// whichever ticket field has focus and ignores taps when neither has it.
		class DigOnClickListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				EditText active = null;
				EditText priceEditText = (EditText) rootView.findViewById(R.id.EditTextPrice);
				EditText qtyEditText = (EditText) rootView.findViewById(R.id.EditTextQty);

				// Use the entry field that currently has focus.
				if (priceEditText.isFocused()) {
					active = priceEditText;
				} else if (qtyEditText.isFocused()) {
					active = qtyEditText;
				} else {
					return;
				}

				if (view.getId() == R.id.bt_close) {
					keyboardPopup.dismiss();
					// On API level N the ticket popup is dismissed and shown again at the bottom
					// instead of being repositioned in place.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
						ticketPopup.dismiss();
						ticketPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
					} else {
						orderPopup.update(0, 0, -1, -1);
					}
					updateTitleAndButton();

					// Give focus back to the ticket when the keypad is hidden.
					rootView.requestFocus();

				} else if (view.getId() == R.id.bt_del) {
					int preLen = active.getText().toString().length();
					int start = active.getSelectionStart();
					int end = active.getSelectionEnd();
					// With no selection the character before the caret is deleted, or the comma
					// and the digit before it: "1,000" with the caret after the comma deletes "1,"
					// leaving "000".
					if (start == end) {
						if (start > 0) {
							String current = String.valueOf(active.getText().charAt(start - 1));
							if (current == null || current.equals("") || !current.equals(",")) {
								active.getText().delete(start - 1, end);
							} else {
								active.getText().delete(start - 2, end);
							}
						}
					} else {
						active.getText().delete(start, end);
						preLen -= end - start;
					}
					// The quantity is regrouped after a delete and the caret moved by the change
					// in length; in that example "000" becomes "0", the gap is 1 − 5 = −4 and the
					// caret position is clamped to 0.
					if (qtyEdit.isFocused() && (qtyEdit.getText() != null) && (!qtyEdit.getText().toString().equals(""))) {
						String qtyText = active.getText().toString()
							.replaceAll(",", "");
						long qty = Long.valueOf(qtyText);
						qtyEdit.setText(Util.formatLong(qty));
						int gap = active.getText().toString().length() - preLen;
						int loc = start + gap;
						qtyEdit.setSelection(loc >= 0 ? loc : 0);
					}
				} else if (view.getId() == R.id.bt_dot) {
					String digit = (String) ((TextView) view).getText();
					// If price-field is not focused or the price is already
					// fractional, do nothing. (i.e. Do not add another dot)
					if (active == priceEditText && active.getText().toString().indexOf('.') < 0) {
						// A dot is accepted only in the price field and only when it has none yet;
						// a selection is replaced.
						int start = active.getSelectionStart();
						int end = active.getSelectionEnd();
						if (end != start) {
							active.getText().delete(start, end);
						}
						active.getText().insert(start, digit);
					}
				} else if (view.getId() == R.id.keyreturn) {
					// For a qty-edittext, <return> closes the keypad.
					// For a price-edittext, <return> moves focus to the qty-editText.
					EditText dest = null;
					if (active == priceEditText) {
						qtyEditText.requestFocus();
						dest = qtyEdit;
					} else if (active == qtyEditText) {
						keyboardPopup.dismiss();
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
							ticketPopup.dismiss();
							ticketPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
						} else {
							orderPopup.update(0, 0, -1, -1);
						}
						updateTitleAndButton();
					}
					keyboardSpinnerRow.setVisibility(View.VISIBLE);
					// After return moves to quantity the spinner is bound to it; when return
					// closes the keypad, dest stays null and the label is blanked.
					bindSpinnerToField(keyLabelView, keySpinner, dest);
				} else if (view.getId() == R.id.keyboardMode_default) {
					if (keyboardSwitcher.getDisplayedChild() != 0) {
						switchKeyboardTab(0);
					}
				} else if (view.getId() == R.id.keyboardMode_qty) {
					if (keyboardSwitcher.getDisplayedChild() != 1) {
						// Switching to the quantity tab rebuilds the shortcut rows so they reflect
						// the current price and account.
						switchKeyboardTab(1);
						populateQtyButtons();
					}
				} else {

					// Length is taken before the insertion, less any selection typed over. The gap
					// below therefore covers inserted text and any commas added by regrouping. For
					// example, "999" with the cursor at 3 plus "9" becomes "9,999", so the gap is
					// 5 - 3 = 2 and the cursor goes to 5, the end.
					int highlighted = active.getText().toString().length();
					String digit = (String)((TextView)view).getText();
					int start = active.getSelectionStart();
					int end = active.getSelectionEnd();
					if (end != start) {
						active.getText().delete(start, end);
						highlighted -= end - start;
					}
					active.getText().insert(start, digit);
					if (qtyEdit.isFocused()) {
						int qty = getQty();
						qtyEdit.setText(Util.formatQty(qty));

						int gap = active.getText().toString().length() - highlighted;
						int loc = start + gap;
						// The regrouped quantity keeps the caret just after the typed digit,
						// falling back to 1 when the computed position is not above zero.
						qtyEdit.setSelection(loc > 0 ? loc : 1);
					}
				}
			}
		}

		// Each key gets its own listener instance; all of them share the outer ticket's fields.
		keyboardPopup.getContentView().findViewById(R.id.dig1).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig2).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig3).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig4).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig5).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig6).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig7).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig8).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig9).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig0).setOnClickListener(new DigOnClickListener());

		keyboardPopup.getContentView().findViewById(R.id.dig20).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.dig30).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.keyreturn).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.bt_dot).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.bt_del).setOnClickListener(new DigOnClickListener());
		keyboardPopup.getContentView().findViewById(R.id.bt_close).setOnClickListener(new DigOnClickListener());

		keyboardDefaultView.setOnClickListener(new DigOnClickListener());
		keyboardQtyView.setOnClickListener(new DigOnClickListener());
	}

	/**
	 * Landscape sources only, once per ticket view: shrink the buttons, pull rows together with
	 * negative margins and widen both edit fields by 100 px.
	 */
	private void adjustLayoutParams() {
		// The compactedView check keeps a rebind of the same view from subtracting the 12 and 8 px
		// again or widening the fields another 100 px.
		if((source.equals(SRC_LAND_QUOTE)||source.equals(SRC_LAND_PORTFOLIO)) && compactedView != rootView) { // Landscape popup order ticket layout
			compactedView = rootView;
			ViewGroup.LayoutParams bid_arg = bidAskButton.getLayoutParams();
			ViewGroup.LayoutParams reset_arg = resetButton.getLayoutParams();
			bid_arg.height -= 12;
			reset_arg.height -= 8;

			bidAskButton.setLayoutParams(bid_arg);
			resetButton.setLayoutParams(reset_arg);
			ViewGroup.MarginLayoutParams arg = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
			);
			// Negative top and bottom margins pull the listed rows closer together for the shorter
			// landscape popup.
			arg.setMargins(0, -3, 0, -3);
			rootView.findViewById(R.id.stockPrice_row).setLayoutParams(arg);
			rootView.findViewById(R.id.stockQty_row).setLayoutParams(arg);
			rootView.findViewById(R.id.TableRow_OrdType).setLayoutParams(arg);
			rootView.findViewById(R.id.TableRow_bidAskBtn).setLayoutParams(arg);
			rootView.findViewById(R.id.StockName_row).setLayoutParams(arg);

			ViewGroup.MarginLayoutParams arg2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
			);
			arg2.setMargins(0, -4, 0, -1);
			rootView.findViewById(R.id.TextView_Currency).setLayoutParams(arg2);
			rootView.findViewById(R.id.TextView_Lot).setLayoutParams(arg2);

			ViewGroup.LayoutParams edit_arg1 = priceEdit.getLayoutParams();
			ViewGroup.LayoutParams edit_arg2 = qtyEdit.getLayoutParams();
			edit_arg1.width += 100;
			edit_arg2.width += 100;
			priceEdit.setLayoutParams(edit_arg1);
			qtyEdit.setLayoutParams(edit_arg2);
		}
	}

	protected void submitModifyOrder() {
		// A modification sends only the session, original order id, price and quantity; side, type
		// and account stay with the existing order.
		ModifyOrderRequest request = new ModifyOrderRequest();

		request.setSessionId(sessionId);
		request.setOrigOrderId(this.refNo);
		request.setPrice(getPrice());
		request.setQty(getQty());
		// Same consideration handshake as new orders, so a -100 response leads to the warning
		// dialog before a resend.
		request.setConsiderationWarning("Y");
		synchronized (lock) {
			MessageRouter.send(request);
			pendingRequests.put(request.getMsgRef(), request);
		}
	}

	private void retryWithCc(MsgBase message, String returnCode) {
		// A null request, already removed or never recorded, produces no dialog; otherwise toCC is
		// set to "Y" before the approval dialog offers the resend.
		dismissProgress();
		if (message == null)
			return;

		if (message instanceof NewOrderRequest) {
			NewOrderRequest newRequest = (NewOrderRequest)message;
			newRequest.setToCC("Y");
		} else if (message instanceof ModifyOrderRequest) {
			ModifyOrderRequest modifyRequest = (ModifyOrderRequest)message;
			modifyRequest.setToCC("Y");
		}

		showApprovalDialog(message, returnCode);
	}

	public int getNewOrderRefIndex() {
		return newOrderRef;
	}

	public int getModifyOrderRefIndex() {
		return modifyOrderRef;
	}

	public int getPendingIndex() {
		return pendingIndex;
	}

	public boolean isPopupShowing() {
		// False when no ticket popup has been created yet.
		if(ticketPopup != null) {
			return ticketPopup.isShowing();
		}
		return false;
	}

	public boolean handleNewOrderReply(String reply) {
		Resources r = rootView.getResources();
		boolean result = false;
		boolean success = true;

		// The reply "RTN00001" leaves this default. A map reply with both returnCode and refNum
		// supplies code and reference, returnCode without refNum gives "RTN00002", and a map
		// without returnCode uses errorCode or "RTN00002".
		lastReturnCode = "RTN00001";
		String refNo = "";
		String refNumberDtdc = "";

		String errorMsg = "";
		if (!reply.equals("RTN00001")) {
			if (Util.looksLikeMap(reply)) {
				Map newOrderMap = Util.parseMap(reply);
				if (newOrderMap.containsKey("returnCode")) {
					if (newOrderMap.containsKey("refNum")) {
						lastReturnCode = (String)newOrderMap.get("returnCode");
						refNo = (String)newOrderMap.get("refNum");
					} else {
						lastReturnCode = "RTN00002";
					}
					if (newOrderMap.containsKey("dtdcStockCode"))
						refNumberDtdc = (String)newOrderMap.get("dtdcStockCode");
					if (newOrderMap.containsKey("transferRequest"))
						transferRequest = (String)newOrderMap.get("transferRequest");
				} else {
					String val;
					if (newOrderMap.containsKey("errorCode")) {
						val = (String) (newOrderMap.get("errorCode"));
					} else {
						val = "RTN00002";
					}
					lastReturnCode = val;
				}
				if (newOrderMap.containsKey("errorMessage")) {
					errorMsg = (String) newOrderMap.get("errorMessage");
				}
			} else {
				// Non-map replies are split into return codes: one part is the code, two parts are
				// code and reference, and any other count gives "RTN00002".
				String[] returnCodes = Util.splitReturnCodes(reply);
				if (returnCodes.length == 1) {
					lastReturnCode = returnCodes[0];
				} else if (returnCodes.length == 2) {
					lastReturnCode = returnCodes[0];
					refNo = returnCodes[1];
				} else {
					lastReturnCode = "RTN00002";
				}
			}
		}

		// "RTN00003" sets the activity result to RESULT_CANCELED; every other code sets RESULT_OK.
		if (lastReturnCode.equals("RTN00003")) {
			parentFragment.getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			parentFragment.getActivity().setResult(Activity.RESULT_OK);
		}

		String alertTitle;
		String alertMsg;
		// "RTN00221" asks the user to accept a stock transfer and returns false; confirming
		// resubmits the order with dtdcConfirmFlag set to the transfer amount.
		if (lastReturnCode.equals("RTN00221")) {
			// Trailing zeros and then a trailing dot are removed, so "2.500" becomes "2.5" and
			// "3.000" becomes "3".
			String removedZero = transferRequest.replaceAll("0+$", "");
			String removeLastDot = removedZero.replaceAll("[.]$", "");
			// The words transferRequest, dtdcStockCode and stockCode in the resource text are
			// replaced by their values, and slashes become spaces.
			String promptMsg = r.getString(R.string.dtdcagree_prompt_msg)
					.replace("transferRequest", removeLastDot)
					.replace("dtdcStockCode", refNumberDtdc)
					.replace("stockCode", CodeFormatter.format(stockCode))
					.replaceAll("/"," ");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());

			alertDialogBuilder.setTitle(R.string.stock_transfer);
			alertDialogBuilder.setMessage(promptMsg)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dtdcConfirmFlag=transferRequest;
									showProgress(parentFragment.getActivity());
									submitNewOrder();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									transferRequest="0";
								}
							});

			dismissProgress();
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			transferRequest="0";
			AlertDialog.Builder builder;
			// Only "RTN00000" counts as success: it closes the ticket and sends the quote-dual
			// broadcast; other codes build an error message and make this return false.
			if (lastReturnCode.equals("RTN00000")) {
				alertTitle = r.getText(R.string.new_order_success).toString();
				dismissOrderPopup();
				if(isQuoteDual){
					Intent i = new Intent("isQuoteDual");
					activity.sendBroadcast(i);
					isQuoteDual = false;
				}
				alertMsg = "";
			} else {
				alertTitle = r.getText(R.string.new_order_fail).toString();
				AppLog.error("errorMsg",reply);
				String trimmedMsg;
				try{
					trimmedMsg = Util.trimErrorText(errorMsg);
				}catch(Exception e){
					trimmedMsg = errorMsg;
				}
				// A non-empty server message is trimmed by Util.trimErrorText, keeping the raw
				// text if that throws; an empty one falls back to the ReturnMessages text for the
				// code.
				alertMsg = Util.formatErrorText(errorMsg == null || errorMsg.equals("")
						? ReturnMessages.getMessage(lastReturnCode, r)
						: trimmedMsg) + "\n";
				success = false;
			}

			// The reference line is appended whenever the reply carried one, on failure as well as
			// success.
			if (!refNo.equals("")){
				alertMsg = alertMsg + r.getText(R.string.OrdTicket_RefNo) + ": " + refNo;
			}
			builder = new AlertDialog.Builder(rootView.getContext());

			// "RTN00003" shows only the fixed message, with a button that logs out.
			if (lastReturnCode.equals("RTN00003"))  {
				builder.setMessage(R.string.RTN00003)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								LoginHelper.logout();
							}
						});
			} else {
				builder.setTitle(alertTitle)
						.setMessage(alertMsg)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (lastReturnCode.equals("RTN00003")) {
									LoginHelper.logout();
								}
								// On success the button resets both fields and the order type,
								// closes the keypad and ticket, and asks a BaseFragment parent to
								// refresh.
								if(lastReturnCode.equals("RTN00000")){
									//reset fields and close keyboard and main popup window
									priceEdit.setText("0");
									qtyEdit.setText("0");
									orderTypeSpinner.setSelection(KeypadSettings.defaultOrderType);
									keyboardPopup.dismiss();
									orderPopup.dismiss();

									if (isQuoteDual) {
										Intent i = new Intent("isQuoteDual");
										activity.sendBroadcast(i);
										isQuoteDual = false;
									}
								}
								if (lastReturnCode.equals("RTN00000")) {
									// Refresh the parent view
									if (parentFragment instanceof BaseFragment)
										((BaseFragment) parentFragment).onFragmentReady();
								}
							}
						});
			}

			dismissProgress();
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			result = success;
		}
		return result;
	}

	public boolean handleModifyReply(String reply) {
		Resources r = rootView.getResources();
		boolean result = true;

		AppLog.error("updateModifyOrder  msg --- ", reply);

		lastReturnCode = "RTN00001";
		// Starts from the ticket's own reference so a reply without one still has a reference.
		String refNo = this.refNo;
		String errorMsg = "";

		if (!reply.equals("RTN00001")) {
			if (Util.looksLikeMap(reply)) {
				Map modifyOrderMap =Util.parseMap(reply);
				if (modifyOrderMap.containsKey("returnCode")) {
					if (modifyOrderMap.containsKey("refNum")) {
						lastReturnCode = (String) modifyOrderMap.get("returnCode");
						refNo = (String) modifyOrderMap.get("refNum");
					} else {
						lastReturnCode = "RTN00002";
					}
				} else if (modifyOrderMap.containsKey("errorCode")) {
					lastReturnCode = (String) modifyOrderMap.get("errorCode");
				} else {
					lastReturnCode = "RTN00002";
				}
				if (modifyOrderMap.containsKey("errorMessage")) {
					errorMsg = (String) modifyOrderMap.get("errorMessage");
				}
			} else {
				// Non-map replies take the first part as the code and, when there is more than one
				// part, the second as the reference.
				String[] returnCodes = Util.splitReturnCodes(reply);
				if (returnCodes.length == 1) {
					lastReturnCode = returnCodes[0];
				} else {
					lastReturnCode = returnCodes[0];
					refNo = returnCodes[1];
				}
			}
		}
		if (lastReturnCode.equals("RTN00003")) {
			parentFragment.getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			parentFragment.getActivity().setResult(Activity.RESULT_OK);
		}
		String alertTitle;
		String alertMsg = "";
		// Only "RTN00000" counts as success and closes the ticket; any other code builds an error
		// message and makes this return false.
		if (lastReturnCode.equals("RTN00000")) {
			alertTitle = r.getText(R.string.modOrd_change_success).toString();
			dismissOrderPopup();
			if (isQuoteDual) {
				Intent i = new Intent("isQuoteDual");
				activity.sendBroadcast(i);
				isQuoteDual = false;
			}
		} else {
			alertTitle = r.getText(R.string.modOrd_change_fail).toString();
			AppLog.error("errorMsg",reply);
			try{
				errorMsg = Util.trimErrorText(errorMsg);
			}catch(Exception e){}
			if (errorMsg == null || errorMsg.equals("")) {
				errorMsg = ReturnMessages.getMessage(lastReturnCode, r);
			}
			alertMsg = Util.formatErrorText(errorMsg) + "\n";
			result = false;
		}
		// Unlike new orders, the reference line is added only on success.
		if (refNo != null && lastReturnCode.equals("RTN00000"))  {
			alertMsg = alertMsg + r.getText(R.string.OrdTicket_RefNo) + ": " + refNo;
		}

		Context context = rootView.getContext();

		// In popup mode the dialog uses the stored activity, which also gets a slide-out
		// transition; otherwise the ticket view's context is used.
		if (isPopupMode) {
			context = activity;
			activity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_out);
		} else {
			context = rootView.getContext();
		}

		AlertDialog.Builder builder;
		if (isPopupMode && useFragmentDialog) {
			builder = new AlertDialog.Builder(parentFragment.getActivity());
		} else {
			builder = new AlertDialog.Builder(context);
		}

		if (lastReturnCode.equals("RTN00003")) {
			builder.setMessage(R.string.RTN00003)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							LoginHelper.logout();
						}
					});
		} else {
			builder.setTitle(alertTitle)
					.setMessage(alertMsg)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (lastReturnCode.equals("RTN00003")) {
								LoginHelper.logout();
							} else if (lastReturnCode.equals("RTN00000")) {
								if (parentFragment instanceof BaseFragment)
									((BaseFragment) parentFragment).onFragmentReady();
							}
						}
					});
		}

		dismissProgress();
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return result;
	}

	public void dismissProgress() {
		// Closes only the dialog currently stored by showProgress.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onFragmentReady() {
	}

	@Override
	public void onTradeResponse(TradeResponse response) {
		// Queues the response and posts a message so tradeHandler processes it on its own looper
		// thread.
		AppLog.info("BidAskTicketForQuote", "handleTradeResponse is called");
		responseQueue.offer(response);
		tradeHandler.sendMessage(tradeHandler.obtainMessage());
	}

	/**
	 * Handler with only the default message handling.
	 */
	public Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public Handler tradeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drains every queued response; a ref id matching a waiting new or modify order
			// re-enables submit, resets that ref to -1 and passes the message text to the reply
			// handler, and unmatched responses are discarded.
			if (responseQueue.size() == 0) {
				return;
			}
			while (responseQueue.size() > 0) {
				TradeResponse response = responseQueue.poll();
				if (newOrderRef == response.getRefId()) {
					setSubmitEnabled(true);
					newOrderRef = -1;
					handleNewOrderReply(response.getMessage());
				} else if (modifyOrderRef == response.getRefId()) {
					setSubmitEnabled(true);
					modifyOrderRef = -1;
					handleModifyReply(response.getMessage());
				}
			}
		}
	};
}
