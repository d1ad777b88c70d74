/*
 * Builds the quote screen from the intent's extras, then requests the quote entries of one symbol
 * through MQS.executor and fills the views when an entry comes back. The code is normalised by
 * Util.toStockCode first, and that one value is both shown and turned into the symbol.
 */
package com.telvezo.rtquote;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import java.util.List;

import data.AppData;
import feed.FeedEntry;
import model.StockQuote;
import ui.ColorUtil;
import util.CodeFormatter;
import util.NameTextUtil;

/**
 * The real-time quote of the code in extra STOCK_CODE (a ticket's code, "00700") on the exchange in
 * EXCHANGE_CODE (HKG when there is none), fetched from the quote server when the screen opens:
 * name, nominal price and change. STOCK_NAME shows until the quote comes.
 */
public class RTQuoteActivityForFM extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rt_quote);
		setTitle(R.string.rtquote_title);
		final String code = Util.toStockCode(getIntent().getStringExtra("STOCK_CODE"));
		((TextView) findViewById(R.id.rt_code)).setText(CodeFormatter.format(code));
		((TextView) findViewById(R.id.rt_name)).setText(getIntent().getStringExtra("STOCK_NAME"));
		// getString with a default gives "HKG" when the extra is absent.
		final String symbol = Util.toSymbol(getIntent().getExtras().getString("EXCHANGE_CODE", "HKG"), code);
		MQS.executor.execute(() -> {
			// Only the first entry's fields are used. With no entries, the screen keeps what
			// onCreate put in it.
			List<FeedEntry> entries = AppData.requestEntries(symbol);
			if (!entries.isEmpty()) {
				final StockQuote quote = new StockQuote(symbol);
				NameTextUtil.updateQuote(symbol, quote, entries.get(0).getFields());
				// Android lets only the UI thread change views, so the filled quote is handed back
				// through runOnUiThread.
				runOnUiThread(() -> show(quote));
			}
		});
	}

	private void show(StockQuote quote) {
		((TextView) findViewById(R.id.rt_name)).setText(quote.getName());
		((TextView) findViewById(R.id.rt_nominal)).setText(quote.getNominal());
		TextView change = (TextView) findViewById(R.id.rt_change);
		change.setText(quote.getChange() + " (" + quote.getChangePercent() + ")");
		// The colour of the change comes from ColorUtil with R.color.up passed in, and only the
		// first colour of the returned array is used.
		change.setTextColor(ColorUtil.getChangeColors(this, quote.getChange(), R.color.up)[0]);
	}
}
