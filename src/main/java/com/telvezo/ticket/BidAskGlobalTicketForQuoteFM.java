/*
 * Runs an order ticket that lives in a PopupWindow with a separate numeric keypad popup, where the
 * user enters a limit order's price and quantity for either side and sends a new order or changes
 * an existing one. showTicket builds or reuses the popups, then loadArguments reads the intent
 * extras and calls initViews and initKeyboard, which wire the fields, keypad, value spinner and
 * buttons. The order button runs validateOrder and then a confirm dialog; confirming sends a
 * request through MessageRouter and records it in pendingRequests, keyed by message reference
 * under requestLock. onMessage passes replies to handlers that can resend the same request after a
 * consideration warning or a CC approval. A second reply path takes TradeResponse objects from a
 * static queue, drains it through tradeResponseHandler and matches each response by pending
 * request id, while stock details arrive through onStockInfoReceived.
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
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import data.AppData;

import base.BaseFragment;

import tradeevent.MessageListener;
import response.TradeResponse;
import response.TradeResponseQueue;

import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.ModifyOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.tfa.TextStyler;
import com.telvezo.util.Util;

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
import order.keypad.ErrorAlert;
import order.keypad.KeypadSettings;

import login.LoginHelper;

import account.AccountPicker;
import picker.SettlementCcyPicker;

import stock.StockInfo;

import common.AppLog;
import util.CodeFormatter;

import trade.MessageRouter;
import trade.ResponseChecker;
import trade.ReturnMessages;
import trade.TradeService;

/**
 * The fragment has no layout of its own: every view belongs to the ticket or keypad popup bound in
 * bindPopups. It implements MessageListener so it can receive order replies from MessageRouter and
 * TradeResponse objects through onTradeResponse.
 */
public class BidAskGlobalTicketForQuoteFM extends BaseFragment implements MessageListener {

    /**
     * Host fragment set by newInstance. It supplies the activity, context and resources, and its
     * view anchors every popup, so it must be attached before showTicket runs.
     */
    Fragment fragment;
    /**
     * True while the ticket shows the DTDC stock instead of its own. dtdcButton toggles it,
     * loadArguments clears it, and submitNewOrder reads it to choose which code goes into the
     * security id.
     */
    boolean isDtdcMode = false;
    /**
     * Taken from the DTDC_STOCK extra. An empty value hides dtdcButton. When the button is clicked
     * the value goes through Integer.parseInt, so it must hold only digits.
     */
    private String dtdcStockCode = "";
    /**
     * Set by requestStockInfo. While it is true, onStockInfoReceived sends the next result to
     * applyRecentStock instead of applyStockInfo, and applyRecentStock clears it again.
     */
    boolean waitingForStockInfo = false;
    /**
     * Starts from the GTD extra. For most sources showConfirmDialog replaces it with the first
     * value of the session's goodTillDates list, rewritten from year-month-day into day/month/year
     * order.
     */
    String goodTillDate = null;
    /**
     * Reset to "0" before ordinary sends and set to transferRequest when the user accepts the
     * stock transfer prompt in handleOrderResponse.
     */
    private String transferFlag = "0";
    /**
     * Filled from the transferRequest key of an order response map and printed in the RTN00221
     * transfer prompt. Cancelling that prompt, or any other return code, resets it to "0".
     */
    String transferRequest = "0";
    /**
     * rootView is the ticket popup's content view, assigned in bindPopups. compactedView remembers
     * which root adjustLayoutParams has already shrunk, so the pixel changes are not applied twice
     * to the same view.
     */
    private View rootView, compactedView;
    private TextView stockNameView;
    private TextView stockCodeView;
    /**
     * view of the current stock's currency name
     */
    private TextView currencyView;
    /**
     * view of the current stock's lot size.
     */
    private TextView lotView;
    /**
     * The price field. The touch listeners keep the system keyboard away, so input comes from the
     * custom keypad, within the limits set by the DecimalInputFilter installed in initViews.
     */
    private EditText priceEdit;
    /**
     * The quantity field. Its text can hold thousands separators, which getQtyValue strips before
     * parsing.
     */
    private EditText qtyEdit;
    /**
     * The order button. setConfirmEnabled turns it off while a request is in flight and before any
     * stock info has been applied.
     */
    private Button bidAskButton;
    private Button buyButton;
    private Button sellButton;
    private Button resetButton;
    /**
     * Toggles between the ticket's own stock and the DTDC stock. It is visible only when
     * dtdcStockCode is non-empty.
     */
    private ImageButton dtdcButton;
    /**
     * Shows the chosen settlement currency. It holds "———" when updateSettlementCcy cannot match
     * the stock's currency, and validateOrder rejects that value.
     */
    private TextView settlementCcyView;
    /**
     * True when AppData.ccyMode is "S". The settlement row is then hidden, validateOrder skips its
     * check, and submitNewOrder sends an empty settlement currency.
     */
    private boolean isSettlementCcyHidden;
    /**
     * Row of keypad mode tabs. toggleKeyboardMode shows it only when the quantity field has focus.
     */
    private LinearLayout modeRowView;
    /**
     * Value picker bound by bindKeypadSpinner to whichever field is being edited. populateSpinner
     * fills it only when its title is tapped.
     */
    private Spinner keySpinner;
    /**
     * Text view of the title of the spinner, showing the hint text of the target field.
     */
    private TextView keyTitleView;
    /**
     * Background container of the ticket.
     */
    private LinearLayout ticketLayout;
    /**
     * stock info struct of the current stock
     */
    private StockInfoStruct stockInfo = new StockInfoStruct();
    /**
     * stock info struct of the DTDC stock
     */
    private StockInfoStruct recentStockInfo = new StockInfoStruct();
    /**
     * Reference to layout components relating to users
     * available for trading.
     */
    TableRow accountRow;
    /**
     * Shows the chosen account, or "---" when there is no account list. For non-portfolio sources
     * its text is the account that is sent and shown on the confirm dialog.
     */
    TextView accountIdView;

    /**
     * Reference to PopupWindow, which is where this
     * instance of the ticket resides.
     */
    private PopupWindow ticketPopup;

    /**
     * Reference to Activity which shows the popups.
     */
    private Activity activity;
    /**
     * Sets whether the spinner's values will appear in
     * ascending or descending order relative to its
     * source.
     */
    private boolean ascendingKeys = false;
    /**
     * Holds the text item that will be shown to the user when populateSpinner
     * uses a valid stockInfo instance to show price values.
     */
    private String priceHintText = null;
    /**
     * Holds the text item that will be shown to the user when populateSpinner
     * uses a valid stockInfo instance to show qty values.
     */
    private String qtyHintText = null;
    /**
     * Stock keys of the current subscription.
     */
    private List<String> stockKeys = new ArrayList<String>();
    /**
     * Fields of the current subscription.
     */
    private List<String> stockFields = new ArrayList<String>();
    /**
     * Refers to how many elements will be added to the
     * spinner's item lists.
     */
    private int qtyStepCount = 50;
    /**
     * Both step counts limit how many entries populateSpinner adds on each side of the current
     * value. getHintText also prints them in the spinner title, so changing one changes the hint
     * as well.
     */
    private int priceStepCount = 50;

    /**
     * The two keypad mode tabs. selectKeyboardTab colours the selected one, and both use
     * DigOnClickListener to switch the keypad.
     */
    private TextView defaultModeView;
    private TextView qtyModeView;
    /**
     * Currently selected tab index.
     * 0 = default, 1 = new qty mode
     */
    private static int keyboardTab = 0;
    /**
     * View of the view switcher of the extended keyboard, it contains multiple child view of keypad.
     * Using {@link ViewSwitcher#setDisplayedChild(int)} to set the current displayed keypad depends on {@link #keyboardTab}
     */
    private ViewSwitcher keyboardSwitcher;
    /**
     * purchasePowerView shows the account's purchase power, and sellAllView shows the sellable
     * holding. refreshQtyKeypad fills both.
     */
    private TextView purchasePowerView;
    private TextView sellAllView;
    /**
     * refreshQtyKeypad rebuilds both tables from scratch. setBuySellVisibility then shows only the
     * one that matches the current side.
     */
    private TableLayout buyTable;
    private TableLayout sellTable;
    /**
     * Labels for the quantity rows, built in initKeyboard. Index 0 is the "all" label from
     * resources and the other indexes are fraction symbols.
     */
    private String[] buyAbleItems;
    private String[] sellAbleItems;
    /**
     * Passed to Button.setHeight, which takes pixels, each time the side is restyled.
     */
    private final int buttonHeight = 40;
    public final int popupHeightLarge = 320;
    public final int popupHeightSmall = 280;
    /**
     * The ticket popup, created once in showTicket and reused while it is showing. Whether it uses
     * the landscape or portrait layout is fixed when it is created, by MQS.isLandscape.
     */
    public PopupWindow mainPopup;
    /**
     * Keypad popups are created lazily, one landscape and one portrait, and kept for later
     * tickets. Because of that, initKeyboard attaches listeners to the same views again on each
     * load.
     */
    public PopupWindow landKeypadPopup;
    public PopupWindow keypadPopup;
    /**
     * Points at whichever keypad the current source uses. Many handlers dismiss or measure it, so
     * it must be set (by showTicket or bindPopups) before initViews runs.
     */
    private PopupWindow keypadPopupCurrent;
    private LinearLayout titleLayout;
    private TableRow keyboardRow;
    private TableLayout ticketTable;
    private TableLayout toBidAskLayout;
    private TableRow orderTypeRow;
    private TextView titleView;
    private TextView orderTypeView;
    private TextView orderTypeLandView;
    /**
     * Request id expected for an order charge response, or -1 when none is pending.
     * tradeResponseHandler compares incoming ids against it.
     */
    protected int pendingChargeId = -1;
    /**
     * Ensures applyStockInfo puts one lot into the quantity field only once per ticket. It is also
     * set when a positive QTY extra prefills the field, so stock info does not overwrite that
     * quantity.
     */
    boolean qtyFormatted = false;
    /**
     * Records whether the current ticket came from an IS_QUOTE intent. While the popup is showing,
     * a further quote intent only changes side and price instead of reloading everything.
     */
    public boolean isQuoteTicket = false;
    /**
     * Set when IS_QUOTE_DUAL is "Y". After a successful order or a reset, an "isQuoteDual"
     * broadcast is sent and the flag is cleared, so it is sent once per ticket.
     */
    boolean quoteDualPending = false;
    /**
     * initialPrice and initialQty keep the values loaded from the PRICE and QTY extras. hasChanged
     * compares the fields against them so that a modify with nothing changed is refused.
     */
    private double initialPrice;
    private long initialQty;
    /**
     * refreshQtyKeypad builds one buy row and one sell row for each fraction. The fraction scales
     * the purchase power or the sellable holding for that row.
     */
    private double[] qtyFractions = new double[]{1.0, 0.75, 0.5, 0.25};

    /**
     * These are the values of the SRC extra. They choose layout height, keypad layout, title
     * wording, where the account comes from, which order type row appears and whether goodTillDate
     * is replaced.
     */
    public static String SRC_QUOTE = "1";
    public static String SRC_MODIFY = "2";
    public static String SRC_PORTFOLIO = "3";
    public static String SRC_LAND_QUOTE = "5";
    public static String SRC_LAND_PORTFOLIO = "6";

    /**
     * Read only by handleModifyOrderResponse, together with isActivityMode, to choose the context
     * for the result dialog.
     */
    public static boolean useActivityDialogs;
    /**
     * Static, so every ticket instance shares one queue. onTradeResponse adds to it, and whichever
     * instance's tradeResponseHandler runs next drains all entries.
     */
    public static TradeResponseQueue tradeResponseQueue = new TradeResponseQueue();

    /**
     * Stays -1 until loadArguments sets it from the QTY extra, or to 0 when QTY is absent.
     * initViews writes it into the quantity field only when it is positive.
     */
    private long initialQtyLong = -1L;
    /**
     * Vertical offset passed to ticketPopup.update when the keypad closes from the close or return
     * keys or from the order button.
     */
    private int popupOffset = 0;
    private Handler uiHandler = new Handler();

    /**
     * Only stores the host fragment. No view exists until showTicket binds the popups and loads
     * arguments.
     */
    public static BidAskGlobalTicketForQuoteFM newInstance(Fragment fragment) {
        BidAskGlobalTicketForQuoteFM ticket = new BidAskGlobalTicketForQuoteFM();
        ticket.fragment = fragment;
        return ticket;
    }

    /**
     * Fills the display from the DTDC stock's info, kept in recentStockInfo so the ticket's own
     * stockInfo stays as it was for toggling back. Only name, code and currency change; lot size,
     * quantity and price are left alone.
     */
    private void applyRecentStock(StockInfo info) {
        if (info == null) {
            return;
        }
        // The code is set after copying the values, so the stored code is the formatted
        // dtdcStockCode rather than whatever the info carried.
        recentStockInfo.setValuesFromRecent(info);
        String formatted = CodeFormatter.formatCode(dtdcStockCode);
        recentStockInfo.setStockCode(formatted);
        formatted = recentStockInfo.getStockCode();
        stockNameView.setText(recentStockInfo.getStockName());
        stockCodeView.setText(CodeFormatter.formatCode(formatted));
        currencyView.setText(Util.formatCurrency(recentStockInfo.getCurrency()));
        // Clearing the flag sends later stock results back to applyStockInfo.
        waitingForStockInfo = false;
    }

    /**
     * Method to show a specific child keypad.
     * Also updates the colors of the mode tabs.
     *
     * @param tabIndex incoming tab index
     */
    private void selectKeyboardTab(int tabIndex) {
        // keyboardTab is static, so the last tab chosen carries over to later tickets.
        // toggleKeyboardMode reopens that tab the next time the quantity field gets focus.
        keyboardTab = tabIndex;
        if (keyboardSwitcher.getDisplayedChild() != tabIndex) {
            keyboardSwitcher.setDisplayedChild(tabIndex);
        }
        // Index 0 highlights the default tab. Any other index highlights the quantity tab.
        if (tabIndex == 0) {
            defaultModeView.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            defaultModeView.setTextColor(fragment.getContext().getResources().getColor(R.color.market_selected_title));
            qtyModeView.setBackgroundColor(Color.TRANSPARENT);
            qtyModeView.setTextColor(fragment.getContext().getResources().getColor(R.color.market_unselected_title));
        } else {

            defaultModeView.setBackgroundColor(Color.TRANSPARENT);
            defaultModeView.setTextColor(fragment.getContext().getResources().getColor(R.color.market_unselected_title));
            qtyModeView.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            qtyModeView.setTextColor(fragment.getContext().getResources().getColor(R.color.market_selected_title));
        }
    }

    /**
     * Fills the ticket from the cache, keyed by exchangeId plus stockCode. An empty code or a
     * cache miss leaves the display unchanged.
     */
    private void loadStockFromCode() {
        if ("".equals(stockCode)) {
            return;
        }
        StockInfo info = AppData.getStockInfo(exchangeId + stockCode);
        applyStockInfo(info);
    }

