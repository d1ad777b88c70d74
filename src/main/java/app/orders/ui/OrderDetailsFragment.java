/*
 * Displays one order and the trades executed against it, filled in as book messages arrive.
 * onStart hands the arguments to loadArguments, which resets the screen, stores the order
 * reference, exchange and currency, and registers for order-book, trade-book and trade-update
 * messages, which onMessage routes by type. An order book flows through findOrder into showOrder,
 * and a trade book flows through filterTrades into showTradeHistory. A trade update edits the
 * cached order and trades before redrawing. The handlers share the order, trades and message
 * fields, and release, run from onDestroyView, unregisters all three message types and cancels the
 * pending request.
 */
package app.orders.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ParseException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.etnet.components.TransTextView;
import com.etnet.global.MQS;
import com.telvezo.components.AutoTextView;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.TradeHistStruct;
import com.telvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import base.BaseFragment;
import common.AppConstants;
import common.AppLog;
import data.AppData;
import tradeevent.ScreenHelper;
import tradeevent.RequestSession;
import trade.ResponseChecker;
import trade.ReturnMessages;
import trade.MessageRouter;
import stock.StockInfo;

public class OrderDetailsFragment extends BaseFragment {

    private TextView accountView;
    private TextView messageView;
    private TextView datetimeView;
    private TextView refNoView;
    private AutoTextView typeView;
    private AutoTextView stockCodeView;
    private AutoTextView stockNameView;
    private TextView qtyView;
    private TextView statusView;
    private TextView avgPriceView;
    private TextView currencyView;
    private TextView offerPriceView;
    private TextView classView;
    private TextView settlementView;
    private TransTextView marketView;
    private TableLayout messageTable;
    private TableLayout priceTable;
    private TableLayout qtyTable;
    private TextView totalQtyView;
    private LinearLayout detailsLayout;
    private TextView reasonView;
    TextView remarkTitleView;
    int avgRowCount = 0;
    int priceRowCount = 0;
    /**
     * Order last found in an order book or taken from a trade update. It is null until then, and
     * loadArguments resets it to null.
     */
    private OrderStruct order = null;
    /**
     * Trades for this order. It is null until a trade book succeeds or a trade update arrives, and
     * loadArguments resets it to null.
     */
    private ArrayList<TradeHistStruct> trades = null;
    /**
     * Error text from the last failed book response. While it is non-empty, showOrder shows only
     * this text and onTradeBook drops trade books. onOrderBook rewrites it on every order book,
     * onTradeBook rewrites it only when it was already empty, and a trade update for this order
     * clears it.
     */
    private String message = "";
    private String pendingText = "";
    /**
     * Original order id from the arguments, against which book entries and updates are matched.
     */
    public String orderRef = "";
    public String unitText = "";
    private String extraText = "";
    private LinearLayout loadingLayout;
    private TableLayout avgPriceTable;
    private TableRow infoRow;
    private TextView zeroView;
    private TableRow noTradeRow;
    private TableRow settlementRow;
    private TextView goodTillView;
    private TableRow goodTillRow;
    private String stockName = "";
    /**
     * Handle passed to RequestSession.cancel on release, then set back to -1.
     */
    private int requestId = -1;
    private boolean closed = false;
    ProgressDialog progressDialog = null;
    private String exchangeCode = "";
    private String currency = "";

    public static ScreenHelper helper = new ScreenHelper();
    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent view, and the result is kept in rootView for the
        // lookups below.
        rootView = inflater.inflate(R.layout.order_details, null);
        Resources res = getResources();

