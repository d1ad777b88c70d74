package com.telvezo.ticket;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvezo.ssplus.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;

public class GlobalTicketTest extends ScreenCase {

	private BidAskGlobalTicketForQuoteFM ticket;
	private View root;

	private void openTicket(String side, String code, String exchange, double price, long qty) throws Exception {
		launch(null);
		open(1);
		data.AppData.sessionParams.put("goodTillDates", "20261216");
		Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		Intent intent = new Intent();
		intent.putExtra("STOCK_CODE", code);
		intent.putExtra("EXCHANGE_CODE", exchange);
		intent.putExtra("BID_ASK", side);
		intent.putExtra("PRICE", price);
		intent.putExtra("QTY", qty);
		intent.putExtra("ORDER_ACTION", "N");
		intent.putExtra("ISFOCUS", true);
		ticket = BidAskGlobalTicketForQuoteFM.newInstance(host);
		ticket.showTicket(intent, activity);
		root = ticket.mainPopup.getContentView();
		waitFor("stock data", () -> root.findViewById(R.id.Btn_BidAsk).isEnabled());
	}

	@Test
	public void explore2() throws Exception {
		openTicket("A", "D05", "SGX", 34.2, 0);
		System.out.println(texts(root));
		EditText qty = (EditText) root.findViewById(R.id.EditTextQty);
		qty.requestFocus();
		idle();
		View pad = ticket.keypadPopup.getContentView();
		System.out.println("pad showing " + ticket.keypadPopup.isShowing() + " " + texts(pad));
		pad.findViewById(R.id.keyboardMode_qty).performClick();
		idle();
		System.out.println("qty pad " + texts(pad.findViewById(R.id.sellTable)) + texts(pad.findViewById(R.id.buyTable)));
		pad.findViewById(R.id.keyboardMode_default).performClick();
		pad.findViewById(R.id.tv_key).performClick();
		idle();
		android.widget.Spinner sp = (android.widget.Spinner) pad.findViewById(R.id.keySpinner);
		System.out.println("spinner " + sp.getCount() + " sel " + sp.getSelectedItem() + " first " + sp.getItemAtPosition(0));
		pad.findViewById(R.id.dig5).performClick();
		System.out.println("qty " + qty.getText());
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		root.findViewById(R.id.SettlementCcy_list).performClick();
		idle();
		System.out.println(texts(ShadowAlertDialog.getLatestAlertDialog().getListView()));
		root.findViewById(R.id.Btn_Reset).performClick();
		idle();
		System.out.println("showing " + ticket.mainPopup.isShowing());
	}

	@Test
	public void explore() throws Exception {
		openTicket("B", "AAPL", "NASDAQ", 195.3, 10);
		System.out.println(texts(root));
		root.findViewById(R.id.Btn_BidAsk).performClick();
		idle();
		System.out.println(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor("reply", () -> ShadowToast.getLatestToast() != null);
		System.out.println(ShadowToast.getTextOfLatestToast());
	}
}