    /**
     * Copies the received info into stockInfo and shows name, code, currency and lot size. The
     * first time a lot size is known it also puts one lot into the quantity field, then enables
     * the order button and picks a settlement currency.
     */
    private void applyStockInfo(StockInfo info) {
        if (info == null) {
            return;
        }
        stockInfo.setValuesFromRecent(info);
        stockInfo.setStockCode(stockCode);
        String curCode = stockInfo.getStockCode();
        stockNameView.setText(stockInfo.getStockName());
        stockCodeView.setText(curCode);
        currencyView.setText(Util.formatCurrency(stockInfo.getCurrency()));
        Resources res = rootView.getContext().getResources();
        // With a lot size of zero or less the lot label and quantity field keep their current
        // text.
        if (stockInfo.getLotSize() > 0) {
            lotView.setText(stockInfo.getLotSize() + " / " + res.getString(R.string.OrdTicket_Lot));
            if (!qtyFormatted) {
                qtyEdit.setText(Util.formatQty(stockInfo.getLotSize()));
                qtyFormatted = true;
            }
        }
        // The order button is enabled even when no lot size is known, so validateOrder is the only
        // gate for the quantity.
        setConfirmEnabled(true);

        // The nominal price is applied once per ticket, so later stock info keeps the user's price.
        if (setNominalPrice && !nominalPriceApplied) {
            // Reached once per ticket, because loadArguments clears nominalPriceApplied on each
            // load.
            priceEdit.setText(Util.formatPrice(stockInfo.getNominalPrice()));
            nominalPriceApplied = true;
        }
        // Passes the currency text as shown, after Util.formatCurrency, so the account's
        // settlement list must hold entries in that same form to match.
        updateSettlementCcy(currencyView.getText().toString());
    }

    /**
     * Runs when a stock search returns nothing. The raw code is shown and the button is enabled so
     * the user can still try to order.
     */
    private void clearStockDisplay() {
        stockCodeView.setText(stockCode);
        setConfirmEnabled(true);
    }

    /**
     * Price from the PRICE extra, used only when SET_NOMINAL_PRICE is false. Zero makes initViews
     * show Util.formatPrice(0.0).
     */
    private double nominalPrice = 0;

    /**
     * Defaults to "ASHG" when EXCHANGE_CODE is absent. It prefixes cache keys and security ids and
     * names the exchange on the confirm dialog.
     */
    String exchangeId = "ASHG";
    private String sessionId = null;
    /**
     * The last reply's code. Dialog buttons read this field when clicked, so they act on the most
     * recent reply.
     */
    private String returnCode = "";