        accountView = (TextView) rootView.findViewById(R.id.tv_orderdetail_accno);
        messageView = (TextView) rootView.findViewById(R.id.tv_orderdetail_msg);
        datetimeView = (TextView) rootView.findViewById(R.id.tv_orderdetail_datetime);
        refNoView = (TextView) rootView.findViewById(R.id.tv_orderdetail_refno);
        typeView = (AutoTextView) rootView.findViewById(R.id.tv_orderdetail_ordertype);
        stockCodeView = (AutoTextView) rootView.findViewById(R.id.tv_orderdetail_stockcode);
        stockNameView = (AutoTextView) rootView.findViewById(R.id.tv_orderdetail_stockname);
        marketView = (TransTextView) rootView.findViewById(R.id.stock_market);
        zeroView = (TextView) rootView.findViewById(R.id.tv_zero);
        // The zero label always reads "0 ". getStatusText later reapplies its layout parameters.
        zeroView.setText(0 + " ");
        detailsLayout = (LinearLayout) rootView.findViewById(R.id.layout_orderdetail);
        totalQtyView = (TextView) rootView.findViewById(R.id.totalQty);
        priceTable = (TableLayout) rootView.findViewById(R.id.tablelayout_price);
        qtyTable = (TableLayout) rootView.findViewById(R.id.tablelayout_Qty);
        avgPriceTable = (TableLayout) rootView.findViewById(R.id.tablelayout_avgexeprice);
        avgPriceView = (TextView) rootView.findViewById(R.id.tv_orderdetail_avgexeprice);
        currencyView = (TextView) rootView.findViewById(R.id.order_detail_currency);
        offerPriceView = (TextView) rootView.findViewById(R.id.tv_orderdetail_offerprice);
        qtyView = (TextView) rootView.findViewById(R.id.tv_orderdetail_sharesunit);
        statusView = (TextView) rootView.findViewById(R.id.tv_orderdetail_status);
        classView = (TextView) rootView.findViewById(R.id.tv_orderdetail_class);
        settlementView = (TextView) rootView.findViewById(R.id.tv_orderdetail_settlementCcy);
        reasonView = (TextView) rootView.findViewById(R.id.tv_orderdetail_reasonrj);
        messageTable = (TableLayout) rootView.findViewById(R.id.tl_orderdetail_msg);
        infoRow = (TableRow) rootView.findViewById(R.id.tr_orderdetail_info);
        // Unit label appended after the executed/ordered quantity in showOrder.
        unitText = (String) res.getText(R.string.stock_unit);
        loadingLayout = (LinearLayout) rootView
                .findViewById(R.id.layout_screenLoading);
        noTradeRow = (TableRow) rootView.findViewById(R.id.tr_tradedetail_transnothing);

        remarkTitleView = (TextView) rootView
                .findViewById(R.id.remark_title);

