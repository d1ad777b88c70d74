/*
 * Shows a stock order ticket as a popup window with its own numeric keypad popup, and sends new
 * limit orders or changes to existing orders. showTicket creates or reuses the popup windows, then
 * loadFromIntent copies the intent extras into fields and calls initViews and initKeyboardPanel,
 * which wire every button and edit box. Pressing the bid/ask button runs validateOrder, a
 * direct-trade check, confirmOrder and showOrderConfirm. Confirming sends a NewOrderRequest
 * (submitOrder) or ModifyOrderRequest (onTicketRefresh) through MessageRouter and stores it in
 * pendingRequests under requestLock, keyed by message ref. Replies arrive in onMessage; a
 * consideration warning or approval dialog may resend the same request object. A second, queued
 * path from onTradeResponse through tradeResponseHandler matches responses by pending id to
 * handleNewOrderResponse, handleModifyResponse or parseOrderCharge.
 */
package com.telvezo.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.telvezo.util.Util;

import login.LoginHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import order.keypad.DecimalInputFilter;
import order.keypad.KeypadSettings;
import order.keypad.ErrorAlert;

import base.BaseFragment;

import common.AppConstants;
import common.AppLog;
import util.CodeFormatter;

import account.AccountPicker;

import data.AppData;
import s1.AppSettings;


import stock.StockInfo;

import tradeevent.MessageListener;
import response.TradeResponse;
import response.TradeResponseQueue;

import trade.MessageRouter;
import trade.ResponseChecker;
import trade.ReturnMessages;
import trade.TradeService;

/**
 * Also receives MessageListener callbacks: onMessage for order replies, onStockList for stock
 * lookups, and onTradeResponse for queued trade responses. newInstance must be used so that
 * fragment, the source of every dialog context, is set, and bindPopups must run before initViews
 * because every view lookup goes through ticketRootView and the keypad popup.
 */
public class BidAskChinaTicketForQuoteFM extends BaseFragment implements MessageListener {
	/**
	 * Static, so one value is shared by every ticket. saveTopOffset writes it as the distance from
	 * the screen bottom to the top of the title or the price box.
	 */
	public static int popupTopOffset = -100;
	/**
	 * Values of the "SRC" extra, compared against srcMode and requestSource. When the extra is
	 * absent, both fall back to srcQuote.
	 */
	public static String srcQuote = "1";
	public static String srcModify = "2";
	public static String srcPortfolio = "3";
	public static String srcLandQuote = "5";
	public static String srcLandPortfolio = "6";
	/**
	 * Read only in handleModifyResponse, where it works with anchorOnTitle to choose the
	 * fragment's activity as the dialog context.
	 */
	public static boolean dialogOnActivity;
	/**
	 * Static queue shared by all instances. onTradeResponse adds to it from any thread, and
	 * tradeResponseHandler drains it on the handler's thread.
	 */
	public static TradeResponseQueue tradeResponseQueue = new TradeResponseQueue();
	/**
	 * Static tab index (0 keypad, 1 quantity panels), so the last chosen tab survives into the
	 * next ticket. setKeyboardVisible restores it when the quantity box gets focus.
	 */
	private static int keyboardTab = 0;

	private Activity activity;
	/**
	 * Remembers which inflated root view adjustLayoutParams has already shrunk, so that the
	 * negative margins and height reductions are not applied twice to the same views.
	 */
	private View ticketRootView, compactedView;

	private LinearLayout titleLayout, ticketLayout;
	private TableLayout toBidAskLayout, ticketTable;

	private TextView titleView, stockNameView, orderTypeView, orderTypeLandView, stockCodeView, currencyView, lotView;

	private EditText qtyEdit, priceEdit;

	private Button btnRtQuote, btnReset, btnPricePlus, btnPriceMinus, btnQtyPlus, btnQtyMinus, btnToBid, btnToAsk, btnBidAsk;
	private ImageButton dtdcButton;
	private TableRow orderTypeRow;

	private PopupWindow popupOrder, popupKeyboard;
	/**
	 * After bindPopups, popupOrder and popupTicket point at the same window. popupKeyboard points
	 * at either popupKeyboardLand or popupKeyboardBase, whichever showTicket picked for the
	 * source.
	 */
	public PopupWindow popupTicket, popupKeyboardLand, popupKeyboardBase;

	private Handler handler = new Handler();

	/**
	 * Height given to the bid/ask button after every repaint in setBidAskSide and updateBidAskUi.
	 */
	private final int buttonHeight = 40;
	public final int portraitHeight = 320;
	public final int landscapeHeight = 280;
	/**
	 * With true, saveTopOffset measures from the title, and handleModifyResponse uses the activity
	 * as dialog context and sets its exit animation.
	 */
	boolean anchorOnTitle = true;

	private String sessionId = null;
	/**
	 * Set to "0" before a plain submit, and to transferRequest when the stock-transfer prompt is
	 * confirmed.
	 */
	private String transferFlag = "0";
	String transferRequest = "0";

	boolean dtdcToggle = false;

	/**
	 * Ids of queued responses this ticket waits for. -1 means none. tradeResponseHandler compares
	 * each queued response's id against all three.
	 */
	protected int pendingOrderChargeId = -1;
	private int pendingNewOrderId = -1;
	private int pendingModifyId = -1;

	/**
	 * Default exchange. showTicket overwrites it from the "EXCHANGE_CODE" extra on every call, and
	 * several branches test it against "ASHG".
	 */
	String exchangeCode = "ASHG";
	private String stockCode = "";
	/**
	 * Alternative code that dtdcButton switches the ticket to. While it is empty the button is
	 * hidden.
	 */
	private String dtdcStockCode = "";
	private String returnCode = "";

	/**
	 * Current quote subscription: resetInputs and loadStockByCode unsubscribe the old pair, then
	 * refill both lists. Fields are listed only when AppData has no cached StockInfo for the key.
	 */
	private List<String> stockKeys = new ArrayList<String>();
	private List<String> stockFields = new ArrayList<String>();

	/**
	 * The stock being traded. Price and quantity stepping, validation and the confirm dialog read
	 * its spread type, lot size and currency; applyStockInfo fills it.
	 */
	private StockInfoStruct stockInfo = new StockInfoStruct();

	String accountOverride = null;

	/**
	 * Number of steps listed below and above the current value in fillKeySpinner. The same numbers
	 * appear in the spinner label built by getSpinnerLabel.
	 */
	private int qtyRange = 50;
	private int priceRange = 50;
	/**
	 * Built once on first use by getSpinnerLabel and kept for the life of the instance.
	 */
	private String qtyLabelCache = null;
	private String priceLabelCache = null;
	/**
	 * While false, fillKeySpinner reverses its ascending list, so the highest value comes first.
	 */
	private boolean descendingOrder = false;
	private Spinner keySpinner;
	/**
	 * "B" for buy, "A" for ask. submitOrder and the bid/ask click map every value other than "B"
	 * to side "S".
	 */
	private String bidAskSide = "B";
	private boolean buySide = false;

	String goodTillDate = null;
	/**
	 * From the "QTY" extra. A value above 0 is shown as is and keeps applyStockInfo from replacing
	 * it with one lot.
	 */
	private long initialQty = -1;
	private boolean priceMinusHeld = false, pricePlusHeld = false, qtyMinusHeld = false, qtyPlusHeld = false;

	/**
	 * prevPrice and prevQty hold the intent's values so isOrderModified can tell whether a modify
	 * changed anything.
	 */
	private double initialPrice = 0;
	private double prevPrice;
	private long prevQty;

	/**
	 * "R" labels the reset button Reset, "C" labels it Close. The click action is the same for
	 * both.
	 */
	private String allowAction = "R";
	/**
	 * Order type of the order being modified. "A" forces getPrice to 0, and any non-empty value
	 * hides the order type row.
	 */
	private String queueType = "";
	private String refNo = "";
	/**
	 * "N" places a new order, "M" modifies order refNo. confirmOrder returns at once for any other
	 * value.
	 */
	private String orderAction = "N";
	/**
	 * True from confirmOrder until a button of the confirm dialog is pressed. While true,
	 * onPriceUpdate ignores quote prices.
	 */
	public boolean confirmPending = false;
	private AlertDialog confirmDialog, considerationDialog, approvalDialog;
	private boolean useNominalPrice = false;
	private boolean priceRefreshPending = false;
	protected boolean newsContent = false;
	private String defaultOrderType = "L";
	private String srcMode = srcQuote;

	TableRow accountRow;
	TextView accountIdTV;
	AccountPicker accountSelector;

	/**
	 * requestLock guards pendingRequests. Each sent request is stored under its message ref and
	 * removed when its reply arrives, so a dialog can resend the same object.
	 */
	private Object requestLock = new Object();
	private HashMap<String, MsgBase> pendingRequests = new HashMap<String, MsgBase>();

	private StockInfoStruct recentStockInfo = new StockInfoStruct();
	/**
	 * Routes the next onStockList result to applyRecentStock instead of applyStockInfo, so a DTDC
	 * lookup only changes what is displayed.
	 */
	private boolean stockLoadFromRecent = false;

	private LinearLayout keyboardModeRow;
	private TextView keyboardDefaultTab;
	private TextView keyboardQtyTab;
	private ViewSwitcher keyboardSwitcher;
	private TextView ppView;
	private TextView sellAllView;
	private TableLayout buyTable;
	private TableLayout sellTable;
	private String[] buyPercentLabels;
	private String[] sellPercentLabels;
	/**
	 * One quantity-panel row per ratio: each multiplies the purchase power for buy rows or the
	 * sellable quantity for sell rows.
	 */
	private double[] percentRatios = {1.0, 0.75, 0.5, 0.25};
	private TableRow keySpinnerRow;
	private TextView keySpinnerLabel;
	Resources resources = null;
	ProgressDialog progressDialog = null;
	Fragment fragment;

	private int popupOffset = 0;

	private boolean ccApprovalPending = false;
	boolean isQuoteDual = false;
	/**
	 * Once true, applyStockInfo no longer overwrites the quantity with one lot when stock data
	 * arrives.
	 */
	boolean lotSetFromStock = false;
	public boolean popupShownBefore = false;
	/**
	 * Gates setTextKeepCursor. It is cleared while an order goes through confirmation, so held
	 * plus/minus repeats cannot change the values being confirmed.
	 */
	private boolean textUpdatable = true;