    /**
     * Runs the checks in a fixed order, shows a toast for the first failure and returns false. The
     * checks are a positive price, a valid quantity for the lot size, a non-empty default order
     * type, an account for new non-portfolio orders, and a settlement currency unless it is
     * hidden.
     */
    private boolean validateOrder() {
        Resources res = fragment.getResources();
        String defaultType;
        // A non-empty queueType overrides defaultOrderType for the price check only.
        if (queueType != null && !queueType.equals("")) {
            defaultType = queueType;
        } else {
            defaultType = defaultOrderType;
        }
        // Skips the price check when the chosen type's code is "A" or the default type is market.
        // For example, with defaultOrderType "L" and no queue type, a price of 0 is rejected.
        if (!OrderTypeStruct.getOrderTypeStruct(defaultType, fragment.getActivity()).getOrderTypeCode().equals("A")) {
            if (!isMarketOrder()) {
                if (getPriceValue() <= 0) {
                    Toast.makeText(rootView.getContext(), res.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        // The lot rule lives in Util.isValidQty, fed with the lot size held in stockInfo. On
        // failure the quantity text is selected so the next key press replaces it.
        if (!Util.isValidQty(getQtyValue(), stockInfo.getLotSize())) {
            Toast.makeText(rootView.getContext(), res.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT).show();
            qtyEdit.selectAll();
            return false;
        }
        // An empty default order type is rejected with the RTN00202 message.
        if (defaultOrderType.equals("")) {
            Toast.makeText(rootView.getContext(), res.getText(R.string.RTN00202), Toast.LENGTH_SHORT).show();
            return false;
        }


        // account selection
        if (orderAction.equals("N")) {
            // Portfolio tickets take the account from accountOverride or AppData.selectedAccount,
            // so the account field is not checked for them.
            if (sourceType != null && !sourceType.equals(SRC_PORTFOLIO)) {
                // "---" is the placeholder of a client with no account (see initViews).
                if (Util.isEmpty(accountIdView.getText().toString()) || accountIdView.getText().toString().equals("---")) {
                    Toast msg = Toast.makeText(fragment.getActivity().getBaseContext(),
                            res.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
                    msg.setMargin(0, 0.2f);
                    msg.show();
                    return false;
                }
            }
        }
        // settlement c/c
        if (!isSettlementCcyHidden) {
            // "———" is the placeholder updateSettlementCcy writes when the stock's currency is not
            // in the account's list.
            String settlementCcy = settlementCcyView.getText().toString();
            if (settlementCcy.equals("") || settlementCcy.equals("———")) {
                Toast msg = Toast.makeText(fragment.getActivity().getBaseContext(),
                        res.getText(R.string.OrdTicket_invalid_settlementCcy), Toast.LENGTH_SHORT);
                msg.setMargin(0, 0.2f);
                msg.show();
                return false;
            }
        }
        // Every check passed, so bidAskButton's listener may continue with the direct-trade check
        // and the confirm dialog.
        return true;

    }

    /**
     * Shows the buy section for "B" and the sell section for "A", each with its label and table.
     * Any other tag leaves both as they are.
     */
    private void setBuySellVisibility(String tag) {
        if (tag.equals("B")) {
            keypadPopupCurrent.getContentView().findViewById(R.id.buy_able).setVisibility(View.VISIBLE);
            this.buyTable.setVisibility(View.VISIBLE);

            keypadPopupCurrent.getContentView().findViewById(R.id.sell_able).setVisibility(View.GONE);
            this.sellTable.setVisibility(View.GONE);

        } else if (tag.equals("A")) {
            keypadPopupCurrent.getContentView().findViewById(R.id.buy_able).setVisibility(View.GONE);
            this.buyTable.setVisibility(View.GONE);
            keypadPopupCurrent.getContentView().findViewById(R.id.sell_able).setVisibility(View.VISIBLE);
            this.sellTable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used after a quantity row is tapped. Moving the ticket back to offset 0 and focusing
     * rootView lets the back key reach rootView's key listener again.
     */
    private void dismissKeypad() {
        if (keypadPopupCurrent != null) {
            if (keypadPopupCurrent.isShowing()) {
                keypadPopupCurrent.dismiss();
                ticketPopup.update(0, 0, -1, -1);
                rootView.requestFocus();
            }
        }
    }

    /**
     * Subscribes to the DTDC stock, which is keyed by the bare code without an exchange prefix.
     * The previous subscription is cancelled through resetStockSearch before the key lists are
     * replaced.
     */
    private void requestStockInfo(String code) {
        waitingForStockInfo = true;
        resetStockSearch(stockKeys, stockFields);
        String stockCode = String.valueOf(code);
        stockKeys.clear();
        stockKeys.add(stockCode);
        stockFields.clear();
        // Request the basic fields when the stock is not cached yet.
        StockInfo info = AppData.getStockInfo(stockCode);
        // Fields are requested only when the cache has no entry. When it does, searchStock gets an
        // empty field list; resetStockInfo uses the same field ids.
        if (info == null) {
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
     * This value is valid because showTicket calls measure(0, 0) on the keypad content before any
     * caller needs it.
     */
    private int getKeypadHeight() {
        return keypadPopupCurrent.getContentView().getMeasuredHeight();
    }

    /**
     * Reads the price field as a double. Queue type "A" forces 0 whatever the text says, and an
     * empty field also counts as 0. A parse failure is logged and returns 0, which validateOrder
     * then rejects as a price that is not positive.
     */
    private double getPriceValue() {
        String priceString = priceEdit.getText().toString();
        if (queueType.equals("A")) {
            priceString = "";
        }
        if (priceString.equals("")) {
            priceString = "0.0";
        }
        double price = 0;
        try {
            price = Util.parsePrice(priceString);
        } catch (ParseException e) {
            if (Log.isLoggable("GlobalTicketForQuote", Log.ERROR)) AppLog.e("GlobalTicketForQuote", e.toString());
        }
        return price;
    }

    /**
     * Strips separators before parsing, so "1,200" gives 1200. As a side effect an empty field is
     * rewritten to "0". Text that Integer.valueOf cannot parse, such as a value beyond int range,
     * is logged and returns 0.
     */
    private int getQtyValue() {
        String qtyString = qtyEdit.getText().toString().replaceAll(",", "");
        if (qtyString.equals("")) {
            qtyEdit.setText("0");
            qtyString = "0";
        }
        int qty = 0;
        try {
            qty = Integer.valueOf(qtyString).intValue();
        } catch (Exception e) {
            if (Log.isLoggable("GlobalTicketForQuote", Log.ERROR)) AppLog.e("GlobalTicketForQuote", e.toString());
        }
        return qty;
    }

    /**
     * Builds the spinner title once per ticket and caches it. For a step count of 50 the title is
     * the left text, " 50 ", then the price or quantity right text. Any other target gets an empty
     * string.
     */
    private String getHintText(EditText target) {
        String hintText = "";
        if (target == priceEdit) {
            if (priceHintText == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left));
                sb.append(" ");
                sb.append(priceStepCount);
                sb.append(" ");
                sb.append(fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_price_right));
                priceHintText = sb.toString();
            }
            hintText = priceHintText;
        } else if (target == qtyEdit) {
            if (qtyHintText == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left));
                sb.append(" ");
                sb.append(qtyStepCount);
                sb.append(" ");
                sb.append(fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_qty_right));
                qtyHintText = sb.toString();
            }
            hintText = qtyHintText;
        }
        return hintText;
    }

    /**
     * queueType comes from QUEUE_TYPE; when empty the order type row is shown. bidAskSide is "B"
     * or "A". stockCode is the code without an exchange prefix.
     */
    private String queueType = "", bidAskSide = "B", stockCode = "";
    /**
     * "R" labels the reset button Reset and "C" labels it Close. Either way the button dismisses
     * the ticket.
     */
    private String allowAction = "R";

    /**
     * "N" means new order and "M" means modify refNum. submitOrder does nothing for any other
     * action.
     */
    private String orderAction = "N", refNum = "";

    /**
     * isMarketOrder treats "A" as a market order; with that value the price check is skipped and
     * the price shows as "-".
     */
    private String defaultOrderType = "L";
    /**
     * With setNominalPrice the price comes from the stock's nominal price. nominalPriceApplied
     * stops applyStockInfo from overwriting the price after the first time.
     */
    private boolean setNominalPrice = false, nominalPriceApplied = false;
    private boolean priceEditedFlag = false, qtyEditedFlag = false;
    private boolean keyboardInitFlag = false;
    private boolean stockLoadedFlag = false;
    protected boolean newsContent = false;
    /**
     * Set in showConfirmDialog from the side and used only to pick the modify dialog's buy or sell
     * title.
     */
    private boolean isBuySide = false;
    /**
     * When true, handleModifyOrderResponse builds its dialog on the activity and overrides its
     * transition.
     */
    boolean isActivityMode = true;
    private String sourceType = SRC_QUOTE;


    /**
     * Cached in initViews and used by submitOrder and the confirm button after views exist.
     */
    Resources resources = null;


    /**
     * Handles reply code "-100" by showing a warning before the order goes through. The order
     * value is qty × price × exRate; for example, 1000 × 2.5 × 7.8 gives 19500. The warning flag
     * on the request is set to "N", so the copy resent when the user continues differs from the
     * first send, which carried "Y".
     */
    private void handleConsiderationCheck(double exRate, double consideration, MsgBase origRequest) {
        dismissProgress();

        // A reply whose reference matched no pending request only closes the progress dialog.
        if (origRequest == null) {
            return;
        }

        // get the warning value (converted order value) from the request object

        double warningValue = 0;
        if (origRequest instanceof NewOrderRequest) {
            NewOrderRequest r = (NewOrderRequest) origRequest;
            warningValue = r.getQty() * r.getPrice() * exRate;
            ((NewOrderRequest) origRequest).setConsiderationWarning("N");
        } else if (origRequest instanceof ModifyOrderRequest) {
            ModifyOrderRequest r = (ModifyOrderRequest) origRequest;
            warningValue = r.getQty() * r.getPrice() * exRate;
            ((ModifyOrderRequest) origRequest).setConsiderationWarning("N");
        }

        showConsiderationWarning(consideration, warningValue, origRequest);
    }


    /**
     * From the ACCOUNT extra, or null. It replaces AppData.selectedAccount for portfolio orders,
     * the settlement currency list and the direct-trade check.
     */
    String accountOverride = null;

    /**
     * Takes the matching request out of pendingRequests, then decides in order: "-100" means a
     * consideration warning, a CC offer means an approval dialog, success closes the ticket with a
     * toast showing the order id, and anything else shows an error alert.
     */
    private void handleNewOrderResponse(NewOrderResponse response) {

        // With no activity attached the reply is ignored and its request stays in pendingRequests.
        if (fragment.getActivity() == null) {
            return;
        }
        NewOrderRequest origRequest;
        synchronized (requestLock) {
            origRequest = (NewOrderRequest) pendingRequests.remove(response.getMsgRef());
        }
        dismissProgress();
        Resources res = rootView.getResources();
        // This check comes before the success check, so a "-100" reply never reaches the success
        // toast.
        if (response.getReturnCode().equals("-100")) {
            handleConsiderationCheck(response.getExRate(), response.getConsiderationAmount(), origRequest);
            return;
        }

        // ccPending stays set until the user answers the approval dialog.
        if (response.getCcAvailable() != null && response.getCcAvailable().equals("Y")) {
            ccPending = true;
            handleCcAvailable(origRequest, response.getReturnCode());
            return;
        }

        String title, msg = "";
        if (ResponseChecker.isSuccess(response)) {
            title = res.getText(R.string.new_order_success).toString();
            // dismissTicket also unregisters from MessageRouter, so no later reply reaches this
            // ticket.
            this.dismissTicket();
            // directly go back to mainForm after a trade request
            if (quoteDualPending) {
                Intent intent = new Intent("isQuoteDual");
                activity.sendBroadcast(intent);
                quoteDualPending = false;
            }
            msg = String.format(Locale.getDefault(), "%s\n%s : %s", title, res.getText(R.string.OrdTicket_RefNo), response.getOrigOrderId());
            Toast toast = Toast.makeText(MQS.appContext, msg, Toast.LENGTH_LONG);
            toast.setMargin(0, 0.3f);
            toast.show();
            return;
        } else {
            title = res.getText(R.string.new_order_fail).toString();
            returnCode = response.getReturnCode();
            String returnMsg = response.getReturnMsg();
            // An empty server message is replaced by ReturnMessages' text for the message type and
            // code.
            if (returnMsg.equals("")) {
                returnMsg = ReturnMessages.getMessage(response.getMsgType(), returnCode, res, response.getReturnMsg());
            }
            msg = returnMsg;
        }
        ErrorAlert.show(rootView.getContext(), title,
                res.getText(R.string.confirm),
                msg, msg, this, "onAlertConfirm");
        // The button is enabled here and again by onAlertConfirm, so a failed order can be retried
        // at once.
        setConfirmEnabled(true);
    }

    private AlertDialog approvalDialog;

    /**
     * True from a CC offer until the user picks either button in the approval dialog.
     */
    private boolean ccPending = false;

    /**
     * Marks the request with toCC "Y" but does not send it. It goes out only if the user picks the
     * CC button in showApprovalDialog.
     */
    private void handleCcAvailable(MsgBase origRequest, String returnCode) {
        dismissProgress();

        if (origRequest == null) {
            return;
        }

        if (origRequest instanceof NewOrderRequest) {
            ((NewOrderRequest) origRequest).setToCC("Y");
        } else if (origRequest instanceof ModifyOrderRequest) {
            ((ModifyOrderRequest) origRequest).setToCC("Y");
        }

        // send message to the last pending request with toCC = Y
        showApprovalDialog(origRequest, returnCode);
    }

    /**
     * Fills the spinner with values around the target field's current text. For quantity, with a
     * lot of 100 and text 300, it prepends 200 and 100, stops before 0, then appends qtyStepCount
     * higher lots. The default selection stays on 300 after the list is reversed.
     */
    private void populateSpinner(Spinner spinner, EditText target) {
        /**
         * We must first make sure that the stockInfo
         * we are taking its values from is the correct one.
         */
        StockInfo info = AppData.getStockInfo(exchangeId + stockCode);
        List<String> values = new ArrayList<String>();
        // Without cached info the spinner gets a single "0" entry and a prompt for the field, so
        // it never opens empty.
        if (info == null) {
            if (target == qtyEdit) {
                values.add("0");
                spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
            } else if (target == priceEdit) {
                values.add("0");
                spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_spinner_item, values);
            aa.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(aa);
            return;
        }

        int defaultValueIndex = 0;
        String startNumberString = target.getText().toString();
        // The lot size is parsed from the info's text; non-numeric text throws
        // NumberFormatException.
        int lotSize = Integer.parseInt(info.getLotSizeText());
        if (target == qtyEdit) {//when the qty field is clicked on
            int qtyInt = 0;
            if (!"".equals(startNumberString))
                try {
                    qtyInt = Util.parseQty(startNumberString);
                } catch (ParseException e) {
                    // Falls back to a plain integer parse when Util.parseQty rejects the text.
                    qtyInt = Integer.parseInt(startNumberString);
                }
            //in case the user types a non-lot-sizeable value.
            if (!Util.isValidQty(qtyInt, lotSize))
                qtyInt = Util.stepQtyUp(qtyInt, lotSize);
            // A value that does not fit the lot is first moved up with Util.stepQtyUp, so the list
            // is centred on a valid quantity.
            values.add(0, Util.formatQty(qtyInt));
            defaultValueIndex = qtyInt;
            //adds to the list the qty values before the qtyInt value.
            for (int i = 0; i < qtyStepCount; i++) {
                defaultValueIndex = Util.stepQtyDown(defaultValueIndex, lotSize);
                if (defaultValueIndex <= 0) {
                    break;
                }

                values.add(0, Util.formatQty(defaultValueIndex));
            }
            //the spinner will default to the qty
            defaultValueIndex = values.size() - 1;
            //adds to the list the qty values after the qtyInt value.
            for (int i = 0; i < qtyStepCount; i++) {
                // defaultValueIndex was set to the last prepended index just before this loop, so
                // appending higher values does not move the selection.
                qtyInt = Util.stepQtyUp(qtyInt, lotSize);
                values.add(Util.formatQty(qtyInt));

            }
            spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
        } else if (target == priceEdit) {
            //when the price field is clicked on.
            double priceDbl = 0;
            //retrieve the digits of the price edit field
            if (!"".equals(startNumberString))
                try {
                    priceDbl = Util.parsePrice(startNumberString);
                } catch (ParseException e) {
                    priceDbl = Double.parseDouble(startNumberString);
                }
            // The typed price is moved up one step before it becomes the list's anchor entry.
            priceDbl = Util.stepPriceUp(1, priceDbl);
            //once the next price for the price step is computed, add it into the list of spinner entries.
            values.add(0, Util.formatPrice(priceDbl));
            // Prepends lower prices until Util.prevSpreadPrice returns its input unchanged or
            // priceStepCount entries are added.
            double lowerPrice = priceDbl;
            for (int i = 0; i < priceStepCount; i++) {
                double originalPrice = lowerPrice;
                lowerPrice = Util.prevSpreadPrice(1, lowerPrice);
                if (originalPrice == lowerPrice) {
                    break;
                }
                values.add(0, Util.formatPrice(lowerPrice));
            }
            // Selects the entry just below the stepped-up anchor, which is the previous spread
            // price of that step.
            defaultValueIndex = values.size() - 1 - 1;

            for (int i = 0; i < priceStepCount; i++) {
                priceDbl = Util.stepPriceUp(1, priceDbl);
                values.add(Util.formatPrice(priceDbl));
            }
            spinner.setPrompt(fragment.getActivity().getResources().getString(R.string.OrdTicket_Price));

        } else {
            defaultValueIndex = -1;
        }
        /**
         * If descending values are required then we need
         * to arrange the items into a new list.
         */
        if (!ascendingKeys) {
            List<String> tempList = new ArrayList<String>();
            for (int i = values.size() - 1; i >= 0; i--) {
                String item = values.get(i);
                tempList.add(item);
            }
            values = tempList;
            defaultValueIndex = values.size() - defaultValueIndex - 1;
        }

        ArrayAdapter<String> aa = new ArrayAdapter<String>(
                activity,
                android.R.layout.simple_spinner_item, values);
        aa.setDropDownViewResource(R.layout.myspinner_item);
        spinner.setAdapter(aa);

        spinner.setSelection(defaultValueIndex);

    }

    /**
     * Only a default order type of "A" counts as a market order; queueType is not consulted here.
     */
    private boolean isMarketOrder() {
        if ("A".equals(defaultOrderType))
            return true;
        else
            return false;
    }

    /**
     * Compares exactly against the values from the extras, so any edit, including a round trip
     * back to the same text, is measured against the parsed numbers.
     */
    private boolean hasChanged() {
        return (initialPrice != getPriceValue() || initialQty != getQtyValue()) ? true : false;
    }

    /**
     * Request ids awaited on the TradeResponse path; -1 means none is pending. The matching
     * handler clears the id before it runs.
     */
    private int pendingNewOrderId = -1;
    private int pendingModifyOrderId = -1;

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the fragment. Each message drains the whole shared queue, and responses whose id
     * matches no pending id are dropped.
     */
    public Handler tradeResponseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (tradeResponseQueue.size() == 0)
                return;

            while (tradeResponseQueue.size() > 0) {
                TradeResponse tradeResponse = tradeResponseQueue.poll();
                // Ids are compared in the order new, modify, charge. A matched id is reset to -1
                // first, so a second response with the same id is dropped.
                if (pendingNewOrderId == tradeResponse.getRequestId()) {
                    setConfirmEnabled(true);
                    pendingNewOrderId = -1;
                    handleOrderResponse(tradeResponse.getResponse());
                } else if (pendingModifyOrderId == tradeResponse.getRequestId()) {
                    setConfirmEnabled(true);
                    pendingModifyOrderId = -1;
                    handleModifyOrderResponse(tradeResponse.getResponse());
                } else if (pendingChargeId == tradeResponse.getRequestId()) {
                    pendingChargeId = -1;
                    // The charge response is parsed into its three fields, or into null after an
                    // RTN00003 logout dialog, and passed to showConfirmDialog.
                    showConfirmDialog(handleOrderChargeResponse(tradeResponse.getResponse()));
                }
            }
        }

    };

    /**
     * Switches the keypad between quantity mode (tab row shown, last tab restored, quantity rows
     * rebuilt for tab 1) and price mode (tab row hidden, default keypad).
     */
    private void toggleKeyboardMode(boolean on) {
        if (on) {
            modeRowView.setVisibility(View.VISIBLE);
            selectKeyboardTab(keyboardTab);
            if (keyboardTab == 1)
                refreshQtyKeypad();
        } else {
            modeRowView.setVisibility(View.GONE);
            if (keyboardSwitcher.getDisplayedChild() != 0) {
                keyboardSwitcher.setDisplayedChild(0);
            }
        }
        // Posted so it runs after the tab row's visibility change has been laid out, then moves
        // the ticket up by the keypad's measured height.
        modeRowView.post(new Runnable() {
            @Override
            public void run() {
                // With -1 for width and height the popup keeps its size and only moves to the new
                // y offset.
                ticketPopup.update(0, getKeypadHeight(), -1, -1);
            }
        });

    }

    /**
     * Runs on every loadArguments. It finds the keypad views, hides the quantity tab divider, sets
     * the row labels and text sizes, and gives each key and mode tab its own DigOnClickListener.
     */
    private void initKeyboard() {
        // Obtain references to components that utilize the spinner.

        keyboardRow = (TableRow) keypadPopupCurrent.getContentView().findViewById(R.id.tableRowSpinner);
        keyTitleView = (TextView) keypadPopupCurrent.getContentView().findViewById(R.id.tv_key);
        keySpinner = (Spinner) keypadPopupCurrent.getContentView().findViewById(R.id.keySpinner);

        modeRowView = (LinearLayout) keypadPopupCurrent.getContentView().findViewById(R.id.modeRow);
        defaultModeView = (TextView) keypadPopupCurrent.getContentView().findViewById(R.id.keyboardMode_default);
        qtyModeView = (TextView) keypadPopupCurrent.getContentView().findViewById(R.id.keyboardMode_qty);
        keyboardSwitcher = (ViewSwitcher) keypadPopupCurrent.getContentView().findViewById(R.id.viewSwitcher);

        purchasePowerView = (TextView) keypadPopupCurrent.getContentView().findViewById(R.id.keyboard_pp);
        sellAllView = (TextView) keypadPopupCurrent.getContentView().findViewById(R.id.keyboard_sell_all);
        buyTable = (TableLayout) keypadPopupCurrent.getContentView().findViewById(R.id.buyTable);
        sellTable = (TableLayout) keypadPopupCurrent.getContentView().findViewById(R.id.sellTable);
        keypadPopupCurrent.getContentView().findViewById(R.id.keyboardMode_qty_line).setVisibility(View.GONE);


        // Index 0 is the localized "all" label; the other entries line up with qtyFractions.
        buyAbleItems = new String[]{fragment.getActivity().getString(R.string.buy_able_all), "¾", "½", "¼"};
        sellAbleItems = new String[]{fragment.getActivity().getString(R.string.sell_able_all), "¾", "½", "¼"};


        TextStyler.setTextSize(keypadPopupCurrent.getContentView().findViewById(R.id.buy_able_title), 14);
        TextStyler.setTextSize(keypadPopupCurrent.getContentView().findViewById(R.id.sell_able_title), 14);
        TextStyler.setTextSize(purchasePowerView, 14);
        TextStyler.setTextSize(sellAllView, 14);


        // A single listener class handles every key, branching on the view id. The target is the
        // focused field found through rootView; with neither field focused every key, including
        // close, is ignored.
        class DigOnClickListener implements View.OnClickListener {

            public void onClick(View v) {
                EditText priceEdit_ = (EditText) rootView.findViewById(R.id.EditTextPrice);
                EditText qtyEdit_ = (EditText) rootView.findViewById(R.id.EditTextQty);
                EditText target = null;
                if (priceEdit_.isFocused()) {
                    target = priceEdit_;
                } else if (qtyEdit_.isFocused()) {
                    target = qtyEdit_;
                }
                if (target == null)
                    return;

                // Close hides the keypad and puts the ticket back at popupOffset.
                if (v.getId() == R.id.bt_close) {
                    keypadPopupCurrent.dismiss();
                    // On Android 7.0 the main popup is shown again instead of being updated
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        mainPopup.dismiss();
                        mainPopup.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                    } else
                        ticketPopup.update(0, popupOffset, -1, -1);
                    // Restyles the ticket for the current side after the keypad closes.
                    updateBidAskUi();
                } else if (v.getId() == R.id.bt_del) {
                    // With no selection this deletes the character before the cursor; with a
                    // selection it deletes the selection. orig_len is reduced by the selection's
                    // length so the cursor shift below reflects only reformatting.
                    int orig_len = target.getText().toString().length();
                    int start = target.getSelectionStart(), end = target.getSelectionEnd();
                    if (start == end) {
                        if (start > 0) {
                            int deleteFrom = start - 1;
                            String dot = String.valueOf(target.getText().charAt(start - 1));
                            // a thousands separator is removed together with the digit before it
                            if (dot != null && !dot.equals("") && dot.equals(",")) {
                                // Steps back one more so the separator and the digit before it go
                                // together.
                                deleteFrom = start - 2;
                            }
                            target.getText().delete(deleteFrom, end);
                        }
                    } else {
                        target.getText().delete(start, end);
                        orig_len -= end - start;
                    }
                    // After deleting from the quantity, the text is re-parsed and reformatted.
                    // Deleting the last digit of "1,234" gives "1,23", then 123 shown as "123".
                    if (qtyEdit.isFocused()) {
                        if (qtyEdit.getText() != null && !qtyEdit.getText().toString().equals("")) {
                            String inputStr = target.getText().toString().replaceAll(",", "");
                            long value = Long.valueOf(inputStr);
                            qtyEdit.setText(Util.formatLong(value));

                            // The cursor moves by the change in length. In the example, start 5
                            // plus (3 − 5) puts it at 3, the end of "123".
                            int position = start + (target.getText().toString().length() - orig_len);
                            if (position >= 0) {
                                qtyEdit.setSelection(position);
                            } else {
                                qtyEdit.setSelection(0);
                            }
                        }
                    }
                } else if (v.getId() == R.id.bt_dot) {
                    // A dot is added only to the price and only if it has none yet, replacing any
                    // selection.
                    String dot = (String) ((TextView) v).getText();
                    if (priceEdit_ == target && target.getText().toString().indexOf('.') < 0) {
                        int start = target.getSelectionStart(), end = target.getSelectionEnd();
                        if (end != start) {
                            target.getText().delete(start, end);
                        }
                        target.getText().insert(start, dot);
                    }
                } else if (v.getId() == R.id.keyreturn) {
                    EditText spinnerTarget = null;
                    if (target == priceEdit_) {
                        qtyEdit_.requestFocus();
                        spinnerTarget = qtyEdit;
                    } else if (target == qtyEdit_) {
                        keypadPopupCurrent.dismiss();
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                            mainPopup.dismiss();
                            mainPopup.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                        } else
                            ticketPopup.update(0, popupOffset, -1, -1);
                        updateBidAskUi();
                    }

                    keyboardRow.setVisibility(View.VISIBLE);
                    bindKeypadSpinner(keyTitleView, keySpinner, spinnerTarget);
                } else if (v.getId() == R.id.keyboardMode_default) {
                    // Tab clicks act only when the other child is showing. Switching to the
                    // quantity tab also rebuilds its rows.
                    if (keyboardSwitcher.getDisplayedChild() != 0) {
                        selectKeyboardTab(0);
                    }
                } else if (v.getId() == R.id.keyboardMode_qty) {
                    if (keyboardSwitcher.getDisplayedChild() != 1) {
                        selectKeyboardTab(1);
                        refreshQtyKeypad();
                    }
                } else {
                    // Any other key inserts its own label text at the cursor, replacing a
                    // selection. Multi-character keys such as dig20 and dig30 insert their whole
                    // label.
                    int orig_len = target.getText().toString().length();
                    String dig = (String) ((TextView) v).getText();
                    int start = target.getSelectionStart(), end = target.getSelectionEnd();
                    if (end != start) {
                        target.getText().delete(start, end);
                        orig_len -= end - start;
                    }
                    target.getText().insert(start, dig);
                    // The quantity is reformatted after each digit and the cursor shifted by the
                    // growth. Text going from 3 to 5 characters with the cursor at 3 puts it at 5.
                    if (qtyEdit.isFocused()) {
                        int value = getQtyValue();
                        qtyEdit.setText(Util.formatQty(value));
                        int position = start + (target.getText().toString().length() - orig_len);

                        if (position > 0) {
                            qtyEdit.setSelection(position);
                        } else {
                            // A position of 0 or less puts the cursor after the first character.
                            qtyEdit.setSelection(1);
                        }
                    }
                }
            }
        }