        settlementRow = (TableRow) rootView.findViewById(R.id.OrdDetail_SettlementCcy_row);
        goodTillRow = (TableRow) rootView.findViewById(R.id.OrdDetail_GoodTillDate_row);
        goodTillView = (TextView) rootView.findViewById(R.id.tv_orderdetail_gtd);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the three message registrations and cancels the pending request once the view is
        // gone.
        release();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showOrder(OrderStruct order) {
        // While an error message is set, the message is shown and no order field is touched.
        // onTradeBook stops early on the same condition.
        messageTable.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
        if (!message.equals("")) {
            messageView.setText(message);
            return;
        }
        // A book without the order (findOrder gives null) leaves the fields as they are.
        if (order == null) return;
        // The currency from the arguments wins. The order's stock currency fills in only when the
        // argument currency is an empty string.
        currency = (currency.equals("")) ? order.getStockCcy() : currency;
        accountView.setText(order.getAccountId());
        refNoView.setText(order.getRefNumber());
        Resources res = getResources();
        datetimeView.setText(order.getOrderDatetime());
        // Order type "B" shows the buy label in the bid colour, and every other value is treated
        // as a sell.
        if (order.getOrderType().equals("B")) {
            typeView.setText(res.getText(R.string.buy));
            typeView.setBackgroundColor(res.getColor(R.color.bid));
        } else {
            typeView.setText(res.getText(R.string.sell));
            typeView.setBackgroundColor(res.getColor(R.color.ask));
        }
        stockCodeView.setText(order.getStockCode());
        marketView.setText(Util.exchangeName(order.getExchangeId(), getActivity()));
        marketView.setBackgroundColor(Util.getExchangeColor(order.getExchangeId(), getActivity()));

        // The lookup key is the prefix for the argument exchange code joined to the normalised
        // stock code. The found name, or "--", is stored on the order, while the name view shows
        // the name passed in the arguments.
        StockInfo stock = AppData.findStock(AppConstants.exchangePrefixes.get(exchangeCode) + Util.toStockCode(order.getStockCode()));
        order.setStockName("--");
        if (stock != null) {
            order.setStockName(stock.getName());
        }
        stockNameView.setText(stockName);

        // The price is formatted and parsed back, and any failure leaves it at 0. Original type
        // "A", or type "M" with a price of 0 or below, shows "---" instead of a price.
        double offerPrice = 0;
        try {
            offerPrice = Double.valueOf(Util.formatPrice(order
                    .getOrderPrice()));
        } catch (Exception e) {
        }
        offerPriceView.setText(currency + " " + Util.formatPrice(offerPrice));
        if (order.getOrigOrderType().equals("A")
                || (this.order.getOrigOrderType().equals("M") && offerPrice <= 0)) {
            offerPriceView.setText("---");
        }
        // Shows the executed quantity, a slash, the ordered quantity and then the unit label.
        qtyView.setText(Util.formatQty(order.getExeQty()) + "/"
                + Util.formatQty(order.getOrderQty()) + " " + unitText);
        // Besides returning the label, getStatusText sets the status view's text colour and
        // background.
        statusView.setText(getStatusText(order.getStatus()));
        OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct(order.getOrigOrderType(), getActivity());
        // A positive string resource id is shown as localised text; otherwise the raw order type
        // code is shown.
        if (orderType.getOrderTypeStringId() > 0) {
            classView.setText(orderType.getOrderTypeStringId());
        } else {
            classView.setText(orderType.getOrderTypeCode());
        }
        // The settlement row is hidden for HKG and ASHG. Otherwise it shows the order's settlement
        // currency, or "---" when that is null or empty. This check uses the argument exchange
        // code, while the good-till row below uses the order's own exchange id.
        if (exchangeCode.equals("HKG")||exchangeCode.equals("ASHG")) {
        	settlementRow.setVisibility(View.GONE);
        }else {
        	settlementRow.setVisibility(View.VISIBLE);
        	String settleCcy = order.getSettleCcy();
        	if(settleCcy == null || settleCcy.equals("")){
        		settlementView.setText("---");
        	}else{
        		settlementView.setText(order.getSettleCcy());
        	}	
        }
        
        // Good-till dates appear only for HKG orders. setFlags replaces every paint flag, so each
        // branch sets it, which keeps a strike-through from an earlier redraw off the reused view.
        if (order.getExchangeId().equals("HKG")) {
        	goodTillRow.setVisibility(View.VISIBLE);
        	// An empty good-till date shows the today label without strike-through.
        	if (order.getGoodTillDate().equals("")){
        		goodTillView.getPaint().setFlags(0);
        		goodTillView.setText(res.getString(R.string.goodTillDate_today));
        	}else{
        		// a user-cancelled order shows its good-till date struck through
        		if(this.order.getStatus().equals("CN") && this.order.getSystemCancelFlag().equals("N")){
        			goodTillView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        		}else{
        			goodTillView.getPaint().setFlags(0);
        		}
        		goodTillView.setText(Util.formatGoodTillDate(order.getGoodTillDate()));
        	}
        }else {
        	goodTillRow.setVisibility(View.GONE);
        }
        // The remark cell shows the reject reason or "---". Its title reads as the reject cause
        // only for status "Rej".
        String rejReason = order.getRejectReason();
        if (rejReason == null || "".equals(rejReason)) {
            rejReason = "---";
        }

        remarkTitleView.setGravity(Gravity.RIGHT);
        if (order.getStatus().equals("Rej")) {
            remarkTitleView.setText(R.string.ordTicketDetail_rejectcause);
        } else {
            remarkTitleView.setText(R.string.eipoapplications_label_remark);
        }
        reasonView.setText(rejReason);
    }