	/**
	 * Returns {netCharge, netAmount, ccy}. All three stay empty for the "RTN00001" reply, text
	 * that is not map-like, or a map without returnCode, and null is returned after the logout
	 * dialog for error code "RTN00003". For example, a map with returnCode and netCharge "12.5"
	 * gives {"12.5", "", ""}.
	 */
	public String[] parseOrderCharge(String msg) {
		// Clears the charge id first, so no later queued response matches it again.
		pendingOrderChargeId = -1;

		String[] strArray = {"", "", ""};
		AppLog.error("info", "orderCharge response:" + msg);

		if (msg.equals("RTN00001") || !Util.looksLikeMap(msg))
			return strArray;

		// The error code is checked before the charge fields; "RTN00003" shows a non-cancelable
		// dialog whose confirm button logs out.
		String returnCode = (String) Util.parseMap(msg).get("errorCode");
		if (returnCode != null && returnCode.equals("RTN00003")) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
			builder.setMessage(ReturnMessages.getMessage(returnCode, fragment.getActivity().getResources())).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					LoginHelper.logout();
				}
			});
			builder.create().show();
			return null;
		}

		Map orderChargeMap = Util.parseMap(msg);
		if (orderChargeMap.containsKey("returnCode")) {
			if (orderChargeMap.containsKey("netCharge")) strArray[0] = (String) orderChargeMap.get("netCharge");
			if (orderChargeMap.containsKey("netAmount")) strArray[1] = (String) orderChargeMap.get("netAmount");
			if (orderChargeMap.containsKey("ccy")) strArray[2] = (String) orderChargeMap.get("ccy");
		}

		return strArray;
	}

	/**
	 * Looks up every keypad view inside popupKeyboard, so showTicket must have chosen the keypad
	 * popup first. Each call attaches fresh listeners to all keys.
	 */
	private void initKeyboardPanel() {
		keySpinnerRow = (TableRow) popupKeyboard.getContentView().findViewById(R.id.tableRowSpinner);
		keySpinnerLabel = (TextView) popupKeyboard.getContentView().findViewById(R.id.tv_key);
		keySpinner = (Spinner) popupKeyboard.getContentView().findViewById(R.id.keySpinner);

		keyboardModeRow = (LinearLayout) popupKeyboard.getContentView().findViewById(R.id.modeRow);
		keyboardDefaultTab = (TextView) popupKeyboard.getContentView().findViewById(R.id.keyboardMode_default);
		keyboardQtyTab = (TextView) popupKeyboard.getContentView().findViewById(R.id.keyboardMode_qty);
		keyboardSwitcher = (ViewSwitcher) popupKeyboard.getContentView().findViewById(R.id.viewSwitcher);
		ppView = (TextView) popupKeyboard.getContentView().findViewById(R.id.keyboard_pp);
		sellAllView = (TextView) popupKeyboard.getContentView().findViewById(R.id.keyboard_sell_all);
		buyTable = (TableLayout) popupKeyboard.getContentView().findViewById(R.id.buyTable);
		sellTable = (TableLayout) popupKeyboard.getContentView().findViewById(R.id.sellTable);
		popupKeyboard.getContentView().findViewById(R.id.keyboardMode_qty_line).setVisibility(View.GONE);

		// The first buy and sell rows use string resources, and the other three rows get
		// one-character labels built from char codes.
		buyPercentLabels = new String[]{
				fragment.getActivity().getString(R.string.buy_able_all),
				""+(char)190,
				""+(char)189,
				""+(char)188
		};
		sellPercentLabels = new String[]{
				fragment.getActivity().getString(R.string.sell_able_all),
				""+(char)190,
				""+(char)189,
				""+(char)188
		};

		TextStyler.applyTextSize(popupKeyboard.getContentView().findViewById(R.id.buy_able_title), 14);
		TextStyler.applyTextSize(popupKeyboard.getContentView().findViewById(R.id.sell_able_title), 14);
		TextStyler.applyTextSize(ppView, 14);
		TextStyler.applyTextSize(sellAllView, 14);

		// One listener class serves every key. It acts on whichever of the price or quantity box
		// has focus and ignores the press when neither does.
		class DigOnClickListener implements View.OnClickListener {
			public void onClick(View v) {
				// Looked up again by id from the ticket view; these are the same widgets as
				// priceEdit and qtyEdit, so the comparisons with those fields below hold.
				EditText price = (EditText) ticketRootView.findViewById(R.id.EditTextPrice);
				EditText qty = (EditText) ticketRootView.findViewById(R.id.EditTextQty);
				final EditText edit;
				if (price.isFocused())
					edit = price;
				else if (qty.isFocused())
					edit = qty;
				else
					edit = null;

				if (edit == null) return;

				if (v.getId() == R.id.bt_close) {
					popupKeyboard.dismiss();
					// On API 24 the ticket popup is shown again instead of being moved
					if (Build.VERSION.SDK_INT == 24 ) {
						popupTicket.dismiss();
						popupTicket.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
					}
					else {
						// Otherwise the ticket popup moves back to y offset popupOffset now that
						// the keypad no longer covers it.
						popupOrder.update(0, popupOffset, -1, -1);
					}
					updateBidAskUi();
				} else if (v.getId() == R.id.bt_del) {
					// The length before the edit is kept so that the cursor can be placed after
					// the quantity is reformatted with commas.
					int length = edit.getText().toString().length();
					int start = edit.getSelectionStart();
					int end = edit.getSelectionEnd();
					// With no selection, a press just after a comma removes the comma and the
					// digit before it. For example, "12,345" with the cursor at 3 deletes
					// positions 1 to 3, giving "1345", which is then reformatted as "1,345".
					if (start == end) {
						if (start > 0) {
							String deleteChar = String.valueOf(edit.getText().charAt(start -1));
							if ( deleteChar != null && !deleteChar.equals("") && deleteChar.equals(",")) {
								edit.getText().delete(start - 2, end);
							} else {
								edit.getText().delete(start - 1, end);
							}
						}
					} else {
						edit.getText().delete(start, end);
						length -= end - start;
					}
					// Only the quantity is reformatted; the price keeps its raw text. An emptied
					// quantity skips the parse because of the empty check.
					if (qtyEdit.isFocused() && qtyEdit.getText() != null && !qtyEdit.getText().toString().equals("")) {
						String qtyEditStr = edit.getText().toString().replaceAll(",", "");
						long qty_value = Long.valueOf(qtyEditStr);

						qtyEdit.setText(Util.formatLong(qty_value));
						// The new cursor is the old position plus the change in length. In the
						// example above: 3 + (5 - 6) = 2, right after "1,". A negative result
						// clamps to 0.
						int newLength = start + (edit.getText().toString().length() - length);
						if (newLength >= 0)
							qtyEdit.setSelection(newLength);
						else
							qtyEdit.setSelection(0);
					}
				} else if (v.getId() == R.id.bt_dot) {
					// The dot key only works in the price box and only when it has no dot yet; any
					// selection is replaced by the dot.
					String str = (String) ((TextView) v).getText();
					if (price == edit) {

						if (edit.getText().toString().indexOf('.') < 0) {
							int selectStart = edit.getSelectionStart();
							int selectEnd = edit.getSelectionEnd();
							if (selectEnd != selectStart) {
								edit.getText().delete(selectStart, selectEnd);
							}

							edit.getText().insert(selectStart, str);
						}
					}
				} else if (v.getId() == R.id.keyreturn) {
					// Return moves focus from price to quantity, and from quantity it closes the
					// keypad like the close key. In that case the spinner is bound to null, so
					// getSpinnerLabel returns an empty label.
					EditText editTextForSpinner = null;
					if (edit == price) {
						qty.requestFocus();
						editTextForSpinner = qtyEdit;
					} else if (edit == qty) {
						popupKeyboard.dismiss();
						// On API 24 the ticket popup is shown again instead of being moved
						if (Build.VERSION.SDK_INT == 24 ) {
							popupTicket.dismiss();
							popupTicket.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
						}
						else {
							popupOrder.update(0, popupOffset, -1, -1);
						}
						updateBidAskUi();
					}
					keySpinnerRow.setVisibility(View.VISIBLE);
					bindKeySpinner(keySpinnerLabel, keySpinner, editTextForSpinner);
				} else if (v.getId() == R.id.keyboardMode_default) {
					if (keyboardSwitcher.getDisplayedChild() != 0) {
						setKeyboardTab(0);
					}
				} else if (v.getId() == R.id.keyboardMode_qty) {
					if (keyboardSwitcher.getDisplayedChild() != 1) {
						setKeyboardTab(1);
						updateQtyPanels();
					}
				} else {
					// Digit keys insert their own text at the cursor, replacing any selection. The
					// quantity is then reparsed and reformatted.
					int length = edit.getText().toString().length();

					String str = (String) ((TextView) v).getText();
					int selectStart = edit.getSelectionStart();
					int selectEnd = edit.getSelectionEnd();
					if (selectEnd != selectStart) {
						edit.getText().delete(selectStart, selectEnd);
						length -= selectEnd - selectStart;
					}
					edit.getText().insert(selectStart, str);
					if (qtyEdit.isFocused()) {
						int qtyValue = getQty();
						qtyEdit.setText(Util.formatQty(qtyValue));
						// For example, "1,000" with the cursor at 5 plus "0" gives 10000, shown as
						// "10,000". The cursor becomes 5 + (6 - 5) = 6, the end. A result of 0 or
						// less puts the cursor at 1.
						int newLength = selectStart + (edit.getText().toString().length() - length);
						if (newLength > 0)
							qtyEdit.setSelection(newLength);
						else
							qtyEdit.setSelection(1);
					}
				}
			}
		}

		// Each key, including dig20 and dig30, gets its own listener instance. Close, delete, dot,
		// return and the two tabs are told apart by view id inside onClick.
		popupKeyboard.getContentView().findViewById(R.id.dig1).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig2).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig3).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig4).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig5).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig6).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig7).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig8).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig9).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig0).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig20).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.dig30).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.keyreturn).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.bt_dot).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.bt_del).setOnClickListener(new DigOnClickListener());
		popupKeyboard.getContentView().findViewById(R.id.bt_close).setOnClickListener(new DigOnClickListener());
		keyboardDefaultTab.setOnClickListener(new DigOnClickListener());
		keyboardQtyTab.setOnClickListener(new DigOnClickListener());
	}

	/**
	 * Stores the host fragment, which gives every dialog, toast and resource lookup its activity,
	 * and publishes the instance through the static Util.chinaTicket.
	 */
	public static BidAskChinaTicketForQuoteFM newInstance(Fragment fragment) {
		BidAskChinaTicketForQuoteFM ticket = new BidAskChinaTicketForQuoteFM();
		ticket.fragment = fragment;
		Util.chinaTicket = ticket;
		return ticket;
	}

	/**
	 * Landscape tickets are compacted, once per ticket view. The bid/ask button gets 12 px
	 * shorter and reset 8 px, rows get negative margins, and both edits get 100 px wider.
	 */
	private void adjustLayoutParams() {
		if ((srcMode.equals(srcLandQuote) || srcMode.equals(srcLandPortfolio)) && compactedView != ticketRootView) {
			compactedView = ticketRootView;
			// The bid/ask button loses 12 px of height and reset loses 8 px. Landscape rows then
			// get -3 px top and bottom margins, and the currency and lot labels get -4 and -1.
			ViewGroup.LayoutParams lp_bidAsk = btnBidAsk.getLayoutParams();
			ViewGroup.LayoutParams lp_reset = btnReset.getLayoutParams();
			lp_bidAsk.height = lp_bidAsk.height - 12;
			lp_reset.height = lp_reset.height - 8;
			btnBidAsk.setLayoutParams(lp_bidAsk);
			btnReset.setLayoutParams(lp_reset);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, -3, 0, -3);
			ticketRootView.findViewById(R.id.stockPrice_row).setLayoutParams(layoutParams);
			ticketRootView.findViewById(R.id.stockQty_row).setLayoutParams(layoutParams);
			ticketRootView.findViewById(R.id.TableRow_OrdType).setLayoutParams(layoutParams);
			ticketRootView.findViewById(R.id.TableRow_bidAskBtn).setLayoutParams(layoutParams);
			ticketRootView.findViewById(R.id.StockName_row).setLayoutParams(layoutParams);

			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, -4, 0, -1);
			ticketRootView.findViewById(R.id.TextView_Currency).setLayoutParams(layoutParams);
			ticketRootView.findViewById(R.id.TextView_Lot).setLayoutParams(layoutParams);

			ViewGroup.LayoutParams lp_priceEdit = priceEdit.getLayoutParams();
			ViewGroup.LayoutParams lp_qtyEdit = qtyEdit.getLayoutParams();
			lp_priceEdit.width = lp_priceEdit.width +100;
			lp_qtyEdit.width = lp_qtyEdit.width +100;
			priceEdit.setLayoutParams(lp_priceEdit);
			qtyEdit.setLayoutParams(lp_qtyEdit);

		}
	}

	public BidAskChinaTicketForQuoteFM() {
	}

	/**
	 * The account of a new order: the portfolio source uses accountOverride, falling back to the
	 * selected account. Other sources use the account shown on the ticket.
	 */
	private String newOrderAccountId() {
		return (srcMode != null && srcMode.equals(srcPortfolio))
				? (!Util.isEmpty(accountOverride) ? accountOverride : AppData.selectedAccount)
				: accountIdTV.getText().toString();
	}

	/**
	 * Builds a limit ("L") order for the chosen account. If TradeService does not know the
	 * account, the account id doubles as client id and the type is "C".
	 */
	private void submitOrder() {
		String orderSide = bidAskSide.equals("B") ? "B" : "S";
		NewOrderRequest obj = new NewOrderRequest();

		obj.setSessionId(AppData.sessionParams.get("sessionId"));

		String accountId = newOrderAccountId();
		String accType;
		obj.setAccId(accountId);
		Account account = TradeService.findAccount(accountId);
		if (account != null) {
			obj.setClientId(account.getClientId());
			accType = account.getAccType();
		} else {
			obj.setClientId(accountId);
			accType = "C";
		}

		obj.setAccType(accType);
		obj.setOrderSide(orderSide);
		obj.setOrderType("L");
		obj.setPrice(getPrice());
		obj.setQty(getQty());
		// A stock code that is blank after removing spaces, or the DTDC stock shown, falls back to
		// the raw stockCode.
		if (!dtdcToggle && stockInfo.getStockCode() != null && !stockInfo.getStockCode().replace(" ", "").equals("")) {
			obj.setSecId(Util.makeSecId(exchangeCode, stockInfo.getStockCode()));
		} else {
			obj.setSecId(stockCode);
		}
		obj.setExchangeId(exchangeCode);
		// "Y" lets the server answer "-100" with a consideration warning. prepareConsideration
		// then sets it to "N" before the same request is resent.
		obj.setConsiderationWarning("Y");
		obj.setSettleCcy("");

		// Send and store happen under one lock, so a reply handled under the same lock cannot look
		// up the ref before it is stored.
		synchronized (requestLock) {
			MessageRouter.send(obj);
			pendingRequests.put(obj.getMsgRef(), obj);
		}

	}

	/**
	 * Clears the displayed stock and quantity, drops the old subscription and asks for the new
	 * symbol. For ASHG the code is converted with toAShareSymbol; other exchanges prefix the
	 * exchange code. The reply reaches onStockList.
	 */
	private void resetInputs() {
		stockNameView.setText("");
		stockCodeView.setText("");
		this.currencyView.setText("");
		this.lotView.setText("");
		qtyEdit.setText("");

		unsubscribe(stockKeys, stockFields);

		String symbolKey = exchangeCode.equals("ASHG") ? Util.toAShareSymbol(stockCode) : exchangeCode + stockCode;
		stockKeys.clear();
		stockKeys.add(symbolKey);

		stockFields.clear();

		StockInfo stockInfo = AppData.getStockInfo(exchangeCode.equals("ASHG") ? Util.toAShareSymbol(symbolKey) : symbolKey);
		if (stockInfo == null) {
			stockFields.add("2");
			stockFields.add("3");
			stockFields.add("4");
			stockFields.add("84");
			stockFields.add("85");
			stockFields.add("201");
		}
		searchStock(stockKeys, stockFields, false);
	}

	/**
	 * Labels the quote button by the A-share feed type; other types keep the current text. It then
	 * reapplies the selection rule, since quote updates reset the boxes.
	 */
	private void updateQuoteLink() {
		if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP){
			btnRtQuote.setText(resources.getString(R.string.quotelink_BMP));
		}else if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING){
			btnRtQuote.setText(resources.getString(R.string.quotelink_S));
		}
		selectPriceOrQty();
	}

	// Selects all text or puts the cursor at the end of the focused field; quantity is the default.
	private void selectPriceOrQty() {
		if (KeypadSettings.selectAllOnFocus) {
			if  (qtyEdit != null && qtyEdit.isFocused()) {
				qtyEdit.selectAll();
			} else if(priceEdit != null && priceEdit.isFocused()){
				priceEdit.selectAll();
			} else {
				qtyEdit.selectAll();
			}
		} else {
			if  (qtyEdit != null && qtyEdit.isFocused()) {
				qtyEdit.setSelection(qtyEdit.getText().toString().length());
			} else if(priceEdit != null && priceEdit.isFocused()){
				priceEdit.setSelection(priceEdit.getText().toString().length());
			} else {
				qtyEdit.setSelection(qtyEdit.getText().toString().length());
			}
		}
	}

	/**
	 * Used by the DTDC toggle. The flag makes onStockList send the reply to applyRecentStock, so
	 * stockInfo and its trading parameters stay on the main stock.
	 */
	private void loadStockByCode(String code) {
		stockLoadFromRecent = true;

		unsubscribe(stockKeys, stockFields);
		String symbolKey = String.valueOf(code);
		stockKeys.clear();
		stockKeys.add(symbolKey);

		stockFields.clear();

		StockInfo stockInfo = AppData.getStockInfo(symbolKey);
		if (stockInfo == null) {
			stockFields.add("2");
			stockFields.add("3");
			stockFields.add("4");
			stockFields.add("84");
			stockFields.add("85");
			stockFields.add("201");
		}
		searchStock(stockKeys, stockFields, false);
	}

	/**
	 * Puts the cursor at the end of the new text. It does nothing while textUpdatable is false,
	 * which makes held plus/minus repeats inert during confirmation.
	 */
	private void setTextKeepCursor(EditText editText, String text){
		if (textUpdatable) {
			int cursor = text.length();
			editText.setText(text);
			editText.setSelection(cursor, cursor);
		}
	}

	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the looper of the thread that built this object. One message drains the whole shared
	 * queue, and responses whose id matches none of the three pending ids are dropped.
	 */
	public Handler tradeResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (tradeResponseQueue.size() == 0)
				return;
			while (tradeResponseQueue.size() > 0) {
				TradeResponse response = tradeResponseQueue.poll();

				// A matched id is reset to -1 before its handler runs, and the bid/ask button is
				// re-enabled for order and modify replies.
				if (pendingNewOrderId == response.getId()) {
					setButtonEnabled(true);
					pendingNewOrderId = -1;

					handleNewOrderResponse(response.getPayload());

				} else if (pendingModifyId == response.getId()) {
					setButtonEnabled(true);
					pendingModifyId = -1;

					handleModifyResponse(response.getPayload());
				} else if (pendingOrderChargeId == response.getId()) {
					pendingOrderChargeId = -1;
					showOrderConfirm(parseOrderCharge(response.getPayload()));
				}
			}
		}
	};

	/**
	 * Started 300 ms after a long press and repeated every 80 ms while the held flag stays true.
	 * The touch listener's ACTION_UP clears the flag and removes the callback. The other three
	 * runnables follow the same pattern.
	 */
	private Runnable pricePlusRunnable = new Runnable() {
		@Override
		public void run() {
			double price = getPrice();
			price = Util.stepPriceUp(stockInfo.getSpreadType(), price);
			setTextKeepCursor(priceEdit, Util.formatPrice(price));
			if (pricePlusHeld)
				handler.postDelayed(this, 80);
		}
	};

	private Runnable priceMinusRunnable = new Runnable() {
		@Override
		public void run() {
			double price = getPrice();
			price = Util.stepPriceDown(stockInfo.getSpreadType(), price);

			setTextKeepCursor(priceEdit, Util.formatPrice(price));
			if (priceMinusHeld)
				handler.postDelayed(this, 80);
		}
	};

	private Runnable qtyPlusRunnable = new Runnable() {
		@Override
		public void run() {
			int qty = getQty();
			qty = Util.stepQtyUp(qty, stockInfo.getLotSize());
			setTextKeepCursor(qtyEdit, Util.formatQty(qty));
			if (qtyPlusHeld)
				handler.postDelayed(this, 80);
		}
	};

	private Runnable qtyMinusRunnable = new Runnable() {
		@Override
		public void run() {
			int qty = getQty();
			qty = Util.stepQtyDown(qty, stockInfo.getLotSize());

			setTextKeepCursor(qtyEdit, Util.formatQty(qty));
			if (qtyMinusHeld)
				handler.postDelayed(this, 80);
		}
	};

	/**
	 * Shows the trade amount reported by the server and the order's own consideration. Yes resends
	 * the same request, already marked "N", and records it again; No only re-enables the bid/ask
	 * button. Nothing happens while a warning is already showing.
	 */
	private void showConsiderationWarning(double considerationAmount, double consideration, MsgBase request) {

		setButtonEnabled(true);
		dismissProgress();

		if (considerationDialog != null && considerationDialog.isShowing())
			return;

		LayoutInflater inflater = (LayoutInflater)	fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.consideration_warning, (ViewGroup) ticketRootView.findViewById(R.id.ConfirmView_Layout_Root));

		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setView(layout);
		considerationDialog = builder.create();
		considerationDialog.setCancelable(false);
		Resources resources = fragment.getActivity().getResources();

		TextView considerationWarning = (TextView) layout.findViewById(R.id.Consideration_Warning);

		considerationWarning.setText(Util.formatMoney(considerationAmount));

		TextView considerationOrder = (TextView) layout.findViewById(R.id.Consideraction_Order);

		considerationOrder.setText(Util.formatMoney(consideration));
		considerationDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getText(R.string.consideration_continue_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showProgress(fragment.getActivity());
						transferFlag = "0";
						setButtonEnabled(false);
						synchronized (requestLock) {
							MessageRouter.send(request);
							pendingRequests.put(request.getMsgRef(), request);
						}
					}

				});

		considerationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(R.string.consideration_continue_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setButtonEnabled(true);
					}
				});

		considerationDialog.show();

	}

	/**
	 * Text updates stay blocked until the dialog's confirm button sets textUpdatable again, and no
	 * order is sent on this path.
	 */
	private void showDirectTradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ticketRootView.getContext());
		Resources resources = ticketRootView.getResources();
		builder.setMessage(resources.getString(R.string.direct_trade_msg));
		builder.setCancelable(false);
		builder.setPositiveButton(resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setTextUpdatable(true);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void setTextUpdatable(boolean updatable) {
		this.textUpdatable = updatable;
	}

	/**
	 * URL-decoded, split on commas and sorted as strings, so the earliest of same-length
	 * year-first values comes first. If decoding fails the raw text is split. No value gives null.
	 */
	String[] parseGoodTillDates(String gtds) {
		if (gtds == null)
			return null;
		try {
			gtds = URLDecoder.decode(gtds, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] dateList = gtds.split(",");
		Arrays.sort(dateList, new Comparator<String>() {
			public int compare(final String object1, final String object2) {
				return object1.compareTo(object2);
			}
		});
		return dateList;
	}

	/**
	 * Sends the new price and quantity of order refNo; the "modOrder" reply comes to onMessage.
	 */
	protected void onTicketRefresh() {
		ModifyOrderRequest obj = new ModifyOrderRequest();
		obj.setSessionId(AppData.sessionParams.get("sessionId"));
		obj.setOrigOrderId(refNo);
		obj.setPrice(getPrice());
		obj.setQty(getQty());
		obj.setConsiderationWarning("Y");
		synchronized (requestLock) {
			MessageRouter.send(obj);
			pendingRequests.put(obj.getMsgRef(), obj);
		}
	}

	/**
	 * The label shows the step range. Tapping it rebuilds the spinner around the edit's current
	 * value and opens it, and choosing an item writes it into the edit with the cursor at the end.
	 * Each call replaces the listeners, so the spinner serves the last bound edit.
	 */
	private void bindKeySpinner(TextView keyTextView, final Spinner keySpinner, final EditText text) {
		keyTextView.setText(getSpinnerLabel(text));
		keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String newValue = parentView.getItemAtPosition(position).toString();
				text.setText(newValue);
				text.setSelection(newValue.length());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		keyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fillKeySpinner(keySpinner, text);
				keySpinner.performClick();
			}
		});
	}

	/**
	 * Needs ticketRootView, popupOrder and popupKeyboard set by bindPopups, and the fields loaded
	 * by loadFromIntent. It registers for "newOrder" and "modOrder" messages, which
	 * dismissOrderPopup unregisters.
	 */
	protected void initViews() {
		sessionId = AppData.sessionParams.get("sessionId");

		MessageRouter.register("newOrder", this);
		MessageRouter.register("modOrder", this);

		ticketLayout = (LinearLayout) ticketRootView.findViewById(R.id.TicketLayout);

		toBidAskLayout = (TableLayout) ticketRootView.findViewById(R.id.ToBidAskLayout);

		ticketTable = (TableLayout) ticketRootView.findViewById(R.id.layout_ticket);

		resources = ticketRootView.getContext().getResources();
		titleView = (TextView) ticketRootView.findViewById(R.id.TextView_Title);
		titleLayout = (LinearLayout) ticketRootView.findViewById(R.id.lv_title);
		stockNameView = (TextView) ticketRootView.findViewById(R.id.StockNameValue);
		orderTypeLandView = (TextView) ticketRootView.findViewById(R.id.tv_ordertype_land);
		orderTypeView = (TextView) ticketRootView.findViewById(R.id.tv_orderType2);
		stockCodeView = (TextView) ticketRootView.findViewById(R.id.StockCodeValue);
		stockNameView.setText("");
		stockCodeView.setText("");
		currencyView = (TextView) ticketRootView.findViewById(R.id.TextView_Currency);
		lotView = (TextView) ticketRootView.findViewById(R.id.TextView_Lot);
		btnRtQuote = (Button) ticketRootView.findViewById(R.id.Btn_RTQuote);

		priceEdit = (EditText) ticketRootView.findViewById(R.id.EditTextPrice);
		priceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});

		priceEdit.setBackgroundResource(R.drawable.edittext_bg);
		priceEdit.setEnabled(true);
		priceEdit.setText("");

		String plusText	= ticketRootView.getContext().getString(R.string.OrdTicket_Plus);
		String minusText	= ticketRootView.getContext().getString(R.string.OrdTicket_Minus);

		accountRow = (TableRow) ticketRootView.findViewById(R.id.TableRow_account);
		accountIdTV = (TextView) ticketRootView.findViewById(R.id.sp_acc_id);

		// With mode "0" each button keeps its own role. Any other mode swaps the layout's plus and
		// minus buttons, so the physical plus button steps down and the labels follow the
		// function.
		if ("0".equals(AppSettings.plusMinusMode)) {
			btnPricePlus = (Button) ticketRootView.findViewById(R.id.Btn_PricePlus);
			btnPriceMinus = (Button) ticketRootView.findViewById(R.id.Btn_PriceMinus);
			btnQtyPlus = (Button) ticketRootView.findViewById(R.id.Btn_QtyPlus);
			btnQtyMinus = (Button) ticketRootView.findViewById(R.id.Btn_QtyMinus);

			btnPricePlus.setText(plusText);
			btnPriceMinus.setText(minusText);

			btnQtyPlus.setText(plusText);
			btnQtyMinus.setText(minusText);
		} else {
			btnPricePlus = (Button) ticketRootView.findViewById(R.id.Btn_PriceMinus);
			btnPricePlus.setText(plusText);

			btnPriceMinus = (Button) ticketRootView.findViewById(R.id.Btn_PricePlus);
			btnPriceMinus.setText(minusText);

			btnQtyPlus = (Button) ticketRootView.findViewById(R.id.Btn_QtyMinus);
			btnQtyPlus.setText(plusText);

			btnQtyMinus = (Button) ticketRootView.findViewById(R.id.Btn_QtyPlus);
			btnQtyMinus.setText(minusText);
		}

		btnPricePlus.setEnabled(true);
		btnPriceMinus.setEnabled(true);

		btnToBid = (Button) ticketRootView.findViewById(R.id.Btn_ToBid);
		btnToBid.setText(R.string.OrdTicket_Bid);

		btnToAsk = (Button) ticketRootView.findViewById(R.id.Btn_ToAsk);
		btnToAsk.setText(R.string.OrdTicket_Ask);

		qtyEdit = (EditText) ticketRootView.findViewById(R.id.EditTextQty);
		qtyEdit.setBackgroundResource(R.drawable.edittext_bg);
		qtyEdit.setText("");

		orderTypeRow = (TableRow) ticketRootView.findViewById(R.id.TableRow_OrdType);

		ticketRootView.setFocusableInTouchMode(true);
		// The first back press closes the keypad and returns the ticket to y 0. A back press with
		// no keypad closes the ticket. Returning false lets the event continue.
		ticketRootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupKeyboard != null && popupKeyboard.isShowing() ) {
							popupKeyboard.dismiss();
							popupOrder.update(0, 0, -1, -1);
							ticketRootView.requestFocus();
						} else {
							dismissOrderPopup();
						}
					}
				}
				return false;
			}
		});

		btnBidAsk = (Button) ticketRootView.findViewById(R.id.Btn_BidAsk);
		setButtonEnabled(true);
		btnReset = (Button) ticketRootView.findViewById(R.id.Btn_Reset);

		adjustLayoutParams();

		TextView stockCodeLabel = (TextView) ticketRootView.findViewById(R.id.TextView_StockCode);
		TextView priceLabel = (TextView) ticketRootView.findViewById(R.id.TextView_Price);
		priceLabel.setText(resources.getString(R.string.OrdTicket_Price));

		TextView qtyLabel = (TextView) ticketRootView.findViewById(R.id.TextView_Qty);
		qtyLabel.setText(resources.getString(R.string.OrdTicket_Qty));

		TextView ordTypeLabel = (TextView) ticketRootView.findViewById(R.id.TextView_OrdType);
		ordTypeLabel.setText(resources.getString(R.string.OrdTicket_OrderType));

		TextView orderType1Label = (TextView) ticketRootView.findViewById(R.id.TextView_OrdType1);
		orderType1Label.setText(resources.getString(R.string.OrdTicket_OrderType));

		btnRtQuote.setText(resources.getString(R.string.OrdTicket_RTQuote));

		updateBidAskUi();

		priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		dtdcButton = (ImageButton) ticketRootView.findViewById(R.id.dtdc_btn);
		// The DTDC button appears only when a "DTDC_STOCK" extra was given.
		if (dtdcStockCode == null || dtdcStockCode.equals(""))
			dtdcButton.setVisibility(View.GONE);
		else
			dtdcButton.setVisibility(View.VISIBLE);
		dtdcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press shows the DTDC stock; parsing as an int drops leading zeros, so
				// "000123" becomes "123". Data is fetched when not cached. The second press
				// restores the main stock from stockInfo. submitOrder uses the raw stockCode while
				// dtdcToggle is true.
				if (!dtdcToggle) {
					stockCode = String.valueOf(Integer.parseInt(dtdcStockCode));
					stockCodeView.setText(dtdcStockCode);

					StockInfo info = AppData.getStockInfo(String.valueOf(Integer.parseInt(dtdcStockCode)));
					if (info == null) {
						loadStockByCode(String.valueOf(Integer.parseInt(dtdcStockCode)));
					} else {
						stockNameView.setText(info.getName());
						currencyView.setText(Util.formatCurrency(info.getCurrency()));
					}
					dtdcToggle = true;
				} else {
					stockCode = String.valueOf(Integer.parseInt(stockInfo.getStockCode()));
					stockCodeView.setText(CodeFormatter.format(stockCode));
					stockNameView.setText(stockInfo.getStockName());
					currencyView.setText(Util.formatCurrency(stockInfo.getCurrency()));
					dtdcToggle = false;
				}

			}
		});

		// Title, account row and stock data are set only when the intent carried a stock code.
		if (!"".equals(stockCode)) {

			if (newsContent) {
				titleLayout.setVisibility(View.GONE);
				toBidAskLayout.setVisibility(View.VISIBLE);
			} else {
				titleLayout.setVisibility(View.VISIBLE);
				toBidAskLayout.setVisibility(View.GONE);
			}

			if (orderAction.equals("N")) {
				if (bidAskSide.equals("B"))
					titleView.setText(resources.getText(R.string.OrdTicket_Bid));
				else
					titleView.setText(resources.getText(R.string.OrdTicket_Ask));
				if (srcMode == null || !srcMode.equals(srcPortfolio)) {
					accountRow.setVisibility(View.VISIBLE);

					this.accountIdTV = (TextView) ticketRootView.findViewById(R.id.sp_acc_id);
					// The account box shows the selected account, falling back to the default, and
					// stays empty when no account list or default exists. Picking an account also
					// updates AppData.selectedAccount.
					if (AppData.accountList != null && AppData.defaultAccount != null && AppData.accountList.size() > 0) {
						String selected = AppData.selectedAccount;
						if (selected != null)
							accountIdTV.setText(selected);
						else
							accountIdTV.setText(AppData.defaultAccount);
					} else
						accountIdTV.setText("");

					accountSelector = new AccountPicker(ticketRootView.getContext());
					accountSelector.setOnSelectListener(new AccountPicker.OnSelectListener() {
						@Override
						public void onSelected(String accountNo) {
							AppData.selectedAccount = accountNo;
							accountIdTV.setText(accountNo);
						}
					});
					accountIdTV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							accountSelector.show(ticketRootView,
									accountIdTV.getText().toString(),
									AppData.accountList);
						}
					});

					Util.applyAccountStyle(accountIdTV);
				} else
					accountRow.setVisibility(View.GONE);
			} else {
				if (bidAskSide.equals("B"))
					titleView.setText(resources.getText(R.string.modOrd_bid_title));
				else
					titleView.setText(resources.getText(R.string.modOrd_ask_title));
				// Modify titles end with the reference, e.g. the modify title followed by "(" +
				// refNo + ")".
				String refNoStr = "(" + refNo + ")";
				titleView.setText(titleView.getText() + refNoStr);

				accountRow.setVisibility(View.GONE);
			}
			orderTypeView.setVisibility(View.GONE);

			// When exchangePrefixes has no entry for the exchange, the key is the exchange code
			// alone. A missing cache entry, or the nominal-price option, subscribes through
			// resetInputs; otherwise the cached data fills the ticket at once.
			StockInfo stockInfo = AppData.getStockInfo(
					AppConstants.exchangePrefixes.get(exchangeCode) == null ? exchangeCode :
							(String) AppConstants.exchangePrefixes.get(exchangeCode) + stockCode);
			if (useNominalPrice || stockInfo == null) {
				resetInputs();
			} else {
				loadStockFromCode();
			}

			titleView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		}

		// Title for the portfolio and landscape portfolio sources
		if (srcMode.equals(srcPortfolio) || srcMode.equals(srcLandPortfolio)) {
			if (bidAskSide.equals("B"))
				titleView.setText(resources.getText(R.string.OrdTicket_Bid));
			else
				titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
		}

		btnRtQuote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				priceRefreshPending = false;

				if ( !priceRefreshPending ) {
					openRtQuote();
				}
			}
		});

		if (initialQty > 0) {
			qtyEdit.setText(Util.formatLong(initialQty));
			// The stock's data, when it comes later, then keeps this quantity.
			lotSetFromStock = true;
		} else {
			// Without an initial quantity the box shows one lot, stepped up from 0 with the
			// stock's lot size.
			int lotSize = Util.stepQtyUp(0, stockInfo.getLotSize());
			qtyEdit.setText(Util.formatQty(lotSize));
		}

		// Nominal price takes precedence over the intent's price, and a price of 0 is shown
		// formatted rather than left empty.
		if (useNominalPrice){
			priceEdit.setText(Util.formatPrice(stockInfo.getNominalPrice()));
		} else if (initialPrice == 0){
			priceEdit.setText(Util.formatPrice(0.0));
		}else {
			priceEdit.setText(Util.formatPrice(initialPrice));
		}

		if (allowAction.equals("R")) {
			btnReset.setText(R.string.OrdTicket_Reset);
		} else if (allowAction.equals("C")) {
			btnReset.setText(R.string.OrdTicket_Close);
		}

		// An empty queue type means a new order, so the order type row is shown; a modify hides
		// it.
		if (queueType.equals("")) {
			orderTypeRow.setVisibility(View.VISIBLE);
		} else {
			orderTypeRow.setVisibility(View.GONE);
		}


		// Each plus/minus button has three listeners: a long press sets its held flag and
		// schedules its runnable, ACTION_UP stops the repeat, and a click right after a long press
		// only stops the repeat and returns, so the release does not add one more step.
		btnPricePlus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (pricePlusHeld) {
						pricePlusHeld = false;
						handler.removeCallbacks(pricePlusRunnable);
					}
				}
				return false;
			}
		});

		btnQtyPlus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				qtyPlusHeld = true;
				handler.postDelayed(qtyPlusRunnable, 300);
				return false;
			}
		});

		btnQtyMinus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				qtyMinusHeld = true;
				handler.postDelayed(qtyMinusRunnable, 300);
				return false;
			}
		});

		btnPricePlus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				pricePlusHeld = true;
				handler.postDelayed(pricePlusRunnable, 300);
				return false;
			}
		});

		btnPriceMinus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (priceMinusHeld) {
						priceMinusHeld = false;
						handler.removeCallbacks(priceMinusRunnable);
					}
				}
				return false;
			}
		});

		btnPriceMinus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				priceMinusHeld = true;
				handler.postDelayed(priceMinusRunnable, 300);
				return false;
			}
		});

		// A plain click moves the price one spread step, using the stock's spread type.
		btnPricePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pricePlusHeld) {
					pricePlusHeld = false;
					handler.removeCallbacks(pricePlusRunnable);
					return;
				}
				double price = getPrice();
				price = Util.stepPriceUp(stockInfo.getSpreadType(), price);
				setTextKeepCursor(priceEdit, Util.formatPrice(price));
			}
		});

		btnPriceMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (priceMinusHeld) {
					priceMinusHeld = false;
					handler.removeCallbacks(priceMinusRunnable);
					return;
				}
				double price = getPrice();
				price = Util.stepPriceDown(stockInfo.getSpreadType(), price);
				setTextKeepCursor(priceEdit, Util.formatPrice(price));
			}
		});

		btnQtyPlus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (qtyPlusHeld) {
						qtyPlusHeld = false;
						handler.removeCallbacks(qtyPlusRunnable);
					}
				}
				return false;
			}
		});

		btnQtyPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qtyPlusHeld) {
					qtyPlusHeld = false;
					handler.removeCallbacks(qtyPlusRunnable);
					return;
				}
				int qty = getQty();
				qty = Util.stepQtyUp(qty, stockInfo.getLotSize());
				setTextKeepCursor(qtyEdit, Util.formatQty(qty));
			}
		});

		btnQtyMinus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (qtyMinusHeld) {
						qtyMinusHeld = false;
						handler.removeCallbacks(qtyMinusRunnable);
					}
				}
				return false;
			}
		});

		btnQtyMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qtyMinusHeld) {
					qtyMinusHeld = false;
					handler.removeCallbacks(qtyMinusRunnable);
					return;
				}
				int qty = getQty();
				qty = Util.stepQtyDown(qty, stockInfo.getLotSize());

				setTextKeepCursor(qtyEdit, Util.formatQty(qty));
			}
		});

		// Tells a dual quote screen through the "isQuoteDual" broadcast, then closes the ticket
		// and the keypad.
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isQuoteDual) {
					Intent intent = new Intent("isQuoteDual");
					activity.sendBroadcast(intent);
					isQuoteDual = false;

				}

				dismissOrderPopup();
				popupKeyboard.dismiss();

			}
		});

		btnToBid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBidAskSide("B");
			}
		});

		btnToAsk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBidAskSide("A");
			}
		});

		// The order of steps: repaint, close the keypad, validate, stop if a confirm dialog is
		// already up, freeze text updates, then use price 0 for auctions before the direct-trade
		// check. Direct trades only show a notice; others go to confirmOrder.
		btnBidAsk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateBidAskUi();

				if (popupKeyboard.isShowing()) {

					popupKeyboard.dismiss();
					popupOrder.update(0, popupOffset, -1, -1);
				}

				if (!validateOrder(exchangeCode))
					return;
				if (confirmDialog != null && confirmDialog.isShowing())
					return;

				setTextUpdatable(false);

				double price = getPrice();

				String orderSide = !bidAskSide.equals("B") ? "S" : "B";
				String secCode = stockCode;
				// A modify keeps its order's account; a new order is checked on the account submitOrder sends.
				String accountId = !orderAction.equals("N") && accountOverride != null ? accountOverride
						: newOrderAccountId();
				int qty = getQty();

				if (isAuction())
					price = 0;

				if (Util.isDirectTrade(exchangeCode, orderSide, secCode, price, accountId, "L"))
					showDirectTradeDialog();
				else
					confirmOrder(qty);
			}
		});


		// Closing the ticket by any path also closes the keypad.
		popupOrder.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (popupKeyboard != null && popupKeyboard.isShowing())
					popupKeyboard.dismiss();
			}
		});

		priceEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupKeyboard != null && popupKeyboard.isShowing() ) {
							popupKeyboard.dismiss();
							popupOrder.update(0, 0, -1, -1);
							ticketRootView.requestFocus();
						} else {
							dismissOrderPopup();
						}
					}
				}
				return false;
			}
		});

		priceEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keySpinnerRow.setVisibility(View.VISIBLE);
				bindKeySpinner(keySpinnerLabel, keySpinner, priceEdit);

				if (!popupKeyboard.isShowing()) {
					updateBidAskUi();
					setKeyboardVisible(false);
					popupKeyboard.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
				}
			}
		});

		// The input type is set to none only while the EditText handles the touch, so it moves the
		// cursor without the system keyboard; the type is then restored. The touch is consumed.
		priceEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				keySpinnerRow.setVisibility(View.VISIBLE);
				EditText editText = (EditText) v;
				int inType = editText.getInputType(); // backup the input type
				editText.setInputType(InputType.TYPE_NULL); // disable soft input
				editText.onTouchEvent(event); // call native handler
				editText.setInputType(inType); // restore input type
				v.requestFocus();
				bindKeySpinner(keySpinnerLabel, keySpinner, priceEdit);
				return true; // consume touch event
			}
		});

		qtyEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				keySpinnerRow.setVisibility(View.VISIBLE);
				EditText editText = (EditText) v;
				int inType = editText.getInputType(); // backup the input type
				editText.setInputType(InputType.TYPE_NULL); // disable soft input
				editText.onTouchEvent(event); // call native handler
				editText.setInputType(inType); // restore input type
				v.requestFocus();
				bindKeySpinner(keySpinnerLabel, keySpinner, qtyEdit);
				return true; // consume touch event
			}
		});

		qtyEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (popupKeyboard != null && popupKeyboard.isShowing() ) {
							popupKeyboard.dismiss();
							popupOrder.update(0, 0, -1, -1);
							ticketRootView.requestFocus();
						} else {
							dismissOrderPopup();
						}
					}
				}
				return false;
			}
		});

		priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing a non-zero price while the quantity is 0 fills in one lot. getQty writes
				// "0" into an empty quantity box as a side effect.
				if (getQty() == 0 && !("".equals(s.toString())) && !("0".equals(s.toString()))) {
					int lotSize = Util.stepQtyUp(0, stockInfo.getLotSize());
					qtyEdit.setText(Util.formatQty(lotSize));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Price focus shows the keypad without the quantity tabs; quantity focus below shows the
		// tabs and restores the last one.
		priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keySpinnerRow.setVisibility(View.VISIBLE);
					bindKeySpinner(keySpinnerLabel, keySpinner, priceEdit);
					selectPriceOrQty();
					setKeyboardVisible(false);
				}
				if (hasFocus) {
					if (!popupKeyboard.isShowing()) {
						updateBidAskUi();
						popupKeyboard.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
					}
				}

			}
		});

		qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keySpinnerRow.setVisibility(View.VISIBLE);
					bindKeySpinner(keySpinnerLabel, keySpinner, qtyEdit);
					selectPriceOrQty();
					setKeyboardVisible(true);
				}
				if (hasFocus) {
					if (!popupKeyboard.isShowing()) {
						updateBidAskUi();
						popupKeyboard.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
					}
				}
			}
		});

		qtyEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keySpinnerRow.setVisibility(View.VISIBLE);
				bindKeySpinner(keySpinnerLabel, keySpinner, qtyEdit);
				if (!popupKeyboard.isShowing()) {
					updateBidAskUi();
					setKeyboardVisible(true);
					popupKeyboard.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
				}
			}
		});

		btnRtQuote.setVisibility(View.VISIBLE);
		btnPricePlus.setVisibility(View.VISIBLE);
		btnPriceMinus.setVisibility(View.VISIBLE);
		btnQtyPlus.setVisibility(View.VISIBLE);
		btnQtyMinus.setVisibility(View.VISIBLE);
		currencyView.setVisibility(View.VISIBLE);
		lotView.setVisibility(View.VISIBLE);

		// The stock name row is hidden for the normal source
		View stockNameRow = ticketRootView.findViewById(R.id.StockName_row);

		// The quote source hides the stock name row and adds 25 px of top padding to the price
		// row.
		if (srcMode.equals(srcQuote)) {

			stockNameRow.setVisibility(View.GONE);
			View stockPriceRow = ticketRootView.findViewById(R.id.stockPrice_row);
			stockPriceRow.setPadding(stockPriceRow.getPaddingLeft(), 25, stockPriceRow.getPaddingRight(), stockPriceRow.getPaddingBottom());

		} else {
			stockNameRow.setVisibility(View.VISIBLE);
		}


		// Title for the portfolio and landscape portfolio sources
		if (srcMode.equals(srcPortfolio) || srcMode.equals(srcLandPortfolio)) {
			if (bidAskSide.equals("B"))
				titleView.setText(resources.getText(R.string.OrdTicket_Bid));
			else
				titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
		}


		View orderTypeRowLand = ticketRootView.findViewById(R.id.OrderType_Row1);
		orderTypeRowLand.setVisibility(View.GONE);
		orderTypeLandView.setVisibility(View.GONE);

		View orderTypeRowPort = ticketRootView.findViewById(R.id.TableRow_OrdType);

		// Modify shows the order type from queueType in its own row; landscape sources show it
		// inline and hide the quote button; the rest keep the standard order type row.
		if (srcMode.equals(srcModify)) {
			orderTypeRowLand.setVisibility(View.VISIBLE);
			orderTypeRowPort.setVisibility(View.GONE);
			TextView ord_type = (TextView) ticketRootView.findViewById(R.id.TextView_OrderTypeValue);
			OrderTypeStruct ordTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());

			ord_type.setText(ordTypeStruct.getOrderTypeStringId());
		} else if (srcMode.equals(srcLandQuote) || srcMode.equals(srcLandPortfolio)) {
			btnRtQuote.setVisibility(View.GONE);
			orderTypeLandView.setVisibility(View.VISIBLE);
			OrderTypeStruct ordTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());

			orderTypeLandView.setText(ordTypeStruct.getOrderTypeStringId());
		} else {
			orderTypeRowPort.setVisibility(View.VISIBLE);
		}

		// The quote button is made visible again here for every source, and hideQuoteButtons then
		// hides it for exchanges other than ASHG.
		btnRtQuote.setVisibility(View.VISIBLE);
		updateQuoteLink();

		hideQuoteButtons();
	}

	/**
	 * Uses INVISIBLE, so the quote and plus/minus buttons keep their space in the layout.
	 */
	private void hideQuoteButtons() {
		if (!exchangeCode.equals("ASHG")) {
			popupTicket.getContentView().findViewById(R.id.Btn_RTQuote).setVisibility(View.INVISIBLE);
			popupTicket.getContentView().findViewById(R.id.Btn_PricePlus).setVisibility(View.INVISIBLE);
			popupTicket.getContentView().findViewById(R.id.Btn_PriceMinus).setVisibility(View.INVISIBLE);
			popupTicket.getContentView().findViewById(R.id.Btn_QtyPlus).setVisibility(View.INVISIBLE);
			popupTicket.getContentView().findViewById(R.id.Btn_QtyMinus).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passes the displayed code and name, the auction flag and the exchange to the quote screen,
	 * then records the popup's top offset.
	 */
	protected void openRtQuote() {
		Bundle bundle = new Bundle();
		bundle.putString("STOCK_CODE", stockCodeView.getText().toString());
		bundle.putString("STOCK_NAME", stockNameView.getText().toString());
		bundle.putBoolean("IS_AUCTION", isAuction());
		bundle.putString("EXCHANGE_CODE", exchangeCode);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this.fragment.getActivity(), RTQuoteActivityForFM.class);
		fragment.getActivity().startActivity(intent);
		saveTopOffset();
	}

	/**
	 * Reads every extra with a default, then runs initViews before initKeyboardPanel. prevQty and
	 * prevPrice start equal to the initial values for isOrderModified. dtdcStockCode keeps its old
	 * value when the extra is absent.
	 */
	public void loadFromIntent(Intent intent) {

		Bundle bundle = intent.getExtras();
		bidAskSide = bundle.containsKey("BID_ASK") ? bundle.getString("BID_ASK") : "B";

		if (bundle.containsKey("STOCK_CODE")) {
			stockCode = bundle.getString("STOCK_CODE");
		} else {
			stockCode = "";
		}

		if (bundle.containsKey("IS_QUOTE_DUAL") && bundle.getString("IS_QUOTE_DUAL").equals("Y")) {
			isQuoteDual = true;
		} else {
			isQuoteDual = false;
		}

		if (bundle.containsKey("GTD")) {
			goodTillDate = bundle.getString("GTD");
		} else {
			goodTillDate = "";
		}

		// A missing "QTY" gives 0, which makes initViews show one lot.
		initialQty = bundle.containsKey("QTY") ? bundle.getLong("QTY") : 0;
		prevQty = initialQty;

		useNominalPrice = bundle.containsKey("SET_NOMINAL_PRICE") ? bundle.getBoolean("SET_NOMINAL_PRICE") : false;
		newsContent = bundle.containsKey("NEWS_CONTENT") ? bundle.getBoolean("NEWS_CONTENT") : false;

		// With nominal price, initialPrice is 0 and the stock's nominal price is filled in later.
		initialPrice = useNominalPrice ? 0 : (bundle.containsKey("PRICE") ? bundle.getDouble("PRICE") : 0.0);
		prevPrice = initialPrice;

		allowAction = bundle.containsKey("ALLOW_ACTION") ? bundle.getString("ALLOW_ACTION") : "R";

		queueType = bundle.containsKey("QUEUE_TYPE") ? bundle.getString("QUEUE_TYPE") : "";
		orderAction = bundle.containsKey("ORDER_ACTION") ? bundle.getString("ORDER_ACTION") : "N";

		refNo = bundle.containsKey("REF_NO") ? bundle.getString("REF_NO") : "";

		srcMode = bundle.containsKey("SRC") ? bundle.getString("SRC") : srcQuote;

		if (bundle.containsKey("DTDC_STOCK")) {
			dtdcStockCode = bundle.getString("DTDC_STOCK");
		}

		initViews();
		initKeyboardPanel();
	}

	public boolean isPopupShowing() {
		if (popupTicket != null)
			return popupTicket.isShowing();
		return false;
	}

	@Override
	public void onOrderComplete() {

	}

	public void setButtonEnabled(boolean enabled) {
		btnBidAsk.setEnabled(enabled);
	}

	@Override
	public void onStockList(ArrayList<StockInfo> stockList) {
		// Only the first entry is used, and an empty list changes nothing.
		if (stockList.size() > 0) {
			boolean loadRecent = stockLoadFromRecent;
			StockInfo newInfo = stockList.get(0);
			if (!loadRecent) {
				applyStockInfo(newInfo);
			} else {
				applyRecentStock(newInfo);
			}
		}
	}

	/**
	 * Fills only the displayed name, code and currency from the DTDC lookup, using
	 * recentStockInfo. stockInfo is untouched, and the flag is cleared for the next lookup.
	 */
	private void applyRecentStock(StockInfo stock) {
		if (stock == null) return;
		recentStockInfo.setValuesFromRecent(stock);
		recentStockInfo.setStockCode(CodeFormatter.format(dtdcStockCode));
		String code = recentStockInfo.getStockCode();

		stockNameView.setText(recentStockInfo.getStockName());
		stockCodeView.setText(CodeFormatter.format(code));
		currencyView.setText(Util.formatCurrency(recentStockInfo.getCurrency()));

		stockLoadFromRecent = false;
	}

	/**
	 * Copies the data into stockInfo and shows it. With lot 100 the lot label reads "100 / " plus
	 * the lot word, and the first arrival sets the quantity to one lot unless it was set before.
	 */
	private void applyStockInfo(StockInfo stock) {
		if (stock == null) return;

		stockInfo.setValuesFromRecent(stock);
		stockInfo.setStockCode(CodeFormatter.format(stockCode));
		String code = stockInfo.getStockCode();

		stockNameView.setText(stockInfo.getStockName());

		stockCodeView.setText(CodeFormatter.format(code));

		currencyView.setText(Util.formatCurrency(stockInfo.getCurrency()));

		Resources resources = ticketRootView.getContext().getResources();
		if (stockInfo.getLotSize() > 0) {
			lotView.setText(stockInfo.getLotSize() + " / " + resources.getString(R.string.OrdTicket_Lot));

			if (!lotSetFromStock) {
				qtyEdit.setText(Util.formatQty(stockInfo.getLotSize()));

				lotSetFromStock = true;
			}
		}

		if (useNominalPrice)
			priceEdit.setText(Util.formatPrice(stockInfo.getNominalPrice()));

		if (priceRefreshPending) {
			priceRefreshPending = false;
		}
	}

	/**
	 * Ignores quote prices while the ticket is hidden or an order is waiting for confirmation.
	 */
	public void onPriceUpdate(double price) {
		if (popupTicket != null && popupTicket.isShowing() && !confirmPending)
			updatePriceFromQuote(price);
	}

	/**
	 * A negative price leaves the box as it is. In an auction the price is cleared and price
	 * editing is disabled; otherwise the price is shown and editing is enabled.
	 */
	public void updatePriceFromQuote(double price) {

		if (price >= 0.0) {
			boolean enable;

			if (isAuction()) {
				priceEdit.setText("");
				enable = false;
			} else {
				priceEdit.setText(Util.formatPrice(price));
				enable = true;
			}

			priceEdit.setEnabled(enable);
			btnPricePlus.setEnabled(enable);
			btnPriceMinus.setEnabled(enable);

		}

		updateQuoteLink();

	}

	/**
	 * Stores the screen height minus the anchor's top. For example, a 1920 px screen with the
	 * title at y 1200 gives 720.
	 */
	public void saveTopOffset() {
		int[] topLocOnScreen = new int[2];
		if (anchorOnTitle) {
			titleView.getLocationOnScreen(topLocOnScreen);
		} else {
			priceEdit.getLocationOnScreen(topLocOnScreen);
			topLocOnScreen[1] -= 20;
		}

		int top = topLocOnScreen[1];
		DisplayMetrics metrics = new DisplayMetrics();
		fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		popupTopOffset = metrics.heightPixels - top;
	}

	/**
	 * The ticket window becomes popupOrder and its content view becomes ticketRootView, which
	 * every view lookup uses.
	 */
	public void bindPopups(Activity activity, PopupWindow popupTicket, PopupWindow popupKeyboard) {
		this.activity = activity;
		this.popupOrder = popupTicket;
		this.popupKeyboard = popupKeyboard;
		ticketRootView = popupTicket.getContentView();
	}

	/**
	 * Builds the confirm dialog from the current ticket values. New orders show account, side,
	 * code, name, price and amount; modifies show reference, order type, code, name and price. The
	 * amount is qty times price, e.g. 1,000 × 12.5 = 12,500.
	 */
	public void showOrderConfirm(String[] orderChargeText) {

		dismissProgress();

		if (confirmDialog != null && confirmDialog.isShowing()) {
			return;
		}

		Context ctx = fragment.getActivity();
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		double price = getPrice();
		int qty = getQty();
		String currency = stockInfo.getCurrency();
		double money = qty * price;
		View layout = null;

		if (orderAction.equals("N")) {
			layout = inflater.inflate(R.layout.orderconfirm, (ViewGroup) ticketRootView.findViewById(R.id.ConfirmView_Layout_Root));
			layout.findViewById(R.id.tr_refval).setVisibility(View.GONE);

		} else {
			layout = inflater.inflate(R.layout.modify_order_confirm, (ViewGroup) ticketRootView.findViewById(R.id.ConfirmView_Layout_Root));
		}

		if (bidAskSide.equals("B")) {
			layout.setBackgroundResource(R.drawable.bidconfirmbg);
			buySide = true;
		} else if (bidAskSide.equals("A")) {
			layout.setBackgroundResource(R.drawable.askconfirmbg);
			buySide = false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(layout);
		confirmDialog = builder.create();
		if (orderAction.equals("N")) {
			confirmDialog.setTitle(ticketRootView.getResources().getText(R.string.order_confirm));
		} else {
			confirmDialog.setTitle((buySide)
					? ticketRootView.getResources().getText(R.string.dialog_modify_buy_title)
					: ticketRootView.getResources().getText(R.string.dialog_modify_sell_title));
		}

		// The confirmed price is shown with three decimals and thousands separators, e.g. 1234.5
		// becomes "1,234.500".
		String oPrice = new DecimalFormat("#,###,##0.000").format(price);

		boolean auction = isAuction();

		if (orderAction.equals("M")) {
			TextView refNum = (TextView) layout.findViewById(R.id.Ref_num);
			refNum.setText(refNo);

			TextView tv_action = (TextView) layout.findViewById(R.id.Action_Val);

			OrderTypeStruct ordTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());

			tv_action.setText(ordTypeStruct.getOrderTypeStringId());

			TextView stockCode = (TextView) layout.findViewById(R.id.StockCode_Val);
			stockCode.setText((stockCodeView.getText() != null && !stockCodeView.getText().toString().equals("")) ? stockCodeView.getText().toString() : stockInfo.getStockCode());

			layout.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
			TextView stockName = (TextView) layout.findViewById(R.id.StockName_Val);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
			stockName.setLayoutParams(layoutParams);
			stockName.setText((stockInfo.getStockName() != null) ? stockInfo.getStockName() : stockNameView.getText().toString());

			TextView price_val = (TextView) layout.findViewById(R.id.Price_Val);

			// A modify of an auction, or of an order whose type code is "A", shows only the
			// currency and clears and disables the price box.
			if (auction || ordTypeStruct.getOrderTypeCode().equals("A")) {
				price_val.setText(Util.formatCurrency(stockInfo.getCurrency()) + " - ");
				priceEdit.setText("");
				priceEdit.setEnabled(false);
			} else {
				price_val.setText(Util.formatCurrency(stockInfo.getCurrency()) + " " + oPrice);
			}

		} else {
			TextView tv_account = (TextView) layout.findViewById(R.id.AccNo_Val);

			String selectedAcc = newOrderAccountId();

			tv_account.setText(selectedAcc + "        ");

			TextView tv_action = (TextView) layout.findViewById(R.id.Action_Val);

			tv_action.setText(R.string.order_type_limit);


			TextView tv_bid_ask = (TextView) layout.findViewById(R.id.BidAsk_Val);
			if (bidAskSide.equals("B")) {
				tv_bid_ask.setText(this.ticketRootView.getResources().getText(R.string.OrdTicket_Bid));
				TextView tv_totalAmt_label = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
				tv_totalAmt_label.setText(this.ticketRootView.getResources().getString(R.string.OrdTicket_Amount_B));
			} else if (bidAskSide.equals("A")) {
				tv_bid_ask.setText(this.ticketRootView.getResources().getText(R.string.OrdTicket_Ask));
				TextView tv_totalAmt_label = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
				tv_totalAmt_label.setText(this.ticketRootView.getResources().getString(R.string.OrdTicket_Amount_S));
			}
			TextView tv_stock_code = (TextView) layout.findViewById(R.id.StockCode_Val);
			tv_stock_code.setText((stockCodeView.getText() != null && !stockCodeView.getText().toString().replace(" ", "").equals("")) ? stockCodeView.getText().toString() : stockCode);

			layout.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
			TextView stockName = (TextView) layout.findViewById(R.id.StockName_Val);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
			stockName.setLayoutParams(layoutParams);
			stockName.setText(stockNameView.getText());

			layout.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);

			TextView tv_price = (TextView) layout.findViewById(R.id.Price_Val);

			if (auction) {
				tv_price.setText(Util.formatCurrency(stockInfo.getCurrency()) + " - ");

			} else {
				tv_price.setText(Util.formatCurrency(stockInfo.getCurrency()) + " " + oPrice);
			}

			TextView tv_amount = (TextView) layout.findViewById(R.id.Amount_Val);

			tv_amount.setText(Util.formatCurrency(currency) + " " + Util.formatMoney(money));

		}
		TextView tv_qty = (TextView) layout.findViewById(R.id.Qty_Val);
		tv_qty.setText(Util.formatQty(qty));

		// The good-till date is recomputed except for the modify and landscape quote sources, which keep
		// the intent's GTD.
		if (!srcMode.equals(srcModify) && !srcMode.equals(srcLandQuote)) {
			// The first date after sorting is used. Eight or more characters are rearranged from
			// the first four, then two, then the rest: for example "12345678" becomes
			// "78/56/1234". A missing list gives an empty date.
			String gtdStr = AppData.sessionParams.get("goodTillDates");

			String[] gtdList = parseGoodTillDates(gtdStr);
			if (gtdList == null) gtdList = new String[]{""};
			goodTillDate = gtdList[0];
			if (goodTillDate.length() >= 8)
				goodTillDate = new String(goodTillDate.substring(6) + "/" +
						goodTillDate.substring(4, 6) + "/" +
						goodTillDate.substring(0, 4));
		}
		if (orderAction.equals("N"))
			((TextView) layout.findViewById(R.id.Goodtilldate)).setText(goodTillDate);

		TextView exchange_code_val = (TextView) layout.findViewById(R.id.exchange_code);
		exchange_code_val.setText(Util.exchangeName(exchangeCode, ctx));

		// For a new order this calls submitOrder; for a modify it checks again for a change before
		// sending. Both paths clear confirmPending and re-enable text updates.
		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				ticketRootView.getResources().getText(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (orderAction.equals("N")) {
							showProgress(fragment.getActivity());
							transferFlag = "0";
							submitOrder();

							setButtonEnabled(false);
						} else {
							if (!isOrderModified()) {
								String msg = resources.getText(R.string.modOrd_no_change).toString();
								showToast(msg);
							} else {
								showProgress(fragment.getActivity());
								onTicketRefresh();
								setButtonEnabled(false);
							}
						}
						confirmPending = false;

						setTextUpdatable(true);
					}
				});

		confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				ticketRootView.getResources().getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmPending = false;
						setTextUpdatable(true);
					}
				});

		confirmDialog.setCancelable(false);
		confirmDialog.show();
	}

	/**
	 * Repaints only on an actual switch, and an unknown side is ignored. The modify source always
	 * labels the button "confirm".
	 */
	public void setBidAskSide(String side) {
		ticketRootView.getResources();

		if ("A".equals(side)) {
			if (bidAskSide.equals("B")) {
				bidAskSide = "A";

				ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
				titleLayout.setBackgroundResource(R.drawable.askheaderbg);
				titleView.setText(R.string.OrdTicket_Ask);
				btnBidAsk.setBackgroundResource(R.drawable.askbutton);
				btnBidAsk.setText(R.string.OrdTicket_Ask);
			}
		} else if ("B".equals(side)) {
			if (bidAskSide.equals("A")) {
				bidAskSide = "B";

				ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
				titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
				titleView.setText(R.string.OrdTicket_Bid);
				btnBidAsk.setBackgroundResource(R.drawable.bidbutton);
				btnBidAsk.setText(R.string.OrdTicket_Bid);
			}
		}

		if (srcMode.equals(srcModify)) {
			btnBidAsk.setText(R.string.confirm);
		}
		btnBidAsk.invalidate();
		btnBidAsk.setHeight(buttonHeight);
		btnBidAsk.invalidate();
	}

	/**
	 * Reuses the ticket popup if it is showing and otherwise inflates a portrait or landscape one.
	 * A later quote call on a ticket already shown for a quote only updates side and price; every
	 * other call binds the popups and reloads from the intent.
	 */
	public void showTicket(Intent intent, Activity activity) {

		Bundle bundle = intent.getExtras();
		boolean isQuoteCall = bundle.containsKey("IS_QUOTE");

		// requestSource only picks the height and keypad; loadFromIntent sets the field srcMode itself.
		String requestSource = bundle.containsKey("SRC") ? bundle.getString("SRC") : srcQuote;

		exchangeCode = (bundle.containsKey("EXCHANGE_CODE")) ? bundle.getString("EXCHANGE_CODE") : "ASHG";

		accountOverride = (bundle.containsKey("ACCOUNT")) ? bundle.getString("ACCOUNT") : null;

		boolean needPopupWindow = true;
		Display display = activity.getWindowManager().getDefaultDisplay();
		if (popupTicket != null && popupTicket.isShowing()) {
			needPopupWindow = false;
		} else {
			if (MQS.isLandscape) {
				popupTicket = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.order_china_ticket_quote_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				popupTicket = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.order_china_ticket_quote, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			}
		}
		hideQuoteButtons();
		// A normal or modify ticket on a display at most 600 px tall takes half the height.
		// Landscape tickets take 52%, e.g. 520 px of 1,000.
		if ((requestSource.equals(srcQuote) || requestSource.equals(srcModify)) && display.getHeight() <= 600) {
			// For example, a 600 px tall display gives a 300 px ticket.
			popupTicket.setHeight(display.getHeight() / 2);
		} else if (requestSource.equals(srcLandPortfolio) || requestSource.equals(srcLandQuote)) {
			popupTicket.setHeight((int) (display.getHeight() * 0.52));
		} else {
			popupTicket.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		if (requestSource.equals(srcLandPortfolio) || requestSource.equals(srcLandQuote)) {
			// Each keypad window is created once per instance and then kept. Landscape sources
			// use the landscape keypad.
			if (popupKeyboardLand == null) {
				popupKeyboardLand = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			popupKeyboard = popupKeyboardLand;
		} else {
			if (popupKeyboardBase == null) {
				popupKeyboardBase = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			popupKeyboard = popupKeyboardBase;
		}

		// Measuring with unspecified sizes gives the keypad a measured height before it is shown,
		// which getAccountPanelHeight reads.
		popupKeyboard.getContentView().measure(0, 0);


		if (this.popupShownBefore && isQuoteCall && !needPopupWindow) {
			Bundle bundle1 = intent.getExtras();
			setBidAskSide(bundle1.getString("BID_ASK"));
			updatePriceFromQuote(bundle1.getDouble("PRICE"));

		} else {
			this.popupShownBefore = isQuoteCall;
			this.bindPopups(activity, popupTicket, popupKeyboard);
			this.loadFromIntent(intent);
		}

		if (!popupTicket.isShowing()) {
			Bundle bundle1 = intent.getExtras();
			// Focusability comes from the "ISFOCUS" extra and defaults to false.
			boolean isFocus = bundle1.containsKey("ISFOCUS") ? bundle1.getBoolean("ISFOCUS") : false;
			popupTicket.setFocusable(isFocus);
			popupTicket.setAnimationStyle(R.style.AnimationPopupWindow);
			popupTicket.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Each call creates a new dialog and keeps only the latest one in progressDialog, which
	 * dismissProgress closes.
	 */
	public void showProgress(Context activity) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(fragment.getActivity().getResources().getString(R.string.loading));
		progressDialog.show();
	}

	@Override
	public void onTradeResponse(TradeResponse response) {
		AppLog.debug("BidAskTicketForQuote", "handleTradeResponse is called");
		tradeResponseQueue.offer(response);
		tradeResponseHandler.sendMessage(tradeResponseHandler.obtainMessage());
	}

	/**
	 * Parses a map-like reply, or splits the text into a code and an optional reference.
	 * "RTN00001" keeps the default code. The activity result is canceled only for "RTN00003", and
	 * success closes the ticket. Returns false when the code is not "RTN00000".
	 */
	public boolean handleModifyResponse(String msg) {
		Resources resources = ticketRootView.getResources();

		AppLog.error("updateModifyOrder  msg --- ", msg);
		returnCode = "RTN00001";
		pendingModifyId = -1;
		String refNum = refNo;
		boolean result = true;
		String alertMessage = "";
		String alertTitle;
		String errorMessage;

		if (!msg.equals("RTN00001")) {
			if (Util.looksLikeMap(msg)) {
				Map result2 = Util.parseMap(msg);
				if (result2.containsKey("returnCode")) {
					// A returnCode without refNum is turned into "RTN00002"; an errorCode alone
					// becomes the code.
					if (result2.containsKey("refNum")) {
						returnCode = (String) result2.get("returnCode");
						refNum = (String) result2.get("refNum");
					} else {
						returnCode = "RTN00002";
					}
				} else if (result2.containsKey("errorCode")) {
					returnCode = (String) result2.get("errorCode");
				} else {
					returnCode = "RTN00002";
				}
				if (result2.containsKey("errorMessage")) {
					errorMessage = (String) result2.get("errorMessage");
				} else {
					errorMessage = "";
				}
			} else {
				// One part is the code alone; with more parts, the first two are the code and the
				// reference.
				String[] aux = Util.splitReturnCodes(msg);

				if (aux.length == 1) {
					returnCode = aux[0];
				} else {
					returnCode = aux[0];
					refNum = aux[1];
				}
				errorMessage = "";
			}

		} else {
			errorMessage = "";
		}

		if (returnCode.equals("RTN00003")) {
			fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			fragment.getActivity().setResult(Activity.RESULT_OK);
		}

		if (returnCode.equals("RTN00000")) {
			alertTitle = resources.getText(R.string.modOrd_change_success).toString();
			dismissOrderPopup();
			if (isQuoteDual) {
				Intent intent = new Intent("isQuoteDual");
				activity.sendBroadcast(intent);
				isQuoteDual = false;
			}
		} else {
			alertTitle = resources.getText(R.string.modOrd_change_fail).toString();

			AppLog.error("errorMsg", msg);

			String decodedMessage;
			try {
				decodedMessage = Util.trimErrorText(errorMessage);
			} catch (Exception e) {
				decodedMessage = errorMessage;
			}

			// A non-empty server message is trimmed, falling back to the raw text if trimming
			// throws. An empty one is replaced by the text for the return code.
			alertMessage = Util.formatErrorText(errorMessage == null || errorMessage.equals("")
					? ReturnMessages.getMessage(returnCode, resources) : decodedMessage) + "\n";
			result = false;
		}

		if (refNum != null && returnCode.equals("RTN00000")) {
			alertMessage = alertMessage + resources.getText(R.string.OrdTicket_RefNo) + ": " + refNum;
		}

		Context context;
		// With anchorOnTitle the activity is the dialog context and gets the push-down exit
		// animation; otherwise the ticket's own context is used.
		if (anchorOnTitle) {
			context = activity;
			activity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_out);
		} else {
			context = ticketRootView.getContext();
		}

		AlertDialog.Builder builder;
		if (anchorOnTitle && dialogOnActivity) {
			builder = new AlertDialog.Builder(fragment.getActivity());
		} else {
			builder = new AlertDialog.Builder(context);
		}

		if (returnCode.equals("RTN00003")) {
			builder.setMessage(R.string.RTN00003).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					LoginHelper.logout();
				}
			});
		} else {

			builder.setTitle(alertTitle);
			builder.setMessage(alertMessage).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (returnCode.equals("RTN00003")) {
						LoginHelper.logout();
					} else if (returnCode.equals("RTN00000")) {
						if (fragment instanceof BaseFragment) {
							((BaseFragment) fragment).onOrderComplete();
						}
					}
				}
			});
		}

		dismissProgress();

		AlertDialog alert = builder.create();
		alert.show();

		return result;

	}

	private void showToast(String msg){
		Toast toast = Toast.makeText(MQS.appContext, msg, Toast.LENGTH_LONG);
        toast.setMargin(0,0.3f);
        toast.show();
	}

	public void clearQtyPanels() {
		if ( buyTable.getChildCount() > 0 ) {
			buyTable.removeAllViews();
		}
		if ( sellTable.getChildCount() > 0) {
			sellTable.removeAllViews();
		}
	}

	/**
	 * Same parsing as handleModifyResponse, but it also reads dtdcStockCode and transferRequest
	 * from the map. "RTN00221" asks whether to transfer stock and resubmits on confirm. Returns
	 * true only for a success outside the transfer branch.
	 */
	public boolean handleNewOrderResponse(String msg) {
		Resources resources = ticketRootView.getResources();
		pendingNewOrderId = -1;
		returnCode = "RTN00001";
		boolean result = true;
		boolean handled = false;
		String refNum, dtdcStockCode, errorMessage;

		if (!msg.equals("RTN00001")) {
			if (Util.looksLikeMap(msg)) {
				Map result2 = Util.parseMap(msg);
				if (result2.containsKey("returnCode")) {
					if (result2.containsKey("refNum")) {
						returnCode = (String) result2.get("returnCode");
						refNum = (String) result2.get("refNum");
					} else {
						returnCode = "RTN00002";
						refNum = "";
					}
					dtdcStockCode = result2.containsKey("dtdcStockCode") ? (String) result2.get("dtdcStockCode") : "";
					if (result2.containsKey("transferRequest"))
						transferRequest = (String) result2.get("transferRequest");

				} else {
					returnCode = result2.containsKey("errorCode") ? (String) result2.get("errorCode") : "RTN00002";
					refNum = "";
					dtdcStockCode = "";
				}

				if (result2.containsKey("errorMessage")) {
					errorMessage = (String) result2.get("errorMessage");
				} else {
					errorMessage = "";
				}
			} else {
				String[] aux = Util.splitReturnCodes(msg);

				if (aux.length == 1) {
					returnCode = aux[0];
					refNum = "";
				} else if (aux.length == 2) {
					returnCode = aux[0];
					refNum = aux[1];
				} else {
					returnCode = "RTN00002";
					refNum = "";
				}
				errorMessage = "";
				dtdcStockCode = "";
			}
		} else {
			errorMessage = "";
			refNum = "";
			dtdcStockCode = "";
		}

		if (returnCode.equals("RTN00003")) {
			fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			fragment.getActivity().setResult(Activity.RESULT_OK);
		}

		if (returnCode.equals("RTN00221")) {
			// Trailing zeros and then a trailing dot are removed: "1500.00" becomes "1500" and
			// "100.50" becomes "100.5".
			String transferRequestText = transferRequest.replaceAll("0+$", "").replaceAll("[.]$", "");

			// The resource text's literal placeholder words are replaced with the amount, the DTDC
			// code and the formatted stock code, and slashes become spaces.
			String description = resources.getString(R.string.dtdcagree_prompt_msg)
					.replace("transferRequest", transferRequestText)
					.replace("dtdcStockCode", dtdcStockCode)
					.replace("stockCode", CodeFormatter.format(stockCode))
					.replaceAll("/", " ");

			AlertDialog.Builder builder = new AlertDialog.Builder(ticketRootView.getContext());
			builder.setTitle(R.string.stock_transfer);
			builder.setMessage(description).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							transferFlag = transferRequest;
							showProgress(fragment.getActivity());
							submitOrder();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					transferRequest = "0";
				}
			});

			dismissProgress();

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			transferRequest = "0";
			String alertTitle;
			String alertMessage;

			if (returnCode.equals("RTN00000")) {
				alertTitle = resources.getText(R.string.new_order_success).toString();
				dismissOrderPopup();
				if (isQuoteDual) {
					Intent intent = new Intent("isQuoteDual");
					activity.sendBroadcast(intent);
					isQuoteDual = false;
				}
				alertMessage = "";
			} else {
				alertTitle = resources.getText(R.string.new_order_fail).toString();

				AppLog.error("errorMsg", msg);

				String decodedMessage;
				try {
					decodedMessage = Util.trimErrorText(errorMessage);
				} catch (Exception e) {
					decodedMessage = errorMessage;
				}

				alertMessage = Util.formatErrorText(errorMessage == null || errorMessage.equals("")
						? ReturnMessages.getMessage(returnCode, resources) : decodedMessage) + "\n";
				result = false;
			}
			// Any non-empty reference is added to the alert, on failure too.
			if (!refNum.equals("")) {
				alertMessage = alertMessage + resources.getText(R.string.OrdTicket_RefNo) + ": " + refNum;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ticketRootView.getContext());
			if (returnCode.equals("RTN00003")) {
				builder.setMessage(R.string.RTN00003).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LoginHelper.logout();
					}
				});
			} else {
				builder.setTitle(alertTitle);
				builder.setMessage(alertMessage).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (returnCode.equals("RTN00003")) {
							LoginHelper.logout();
						}
						if (returnCode.equals("RTN00000")) {
							priceEdit.setText("0");
							popupKeyboard.dismiss();
							popupOrder.dismiss();

							if (isQuoteDual) {
								Intent intent = new Intent("isQuoteDual");
								activity.sendBroadcast(intent);
								isQuoteDual = false;
							}
						}

						if (returnCode.equals("RTN00000")) {
							if (fragment instanceof BaseFragment) {
								((BaseFragment)fragment).onOrderComplete();
							}
						}
					}
				});
			}

			dismissProgress();

			AlertDialog alert = builder.create();
			alert.show();
			handled = result;
		}
		return handled;
	}

	/**
	 * Unregisters only when the ticket was showing, so the two registrations from initViews are
	 * removed once per shown ticket.
	 */
	public void dismissOrderPopup() {
		if (popupOrder != null && popupOrder.isShowing()) {
			popupOrder.dismiss();

			MessageRouter.unregister("newOrder", this);
			MessageRouter.unregister("modOrder", this);
		}
	}

	/**
	 * Also clears stockInfo, so the next ticket starts without the previous lot size and spread
	 * type.
	 */
	public void hideTicket() {
		if (popupTicket != null && popupTicket.isShowing()) {
			popupTicket.dismiss();

			stockNameView.setText("");

			stockInfo.clear();
		}
	}

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();

		}
	}

	public int getPendingModifyCode() {
		return pendingModifyId;
	}

	public int getPendingOrderCode() {
		return pendingNewOrderId;
	}

	public int getRetryCode() {
		return pendingOrderChargeId;
	}

	/**
	 * Commas are removed, so "12,000" gives 12000. An empty box is set to "0" as a side effect,
	 * and text that cannot be parsed as an int, including values beyond int range, gives 0.
	 */
	private int getQty() {
		String s = qtyEdit.getText().toString().replaceAll(",", "");
		if(s.equals("")) {
			qtyEdit.setText("0");
			s ="0";
		}

		int value = 0;
		try {
			value = Integer.valueOf(s);
		} catch (Exception e) {
			value = 0;
			if (Log.isLoggable("BidAskTicketForQuote", Log.ERROR)) {
				AppLog.error("BidAskTicketForQuote", e.toString());
			}
		}

		return value;
	}

	/**
	 * For example, the price label is the left text, " 50 ", then the price suffix. The edit must
	 * be priceEdit or qtyEdit; anything else gives "".
	 */
	private String getSpinnerLabel(EditText edit) {
		Resources res = fragment.getActivity().getResources();

		String ret = "";
		if (edit == priceEdit) {
			if (priceLabelCache == null) {
				priceLabelCache = res.getString(R.string.orderSpinnerValue_left) + " " + priceRange + " " +
						res.getString(R.string.orderSpinnerValue_price_right);
			}
			return priceLabelCache;
		} else if (edit == qtyEdit) {
			if (qtyLabelCache == null) {
				qtyLabelCache = res.getString(R.string.orderSpinnerValue_left) + " " + qtyRange + " " +
						res.getString(R.string.orderSpinnerValue_qty_right);

			}
			return qtyLabelCache;
		}
		return ret;
	}

	/**
	 * A queue type of "A" forces 0.0, and empty or unparsable text also gives 0.0.
	 */
	private double getPrice(){
		String price = priceEdit.getText().toString();
		if (queueType.equals("A")) {
			price = "";
		}

		price = price.equals("") ? "0.0" : price;
		double result = 0.0;
		try {
			result = Util.parsePrice(price);
		} catch (ParseException e) {
			result = 0.0;
			if (Log.isLoggable("BidAskTicketForQuote", Log.ERROR)) {
				AppLog.error("BidAskTicketForQuote", e.toString());
			}
		}
		return result;
	}

	/**
	 * Without cached stock data the spinner holds just "0". Otherwise the current value is made a
	 * valid step, and up to the configured number of steps are listed on each side. The lower side
	 * stops early at a non-positive quantity or a price that no longer changes.
	 */
	private void fillKeySpinner(Spinner spinner, EditText edit) {

		StockInfo stockInfo = AppData.getStockInfo((String) AppConstants.exchangePrefixes.get(exchangeCode) + stockCode);
		List<String> list = new ArrayList<String>();
		int pos = -1;
		if (stockInfo == null) {
			if (edit == qtyEdit) {
				list.add("0");
				spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));

			} else if (edit == priceEdit) {
				list.add("0");
				spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
			spinner.setAdapter(dataAdapter);
			return;
		}

		String contentStr = edit.getText().toString();

		// Both come from string fields and are parsed as ints, so non-numeric values throw here.
		// The price steps use the spread table code.
		int lotSize = Integer.parseInt(stockInfo.getSpreadTableCode());
		int lotStep = Integer.parseInt(stockInfo.getLotSize());
		if (edit == qtyEdit) {
			int initValue = 0;
			if (!"".equals(contentStr)) {
				try {
					initValue = Util.parseQty(contentStr);
				} catch (ParseException e) {
					initValue = Integer.parseInt(contentStr);
				}

			}

			if (!Util.isValidQty(initValue, lotStep)) {
				initValue = Util.stepQtyUp(initValue, lotStep);
			}

			list.add(0, Util.formatQty(initValue));

			int tempValue = initValue;
			for (int i = 0; i < qtyRange; i++) {
				tempValue = Util.stepQtyDown(tempValue, lotStep);
				if (tempValue > 0) {
					list.add(0, Util.formatQty(tempValue));
				} else {
					break;
				}
			}

			// pos marks the current quantity. With 50 lower steps listed, the list has 51 entries
			// and pos is 50.
			pos = list.size() - 1;

			for (int i = 0; i < qtyRange; i++) {
				initValue = Util.stepQtyUp(initValue, lotStep);
				list.add(Util.formatQty(initValue));
			}
			spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));

		} else if (edit == priceEdit) {
			double initValue = 0;
			if (!"".equals(contentStr)) {
				try {
					initValue = Util.parsePrice(contentStr);
				} catch (ParseException e) {
					initValue = Double.parseDouble(contentStr);
				}
			}
			initValue = Util.stepPriceUp(lotSize, initValue);
			list.add(0, Util.formatPrice(initValue));

			double tempValue = initValue;
			for (int i = 0; i < priceRange; i++) {
				double oldValue = tempValue;
				tempValue = Util.stepPriceDown(lotSize, tempValue);
				if ( oldValue != tempValue ) {
					list.add(0, Util.formatPrice(tempValue));
				} else {
					break;
				}
			}

			// Before this point, initValue sits one priceUp step above the typed price, at index
			// size-1, and pos picks the entry just below it. For example, 50 lower steps give 51
			// entries with initValue at index 50, so pos is 49. An empty price gives the lowest
			// price alone, and pos stays on it.
			pos = Math.max(list.size() - 1 - 1, 0);

			for (int i = 0; i < priceRange; i++) {
				initValue = Util.stepPriceUp(lotSize, initValue);
				list.add(Util.formatPrice(initValue));
			}
			spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
		}

		// Reversing mirrors pos. For example, 101 entries with pos 49 become pos 51 in the
		// reversed list.
		if (!descendingOrder) {
			List<String> invertList	= new ArrayList<String>();
			for ( int i=list.size()-1; i>=0; i--) {
				invertList.add(list.get(i));
			}

			pos = list.size() - pos -1;
			list = invertList;
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(pos);
	}

	/**
	 * Computes the order's own consideration as qty × price × rate, e.g. 2,000 × 3.5 × 0.9 =
	 * 6,300. It marks the request "N" so the resend skips the check. A request not found in
	 * pendingRequests only dismisses the progress dialog.
	 */
	private void prepareConsideration(double exchangeRate, double considerationAmount, MsgBase request) {

		dismissProgress();
		if (request == null) {
			return;
		}

		double consideration = 0.0;

		if (request instanceof NewOrderRequest) {
			NewOrderRequest newOrderRequest = (NewOrderRequest) request;
			consideration = newOrderRequest.getQty() * newOrderRequest.getPrice() * exchangeRate;
			newOrderRequest.setConsiderationWarning("N");
		} else if (request instanceof ModifyOrderRequest) {
			ModifyOrderRequest modifyOrderRequest = (ModifyOrderRequest) request;
			consideration = modifyOrderRequest.getQty() * modifyOrderRequest.getPrice() * exchangeRate;
			modifyOrderRequest.setConsiderationWarning("N");
		}

		showConsiderationWarning(considerationAmount, consideration, request);
	}

	@Override
	public void onMessage(MsgBase msg) {
		if (!popupOrder.isShowing()) {
			return;
		}
		if (msg.getMsgType().equalsIgnoreCase("newOrder")) {
			onNewOrderResponse((NewOrderResponse) msg);
		} else if (msg.getMsgType().equalsIgnoreCase("modOrder")) {
			onModifyOrderResponse((ModifyOrderResponse) msg);
		}
	}

	/**
	 * As for a new order: "-100" asks for the consideration warning, ccAvailable "Y" the approval; a success closes the ticket
	 * with a toast, a failure shows the server's message.
	 */
	private void onModifyOrderResponse(ModifyOrderResponse modifyOrderResponse) {
		MsgBase request;
		synchronized (requestLock) {
			// Removing under the lock pairs the reply with the exact request object, which may be
			// resent below.
			request = pendingRequests.remove(modifyOrderResponse.getMsgRef());
		}
		dismissProgress();
		Resources resources = ticketRootView.getResources();
		if (modifyOrderResponse.getReturnCode().equals("-100")) {
			prepareConsideration(modifyOrderResponse.getExRate(), modifyOrderResponse.getConsiderationAmount(), request);
			return;
		}
		if ("Y".equals(modifyOrderResponse.getCcAvailable())) {
			ccApprovalPending = true;
			retryWithApproval(request, modifyOrderResponse.getReturnCode());
			return;
		}
		if (ResponseChecker.isSuccess(modifyOrderResponse)) {
			dismissOrderPopup();
			showToast(resources.getText(R.string.modOrd_change_success).toString());
		} else {
			String description = modifyOrderResponse.getReturnMsg();
			if (description.equals("")) {
				description = ReturnMessages.getMessage(modifyOrderResponse.getMsgType(), modifyOrderResponse.getReturnCode(), resources, description);
			}
			ErrorAlert.show(ticketRootView.getContext(), resources.getText(R.string.modOrd_change_fail).toString(), resources.getText(R.string.confirm), description, description, this, "onAlertConfirm");
			setButtonEnabled(true);
		}
	}

	/**
	 * Returns early once the fragment is detached, before touching pendingRequests.
	 */
	private void onNewOrderResponse(NewOrderResponse newOrderResponse){

		if( fragment.getActivity() == null )
			return ;

		NewOrderRequest request;
		synchronized(requestLock) {
			request = (NewOrderRequest)pendingRequests.remove(newOrderResponse.getMsgRef());
		}
		dismissProgress();
		Resources resources = ticketRootView.getResources();
		// "-100" asks for a consideration warning
		if (newOrderResponse.getReturnCode().equals("-100")) {
			prepareConsideration(newOrderResponse.getExRate(), newOrderResponse.getConsiderationAmount(), request);
			return;
		}
		if (newOrderResponse.getCcAvailable() != null && newOrderResponse.getCcAvailable().equals("Y")) {
			ccApprovalPending = true;
			retryWithApproval(request,newOrderResponse.getReturnCode());
			return;
		}

		if (ResponseChecker.isSuccess(newOrderResponse)){
			dismissOrderPopup();

			if (isQuoteDual) {
				Intent intent = new Intent("isQuoteDual");
				activity.sendBroadcast(intent);
				isQuoteDual = false;
			}

			// The success toast shows the success text, then the reference label and the original
			// order id on a second line.
			String description = String.format(Locale.getDefault(),"%s\n%s : %s",
					resources.getText(R.string.new_order_success),
					resources.getText(R.string.OrdTicket_RefNo),
					newOrderResponse.getOrigOrderId());
			Toast toast = Toast.makeText(MQS.appContext, description, Toast.LENGTH_LONG);
	        toast.setMargin(0,0.3f);
	        toast.show();
		}else {
			String title = resources.getText(R.string.new_order_fail).toString();
			returnCode = newOrderResponse.getReturnCode();
			String description = newOrderResponse.getReturnMsg();
			if (description.equals("")) {
				description = ReturnMessages.getMessage(newOrderResponse.getMsgType(), returnCode, resources, newOrderResponse.getReturnMsg());
			}
			ErrorAlert.show(ticketRootView.getContext(), title, resources.getText(R.string.confirm), description, description, this, "onAlertConfirm");
			setButtonEnabled(true);
		}
	}


	/**
	 * Sets toCC "Y" on the request before the approval dialog resends it. A null request shows
	 * nothing.
	 */
	private void retryWithApproval(MsgBase request,String returnCode) {
		dismissProgress();
		if (request == null) {
			return;
		}

		if (request instanceof NewOrderRequest) {
			NewOrderRequest newOrderRequest = (NewOrderRequest) request;
			newOrderRequest.setToCC("Y");
		} else if (request instanceof ModifyOrderRequest) {
			((ModifyOrderRequest) request).setToCC("Y");
		}

		showApprovalDialog(request,returnCode);
	}

	/**
	 * Return codes "20008" and "20024" get their own titles with the code in brackets; any other
	 * code gets a blank title. Confirming resends the request and records it under the lock.
	 */
	private void showApprovalDialog(final MsgBase request,String returnCode) {
		dismissProgress();
		if (approvalDialog != null && approvalDialog.isShowing())
			return;

		Context ctx = this.fragment.getActivity();
		Resources resources = ctx.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String title = " ";
		if (returnCode.equals("20008")){
			title = resources.getString(R.string.approval_dialog_title_08)+"("+returnCode+")";
		}else if (returnCode.equals("20024")){
			title = resources.getString(R.string.approval_dialog_title_24)+"("+returnCode+")";
		}
		builder.setTitle(title);

		builder.setMessage(R.string.approval_dialog_msg).setCancelable(false).setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				synchronized (requestLock) {
					MessageRouter.send(request);
					ccApprovalPending = false;
					pendingRequests.put(request.getMsgRef(), request);
				}
				showProgress(ctx);
				setButtonEnabled(true);
			}
		}).setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ccApprovalPending = false;
				setButtonEnabled(true);
			}
		});
		approvalDialog = builder.create();
		approvalDialog.show();


	}

	/**
	 * New orders go straight to confirmation. A modify must change price or quantity, or a toast
	 * is shown and text updates are re-enabled.
	 */
	public void confirmOrder(int qty) {
		if (!orderAction.equals("N")) {
			if (!orderAction.equals("M")) {
				return;
			}
			if (!isOrderModified()) {
				showToast(resources.getText(R.string.modOrd_no_change).toString());
				setTextUpdatable(true);
				return;
			}
		}
		confirmPending = true;
		showOrderConfirm(null);
	}

	/**
	 * Compares with the values from the intent, e.g. 10.5 × 1,000 changed to 10.5 × 2,000 counts
	 * as modified.
	 */
	private boolean isOrderModified() {
		return prevPrice != getPrice() || prevQty != getQty();
	}

	private boolean isAuction() {
		return "A".equals(defaultOrderType);
	}

	private void dismissKeyboard() {
		if (popupKeyboard != null && popupKeyboard.isShowing()) {
			popupKeyboard.dismiss();
			popupOrder.update(0, 0, -1, -1);
			ticketRootView.requestFocus();
		}
	}

	/**
	 * Quantity mode shows the tabs and restores the last tab, rebuilding the panels for tab 1.
	 * Price mode hides the tabs and returns to the keypad. The ticket is moved after layout, so
	 * the keypad's measured height is known.
	 */
	private void setKeyboardVisible(boolean isQtyMode) {
		if (isQtyMode) {
			keyboardModeRow.setVisibility(View.VISIBLE);
			setKeyboardTab(keyboardTab);
			if (keyboardTab == 1) {
				updateQtyPanels();
			}
		} else {
			keyboardModeRow.setVisibility(View.GONE);
			if (keyboardSwitcher.getDisplayedChild() != 0) {
				keyboardSwitcher.setDisplayedChild(0);
			}
		}
		keyboardModeRow.post(new Runnable() {
			@Override
			public void run() {
				popupOrder.update(0, getAccountPanelHeight(), -1, -1);
			}
		});
	}

	private int getAccountPanelHeight() {
		return popupKeyboard.getContentView().getMeasuredHeight();
	}

	/**
	 * Stores the tab in the static keyboardTab, switches the view, and colors the chosen tab as
	 * selected and the other as unselected.
	 */
	private void setKeyboardTab(int tab) {
		keyboardTab = tab;
		if (keyboardSwitcher.getDisplayedChild() != tab) {
			keyboardSwitcher.setDisplayedChild(tab);
		}

		if (tab == 0) {
			keyboardDefaultTab.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
			keyboardDefaultTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_selected_title));
			keyboardQtyTab.setBackgroundColor(Color.TRANSPARENT);
			keyboardQtyTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_unselected_title));
		} else {
			keyboardDefaultTab.setBackgroundColor(Color.TRANSPARENT);
			keyboardDefaultTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_unselected_title));
			keyboardQtyTab.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
			keyboardQtyTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_selected_title));
		}
	}

	/**
	 * Rebuilds both panels from scratch. Buy rows show floor(pp × ratio / (price × lot × rateType
	 * × rate)) × lot: pp 100,000, ratio 0.5, price 10, lot 100, rate 1 give floor(50) × 100 =
	 * 5,000. Sell rows show floor(sellable × ratio / lot) × lot: 1,000 × 0.75 / 100 rounds down to
	 * 7, so 700.
	 */
	public void updateQtyPanels() {
		clearQtyPanels();

		// The stock is looked up as an ASHG symbol whatever exchangeCode holds, and the purchase
		// power label uses the fixed currency text.
		StockInfo stockInfo = AppData.getStockInfo(Util.toSymbol("ASHG", stockCode));
		Context ctx = fragment.getActivity();

		String accNo = (AppData.selectedAccount != null) ? AppData.selectedAccount : AppData.defaultAccount;
		Account account = TradeService.findAccountByType(accNo, "ALL");
		String currency = "HKD";
		ppView.setText(account == null ?
					(currency + " ---"):
					(currency + " " + Util.formatAmount(account.getPurchasePower())));

		double pp = 0;
		int lotSize = 0;
		double price = 0d;
		long availSellingQty = 0;
		int exchangeRateType = 1;
		double currentForeignRate = 0;
		if (account != null && stockInfo != null) {
			// Negative purchase power counts as 0, so every buy row then shows 0.
			pp = account.getPurchasePower() < 0 ? 0 : account.getPurchasePower();
			price = getPrice();
			lotSize = Integer.parseInt(stockInfo.getLotSize());
			// The first portfolio entry with the same account and symbol supplies the sellable
			// quantity; with no match it stays 0.
			for (Portfolio port : TradeService.getPortfolios()) {
				if (account.getAccId().equals(port.getAccId())
					&& stockInfo.getCode().equals(Util.toSymbol(port.getExchangeId(), port.getSecId()))) {
					availSellingQty = port.getSellableQty();
					break;
				}
			}

			String stockCurrency = stockInfo.getCurrency();
			// JPY amounts are scaled by 1000
			if (stockCurrency.equals("JPY")) {
				exchangeRateType = 1000;
			}
			// The exchange rate for the stock's currency divides into the purchase power; a rate
			// of 0 makes every buy row show "0".
			currentForeignRate = TradeService.getExchangeRate(stockCurrency);
			sellAllView.setText(ctx.getResources().getString(R.string.keyboard_shares,
					Util.formatLong(availSellingQty)));
		} else {
			sellAllView.setText(ctx.getResources().getString(R.string.keyboard_shares,"---"));
		}

		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams titleLaoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleLaoutParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams valueLaoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		valueLaoutParams.gravity = Gravity.CENTER_VERTICAL;

		for (int i = 0; i < percentRatios.length; i++) {
			double amountText = 0d;

			LinearLayout linearLayout = new LinearLayout(ctx);
			TextView titleView = new TextView(ctx);
			titleView.setTextColor(ctx.getResources().getColor(R.color.white));
			titleView.setTextSize(16);

			if (i == 0) {
				titleView.setText(buyPercentLabels[i]);
				linearLayout.addView(titleView);
			} else {
				titleView.setText(Html.fromHtml("<font><big><big>" + buyPercentLabels[i] + "</big></big></font>"));
				linearLayout.addView(titleView);

				TextView unitView = new TextView(ctx);
				unitView.setTextColor(ctx.getResources().getColor(R.color.white));
				unitView.setTextSize(16);
				unitView.setText('\b' + ctx.getString(R.string.buy_able_unit));
				linearLayout.addView(unitView, titleLaoutParams);
			}

			TransTextView textView = new TransTextView(ctx, null);
			textView.setTextColor(ctx.getResources().getColor(R.color.white));
			textView.setTextSize(Util.scaledTextSize(ctx, 16));
			textView.setLocation("right|center_vertical");
			double availQty = percentRatios[i] * pp;
			amountText = Math.floor(availQty / (price * lotSize * exchangeRateType * currentForeignRate)) * lotSize;
			String specificAvailShareText;
			// Show "0" when the price, the lot size or the currency rate is 0
			if (price == 0 || lotSize == 0 || currentForeignRate == 0) {
				specificAvailShareText = "0";
			} else {
				specificAvailShareText = Util.formatShares(amountText);

			}
			textView.setText(ctx.getResources().getString(R.string.keyboard_shares,specificAvailShareText));
			linearLayout.addView(textView, valueLaoutParams);

			linearLayout.setPadding(Util.dpToPx(ctx, 12), Util.dpToPx(ctx, 6), Util.dpToPx(ctx, 12), Util.dpToPx(ctx, 4));
			linearLayout.setBackground(ctx.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));

			// Tapping a row writes its formatted share count into the quantity box and closes the
			// keypad; getQty later strips the commas.
			final String finalText = specificAvailShareText;
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qtyEdit.setText(finalText);
					qtyEdit.setSelection(finalText.length());
					dismissKeyboard();
				}
			});
			buyTable.addView(linearLayout, layoutParams);
		}

		for (int i = 0; i < percentRatios.length; i++) {
			double amountText = 0d;
			LinearLayout linearLayout = new LinearLayout(ctx);
			TextView titleView = new TextView(ctx);
			titleView.setTextColor(ctx.getResources().getColor(R.color.white));
			titleView.setTextSize(16);
			if (i == 0) {
				titleView.setText(sellPercentLabels[i]);
				linearLayout.addView(titleView);
			} else {
				titleView.setText(Html.fromHtml("<font><big><big>" + sellPercentLabels[i] + "</big></big></font>"));
				linearLayout.addView(titleView);

				TextView unitView = new TextView(ctx);
				unitView.setTextColor(ctx.getResources().getColor(R.color.white));
				unitView.setTextSize(16);
				unitView.setText('\b' + ctx.getString(R.string.sell_able_unit));
				linearLayout.addView(unitView, titleLaoutParams);
			}

			TransTextView textView = new TransTextView(ctx, null);
			textView.setTextColor(ctx.getResources().getColor(R.color.white));
			textView.setTextSize(Util.scaledTextSize(ctx, 16));
			textView.setLocation("right|center_vertical");
			amountText = Math.floor((availSellingQty * percentRatios[i]) / lotSize) * lotSize;
			String specificAvailShareText;
			// Show "0" when the lot size is 0
			if (lotSize == 0) {
				specificAvailShareText = "0";
			} else {
				specificAvailShareText = Util.formatShares(amountText);
			}
			textView.setText(ctx.getResources().getString(R.string.keyboard_shares,specificAvailShareText));
			linearLayout.addView(textView, valueLaoutParams);
			linearLayout.setPadding(Util.dpToPx(ctx, 12), Util.dpToPx(ctx, 6), Util.dpToPx(ctx, 12), Util.dpToPx(ctx, 4));
			linearLayout.setBackground(ctx.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));

			final String finalText = specificAvailShareText;
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qtyEdit.setText(finalText);
					qtyEdit.setSelection(finalText.length());
					dismissKeyboard();
				}
			});
			sellTable.addView(linearLayout, layoutParams);
		}
		updateBuySellVisibility(bidAskSide);
	}

	/**
	 * Shows the buy panel for "B" and the sell panel for "A"; any other side leaves both as they
	 * are.
	 */
	private void updateBuySellVisibility(String side) {
		if (side.equals("B")) {
			popupKeyboard.getContentView().findViewById(R.id.buy_able).setVisibility(View.VISIBLE);
			buyTable.setVisibility(View.VISIBLE);
			popupKeyboard.getContentView().findViewById(R.id.sell_able).setVisibility(View.GONE);
			sellTable.setVisibility(View.GONE);
		} else if (side.equals("A")) {
			popupKeyboard.getContentView().findViewById(R.id.buy_able).setVisibility(View.GONE);
			buyTable.setVisibility(View.GONE);
			popupKeyboard.getContentView().findViewById(R.id.sell_able).setVisibility(View.VISIBLE);
			sellTable.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ErrorAlert calls this by the name given in its last argument. It re-enables the bid/ask
	 * button, and a result of "-3" logs out.
	 */
	public void onAlertConfirm(String result) {
		btnBidAsk.setEnabled(true);
		if (result.equals("-3")) {
			LoginHelper.logout();
		}
	}

	/**
	 * Checks the price unless the order type is static or auction: for ASHG any price above 0
	 * passes, otherwise it must fit the spread type. Quantity: any positive ASHG value or a valid
	 * lot multiple. Then it needs an order type and, for new orders, an account. Each failure
	 * shows a toast and returns false.
	 */
	private boolean validateOrder(String exchangeCode) {
		Resources resources = fragment.getResources();

		String orderType;
		orderType = (queueType != null && !queueType.equals("")) ? queueType : defaultOrderType;
		boolean isStatic = OrderTypeStruct.getOrderTypeStruct(orderType, fragment.getActivity()).getOrderTypeCode().equals("A");

		if (!(isStatic || isAuction())) {
			double price = getPrice();
			if (!(exchangeCode.equals("ASHG") && price > 0) && !(Util.isValidPrice(stockInfo.getSpreadType(), price))) {
				Toast noti_msg = Toast.makeText(ticketRootView.getContext(), resources.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT);
				noti_msg.show();
				return false;
			}
		}


		// An invalid quantity also selects the box text, so the next digit replaces it.
		int qty = getQty();
		if ((exchangeCode.equals("ASHG") && qty > 0) || Util.isValidQty(qty, stockInfo.getLotSize())) {

			if (defaultOrderType.equals("")) {
				Toast noti_msg = Toast.makeText(ticketRootView.getContext(), resources.getText(R.string.RTN00202), Toast.LENGTH_SHORT);
				noti_msg.show();
				return false;
			}
			// New orders need a shown account, except from the portfolio source, which takes
			// accountOverride or the selected account.
			if (orderAction.equals("N") && srcMode != null && !srcMode.equals(srcPortfolio) && Util.isEmpty(accountIdTV.getText().toString())) {
				Toast toast = Toast.makeText(fragment.getActivity().getBaseContext(),
						resources.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
				toast.setMargin(0, 0.2f);
				toast.show();
				return false;
			}
			return true;
		} else {
			Toast noti_msg = Toast.makeText(ticketRootView.getContext(), resources.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT);
			noti_msg.show();

			qtyEdit.selectAll();
			return false;
		}
	}

	/**
	 * Fills the ticket from the cache under the exchange prefix plus code; applyStockInfo ignores
	 * a missing entry.
	 */
	private void loadStockFromCode() {
		if ("".equals(stockCode)) {
			return;
		}

		String exCode = (String) AppConstants.exchangePrefixes.get(exchangeCode);
		String symbol = exCode + stockCode;

		applyStockInfo(AppData.getStockInfo(symbol));
	}

	/**
	 * Repaints background, header and button for the current side. The title is changed only for
	 * new orders, the portfolio sources show the liquidate title for the sell side, and modify
	 * labels the button "confirm".
	 */
	private void updateBidAskUi() {
		Resources resources = ticketRootView.getResources();
		if ("N".equals(orderAction))
		{
			if (bidAskSide.equals("B")) {
				titleView.setText(R.string.OrdTicket_Bid);
			} else if (bidAskSide.equals("A")) {
				titleView.setText(R.string.OrdTicket_Ask);
			}
		}


		if (bidAskSide.equals("B")) {
			ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
			titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
			btnBidAsk.setBackgroundResource(R.drawable.bidbutton);
			btnBidAsk.setText(R.string.OrdTicket_Bid);
		} else if (bidAskSide.equals("A")) {
			ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
			titleLayout.setBackgroundResource(R.drawable.askheaderbg);
			btnBidAsk.setBackgroundResource(R.drawable.askbutton);
			btnBidAsk.setText(R.string.OrdTicket_Ask);
		}
		// Title for the portfolio and landscape portfolio sources
		if (srcMode.equals(srcPortfolio) ||srcMode.equals(srcLandPortfolio)) {
			if (bidAskSide.equals("B"))
				titleView.setText(resources.getText(R.string.OrdTicket_Bid));
			else
				titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
		}
		if (srcMode.equals(srcModify)) {
			btnBidAsk.setText(R.string.confirm);
		}
		btnBidAsk.invalidate();
		btnBidAsk.setHeight(buttonHeight);
		btnBidAsk.invalidate();
	}
}