        // All sixteen keypad keys and the two mode tabs share the same listener logic; each gets a
        // new instance.
        keypadPopupCurrent.getContentView().findViewById(R.id.dig1).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig2).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig3).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig4).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig5).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig6).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig7).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig8).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig9).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig0).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig20).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.dig30).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.keyreturn).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.bt_dot).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.bt_del).setOnClickListener(new DigOnClickListener());
        keypadPopupCurrent.getContentView().findViewById(R.id.bt_close).setOnClickListener(new DigOnClickListener());
        defaultModeView.setOnClickListener(new DigOnClickListener());
        qtyModeView.setOnClickListener(new DigOnClickListener());
    }

    @Override
    public void onDataCleared() {

    }

    /**
     * Runs on each full load. It registers for "newOrder" and "modOrder" replies, looks up and
     * resets the ticket views, applies titles and rows for the source and action, prefills
     * quantity and price, and attaches all listeners. The listeners replace those set on the same
     * reused views by an earlier load.
     */
    protected void initViews() {
        sessionId = AppData.sessionParams.get("sessionId");
        // Registration happens on every load, while dismissTicket unregisters only when it closes
        // a popup that is showing.
        MessageRouter.register("newOrder", this);
        MessageRouter.register("modOrder", this);

        ticketLayout = (LinearLayout) rootView.findViewById(R.id.TicketLayout);
        toBidAskLayout = (TableLayout) rootView.findViewById(R.id.ToBidAskLayout);

        ticketTable = (TableLayout) rootView.findViewById(R.id.layout_ticket);

        resources = rootView.getContext().getResources();
        titleView = (TextView) rootView.findViewById(R.id.TextView_Title);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.lv_title);

        stockNameView = (TextView) rootView.findViewById(R.id.StockNameValue);
        orderTypeLandView = (TextView) rootView.findViewById(R.id.tv_ordertype_land);
        orderTypeView = (TextView) rootView.findViewById(R.id.tv_orderType2);
        stockCodeView = (TextView) rootView.findViewById(R.id.StockCodeValue);
        stockNameView.setText("");
        stockCodeView.setText("");

        currencyView = (TextView) rootView.findViewById(R.id.TextView_Currency);
        lotView = (TextView) rootView.findViewById(R.id.TextView_Lot);

        priceEdit = (EditText) rootView.findViewById(R.id.EditTextPrice);
        // The filter arguments are passed as given; the rules they set live in DecimalInputFilter.
        priceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});
        priceEdit.setBackgroundResource(R.drawable.edittext_bg);

        priceEdit.setEnabled(true);
        priceEdit.setText("");

        String plus = rootView.getContext().getString(R.string.OrdTicket_Plus);
        String minus = rootView.getContext().getString(R.string.OrdTicket_Minus);

        // account
        accountRow = (TableRow) rootView.findViewById(R.id.TableRow_account);
        accountIdView = (TextView) rootView.findViewById(R.id.sp_acc_id);

        // buy/ask/reset button
        buyButton = (Button) rootView.findViewById(R.id.Btn_ToBid);
        buyButton.setText(R.string.OrdTicket_Bid);

        sellButton = (Button) rootView.findViewById(R.id.Btn_ToAsk);
        sellButton.setText(R.string.OrdTicket_Ask);

        // qty
        qtyEdit = (EditText) rootView.findViewById(R.id.EditTextQty);
        qtyEdit.setBackgroundResource(R.drawable.edittext_bg);
        qtyEdit.setText("");

        // order type
        orderTypeRow = (TableRow) rootView.findViewById(R.id.TableRow_OrdType);

        // listen to <- on soft keyboard
        rootView.setFocusableInTouchMode(true);
        // Back closes the keypad if it is open and puts the ticket at offset 0, otherwise closes
        // the whole ticket. Returning false lets the event continue to other handlers.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction()
                        == KeyEvent.ACTION_DOWN
                        && keyCode
                        == KeyEvent.KEYCODE_BACK) {
                    if (keypadPopupCurrent != null && keypadPopupCurrent.isShowing()) {
                        keypadPopupCurrent.dismiss();
                        ticketPopup.update(0, 0, -1, -1);
                        rootView.requestFocus();
                    } else {
                        dismissTicket();
                    }
                }
                return false;
            }
        });

        // place order button
        bidAskButton = (Button) rootView.findViewById(R.id.Btn_BidAsk);
        // The button stays disabled until applyStockInfo or clearStockDisplay runs for this
        // ticket.
        setConfirmEnabled(false);
        resetButton = (Button) rootView.findViewById(R.id.Btn_Reset);

        // adjust layout params
        adjustLayoutParams();

        // settlement c/c
        isSettlementCcyHidden = AppData.ccyMode.equals("S");
        // The settlement row is shown or hidden on each load, following AppData.ccyMode.
        if (!isSettlementCcyHidden) {
            rootView.findViewById(R.id.TableRow_SettlementCcy).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.TableRow_SettlementCcy).setVisibility(View.GONE);
        }
        settlementCcyView = (TextView) rootView.findViewById(R.id.SettlementCcy_list);
        settlementCcyPicker = new SettlementCcyPicker(rootView.getContext());
        settlementCcyPicker.setListener(new SettlementCcyPicker.OnCcySelectedListener() {
            @Override
            public void onSelected(String value) {
                settlementCcyView.setText(value);

            }
        });

        settlementCcyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker offers the settlement list of accountOverride when set, else that of
                // the globally selected account, and starts at the shown value.
                settlementCcyPicker.show(fragment.getView(), settlementCcyView.getText().toString(),
                        AppData.settlementCcyMap.get(Util.isEmpty(accountOverride) ? AppData.selectedAccount : accountOverride));
            }
        });

        TextView stockLabel = (TextView) rootView.findViewById(R.id.TextView_StockCode);
        TextView priceLabel = (TextView) rootView.findViewById(R.id.TextView_Price);
        TextView qtyLabel = (TextView) rootView.findViewById(R.id.TextView_Qty);
        TextView orderTypeLabel = (TextView) rootView.findViewById(R.id.TextView_OrdType);
        TextView orderTypeLabel1 = (TextView) rootView.findViewById(R.id.TextView_OrdType1);

        priceLabel.setText(resources.getString(R.string.OrdTicket_Price));
        qtyLabel.setText(resources.getString(R.string.OrdTicket_Qty));
        orderTypeLabel.setText(resources.getString(R.string.OrdTicket_OrderType));
        orderTypeLabel1.setText(resources.getString(R.string.OrdTicket_OrderType));
        updateBidAskUi();
        priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        dtdcButton = (ImageButton) rootView.findViewById(R.id.dtdc_btn);
        // The DTDC toggle appears only when the intent supplied a DTDC code.
        if (dtdcStockCode == null || dtdcStockCode.equals("")) {
            dtdcButton.setVisibility(View.GONE);
        } else {
            dtdcButton.setVisibility(View.VISIBLE);
        }
        dtdcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click switches to the DTDC code, with leading zeros dropped by
                // parseInt ("00700" becomes "700"), and requests its info when not cached. The
                // next click restores the ticket's own stock from stockInfo. In the first branch,
                // the local stockInfo hides the field of the same name.
                if (!isDtdcMode) {
                    stockCode = String.valueOf(Integer.parseInt(dtdcStockCode));
                    stockCodeView.setText(dtdcStockCode);
                    StockInfo stockInfo = AppData.getStockInfo(String.valueOf(Integer.parseInt(dtdcStockCode)));
                    if (stockInfo == null) {
                        requestStockInfo(String.valueOf(Integer.parseInt(dtdcStockCode)));

                    } else {
                        stockNameView.setText(stockInfo.getStockName());
                        currencyView.setText(Util.formatCurrency(stockInfo.getCurrency()));
                    }
                    isDtdcMode = true;
                } else {
                    stockCode = Util.toStockCode(stockInfo.getStockCode());
                    stockCodeView.setText(CodeFormatter.formatCode(stockCode));
                    stockNameView.setText(stockInfo.getStockName());
                    currencyView.setText(Util.formatCurrency(stockInfo.getCurrency()));
                    isDtdcMode = false;
                }
            }
        });

        // Titles, the account row and stock loading run only when the intent named a stock.
        if (!"".equals(stockCode)) {

            // News tickets show the Bid/Ask switch buttons in place of the title bar.
            if (newsContent) {
                titleLayout.setVisibility(View.GONE);
                toBidAskLayout.setVisibility(View.VISIBLE);


            } else {
                titleLayout.setVisibility(View.VISIBLE);
                toBidAskLayout.setVisibility(View.GONE);
            }

            if (orderAction.equals("N")) {
                if (bidAskSide.equals("B")) {
                    titleView.setText(resources.getText(R.string.OrdTicket_Bid));
                } else {
                    titleView.setText(resources.getText(R.string.OrdTicket_Ask));
                }

                // The account row is used for new orders from non-portfolio sources. It shows the
                // selected account, else the default, else "---" when no account list exists.
                if (sourceType == null || !sourceType.equals(SRC_PORTFOLIO)) {
                    accountRow.setVisibility(View.VISIBLE);

                    accountIdView = (TextView) rootView.findViewById(R.id.sp_acc_id);
                    if (AppData.accountIds != null && AppData.defaultAccount != null && AppData.accountIds.size() > 0) {
                        if (AppData.selectedAccount != null) {
                            accountIdView.setText(AppData.selectedAccount);
                        } else {
                            accountIdView.setText(AppData.defaultAccount);
                        }
                    } else {
                        accountIdView.setText("---");
                    }

                    // A new picker is built on each load; choosing an account updates both the
                    // field and AppData.selectedAccount.
                    accountPicker = new AccountPicker(MQS.appContext);
                    accountPicker.setOnSelectListener(new AccountPicker.OnSelectListener() {
                        @Override
                        public void onSelected(String value) {
                            // Picking an account also changes AppData.selectedAccount for the
                            // whole app, not just this ticket.
                            AppData.selectedAccount = value;
                            accountIdView.setText(value);
                        }
                    });
                    accountIdView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accountPicker.show(rootView, accountIdView.getText().toString(), AppData.accountIds);
                        }
                    });
                    Util.applyAccountStyle(accountIdView);
                } else {
                    accountRow.setVisibility(View.GONE);
                }
            } else {
                if (bidAskSide.equals("B"))
                    titleView.setText(this.resources.getText(R.string.modOrd_bid_title));
                else
                    titleView.setText(this.resources.getText(R.string.modOrd_ask_title));
                // A modify ticket's title ends with the referenced order number in parentheses.
                titleView.setText(titleView.getText() + "(" + refNum + ")");
                accountRow.setVisibility(View.GONE);
            }
            orderTypeView.setVisibility(View.GONE);

            StockInfo info = AppData.getStockInfo(exchangeId + stockCode);
            // With setNominalPrice, or nothing cached, the display is cleared and a search is
            // started. Otherwise the cached info fills the ticket at once.
            if (setNominalPrice || info == null) {
                resetStockInfo();
            } else {
                loadStockFromCode();
            }
            titleView.setTextColor(Color.rgb(255, 255, 255));
        }

        // Portfolio sources call the sell side "liquidate". The same rule is repeated below and in
        // updateBidAskUi so it survives other title changes.
        if (sourceType.equals(SRC_PORTFOLIO) || sourceType.equals(SRC_LAND_PORTFOLIO)) {
            if (bidAskSide.equals("B"))
                titleView.setText(resources.getText(R.string.OrdTicket_Bid));
            else
                titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
        }

        // A positive QTY extra is shown as a long and protected from the one-lot default.
        // Otherwise one lot step up from 0 is used, with the lot size stockInfo holds at this
        // moment.
        if (initialQtyLong > 0) {
            qtyEdit.setText(Util.formatLong(initialQtyLong));
            qtyFormatted = true;
        } else {
            int qty = Util.stepQtyUp(0, stockInfo.getLotSize());
            qtyEdit.setText(Util.formatQty(qty));
        }
        // With setNominalPrice the price shows the nominal price stockInfo holds now, and
        // applyStockInfo sets it again when fresh info arrives. Otherwise the PRICE extra is
        // shown, or formatted zero.
        String priceString = "";
        if (setNominalPrice) {
            priceString = Util.formatPrice(stockInfo.getNominalPrice());
        } else {
            if (nominalPrice == 0) {
                priceString = Util.formatPrice(0.0);
            } else {
                priceString = Util.formatPrice(nominalPrice);
            }
        }

        priceEdit.setText(priceString);

        if (allowAction.equals("R"))
            resetButton.setText(R.string.OrdTicket_Reset);
        else if (allowAction.equals("C"))
            resetButton.setText(R.string.OrdTicket_Close);
        // The order type row appears only when no queue type was passed.
        if (queueType.equals("")) {
            orderTypeRow.setVisibility(View.VISIBLE);
        } else {
            orderTypeRow.setVisibility(View.GONE);
        }

        // Reset sends the pending quote-dual broadcast first, then closes the ticket and the
        // keypad.
        resetButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (quoteDualPending) {
                    Intent intent = new Intent("isQuoteDual");
                    // directly go back to mainForm after a trade request
                    activity.sendBroadcast(intent);
                    quoteDualPending = false;
                }
                dismissTicket();
                keypadPopupCurrent.dismiss();
            }
        });

        buyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setBidAsk("B");
            }
        });

        sellButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setBidAsk("A");
            }
        });

        // The order button restyles the ticket, closes the keypad and validates. It does nothing
        // while a confirm dialog is already open. Otherwise a direct-trade check runs with price 0
        // for market orders, and either an information dialog or the confirm flow follows.
        bidAskButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                updateBidAskUi();
                if (keypadPopupCurrent.isShowing()) {
                    keypadPopupCurrent.dismiss();
                    ticketPopup.update(0, popupOffset, -1, -1);
                }

                if (!validateOrder()) {
                    return;
                }

                if (newOrderConfirmDialog != null && newOrderConfirmDialog.isShowing()) {
                    return;
                }
                double price = getPriceValue();
                String side = bidAskSide.equals("B") ? "B" : "S";
                String stockCode = BidAskGlobalTicketForQuoteFM.this.stockCode;
                String accId = accountOverride == null ? AppData.selectedAccount : accountOverride;
                int qty = getQtyValue();

                if (isMarketOrder()) {
                    price = 0;
                }
                // The check always uses order type "L" and the override account when set.
                if (Util.isDirectTrade(exchangeId, side, stockCode, price, accId, "L")) {
                    showDirectTradeDialog();
                } else {
                    submitOrder(qty);
                }
            }
        });
        // Closing the ticket popup by any route also closes the keypad.
        ticketPopup.setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                if (keypadPopupCurrent != null && keypadPopupCurrent.isShowing()) {
                    keypadPopupCurrent.dismiss();
                }
            }
        });

        // Same back-key handling as rootView's, so back works while the price field holds focus.
        priceEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction()
                        == KeyEvent.ACTION_DOWN
                        && keyCode
                        == KeyEvent.KEYCODE_BACK) {
                    if (keypadPopupCurrent != null && keypadPopupCurrent.isShowing()) {
                        keypadPopupCurrent.dismiss();
                        ticketPopup.update(0, 0, -1, -1);
                        rootView.requestFocus();
                    } else {
                        dismissTicket();
                    }
                }
                return false;
            }
        });

        // A click binds the spinner to price and opens the keypad in price mode if it is not
        // already showing.
        priceEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                keyboardRow.setVisibility(View.VISIBLE);
                bindKeypadSpinner(keyTitleView, keySpinner, priceEdit);

                if (!keypadPopupCurrent.isShowing()) {
                    updateBidAskUi();
                    toggleKeyboardMode(false);
                    keypadPopupCurrent.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }

        });
        // The input type is set to TYPE_NULL only while the field handles the touch itself, so the
        // cursor still moves but the system keyboard stays hidden. The touch is consumed, and
        // requestFocus triggers the focus listener, which opens the custom keypad.
        priceEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboardRow.setVisibility(View.VISIBLE);
                EditText editText = (EditText) v;
                int inType = editText.getInputType();       // Backup the input type
                editText.setInputType(InputType.TYPE_NULL); // Disable soft input
                editText.onTouchEvent(event);               // Call native handler
                editText.setInputType(inType);
                v.requestFocus();
                bindKeypadSpinner(keyTitleView, keySpinner, priceEdit);
                return true; // Consume touch event
            }
        });
        // Same soft-keyboard suppression for the quantity field, with the spinner bound to
        // quantity.
        qtyEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyboardRow.setVisibility(View.VISIBLE);
                EditText editText = (EditText) v;
                int inType = editText.getInputType();       // Backup the input type
                editText.setInputType(InputType.TYPE_NULL); // Disable soft input
                editText.onTouchEvent(event);               // Call native handler
                editText.setInputType(inType);
                v.requestFocus();
                bindKeypadSpinner(keyTitleView, keySpinner, qtyEdit);
                return true; // Consume touch event
            }
        });
        qtyEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction()
                        == KeyEvent.ACTION_DOWN
                        && keyCode
                        == KeyEvent.KEYCODE_BACK) {
                    if (keypadPopupCurrent != null && keypadPopupCurrent.isShowing()) {
                        keypadPopupCurrent.dismiss();
                        ticketPopup.update(0, 0, -1, -1);
                        rootView.requestFocus();
                    } else {
                        dismissTicket();
                    }
                }
                return false;
            }
        });


        // Typing a non-zero price while the quantity is 0 or empty fills the quantity with one
        // lot. getQtyValue also rewrites an empty quantity to "0" here.
        priceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (getQtyValue() == 0) {
                    if (!"".equals(s.toString()) && !"0".equals(s.toString())) {
                        int qty = Util.stepQtyUp(0, stockInfo.getLotSize());
                        qtyEdit.setText(Util.formatQty(qty));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Focusing the price binds the spinner, selects or ends the text according to
        // KeypadSettings, hides the mode tabs and shows the keypad if needed.
        priceEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    keyboardRow.setVisibility(View.VISIBLE);
                    bindKeypadSpinner(keyTitleView, keySpinner, priceEdit);
                    selectInputText();
                    toggleKeyboardMode(false);
                }

                if (focused && !keypadPopupCurrent.isShowing()) {
                    updateBidAskUi();
                    keypadPopupCurrent.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });


        // Focusing the quantity does the same but shows the mode tabs and restores the last tab.
        qtyEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    keyboardRow.setVisibility(View.VISIBLE);
                    bindKeypadSpinner(keyTitleView, keySpinner, qtyEdit);
                    selectInputText();
                    toggleKeyboardMode(true);
                }
                if (focused && !keypadPopupCurrent.isShowing()) {
                    updateBidAskUi();
                    keypadPopupCurrent.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
        qtyEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                keyboardRow.setVisibility(View.VISIBLE);
                bindKeypadSpinner(keyTitleView, keySpinner, qtyEdit);
                if (!keypadPopupCurrent.isShowing()) {
                    updateBidAskUi();
                    toggleKeyboardMode(true);
                    keypadPopupCurrent.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });

        // Currency and lot labels are shown for every source.
        currencyView.setVisibility(View.VISIBLE);
        lotView.setVisibility(View.VISIBLE);

        View stockName = rootView.findViewById(R.id.StockName_row);
        // The quote source hides the stock name row and gives the price row a 25 px top padding in
        // its place.
        if (sourceType.equals(SRC_QUOTE)) {
            stockName.setVisibility(View.GONE);
            View statRow = rootView.findViewById(R.id.stockPrice_row);
            statRow.setPadding(statRow.getPaddingLeft(), 25, statRow.getPaddingRight(), statRow.getPaddingBottom());
        } else {
            stockName.setVisibility(View.VISIBLE);
        }

        if (sourceType.equals(SRC_PORTFOLIO) || sourceType.equals(SRC_LAND_PORTFOLIO)) {
            if (bidAskSide.equals("B"))
                titleView.setText(resources.getText(R.string.OrdTicket_Bid));
            else
                titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
        }

        // The fixed order type row and the landscape label start hidden; the branch below picks
        // which order type display appears.
        View orderType1 = rootView.findViewById(R.id.OrderType_Row1);
        orderType1.setVisibility(View.GONE);
        orderTypeLandView.setVisibility(View.GONE);

        View orderTypeView = rootView.findViewById(R.id.TableRow_OrdType);
        // The modify source shows the queue type as fixed text. Landscape
        // sources show it in the land view; others show the selectable row.
        if (sourceType.equals(SRC_MODIFY)) {
            orderType1.setVisibility(View.VISIBLE);
            orderTypeView.setVisibility(View.GONE);
            TextView orderTypeValue = (TextView) rootView.findViewById(R.id.TextView_OrderTypeValue);
            OrderTypeStruct data = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
            orderTypeValue.setText(data.getOrderTypeStringId());

        } else {
            if (sourceType.equals(SRC_LAND_QUOTE) || sourceType.equals(SRC_LAND_PORTFOLIO)) {
                orderTypeLandView.setVisibility(View.VISIBLE);
                OrderTypeStruct data = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
                orderTypeLandView.setText(data.getOrderTypeStringId());
            } else {
                orderTypeView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds and sends a limit NewOrderRequest. The account comes from the override or selected
     * account for portfolio tickets, else from the account field. Client id and account type come
     * from TradeService, falling back to the account id and "C". The request starts with the
     * consideration warning set to "Y".
     */
    private void submitNewOrder() {
        String bidAsk = bidAskSide.equals("B") ? "B" : "S";

        NewOrderRequest request = new NewOrderRequest();
        request.setSessionId(AppData.sessionParams.get("sessionId"));
        String accId = accountIdView.getText().toString();
        if (sourceType != null && sourceType.equals(SRC_PORTFOLIO)) {
            if (!Util.isEmpty(accountOverride)) {
                accId = accountOverride;
            } else {
                accId = AppData.selectedAccount;
            }
        } else {
            accId = accountIdView.getText().toString();
        }
        request.setAccId(accId);
        String accType = "C";

        // With no matching Account the account id also serves as client id.
        Account account = TradeService.findAccount(accId);
        if (account != null) {
            request.setClientId(account.getClientId());
            accType = account.getAccType();

        } else {
            // dummy account is used in case there's no account list
            request.setClientId(accId);
        }

        request.setAccType(accType);
        request.setOrderSide(bidAsk);
        request.setOrderType("L");
        request.setPrice(getPriceValue());
        request.setQty(getQtyValue());
        // The DTDC stock shown, else the stock of stockInfo.
        String code = isDtdcMode ? stockCode : stockInfo.getStockCode();
        String secId = Util.makeSecId(exchangeId, code);
        // When Util.makeSecId returns empty, the shown stock code text is sent instead.
        request.setSecId(secId.equals("") ? stockCodeView.getText().toString() : secId);
        request.setExchangeId(exchangeId);
        request.setConsiderationWarning("Y");
        // A hidden settlement row sends an empty currency.
        request.setSettleCcy(isSettlementCcyHidden ? "" : settlementCcyView.getText().toString());

        // Sending and recording happen under one lock; a reply handled on another thread blocks in
        // its remove until the put is done, so it finds the request.
        synchronized (requestLock) {

            MessageRouter.send(request);

            pendingRequests.put(request.getMsgRef(), request);
        }
    }

    /**
     * Clears the stock display and the quantity, then replaces the subscription with exchangeId
     * plus stockCode. The basic fields are requested only when the cache lookup misses.
     */
    private void resetStockInfo() {
        stockNameView.setText("");
        stockCodeView.setText("");
        currencyView.setText("");
        lotView.setText("");
        qtyEdit.setText("");
        resetStockSearch(stockKeys, stockFields);
        String exchange = exchangeId;
        String code = stockCode;
        String stockCode = exchange + code;
        stockKeys.clear();
        stockKeys.add(stockCode);
        stockFields.clear();
        StockInfo info = AppData.getStockInfo(exchange + stockCode);
        if (info == null) {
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
     * Picks price only when price is focused and quantity is not, else quantity. With
     * selectAllOnFocus the whole text is selected; otherwise the cursor goes to the end.
     */
    private void selectInputText() {
        if (KeypadSettings.selectAllOnFocus) {
            EditText priceOrQuantity;
            if ((qtyEdit == null || !qtyEdit.isFocused()) && (priceEdit != null && priceEdit.isFocused())) {
                priceOrQuantity = priceEdit;
            } else {
                priceOrQuantity = qtyEdit;
            }
            priceOrQuantity.selectAll();
        } else {
            EditText priceOrQuantity;
            if ((qtyEdit == null || !qtyEdit.isFocused()) && (priceEdit != null && priceEdit.isFocused())) {
                priceOrQuantity = priceEdit;
            } else {
                priceOrQuantity = qtyEdit;
            }
            int length = priceOrQuantity.getText().toString().length();
            priceOrQuantity.setSelection(length);
        }
    }

    SettlementCcyPicker settlementCcyPicker;
    AccountPicker accountPicker;
    private AlertDialog considerationDialog;

    /**
     * Shows the consideration warning and re-enables the order button first. Only one such dialog
     * exists at a time. The dialog cannot be cancelled, so the user must choose to continue or
     * stop.
     */
    private void showConsiderationWarning(double consideration, final double warningValue, final MsgBase request) {
        this.setConfirmEnabled(true);
        dismissProgress();

        if (considerationDialog != null && considerationDialog.isShowing()) {
            return;
        }

        Context context = fragment.getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.consideration_warning,
                (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        considerationDialog = builder.create();
        considerationDialog.setCancelable(false);

        Resources res = fragment.getActivity().getResources();
        ((TextView) layout.findViewById(R.id.Consideration_Warning)).setText(Util.formatMoney(consideration));
        ((TextView) layout.findViewById(R.id.Consideraction_Order)).setText(Util.formatMoney(warningValue));

        considerationDialog.setButton(AlertDialog.BUTTON_POSITIVE, res
                .getText(R.string.consideration_continue_yes), new android.content.DialogInterface.OnClickListener() {
            // Continuing resends the same request object, now carrying warning "N", records it
            // again as pending and disables the button until a reply arrives.
            public void onClick(DialogInterface dialog, int whichButton) {

                showProgress(fragment.getActivity());
                transferFlag = "0";
                setConfirmEnabled(false);
                synchronized (requestLock) {
                    MessageRouter.send(request);
                    pendingRequests.put(request.getMsgRef(), request);
                }

            }
        });

        considerationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res
                .getText(R.string.consideration_continue_no), new android.content.DialogInterface.OnClickListener() {
            // Stopping leaves the request out of pendingRequests and re-enables the button.
            public void onClick(DialogInterface dialog, int whichButton) {
                setConfirmEnabled(true);
            }
        });

        considerationDialog.show();
    }

    /**
     * Informs the user with a confirm button that does nothing. No order is sent on this path.
     */
    private void showDirectTradeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        final Resources res = rootView.getResources();

        builder.setMessage(res.getString(R.string.direct_trade_msg)).setCancelable(false);
        builder.setPositiveButton(res.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets the title to the field's hint and makes a spinner choice write its value into the
     * target with the cursor at the end. Tapping the title rebuilds the list from the target's
     * current text before opening it. Each call replaces the previous listeners.
     */
    private void bindKeypadSpinner(TextView tvTitle, final Spinner spinner, final EditText target) {
        tvTitle.setText(getHintText(target));
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                String value = parent.getItemAtPosition(index).toString();
                target.setText(value);
                target.setSelection(value.length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        tvTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                populateSpinner(spinner, target);
                spinner.performClick();
            }
        });

    }

    private AlertDialog newOrderConfirmDialog;
    /**
     * Guards pendingRequests between the send-and-record steps and the reply handlers' removals.
     */
    private Object requestLock = new Object();

    /**
     * Keyed by message reference. Reply handlers remove their entry, and resends after a warning
     * or approval put it back.
     */
    private HashMap<String, MsgBase> pendingRequests = new HashMap<String, MsgBase>();

    /**
     * Asks whether to send the order for CC approval. Codes 20008 and 20024 get their own titles
     * with the code in parentheses; any other code leaves the title blank. Only one dialog is
     * shown at a time.
     */
    private void showApprovalDialog(final MsgBase request, String returnCode) {
        dismissProgress();

        if (approvalDialog != null && approvalDialog.isShowing()) {
            return;
        }

        final Context context = fragment.getActivity();
        final Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = " ";

        if (returnCode.equals("20008")) {
            title = res.getString(R.string.approval_dialog_title_08)
                    + "(" + returnCode + ")";
        } else if (returnCode.equals("20024")) {
            title = res.getString(R.string.approval_dialog_title_24)
                    + "(" + returnCode + ")";
        }
        builder.setTitle(title);
        builder.setMessage(R.string.approval_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.approval_dialog_toCC,
                        new DialogInterface.OnClickListener() {
                            // Choosing CC resends the request, which now carries toCC "Y", records
                            // it as pending and shows progress.
                            public void onClick(DialogInterface dialog, int id) {
                                synchronized (requestLock) {
                                    MessageRouter.send(request);
                                    ccPending = false;
                                    pendingRequests.put(request.getMsgRef(), request);
                                }
                                showProgress(context);
                                setConfirmEnabled(true);
                            }
                        })
                .setNegativeButton(R.string.approval_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ccPending = false;
                                setConfirmEnabled(true);
                            }
                        });
        approvalDialog = builder.create();
        approvalDialog.show();
    }

    /**
     * Uses the application context so the toast can outlive the ticket's windows.
     */
    private void showToast(String msg) {
        Toast msgToast = Toast.makeText(MQS.appContext,
                msg, Toast.LENGTH_LONG);
        msgToast.setMargin(0, 0.3f);
        msgToast.show();
    }

    /**
     * Restyles title, background and button for the current side. The modify source always labels
     * the button "confirm".
     */
    private void updateBidAskUi() {
        Resources res = rootView.getResources();
        // Only new orders take their title from the side; modify tickets keep the title with the
        // order number set in initViews.
        if ("N".equals(orderAction)) {
            if (bidAskSide.equals("B")) {
                titleView.setText(R.string.OrdTicket_Bid);
            } else if (bidAskSide.equals("A")) {
                titleView.setText(R.string.OrdTicket_Ask);
            }
        }

        if (bidAskSide.equals("B")) {
            this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
            this.titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
            this.bidAskButton.setBackgroundResource(R.drawable.bidbutton);
            this.bidAskButton.setText(R.string.OrdTicket_Bid);
        } else if (bidAskSide.equals("A")) {
            this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
            this.titleLayout.setBackgroundResource(R.drawable.askheaderbg);
            this.bidAskButton.setBackgroundResource(R.drawable.askbutton);
            this.bidAskButton.setText(R.string.OrdTicket_Ask);
        }
        if (sourceType.equals(SRC_PORTFOLIO) || sourceType.equals(SRC_LAND_PORTFOLIO)) {
            if (bidAskSide.equals("B"))
                titleView.setText(res.getText(R.string.OrdTicket_Bid));
            else
                titleView.setText(res.getText(R.string.portfolio_liquidate).toString().trim());
        }

        // Modify tickets always label the button confirm, whatever side styling was applied.
        if (sourceType.equals(SRC_MODIFY)) {
            bidAskButton.setText(R.string.confirm);
        }

        bidAskButton.invalidate();
        bidAskButton.setHeight(buttonHeight);
        bidAskButton.invalidate();

    }

    /**
     * Clears both quantity tables so refreshQtyKeypad can rebuild them without adding duplicate
     * rows.
     */
    public void clearKeypadViews() {
        if (this.buyTable.getChildCount() > 0) {
            this.buyTable.removeAllViews();
        }

        if (this.sellTable.getChildCount() > 0) {
            this.sellTable.removeAllViews();
        }
    }

    /**
     * Unregisters only when it actually closes a showing popup, so calling it again is harmless.
     */
    public void dismissTicket() {
        if (ticketPopup != null && ticketPopup.isShowing()) {
            ticketPopup.dismiss();
            MessageRouter.unregister("newOrder", this);
            MessageRouter.unregister("modOrder", this);
        }
    }

    ProgressDialog progressDialog = null;

    /**
     * Closes only the dialog most recently created by showProgress.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A new order goes straight to the confirm dialog. A modify first needs a changed price or
     * quantity, and any other action does nothing.
     */
    public void submitOrder(int qty) {
        if (!orderAction.equals("N")) {
            if (!orderAction.equals("M")) {
                return;
            }
            if (!hasChanged()) {
                showToast(resources.getText(R.string.modOrd_no_change).toString());
                return;
            }
        }
        this.showConfirmDialog(null);
    }

    /**
     * URL-decodes the list as UTF-8, keeping the raw text if that fails, splits it on commas and
     * sorts it as strings. Fixed-width year-month-day values therefore come out earliest first. A
     * null input returns null.
     */
    String[] splitGoodTillDates(String rawStr) {
        if (rawStr == null) {
            return null;
        }
        String goodTillStr = rawStr;
        try {
            goodTillStr = URLDecoder.decode(rawStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String arr[] = goodTillStr.split(",");
        Arrays.sort(arr, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        return arr;
    }

    /**
     * May be called off the handler's thread. Queuing the response and posting a message moves its
     * handling onto tradeResponseHandler's looper.
     */
    @Override
    public void onTradeResponse(TradeResponse resp) {
        AppLog.d("GlobalTicketForQuote", "handleTradeResponse is called");
        tradeResponseQueue.offer(resp);
        tradeResponseHandler.sendMessage(tradeResponseHandler.obtainMessage());
    }


    /**
     * Rebuilds the qty keypad rows showing the buyable and sellable quantities
     * for each fraction of the purchase power and the sellable holding.
     */
    public void refreshQtyKeypad() {
        clearKeypadViews();

        StockInfo stockInfo = AppData.getStockInfo(exchangeId + stockCode);
        Activity act = fragment.getActivity();
        Account account = null;
        int multiplier = 1;

        // Uses the selected account, else the default, looked up with type "ALL".
        String defaultAccount = AppData.selectedAccount;
        String defaultAccountId = defaultAccount == null ? AppData.defaultAccount : defaultAccount;
        account = TradeService.findAccountByType(defaultAccountId, "ALL");
        // The purchase power label carries a fixed "HKD" prefix, with "---" when no account is
        // found.
        purchasePowerView.setText(account == null ? "HKD ---"
                : "HKD " + Util.formatAmount(account.getPurchasePower()));

        int lotSize = 0;
        double purchasePower = 0.00d;
        double price = 0d, rate = 0d;
        long qty = 0;
        // With no account or no cached stock, the sell label shows "---" and price, lot and rate
        // stay 0, so every row below shows "0".
        if (account == null || stockInfo == null) {
            sellAllView.setText(act.getResources().getString(R.string.keyboard_shares, "---"));
        } else {
            // A negative purchase power is treated as 0.
            purchasePower = account.getPurchasePower() < 0d ? 0d : account.getPurchasePower();
            price = getPriceValue();
            lotSize = Integer.parseInt(stockInfo.getLotSizeText());
            // The sellable quantity comes from the first portfolio entry with the same account and
            // full stock code; when none matches it stays 0.
            for (Portfolio p : TradeService.getPortfolios()) {
                if (!account.getAccId().equals(p.getAccId())) {
                    continue;
                }
                if (stockInfo.getFullCode().equals(p.getExchangeId() + p.getSecId())) {
                    qty = p.getSellableQty();
                    break;
                }
            }
            String stockCurrency = stockInfo.getCurrency();
            // JPY prices are multiplied by 1000 in the buy formula.
            if (stockCurrency.equals("JPY")) {
                multiplier = 1000;
            }
            rate = TradeService.getExchangeRate(stockCurrency);

            sellAllView.setText(act.getResources().getString(R.string.keyboard_shares, Util.formatLong(qty)));
        }

        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, // width
                TableLayout.LayoutParams.WRAP_CONTENT // height
        );
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // width
                LinearLayout.LayoutParams.WRAP_CONTENT // height
        );
        tvParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams tvValueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // width
                LinearLayout.LayoutParams.WRAP_CONTENT // height
        );
        tvValueParams.gravity = Gravity.CENTER_VERTICAL;

        // qtyFractions, buyAbleItems and sellAbleItems share indexes (all, ¾, ½, ¼), so their
        // lengths must match. Index 0 shows only the label; the other indexes also add a unit
        // text.
        for (int i = 0; i < qtyFractions.length; i++) {
            double fraction = qtyFractions[i];
            // for buy
            LinearLayout tableRow = new LinearLayout(act);
            TextView tvLabel = new TextView(act);
            tvLabel.setTextColor(act.getResources().getColor(R.color.white));
            tvLabel.setTextSize(16);
            if (i == 0) {
                tvLabel.setText(buyAbleItems[i]);
                tableRow.addView(tvLabel);
            } else {
                tvLabel.setText(Html.fromHtml("<font><big><big>" + buyAbleItems[i] + "</big></big></font>"));
                tableRow.addView(tvLabel);

                TextView tvUnit = new TextView(act);
                tvUnit.setTextColor(act.getResources().getColor(R.color.white));
                tvUnit.setTextSize(16);
                tvUnit.setText("\b" + act.getString(R.string.buy_able_unit));

                tableRow.addView(tvUnit, tvParams);

            }


            TransTextView tvValue = new TransTextView(act, null);
            tvValue.setTextColor(act.getResources().getColor(R.color.white));
            tvValue.setTextSize(Util.scaledTextSize(act, 16));
            tvValue.setLocation("right|center_vertical");


            String buyString = "0";
            // Rows show "0" unless price, lot and rate are all non-zero. Example: purchase power
            // 100000 at fraction 0.5 gives 50000; 50000 / (10 × 100 × 1 × 1) = 50 lots, shown as
            // 5000 shares.
            if (price != 0 && lotSize != 0 && rate != 0) {
                double totalAmt = purchasePower * fraction;
                double maxBuy = Math.floor(totalAmt / (price * lotSize * multiplier * rate)) * lotSize;
                buyString = Util.formatShares(maxBuy);
            }
            tvValue.setText(act.getResources().getString(R.string.keyboard_shares, buyString));

            tableRow.addView(tvValue, tvValueParams);

            tableRow.setPadding(Util.dpToPx(act, 12), Util.dpToPx(act, 6), Util.dpToPx(act, 12), Util.dpToPx(act, 4));
            tableRow.setBackground(act.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));

            final String fString = buyString;

            // Tapping a row writes its figure into the quantity field and closes the keypad.
            tableRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    qtyEdit.setText(fString);
                    qtyEdit.setSelection(fString.length());
                    dismissKeypad();
                }
            });

            buyTable.addView(tableRow, tableParams);


            // for sell
            tableRow = new LinearLayout(act);
            TextView tvSLabel = new TextView(act);
            tvSLabel.setTextColor(act.getResources().getColor(R.color.white));
            tvSLabel.setTextSize(16);
            if (i == 0) {
                tvSLabel.setText(sellAbleItems[i]);
                tableRow.addView(tvSLabel);
            } else {
                tvSLabel.setText(Html.fromHtml("<font><big><big>" + sellAbleItems[i] + "</big></big></font>"));
                tableRow.addView(tvSLabel);

                TextView tvUnit = new TextView(act);
                tvUnit.setTextColor(act.getResources().getColor(R.color.white));
                tvUnit.setTextSize(16);
                tvUnit.setText("\b" + act.getString(R.string.sell_able_unit));

                tableRow.addView(tvUnit, tvParams);

            }

            TransTextView tvSValue = new TransTextView(act, null);
            tvSValue.setTextColor(act.getResources().getColor(R.color.white));
            tvSValue.setTextSize(Util.scaledTextSize(act, 16));
            tvSValue.setLocation("right|center_vertical");
            // Rounds down to whole lots. For example, holding 1000 at fraction 0.25 with lot 100:
            // 250 / 100 = 2.5, floored to 2, giving 200. A lot size of 0 shows "0".
            double sellAbleQty = Math.floor(qty * fraction / lotSize) * lotSize;
            String sellAbleString = "0";
            if (lotSize != 0) {
                sellAbleString = Util.formatShares(sellAbleQty);
            }
            tvSValue.setText(act.getResources().getString(R.string.keyboard_shares, sellAbleString));

            tableRow.addView(tvSValue, tvValueParams);
            tableRow.setPadding(Util.dpToPx(act, 12), Util.dpToPx(act, 6), Util.dpToPx(act, 12), Util.dpToPx(act, 4));
            tableRow.setBackground(act.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));

            final String finalSellAbleString = sellAbleString;
            tableRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    qtyEdit.setText(finalSellAbleString);
                    qtyEdit.setSelection(finalSellAbleString
                            .length());
                    dismissKeypad();
                }
            });

            sellTable.addView(tableRow, tableParams);
        }
        // Only the table for the current side stays visible.
        setBuySellVisibility(this.bidAskSide);
    }

    /**
     * Loads arguments received in intent to initiate values within
     * this current instance of ticket.
     *
     * @param intent holds the ticket arguments
     */
    public void loadArguments(Intent intent) {

        Bundle args = intent.getExtras();
        // Missing extras fall back to side "B", an empty code, action "N", reset button "R" and
        // source SRC_QUOTE.
        bidAskSide = args.containsKey("BID_ASK") ? args.getString("BID_ASK")
                : "B";
        if (args.containsKey("STOCK_CODE")) {
            stockCode = args.getString("STOCK_CODE");
        } else {
            stockCode = "";
        }

        // The quote-dual flag is set only for the exact value "Y".
        quoteDualPending = (args.containsKey("IS_QUOTE_DUAL") && args.getString("IS_QUOTE_DUAL").equals("Y"))
                ? true : false;

        if (args.containsKey("GTD")) {
            goodTillDate = args.getString("GTD");
        } else {
            goodTillDate = "";
        }

        // QTY defaults to 0; initialQty takes the same value for hasChanged.
        initialQtyLong = args.containsKey("QTY") ? args.getLong("QTY") : 0;
        initialQty = initialQtyLong;
        setNominalPrice = args.containsKey("SET_NOMINAL_PRICE") ? args
                .getBoolean("SET_NOMINAL_PRICE") : false;

        newsContent = args.containsKey("NEWS_CONTENT") ? args
                .getBoolean("NEWS_CONTENT") : false;

        // PRICE is ignored when SET_NOMINAL_PRICE is true, so hasChanged then compares against 0.
        nominalPrice = !setNominalPrice && args.containsKey("PRICE") ? args
                .getDouble("PRICE") : 0;

        initialPrice = nominalPrice;

        allowAction = args.containsKey("ALLOW_ACTION") ? args
                .getString("ALLOW_ACTION") : "R";
        queueType = args.containsKey("QUEUE_TYPE") ? args.getString("QUEUE_TYPE") : "";

        orderAction = args.containsKey("ORDER_ACTION") ? args
                .getString("ORDER_ACTION") : "N";
        if (args.containsKey("REF_NO")) {
            refNum = args.getString("REF_NO");
        } else {
            refNum = "";
        }

        // The source defaults to the quote ticket.
        sourceType = args.containsKey("SRC") ? args.getString("SRC") : SRC_QUOTE;
        // The instance is reused for the next ticket, which starts without the last one's state.
        dtdcStockCode = "";
        isDtdcMode = false;
        waitingForStockInfo = false;
        qtyFormatted = false;
        nominalPriceApplied = false;
        if (args.containsKey("DTDC_STOCK")) {
            dtdcStockCode = args.getString("DTDC_STOCK");
        }

        // Views are built last because initViews and initKeyboard read every field set above.
        initViews();
        initKeyboard();
    }

    /**
     * Sends the new price and qty of order refNum; the "modOrder" reply goes to
     * handleModifyResponse.
     */
    protected void onModifyConfirm() {
        ModifyOrderRequest request = new ModifyOrderRequest();
        request.setSessionId(AppData.sessionParams.get("sessionId"));
        // The server finds the order by refNum; only price and quantity are sent as new values.
        request.setOrigOrderId(refNum);
        request.setPrice(getPriceValue());
        request.setQty(getQtyValue());
        request.setConsiderationWarning("Y");
        synchronized (requestLock) {
            MessageRouter.send(request);
            pendingRequests.put(request.getMsgRef(), request);
        }
    }

    /**
     * As for a new order, "-100" and a CC offer ask the user first. Success closes the ticket with
     * a toast; a failure shows the server's message.
     */
    private void handleModifyResponse(ModifyOrderResponse response) {
        MsgBase origRequest;
        synchronized (requestLock) {
            // Removal matches by message reference, so a resend after a warning or approval is
            // matched again.
            origRequest = pendingRequests.remove(response.getMsgRef());
        }
        dismissProgress();
        Resources res = rootView.getResources();
        if (response.getReturnCode().equals("-100")) {
            handleConsiderationCheck(response.getExRate(), response.getConsiderationAmount(), origRequest);
        } else if ("Y".equals(response.getCcAvailable())) {
            handleCcAvailable(origRequest, response.getReturnCode());
        } else if (ResponseChecker.isSuccess(response)) {
            dismissTicket();
            showToast(res.getString(R.string.modOrd_change_success));
        } else {
            returnCode = response.getReturnCode();
            String msg = response.getReturnMsg();
            if (msg.equals("")) {
                msg = ReturnMessages.getMessage(response.getMsgType(), returnCode, res, msg);
            }
            // The alert gets the return code where handleNewOrderResponse passes the message text.
            ErrorAlert.show(rootView.getContext(), res.getString(R.string.modOrd_change_fail),
                    res.getText(R.string.confirm), returnCode, msg, this, "onAlertConfirm");
            setConfirmEnabled(true);
        }
    }

    /**
     * Messages are ignored once the ticket is closed, and only "newOrder" and "modOrder" types (any case) are
     * handled.
     */
    @Override
    public void onMessage(MsgBase response) {
        if (!ticketPopup.isShowing()) {
            return;
        }
        if (response.getMsgType().equalsIgnoreCase("newOrder")) {
            // The cast relies on the message type matching the class, so a "newOrder" reply must
            // be a NewOrderResponse.
            handleNewOrderResponse((NewOrderResponse) response);
        } else if (response.getMsgType().equalsIgnoreCase("modOrder")) {
            handleModifyResponse((ModifyOrderResponse) response);
        }
    }

    public void setConfirmEnabled(boolean enabled) {

        // Touches only the order button; the keypad and fields stay usable.
        bidAskButton.setEnabled(enabled);

    }

    /**
     * Negative prices are ignored. A market order clears and disables the price field; otherwise
     * the formatted price is shown and the field enabled.
     */
    public void setPriceFromNominal(double price) {
        if (price >= 0) {
            if (isMarketOrder()) {
                priceEdit.setText("");
                priceEdit.setEnabled(false);
            } else {
                priceEdit.setText(Util.formatPrice(price));
                priceEdit.setEnabled(true);
            }
        }
    }

    /**
     * ErrorAlert receives this object and the string "onAlertConfirm" (see
     * handleNewOrderResponse), so this name must stay in step with that string. The order button
     * is re-enabled, and an event type of "-3" sends the user back to the login screen.
     */
    public void onAlertConfirm(String eventType) {
        bidAskButton.setEnabled(true);
        if (eventType.equals("-3")) { /* return code = -3, return to login screen */
            LoginHelper.logout();
        }
    }

    /**
     * Chooses the settlement currency for the override or selected account. A single-entry list
     * wins whatever the stock's currency; otherwise the stock's currency is used if listed, else
     * the "———" placeholder that validateOrder rejects. The map needs an entry for that account.
     */
    public void updateSettlementCcy(String currency) {
        String accId = Util.isEmpty(accountOverride) ? AppData.selectedAccount : accountOverride;
        ArrayList<String> ccyList = AppData.settlementCcyMap.get(accId);
        if (ccyList.size() == 1) {
            settlementCcyView.setText(ccyList.get(0));
        } else if (ccyList.contains(currency)) {
            String selected = ccyList.get(ccyList.indexOf(currency));
            settlementCcyView.setText(selected);
        } else {
            settlementCcyView.setText("———");
        }
    }

    /**
     * rootView is taken from the ticket popup, so every later findViewById searches that popup's
     * layout.
     */
    public void bindPopups(Activity activity, PopupWindow inPopup, PopupWindow inKeypad) {
        this.activity = activity;
        this.ticketPopup = inPopup;
        this.keypadPopupCurrent = inKeypad;
        this.rootView = inPopup.getContentView();
    }

    /**
     * Builds the new or modify confirm dialog from the current fields and stockInfo. Its confirm
     * button sends the order. While it is showing, further calls and order button presses do
     * nothing.
     */
    public void showConfirmDialog(String[] chargeData) {
        dismissProgress();
        if (newOrderConfirmDialog != null && newOrderConfirmDialog.isShowing()) {
            return;
        }

        Context context = fragment.getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout;

        double price = getPriceValue();
        int qty = getQtyValue();
        String currency = stockInfo.getCurrency();
        // Order amount is quantity times price; for example, 2000 × 1.5 = 3000. It is shown with
        // the currency on new orders only.
        double orderAmt = qty * price;

        if (orderAction.equals("N")) {
            layout = inflater.inflate(R.layout.orderconfirm,
                    (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));


            View refRow = layout.findViewById(R.id.tr_refval);
            refRow.setVisibility(View.GONE);


        } else {
            layout = inflater.inflate(R.layout.modify_order_confirm,
                    (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
        }

        if (bidAskSide.equals("B")) {
            layout.setBackgroundResource(R.drawable.bidconfirmbg);
            isBuySide = true;
        } else if (bidAskSide.equals("A")) {
            layout.setBackgroundResource(R.drawable.askconfirmbg);
            isBuySide = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        newOrderConfirmDialog = builder.create();
        if (orderAction.equals("N")) {
            newOrderConfirmDialog.setTitle(rootView.getResources().getText(
                    R.string.order_confirm));
        } else {
            if (isBuySide)
                newOrderConfirmDialog.setTitle(rootView.getResources().getText(
                        R.string.dialog_modify_buy_title));
            else
                newOrderConfirmDialog.setTitle(rootView.getResources().getText(
                        R.string.dialog_modify_sell_title));
        }


        // Three decimals with grouping: 1234.5 becomes "1,234.500".
        DecimalFormat decFormat = new DecimalFormat("#,###,##0.000");
        String priceString = decFormat.format(price);

        boolean isMarketOrder = isMarketOrder();
        if (orderAction.equals("M")) {
            ((TextView) layout.findViewById(R.id.Ref_num)).setText(refNum);
            TextView actionValue = ((TextView) layout.findViewById(R.id.Action_Val));
            OrderTypeStruct queueTypeData = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
            actionValue.setText(queueTypeData.getOrderTypeStringId());

            // Falls back to stockInfo's code when the code view is empty.
            String stockCode = stockCodeView.getText() != null && !stockCodeView.getText().toString().equals("") ? stockCodeView.getText().toString() : stockInfo.getStockCode();
            ((TextView) layout.findViewById(R.id.StockCode_Val)).setText(stockCode);

            View tr_stockName = layout.findViewById(R.id.tr_stockName);
            tr_stockName.setVisibility(View.VISIBLE);

            TextView stockName = ((TextView) layout.findViewById(R.id.StockName_Val));
            stockName.setLayoutParams(new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, TableRow.LayoutParams.WRAP_CONTENT));
            stockName.setText(null == stockInfo.getStockName() ? stockNameView.getText().toString() : stockInfo.getStockName());

            TextView price_value_view = ((TextView) layout.findViewById(R.id.Price_Val));
            // A market order, or a queue type whose code is "A", shows "-" for price and also
            // clears and disables the price field.
            if (isMarketOrder || queueTypeData.getOrderTypeCode().equals("A")) {
                price_value_view.setText(Util.formatCurrency(stockInfo.getCurrency()) + " - ");
                priceEdit.setText("");
                priceEdit.setEnabled(false);

            } else {
                price_value_view.setText(Util.formatCurrency(stockInfo.getCurrency()) + " " + priceString);
            }
        } else {

            TextView accNO = ((TextView) layout.findViewById(R.id.AccNo_Val));

            String accId;
            // The same account rule as submitNewOrder, so the dialog shows the account that will
            // be sent.
            if (sourceType != null && sourceType.equals(SRC_PORTFOLIO)) {
                if (!Util.isEmpty(accountOverride)) {
                    accId = accountOverride;
                } else {
                    accId = AppData.selectedAccount;
                }
            } else {
                accId = accountIdView.getText().toString();
            }
            accNO.setText(accId + "        ");

            ((TextView) layout.findViewById(R.id.Action_Val)).setText(R.string.order_type_limit);

            TextView bidask = ((TextView) layout.findViewById(R.id.BidAsk_Val));
            if (bidAskSide.equals("B")) {
                bidask.setText(rootView.getResources().getText(
                        R.string.OrdTicket_Bid));
                ((TextView) layout.findViewById(R.id.tv_totalAmt_label)).setText(rootView.getResources().getString(
                        R.string.OrdTicket_Amount_B));
            } else if (bidAskSide.equals("A")) {
                bidask.setText(rootView.getResources().getText(
                        R.string.OrdTicket_Ask));
                ((TextView) layout.findViewById(R.id.tv_totalAmt_label)).setText(rootView.getResources().getString(
                        R.string.OrdTicket_Amount_S));
            }

            ((TextView) layout.findViewById(R.id.StockCode_Val)).setText(stockCodeView.getText());
            View tr_stockName = layout.findViewById(R.id.tr_stockName);
            tr_stockName.setVisibility(View.VISIBLE);


            TextView stockName = ((TextView) layout.findViewById(R.id.StockName_Val));
            stockName.setLayoutParams(new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, TableRow.LayoutParams.WRAP_CONTENT));
            stockName.setText(stockNameView.getText());


            tr_stockName = layout.findViewById(R.id.tr_stockName);
            tr_stockName.setVisibility(View.VISIBLE);


            TextView price_value_view = ((TextView) layout.findViewById(R.id.Price_Val));
            price_value_view.setText(isMarketOrder ? Util.formatCurrency(stockInfo.getCurrency()) + " - " : Util.formatCurrency(stockInfo.getCurrency()) + " " + priceString);
            ((TextView) layout.findViewById(R.id.Goodtilldate)).setText(goodTillDate);
            ((TextView) layout.findViewById(R.id.Amount_Val)).setText(Util.formatCurrency(currency) + " " + Util.formatMoney(orderAmt));

            if (!isSettlementCcyHidden) {
                layout.findViewById(R.id.settlementCcy_row).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.Settlement_Ccy)).setText(settlementCcyView.getText());
            }
        }
        ((TextView) layout.findViewById(R.id.Qty_Val)).setText(Util.formatQty(qty));


        // Modify and landscape quote sources keep whatever goodTillDate was loaded from the GTD extra.
        // Other sources take the first value from the session's "goodTillDates" list.
        if (!sourceType.equals(SRC_MODIFY) && !sourceType.equals(SRC_LAND_QUOTE)) {
            // Takes the earliest value after sorting, or an empty string when the session has
            // none.
            String gtdString = AppData.sessionParams.get("goodTillDates");
            String[] goodTill = splitGoodTillDates(gtdString);
            if (goodTill == null) {
                goodTill = new String[]{""};
            }
            goodTillDate = goodTill[0];
            // Rewrites YYYYMMDD as DD/MM/YYYY; a value shorter than 8 characters is left as it is.
            if (goodTillDate.length() >= 8) {
                String year = goodTillDate.substring(0, 4);
                String month = goodTillDate.substring(4, 6);
                String day = goodTillDate.substring(6);
                goodTillDate = new String(day + "/" + month + "/" + year);
            }
        }
        // The date is known only now: the new-order dialog shows this one.
        if (orderAction.equals("N")) {
            ((TextView) layout.findViewById(R.id.Goodtilldate)).setText(goodTillDate);
        }

        ((TextView) layout.findViewById(R.id.exchange_code)).setText(Util.exchangeName(exchangeId, context));
        // Confirm sends a new order with progress. A modify is checked for changes again, then
        // sent with progress. The order button is disabled after either send; an unchanged modify
        // returns before that.
        newOrderConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, rootView.getResources().getText(
                R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (BidAskGlobalTicketForQuoteFM.this.orderAction.equals("N")) {
                    showProgress(fragment.getActivity());
                    transferFlag = "0";

                    submitNewOrder();
                } else {
                    if (!hasChanged()) {
                        String msg = resources.getText(R.string.modOrd_no_change).toString();
                        showToast(msg);
                        return;
                    }
                    showProgress(fragment.getActivity());

                    onModifyConfirm();
                }
                setConfirmEnabled(false);
            }
        });

        newOrderConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, rootView.getResources().getText(
                R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        newOrderConfirmDialog.show();
    }

    /**
     * Sets the exchange and account override, reuses or creates the ticket popup and sizes it, and
     * picks the keypad for the source. It then reloads everything, or for a repeat quote only
     * updates side and price, and shows the popup if hidden.
     */
    public void showTicket(Intent intent, Activity activity) {
        Bundle bundle = intent.getExtras();
        boolean is_quote = bundle.containsKey("IS_QUOTE");
        String src = (bundle.containsKey("SRC")) ? bundle.getString("SRC") : SRC_QUOTE;
        exchangeId = bundle.containsKey("EXCHANGE_CODE") ? bundle.getString("EXCHANGE_CODE") : "ASHG";
        if (bundle.containsKey("ACCOUNT")) {
            accountOverride = bundle.getString("ACCOUNT");
        } else {
            accountOverride = null;
        }

        // Reset popup height
        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean firstLoad;
        // firstLoad is false only when the ticket is already on screen.
        if (mainPopup != null && mainPopup.isShowing()) {
            firstLoad = false;
        } else {
            firstLoad = true;
            mainPopup = (MQS.isLandscape) ? new PopupWindow(activity.getLayoutInflater()
                    .inflate(R.layout.order_global_ticket_quote_land, null),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) :
                    new PopupWindow(activity.getLayoutInflater()
                            .inflate(R.layout.order_global_ticket_quote, null),
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Default and modify tickets take half the height on displays up to 600 px tall.
        // Landscape tickets take 52%, e.g. (int)(1920 * 0.52) = 998.
        if ((src.equals(SRC_QUOTE) || src.equals(SRC_MODIFY)) && display.getHeight() <= 600) {
            mainPopup.setHeight(display.getHeight() / 2);
        } else {
            if (src.equals(SRC_LAND_PORTFOLIO) || src.equals(SRC_LAND_QUOTE)) {
                mainPopup.setHeight((int) (display.getHeight() * 0.52));
            } else {
                mainPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Landscape sources use the landscape keypad; others use the portrait one.
        if (src.equals(SRC_LAND_PORTFOLIO) || src.equals(SRC_LAND_QUOTE)) {
            if (landKeypadPopup == null) {

                landKeypadPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            keypadPopupCurrent = landKeypadPopup;
        } else {
            if (keypadPopup == null) {
                keypadPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            }
            keypadPopupCurrent = keypadPopup;
        }
        // Measuring here gives getKeypadHeight a value before the keypad has ever been shown.
        keypadPopupCurrent.getContentView().measure(0, 0);

        /**
         * Quote Dual Handling
         * If the quote ticket is already showing, only the side and price are updated.
         */
        if (isQuoteTicket && is_quote && !firstLoad) {
            Bundle args = intent.getExtras();
            // A repeat quote changes only side and price, keeping the user's quantity and other
            // state.
            setBidAsk(args.getString("BID_ASK"));
            setPriceFromNominal(args.getDouble("PRICE"));
        } else {
            isQuoteTicket = is_quote;
            // bindPopups must run before loadArguments, because initViews reads rootView and the
            // popups.
            bindPopups(activity, mainPopup, keypadPopupCurrent);

            loadArguments(intent);
        }
        if (!mainPopup.isShowing()) {
            boolean activityTicket = false;
            Bundle args = intent.getExtras();
            if (args.containsKey("ISFOCUS"))
                activityTicket = args.getBoolean("ISFOCUS");

            // ISFOCUS makes the popup focusable; by default it is not.
            mainPopup.setFocusable(activityTicket);

            mainPopup.setAnimationStyle(R.style.AnimationPopupWindow);
            mainPopup.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
        }
    }

    public void showProgress(Context context) {
        // Each call creates a new dialog and replaces the reference, so dismissProgress affects
        // only the latest.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(fragment.getActivity().getResources().getString(R.string.loading));
        progressDialog.show();

    }

    /**
     * Handles a modify result from the TradeResponse path. A map reply gives returnCode and
     * refNum, RTN00002 when refNum is absent, or errorCode when returnCode is absent. A pipe reply
     * gives the code and, when present, a ref. RTN00003 leads to logout and RTN00000 closes the
     * ticket; the method returns false for anything else.
     */
    public boolean handleModifyOrderResponse(String msg) {
        Resources res = rootView.getResources();

        AppLog.e("updateModifyOrder  msg --- ", msg);
        boolean isSuccessList = true;
        returnCode = "RTN00001";
        pendingModifyOrderId = -1;
        // Starts from the ticket's own ref, so a success reply without a ref still shows it.
        String refNum = this.refNum;
        String errorMsg = "";
        if (!msg.equals("RTN00001")) {
            if (Util.looksLikeMap(msg)) {//new json format.
                Map<String, String> map = Util.parseMap(msg);
                if (map.containsKey("returnCode")) {
                    if (map.containsKey("refNum")) {
                        returnCode = map.get("returnCode");
                        refNum = map.get("refNum");
                    } else
                        returnCode = "RTN00002";
                } else
                    returnCode = map.containsKey("errorCode") ? map.get("errorCode") : "RTN00002";
                errorMsg = map.containsKey("errorMessage") ? map.get("errorMessage") : "";
            } else {//old pipe.
                String[] arr = Util.splitReturnCodes(msg);
                if (arr.length == 1) {
                    returnCode = arr[0];
                } else {
                    returnCode = arr[0];
                    refNum = arr[1];
                }
            }
        }

        // RTN00003 sets the activity result to cancelled; every other code sets it to OK.
        if (returnCode.equals("RTN00003")) {
            fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            fragment.getActivity().setResult(Activity.RESULT_OK);
        }

        String title;
        String content = "";
        if (returnCode.equals("RTN00000")) {
            title = res.getText(R.string.modOrd_change_success).toString();
            dismissTicket();
            if (quoteDualPending) {
                Intent intent = new Intent("isQuoteDual");
                // directly go back to mainForm after a trade request
                activity.sendBroadcast(intent);
                quoteDualPending = false;
            }
        } else {
            title = res.getText(R.string.modOrd_change_fail).toString();
            AppLog.e("errorMsg", msg);
            String returnMsg = "";
            // Falls back to the raw error text if Util.trimErrorText throws.
            try {
                returnMsg = Util.trimErrorText(errorMsg);
            } catch (Exception e) {
                returnMsg = errorMsg;
            }
            // With no server text, ReturnMessages supplies a message for the code.
            if (errorMsg == null || errorMsg.equals("")) {
                returnMsg = ReturnMessages.getMessage(returnCode, res);

            }
            content += Util.formatErrorText(returnMsg) + "\n";
            isSuccessList = false;
        }

        if (refNum != null && returnCode.equals("RTN00000")) {
            content += res.getText(R.string.OrdTicket_RefNo) + ": " + refNum;
        }

        Context continueActivity = rootView.getContext();
        // In activity mode the dialog uses the activity, and its transition is overridden.
        if (isActivityMode) {
            continueActivity = activity;
            activity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_out);
        }

        AlertDialog.Builder builder;
        if (isActivityMode && useActivityDialogs)
            builder = new AlertDialog.Builder(fragment.getActivity());
        else
            builder = new AlertDialog.Builder(continueActivity);

        if (returnCode.equals("RTN00003")) {
            builder.setMessage(R.string.RTN00003).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LoginHelper.logout();
                        }
                    });
        } else {
            builder.setTitle(title);
            builder.setMessage(content).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Reads the field when clicked, so the decision follows the latest reply's
                    // code.
                    if (BidAskGlobalTicketForQuoteFM.this.returnCode.equals("RTN00003")) {
                        LoginHelper.logout();
                    } else if (BidAskGlobalTicketForQuoteFM.this.returnCode.equals("RTN00000")) {
                        if (fragment instanceof BaseFragment)
                            ((BaseFragment) fragment).onDataCleared();
                    }
                }
            });
        }
        dismissProgress();
        AlertDialog alert = builder.create();
        alert.show();
        return isSuccessList;
    }

    /**
     * Handles a new-order result from the TradeResponse path, parsed as in
     * handleModifyOrderResponse, except that a pipe reply with more than two parts becomes
     * RTN00002. RTN00221 shows a stock transfer prompt and returns false; otherwise it returns
     * whether the code was RTN00000.
     */
    public boolean handleOrderResponse(String msg) {

        Resources res = rootView.getResources();
        pendingNewOrderId = -1;
        returnCode = "RTN00001";
        boolean isSuccessMsg = true;
        boolean result = false;
        String refNum = "";
        String dtdcCode = "";
        String errorMsg = "";
        if (!msg.equals("RTN00001")) {
            if (Util.looksLikeMap(msg)) {//new json format.
                Map<String, String> map = Util.parseMap(msg);
                if (map.containsKey("returnCode")) {
                    if (map.containsKey("refNum")) {
                        returnCode = map.get("returnCode");
                        refNum = map.get("refNum");
                    } else
                        returnCode = "RTN00002";
                    // The DTDC code and transfer amount are read only from map replies that carry
                    // returnCode.
                    dtdcCode = map.containsKey("dtdcStockCode") ? map.get("dtdcStockCode") : "";
                    if (map.containsKey("transferRequest")) {
                        transferRequest = map.get("transferRequest");
                    }
                } else
                    returnCode = map.containsKey("errorCode") ? map.get("errorCode") : "RTN00002";
                errorMsg = map.containsKey("errorMessage") ? map.get("errorMessage") : "";
            } else {//old pipe.
                String[] arr = Util.splitReturnCodes(msg);
                if (arr.length == 1) {
                    returnCode = arr[0];
                } else if (arr.length == 2) {
                    returnCode = arr[0];
                    refNum = arr[1];
                } else {
                    returnCode = "RTN00002";
                }
            }
        }
        if (returnCode.equals("RTN00003")) {
            fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            fragment.getActivity().setResult(Activity.RESULT_OK);
        }

        String title;
        String content = "";

        if (returnCode.equals("RTN00221")) {
            // Strips trailing zeros and then a bare trailing dot, so "2.50" becomes "2.5" and
            // "100.000" becomes "100".
            String transferReq = transferRequest.replaceAll("0+$", "").replaceAll("[.]$", "");
            // The words transferRequest, dtdcStockCode and stockCode in the resource text are
            // replaced literally, and any "/" becomes a space.
            String prompt = res.getString(R.string.dtdcagree_prompt_msg)
                    .replace("transferRequest", transferReq)
                    .replace("dtdcStockCode", dtdcCode)
                    .replace("stockCode", CodeFormatter.formatCode(stockCode));
            prompt = prompt.replaceAll("/", " ");
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle(R.string.stock_transfer);
            builder.setMessage(prompt)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Accepting stores the transfer amount and builds and sends a new
                            // request from the current fields.
                            transferFlag = transferRequest;
                            showProgress(fragment.getActivity());
                            submitNewOrder();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            transferRequest = "0";
                        }
                    });
            dismissProgress();
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            // Any other code drops the stored transfer amount.
            transferRequest = "0";
            if (returnCode.equals("RTN00000")) {
                title = res.getText(R.string.new_order_success).toString();
                dismissTicket();
                // directly go back to mainForm after a trade request
                if (quoteDualPending) {
                    Intent intent = new Intent("isQuoteDual");
                    activity.sendBroadcast(intent);
                    quoteDualPending = false;
                }
            } else {
                title = res.getText(R.string.new_order_fail).toString();
                String returnMsg = "";
                AppLog.e("errorMsg", msg);
                try {
                    returnMsg = Util.trimErrorText(errorMsg);
                } catch (Exception e) {
                    returnMsg = errorMsg;
                }

                if (errorMsg == null || errorMsg.equals("")) {
                    returnMsg = ReturnMessages.getMessage(returnCode, res);
                }
                content += Util.formatErrorText(returnMsg) + "\n";
                isSuccessMsg = false;
            }

            if (!refNum.equals("")) {
                content += res.getText(R.string.OrdTicket_RefNo) + ": " + refNum;
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            if (returnCode.equals("RTN00003")) {
                builder.setMessage(R.string.RTN00003).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LoginHelper.logout();
                            }
                        });
            } else {
                builder.setTitle(title);
                builder.setMessage(content).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (BidAskGlobalTicketForQuoteFM.this.returnCode.equals("RTN00003"))
                            LoginHelper.logout();
                        if (BidAskGlobalTicketForQuoteFM.this.returnCode.equals("RTN00000")) {
                            // On success the confirm button resets the price, closes both popups
                            // and tells the host fragment to clear its data.
                            priceEdit.setText("0");

                            keypadPopupCurrent.dismiss();
                            ticketPopup.dismiss();
                            if (quoteDualPending) {
                                Intent intent = new Intent("isQuoteDual");
                                activity.sendBroadcast(intent);
                                quoteDualPending = false;
                            }
                        }
                        if (BidAskGlobalTicketForQuoteFM.this.returnCode.equals("RTN00000")) {
                            if (fragment instanceof BaseFragment)
                                ((BaseFragment) fragment).onDataCleared();
                        }

                    }

                });
            }
            dismissProgress();
            builder.create().show();
            result = isSuccessMsg;
        }
        return result;
    }

    /**
     * Returns netCharge, netAmount and currency, each empty when absent, for "RTN00001", or for
     * text that is not a map. An RTN00003 error shows a logout dialog and returns null.
     */
    public String[] handleOrderChargeResponse(String msg) {
        pendingChargeId = -1;
        String netCharge = "";
        String netAmount = "";
        String currency = "";
        AppLog.e("info", "orderCharge response:" + msg);

        if (!msg.equals("RTN00001") && Util.looksLikeMap(msg)) {
            // The map is parsed once for the error check and again below for the values.
            String errorCode = (String) Util.parseMap(msg).get("errorCode");
            if (errorCode != null && errorCode.equals("RTN00003")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setMessage(ReturnMessages.getMessage(errorCode, fragment.getActivity().getResources())).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LoginHelper.logout();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return null;
            }
            Map<String, String> data = Util.parseMap(msg);
            if (data.containsKey("returnCode")) {
                if (data.containsKey("netCharge"))
                    netCharge = data.get("netCharge");
                if (data.containsKey("netAmount"))
                    netAmount = data.get("netAmount");
                if (data.containsKey("ccy"))
                    currency = data.get("ccy");
            }
        }
        return new String[]{netCharge, netAmount, currency};
    }

    /**
     * Uses only the first result. While a DTDC request is pending it goes to applyRecentStock, and
     * an empty result falls back to clearStockDisplay.
     */
    @Override
    public void onStockInfoReceived(ArrayList<StockInfo> data) {
        if (data.size() > 0) {
            boolean waiting = waitingForStockInfo;
            StockInfo info = data.get(0);
            if (!waiting) {
                applyStockInfo(info);
            } else {
                applyRecentStock(info);
            }
        } else {
            clearStockDisplay();
        }
    }


    /**
     * Restyles only when switching from the other side; the same side or an unknown value changes
     * nothing but the button label and height.
     */
    public void setBidAsk(String side) {
        Resources res = rootView.getResources();
        if ("A".equals(side)) {
            if (this.bidAskSide.equals("B")) {
                this.bidAskSide = "A";
                this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
                this.titleLayout.setBackgroundResource(R.drawable.askheaderbg);
                titleView.setText(R.string.OrdTicket_Ask);
                this.bidAskButton.setBackgroundResource(R.drawable.askbutton);
                this.bidAskButton.setText(R.string.OrdTicket_Ask);
            }
        } else if ("B".equals(side)) {
            if (this.bidAskSide.equals("A")) {
                this.bidAskSide = "B";
                this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
                this.titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
                titleView.setText(R.string.OrdTicket_Bid);
                this.bidAskButton.setBackgroundResource(R.drawable.bidbutton);
                this.bidAskButton.setText(R.string.OrdTicket_Bid);
            }
        }

        // Modify tickets keep the confirm label after any side change.
        if (sourceType.equals(SRC_MODIFY)) {
            bidAskButton.setText(R.string.confirm);
        }
        bidAskButton.invalidate();
        bidAskButton.setHeight(buttonHeight);
        bidAskButton.invalidate();
    }


    private void adjustLayoutParams() {
        // Only landscape tickets are compacted, once per ticket view. Heights, margins and widths
        // are adjusted in pixels.
        if ((sourceType.equals(SRC_LAND_QUOTE) || sourceType.equals(SRC_LAND_PORTFOLIO)) && compactedView != rootView) {
            // Recording the root here keeps a reused landscape view from being shrunk again on the
            // next load.
            compactedView = rootView;
            ViewGroup.LayoutParams bidAskP = bidAskButton.getLayoutParams();
            ViewGroup.LayoutParams resetP = resetButton.getLayoutParams();

            // Button heights shrink by 12 and 8 px; this assumes the layout gives them fixed pixel
            // heights.
            bidAskP.height -= 12;
            resetP.height -= 8;

            bidAskButton.setLayoutParams(bidAskP);
            resetButton.setLayoutParams(resetP);

            // One shared params object with 3 px negative top and bottom margins pulls the five
            // rows closer; it replaces each row's own layout params.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, -3, 0, -3);

            rootView.findViewById(R.id.stockPrice_row).setLayoutParams(p);
            rootView.findViewById(R.id.stockQty_row).setLayoutParams(p);
            rootView.findViewById(R.id.TableRow_OrdType).setLayoutParams(p);
            rootView.findViewById(R.id.TableRow_bidAskBtn).setLayoutParams(p);
            rootView.findViewById(R.id.StockName_row).setLayoutParams(p);

            p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, -4, 0, -1);

            rootView.findViewById(R.id.TextView_Currency).setLayoutParams(p);
            rootView.findViewById(R.id.TextView_Lot).setLayoutParams(p);

            ViewGroup.LayoutParams priceP = priceEdit.getLayoutParams();
            ViewGroup.LayoutParams qtyP = qtyEdit.getLayoutParams();

            // Both fields grow by 100 px, adding to their existing layout widths.
            priceP.width += 100;
            qtyP.width += 100;

            priceEdit.setLayoutParams(priceP);
            qtyEdit.setLayoutParams(qtyP);
        }
    }

}