    /**
     * Builds the trade summary: the total quantity, the quantity-weighted average price, and one
     * price row and one quantity row per distinct price string. Null or empty input only switches
     * to the no-trade row and leaves earlier figures in place.
     */
    private void showTradeHistory(ArrayList<TradeHistStruct> trades) {

        if (trades == null) {
            setEmptyVisible(false);
            return;
        }
        if (trades.size() == 0) {
            setEmptyVisible(false);
            return;
        } else {
            setEmptyVisible(true);
        }

        // execution price -> total quantity traded at that price
        TreeMap<String, Integer> avgPriceMap = new TreeMap<String, Integer>();
        double avgTradePrice = 0f;
        double totalTradePrice = 0f;
        int tradeQtyInt = 0;
        int totalTradeQtyInt = 0;
        // Worked example: 100 at "10.0", 200 at "10.5" and 100 at "10.0" give a total quantity of
        // 400 and a total value of 1000 + 2100 + 1000 = 4100. That makes an average of 10.25, with
        // map entries "10.0"→200 and "10.5"→200.
        for (int i = 0; i < trades.size(); i++) {
            TradeHistStruct trade = trades.get(i);
            tradeQtyInt = 0;
            try {
                // An unparsable quantity is logged and counts as 0, and the loop carries on.
                tradeQtyInt = Integer.valueOf(trade.getTradeQty());
            } catch (NumberFormatException e) {
                AppLog.error("OrderDetailsActivity", "Error parsing trade qty: " + e);
            }
            totalTradeQtyInt += tradeQtyInt;

            double exePrice = 0f;
            try {
                // An unparsable price adds nothing to the total value, though its quantity still
                // counts in the total quantity used as the average's divisor.
                exePrice = Double.valueOf(trade.getExePrice());
                totalTradePrice += tradeQtyInt * exePrice;
            } catch (NumberFormatException e) {
                AppLog.error("OrderDetailsActivity", "Error parsing trade price: " + e);
            }

            // Keys are the raw price strings, so "10.0" and "10.00" form separate rows. TreeMap
            // orders the keys by string comparison, which places "9.5" after "10.0".
            String key = trade.getExePrice();
            if (avgPriceMap.containsKey(trade.getExePrice())) {
                tradeQtyInt = tradeQtyInt + avgPriceMap.get(key);
            }
            avgPriceMap.put(key, tradeQtyInt);

        }

        Resources res = getResources();
        totalQtyView.setText(Util.formatQty(totalTradeQtyInt));
        totalQtyView.setTextColor(res.getColor(R.color.black));

        avgTradePrice = totalTradePrice / totalTradeQtyInt;

        try {
            avgPriceView.setText(Util.formatPrice(avgTradePrice));
            currencyView.setText(currency);
        } catch (ParseException e) {
            AppLog.error("OrderDetailsActivity", "Error parsing avg trade price: " + e);
        }

        // Both tables are cleared first so that a redraw after a trade update does not stack new
        // rows on the old ones.
        priceTable.removeAllViews();
        qtyTable.removeAllViews();
        for (Map.Entry<String, Integer> entry : avgPriceMap.entrySet()) {
            // Font size follows the app-wide font factor: 16 at a factor of 1.
            float textSize = MQS.fontScale * 16;
            TableRow priceRow = new TableRow(getActivity());
            priceRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            priceRow.setGravity(Gravity.RIGHT);

            TableRow qtyRow = new TableRow(getActivity());
            qtyRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            qtyRow.setGravity(Gravity.RIGHT);


            TextView priceText = new TextView(getActivity());
            priceText.setTextColor(res.getColor(R.color.black));
            priceText.setTextSize(textSize);

            // An unparsable key leaves the price cell blank, but the quantity row is still added,
            // so the two tables keep one row per entry each.
            try {
                priceText.setText(Util.formatPrice(Double.parseDouble(entry.getKey())));
            } catch (NumberFormatException e) {
                AppLog.error("OrderDetailsActivity", "Error parsing trade price: " + e);
            }
            priceRow.addView(priceText);
            priceTable.addView(priceRow);

            TextView qtyText = new TextView(getActivity());
            qtyText.setTextColor(res.getColor(R.color.black));
            qtyText.setTextSize(textSize);
            qtyText.setText(Util.formatQty(entry.getValue()));
            qtyRow.addView(qtyText);
            qtyTable.addView(qtyRow);
        }
    }

