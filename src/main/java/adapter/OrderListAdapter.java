/*
 * Binds a list of orders to rows of order_list_item and wires the taps. getView fills every view
 * of a row from its order, including the visibility of the Modify and Cancel actions, whose clicks
 * go back to the order book. The ListView's item listener, set once in the constructor, reads the
 * adapter's current list, so setOrders takes effect for taps at once. setOrders does not call
 * notifyDataSetChanged, so the rows are redrawn only when the caller asks for it.
 */
package adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvezo.orderbook.OrderBookFM;
import com.telvezo.ssplus.android.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.util.Util;

import java.util.ArrayList;

import app.orders.ui.OrderDetailsFragment;
import trading.TradeSession;

/**
 * The order book's rows: side, code, name, status, price, executed/ordered quantity and time, with
 * Modify and Cancel for outstanding orders (status "W" or "Q"). Tapping a row opens the order's
 * details over the screen; back returns to the order book.
 */
public class OrderListAdapter extends BaseAdapter {

	private final OrderBookFM orderBook;
	private ArrayList<OrderStruct> orders;

	public OrderListAdapter(OrderBookFM orderBook, ArrayList<OrderStruct> orders, ListView listView, TradeSession tradeSession) {
		this.orderBook = orderBook;
		this.orders = orders;
		listView.setOnItemClickListener((parent, row, position, id) -> {
			// A tap at a position past the end of the current list is ignored; for example, after
			// setOrders swapped in a shorter list, a tap on row 5 of a 3-order list does nothing.
			if (position < this.orders.size()) {
				showDetails(this.orders.get(position));
			}
		});
	}

	public void setOrders(ArrayList<OrderStruct> orders) {
		this.orders = orders;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Rows are recycled, so every text, colour, visibility and listener below is set again for
		// each order; anything left out would keep a value from another order.
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
		}
		final OrderStruct order = orders.get(position);
		// Only "B" counts as a buy; every other order type is drawn as a sell with the ask colour.
		boolean buy = order.getOrderType().equals("B");
		TextView side = (TextView) row.findViewById(R.id.order_side);
		side.setText(buy ? R.string.buy : R.string.sell);
		side.setBackgroundColor(parent.getResources().getColor(buy ? R.color.bid : R.color.ask));
		((TextView) row.findViewById(R.id.order_code)).setText(order.getStockCode());
		((TextView) row.findViewById(R.id.order_name)).setText(order.getStockName());
		OrderStatusStruct status = OrderStatusStruct.getOrderStatusStruct(parent.getContext(), order.getStatus());
		TextView statusView = (TextView) row.findViewById(R.id.order_status);
		statusView.setText(status.getStatusStringId());
		statusView.setTextColor(status.getStatusColor());
		statusView.setBackgroundColor(status.getStatusBackgroundColor());
		((TextView) row.findViewById(R.id.order_price)).setText(order.getStockCcy() + " " + Util.formatPrice(order.getOrderPrice()));
		((TextView) row.findViewById(R.id.order_qty)).setText(Util.formatQty(order.getExeQty()) + "/" + Util.formatQty(order.getOrderQty()));
		((TextView) row.findViewById(R.id.order_time)).setText(order.getOrderDatetime());
		// The check ignores case, so "w" and "q" also count as outstanding; for any other status
		// the action bar is gone.
		boolean outstanding = order.getStatus().equalsIgnoreCase("W") || order.getStatus().equalsIgnoreCase("Q");
		row.findViewById(R.id.order_actions).setVisibility(outstanding ? View.VISIBLE : View.GONE);
		// The listeners capture this position's order and are replaced on every bind, so a
		// recycled row never modifies or cancels the order it showed before.
		row.findViewById(R.id.order_modify).setOnClickListener(v -> orderBook.modifyOrder(order));
		row.findViewById(R.id.order_cancel).setOnClickListener(v -> orderBook.showCancelConfirmDialog(order));
		return row;
	}

	private void showDetails(OrderStruct order) {
		Bundle args = new Bundle();
		args.putString("orderRef", order.getRefNumber());
		args.putString("StockName", order.getStockName());
		args.putString("exchangeCode", order.getExchangeId());
		args.putString("currency", order.getStockCcy());
		OrderDetailsFragment details = new OrderDetailsFragment();
		details.setArguments(args);
		// The details fragment is added on top of main_content rather than replacing it, and the
		// back stack entry lets the back key remove it and show the order book underneath again.
		orderBook.requireActivity().getSupportFragmentManager().beginTransaction()
				.add(R.id.main_content, details).addToBackStack(null).commit();
	}
}