    /**
     * Returns the details of the first order whose original id and exchange both match, passing
     * its list position to getOrderDetails. Returns null when none match.
     */
    private OrderStruct findOrder(OrderBookResponse response, String origOrderId, String exchangeId) {
        List<Order> orders = response.getOrders();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.get(i);
            if (order.getOrigOrderId().equals(origOrderId) && order.getExchangeId().equals(exchangeId)) {
                return order.getOrderDetails(i);
            }
        }
        return null;
    }

    /**
     * A null status is treated as empty before the lookup. Besides building the label, this sets
     * the status view's text colour and background and reapplies the zero label's layout
     * parameters.
     */
    private String getStatusText(String status) {
        Resources res = getResources();
        StringBuffer text = new StringBuffer();
        if (status == null) {
            status = "";
        }

        OrderStatusStruct orderStatus = OrderStatusStruct.getOrderStatusStruct(getActivity(), status);
        text.append(res.getText(orderStatus.getStatusStringId()));
        statusView.setTextColor(orderStatus.getStatusColor());
        statusView.setBackgroundColor(orderStatus.getStatusBackgroundColor());
        ViewGroup.LayoutParams params = zeroView.getLayoutParams();

        zeroView.setLayoutParams(params);

        return text.toString();
    }


    /**
     * Keeps trades whose original order id equals orderRef and whose exchange equals the argument
     * exchange code. Each trade's position in the full list is passed to getTradeHist.
     */
    private ArrayList<TradeHistStruct> filterTrades(TradeBookResponse response) {
        ArrayList<TradeHistStruct> trades = new ArrayList<TradeHistStruct>();
        List<Trade> allTrades = response.getTrades();
        for (int i = 0; i < allTrades.size(); i++) {
            Trade trade = allTrades.get(i);
            if (trade.getOrigOrderId().equals(orderRef) && trade.getExchangeId().equals(exchangeCode)) {
                trades.add(trade.getTradeHist(i));
            }
        }
        return trades;
    }

    /**
     * A response arriving after the fragment has detached is dropped. On success the order is
     * looked up. On failure the localised return message is stored, so showOrder shows only that
     * message and order keeps its earlier value.
     */
    private void onOrderBook(OrderBookResponse response) {
        if (getActivity() == null) {
            return;
        }
        String msg = "";
        // The loading panel hides on the first order book, whatever its outcome.
        loadingLayout.setVisibility(View.GONE);
        if(ResponseChecker.isSuccess(response)) {
            order = findOrder(response, orderRef, exchangeCode);
        }else {
            Resources res = getActivity().getBaseContext().getResources();
            msg = ReturnMessages.getMessage(response.getReturnCode(), res, response.getReturnMsg());
        }
        this.message = msg;

        showOrder(order);
    }


    /**
     * Trade books are ignored while an order-book error is showing. On failure, message takes the
     * raw return message, replaced by the localised one when isSuccessful is false. The summary is
     * then redrawn from the trades already held.
     */
    private void onTradeBook(TradeBookResponse response) {
        if (getActivity() == null) {
            return;
        }
        String msg = "";
        if (!message.equals("")) {
            return;
        }

        if(ResponseChecker.isSuccess(response)) {
            this.trades = filterTrades(response);
        }else {
            Resources res = getActivity().getBaseContext().getResources();
            String rc = response.getReturnCode();
            msg = response.getReturnMsg();
            if (!response.isSuccessful()) {
                msg = ReturnMessages.getMessage(rc, res, response.getReturnMsg());
            }
        }
        this.message = msg;

        showTradeHistory(trades);
    }


    /**
     * Matching here uses only the original order id, not the exchange. A trade for this order
     * clears any error, replaces the cached trade with the same trade ref and exchange or else is
     * appended, and then the summary is redrawn. An order with the same original id replaces the
     * cached order and is redrawn.
     */
    private void onTradeUpdate(UpdateResponse tradeUpdate) {
        if (getActivity() == null) return;
        // trades is still null if no trade book has succeeded, so an update starts the list.
        if (trades == null) trades = new ArrayList<TradeHistStruct>();
        Trade updateTrade = tradeUpdate.getTrade();
        if (updateTrade != null && updateTrade.getOrigOrderId().equals(orderRef)) {
            boolean newTrade = true;
            this.message = "";
            for (int i = 0; i < this.trades.size(); i++) {
                TradeHistStruct trade = trades.get(i);
                if (trade.getTradeRef().equals(updateTrade.getTradeRef()) && trade.getExchangeId().equals(updateTrade.getExchangeId())) {
                    trade = updateTrade.getTradeHist(i);
                    trades.set(i, trade);
                    newTrade = false;
                    break;
                }
            }
            if (newTrade) {
                // A new trade gets the list size as its index, which is its position after
                // appending.
                TradeHistStruct trade = updateTrade.getTradeHist(trades.size());
                trades.add(trade);
            }

            showTradeHistory(trades);

        }
        Order updateOrder = tradeUpdate.getOrder();
        if (updateOrder == null) {
            return;
        }
        if (updateOrder.getOrigOrderId().equals(orderRef)) {
            this.order = updateOrder.getOrderDetails(0);
            showOrder(this.order);
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onStockList(ArrayList<StockInfo> list) {
    }

    @Override
    public void onMessage(MsgBase message) {

        String type = message.getMsgType();
        if (type.equals("orderBook")) {
            onOrderBook((OrderBookResponse) message);
        } else if (type.equals("tradeBook")) {
            onTradeBook((TradeBookResponse) message);
        } else if (type.equals("tradeUpdate")) {
            onTradeUpdate((UpdateResponse) message);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        loadArguments(getArguments());
    }

    /**
     * Returns at once when closed is set. Otherwise it shows the loading panel and reads the four
     * arguments. For a non-empty order reference it clears the cached order and trades and
     * registers for the three message types; an empty or missing reference leaves the panel
     * loading with nothing registered.
     */
    public void loadArguments(Bundle bundle) {

        if (closed) return;

        messageTable.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.VISIBLE);
        priceTable.removeViews(0, priceRowCount);
        qtyTable.removeViews(0, priceRowCount);
        avgPriceTable.removeViews(1, avgRowCount);
        loadingLayout.setVisibility(View.VISIBLE);
        orderRef = bundle.getString("orderRef");
        stockName = bundle.getString("StockName");
        exchangeCode = bundle.getString("exchangeCode");
        currency = bundle.getString("currency");

        if (orderRef != null && !orderRef.equals("")) {
            trades = null;
            order = null;
            MessageRouter.register("orderBook", this);
            MessageRouter.register("tradeUpdate", this);
            MessageRouter.register("tradeBook", this);
        }
    }

    /**
     * Removes the three registrations made in loadArguments and cancels the request held in
     * requestId.
     */
    public void release() {
        closed = false;
        MessageRouter.unregister("orderBook", this);
        MessageRouter.unregister("tradeUpdate", this);
        MessageRouter.unregister("tradeBook", this);
        RequestSession.cancel(requestId);
        requestId = -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation changes are only logged, and the layout is not rebuilt here.
        if (MQS.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.debug("info", "landscape");

        } else if (MQS.resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppLog.debug("info", "portrait");

        }
    }

    /**
     * true shows the summary row and hides the no-trade row, and false does the reverse.
     */
    private void setEmptyVisible(boolean showInfo) {
        if (showInfo) {
            infoRow.setVisibility(View.VISIBLE);
            noTradeRow.setVisibility(View.GONE);
        } else {
            infoRow.setVisibility(View.GONE);
            noTradeRow.setVisibility(View.VISIBLE);
        }
    }
}
