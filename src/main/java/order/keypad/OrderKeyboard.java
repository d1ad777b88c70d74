/*
 * Runs an on-screen numeric keypad in a PopupWindow for order entry. show binds it to an EditText
 * with a mode and a security id, and onClick edits that field's text at its cursor on each key
 * press. In BUY and PIN modes the number is reformatted after every edit and the cursor is moved
 * by the change in length, while PRICE and ON_SHELF accept one decimal point. For PRICE and BUY a
 * spinner offers values stepped by lot size or tick rule around the current input. For BUY and PIN
 * a second tab lists quantities from the account's purchase power and sellable holding at fixed
 * fractions. Picking a spinner item or a quantity row writes into the field, and closing reports
 * the mode to the KeyboardListener.
 */
package order.keypad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import data.AppData;
import com.etnet.components.TransTextView;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.R;
import com.telvezo.tfa.TextStyler;
import com.telvezo.util.Util;
import common.AppConstants;
import common.AppLog;
import stock.StockInfo;
import trade.TradeService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class OrderKeyboard implements OnClickListener {

	/**
	 * Only used to gate and tag the error log in getInputValue.
	 */
	private static final String TAG = "MyKeyboard";
	/**
	 * Modes passed to show. DUMMY is also the state before show runs, and onClick ignores every
	 * key while in it.
	 */
	public static final int DUMMY = 0;
	public static final int PRICE = 1;
	public static final int BUY = 2;
	public static final int ON_SHELF = 4;
	public static final int PIN = 5;
	/**
	 * Current mode, set by show; it picks the spinner list, the tabs, the number formatting and
	 * how return closes the popup.
	 */
	int mode = DUMMY;
	/**
	 * Spinner label texts, built on first use by getModeLabel and then reused; the counts they
	 * embed never change.
	 */
	private String qtyHint = null;
	private String priceHint = null;
	/**
	 * Steps listed on each side of the current value, so a spinner list holds at most 1 + 50 + 50
	 * = 101 entries.
	 */
	private int qtySpinnerCount = 50;
	private int priceSpinnerCount = 50;
	/**
	 * When false, populateSpinner reverses its ascending list so the largest value comes first.
	 */
	private boolean reverseOrder = false;
	/**
	 * Field being edited, set by show. Keys, spinner picks and quantity rows all write into it.
	 */
	EditText inputField;
	/**
	 * Security id from show. Plain lookups use String.valueOf, while prefixed and ASHG lookups
	 * format it with %06d, which needs an integral value.
	 */
	Object secId;
	/**
	 * Built once in inflateView and reused by every show.
	 */
	PopupWindow popup;

	Context context;
	LayoutInflater inflater;

	// Tab shown last in the mode switcher (0 = keypad, 1 = quantity modes)
	private static int lastMode;
	View keyboardView;
	View digit1Button;
	View digit2Button;
	View digit3Button;
	View digit4Button;
	View digit5Button;
	View digit6Button;
	View digit7Button;
	View digit8Button;
	View digit9Button;
	View digit0Button;
	View digit20Button;
	View digit30Button;
	View returnButton;
	View dotButton;
	View deleteButton;
	View closeButton;
	TableRow spinnerRow;
	TextView keyLabel;
	Spinner keySpinner;
	/**
	 * landscape picks the layout; prefixedCodes picks populateSpinnerPrefixed; exchangeId decides
	 * how lookup keys are built.
	 */
	boolean landscape = false;
	boolean prefixedCodes = false;
	String exchangeId = "HKG";

	private LinearLayout modeRow;
	private TextView defaultModeTab;
	private TextView qtyModeTab;

	private ViewSwitcher modeSwitcher;
	private TextView purchasePowerText;
	private TextView sellAllText;

	private TableLayout buyTable;
	private TableLayout sellTable;

	/**
	 * Price source for refreshQtyModes; setPriceField has to be called before the quantity tab is
	 * shown.
	 */
	private EditText priceField;

	/**
	 * Fractions used for both the buy and the sell rows; they match buyAbleLabels and
	 * sellAbleLabels index by index.
	 */
	private double ratios[] = new double[] { 1, 0.75, 0.5, 0.25 };

	private String buyAbleLabels[];
	private String sellAbleLabels[];

	/**
	 * mode is the keyboard's mode at closing; force is true from closeKeyboard and false from
	 * closeOnReturn.
	 */
	public interface KeyboardListener {
		public void onKeyboardClosed(int mode, boolean force);
	}

	KeyboardListener listener;

	public void setListener(KeyboardListener listener) {
		this.listener = listener;
	}

	/**
	 * Both constructors inflate the views once and then wire the keys. This one leaves
	 * prefixedCodes false and exchangeId at HKG.
	 */
	public OrderKeyboard(Context context, boolean landscape) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.landscape = landscape;
		inflateView();
		setKeyListeners();
	}

	public OrderKeyboard(Context context, boolean landscape,
			boolean prefixedCodes, String exchangeId) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.landscape = landscape;
		this.prefixedCodes = prefixedCodes;
		this.exchangeId = exchangeId;
		inflateView();
		setKeyListeners();

	}

	/**
	 * Builds an ascending list around the field's value: the value itself, up to 50 lower steps in
	 * front, then 50 higher steps. It records the value's index and flips both unless reverseOrder
	 * is set. For example, quantity 1000 with steps of 100 gives 100 to 1000 (10 entries, pos 9)
	 * plus 50 more, so n is 60. After reversing, pos = 60 - 9 - 1 = 50.
	 */
	private void populateSpinner(Spinner spinner, EditText et) {
		StockInfo si = AppData.getStockInfo(String.valueOf(secId));
		List<String> list = new ArrayList<String>();
		// Without stock info the list is a single "0" and no selection is set; the prompt is still
		// chosen by mode.
		if (si == null) {

			if (mode == BUY) {
				list.add("0");
				spinner.setPrompt(context.getResources().getString(
						R.string.OrdTicket_Qty));
			} else if (mode == PRICE) {
				list.add("0");
				spinner.setPrompt(context.getResources().getString(
						R.string.OrdTicket_Price));
			}
			// Spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
			spinner.setAdapter(dataAdapter);
			return;
		}
		String input = et.getText().toString();
		int pos = -1;
		// Tick rule and lot size must parse as integers or NumberFormatException leaves this
		// method.
		int tickSize = Integer.parseInt(si.getTickRule());
		int lotSize = Integer.parseInt(si.getLotSize());
		if (mode == BUY) {
			int value = 0;
			try {
				// Empty text counts as 0; if the formatted parse fails, the raw text is parsed as
				// a plain number.
				if (!"".equals(input))
					value = Util.parseQty(input);
				else
					value = 0;
			} catch (ParseException e) {
				value = Integer.parseInt(input);
			}
			// A quantity that is off the lot grid is moved up to the next valid one, so the centre
			// entry is always a valid quantity.
			if (!Util.isValidQty(value, lotSize)) {
				value = Util.stepQtyUp(value, lotSize);
			}
			list.add(0, Util.formatQty(value));
			int value2 = value;
			// Lower steps are put at the front and the loop stops at the first step that reaches
			// zero or below, so no such entry is listed.
			for (int i = 0; i < qtySpinnerCount; i++) {
				value2 = Util.stepQtyDown(value2, lotSize);
				if (value2 <= 0)
					break;
				else
					list.add(0, Util.formatQty(value2));
			}
			// The current value is the last element at this point, which is why its index is size
			// - 1 before the higher steps are appended.
			pos = list.size() - 1;
			for (int j = 0; j < qtySpinnerCount; j++) {
				value = Util.stepQtyUp(value, lotSize);
				list.add(Util.formatQty(value));
			}
			spinner.setPrompt(context.getResources().getString(
					R.string.OrdTicket_Qty));
		} else if (mode == PRICE) {
			double priceValue = 0;
			try {
				if (!"".equals(input))
					priceValue = Util.parsePrice(input);
				else
					priceValue = 0;
			} catch (ParseException e) {
				priceValue = Double.parseDouble(input);
			}
			// Same snapping for price, using the tick rule.
			if (!Util.isValidPrice(tickSize, priceValue)) {
				priceValue = Util.stepPriceUp(tickSize, priceValue);
			}
			list.add(0, Util.formatPrice(priceValue));
			double priceValue2 = priceValue;
			for (int i = 0; i < priceSpinnerCount; i++) {
				double down = Util.stepPriceDown(tickSize, priceValue2);
				// When no lower tick exists, stepPriceDown gives back the same price and the
				// list stops growing downward.
				if (priceValue2 == down)
					break;
				priceValue2 = down;
				list.add(0, Util.formatPrice(priceValue2));
			}
			pos = list.size() - 1;
			for (int j = 0; j < priceSpinnerCount; j++) {
				priceValue = Util.stepPriceUp(tickSize, priceValue);
				list.add(Util.formatPrice(priceValue));
			}
			spinner.setPrompt(context.getResources().getString(
					R.string.OrdTicket_Price));
		}
		// Rebuilds the list backwards and mirrors pos so the selection still points at the current
		// value.
		if (!reverseOrder) {
			List<String> l = new ArrayList<String>();
			int n = list.size();
			for (int i = n - 1; i >= 0; i--) {
				l.add(list.get(i));
			}
			list = l;
			pos = n - pos - 1;
		}
		// Spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(pos);
	}

	/**
	 * Same list building as populateSpinner. The stock is looked up by exchange prefix plus
	 * six-digit secId when prefixed, and ASHG prices are listed as typed instead of being snapped
	 * to a tick.
	 */
	private void populateSpinnerPrefixed(Spinner spinner, EditText et,
			boolean prefixed) {
		// For secId 5 the key is the exchange's prefix followed by "000005".
		StockInfo si = AppData.getStockInfo(prefixed ? AppConstants.EXCHANGE_PREFIXES.get(exchangeId)
				+ String.format("%06d", secId) : String.valueOf(secId));
		List<String> list = new ArrayList<String>();
		if (si == null) {

			if (mode == BUY) {
				list.add("0");
				spinner.setPrompt(context.getResources().getString(
						R.string.OrdTicket_Qty));
			} else if (mode == PRICE) {
				list.add("0");
				spinner.setPrompt(context.getResources().getString(
						R.string.OrdTicket_Price));
			}
			// Spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
			spinner.setAdapter(dataAdapter);
			return;
		}
		String input = et.getText().toString();
		int pos = -1;
		int tickSize = Integer.parseInt(si.getTickRule());
		int lotSize = Integer.parseInt(si.getLotSize());
		if (mode == BUY) {
			int value = 0;
			try {
				if (!"".equals(input))
					value = Util.parseQty(input);
				else
					value = 0;
			} catch (ParseException e) {
				value = Integer.parseInt(input);
			}
			if (!Util.isValidQty(value, lotSize)) {
				value = Util.stepQtyUp(value, lotSize);
			}
			list.add(0, Util.formatQty(value));
			int value2 = value;
			for (int i = 0; i < qtySpinnerCount; i++) {
				value2 = Util.stepQtyDown(value2, lotSize);
				if (value2 <= 0)
					break;
				else
					list.add(0, Util.formatQty(value2));
			}
			pos = list.size() - 1;
			for (int j = 0; j < qtySpinnerCount; j++) {
				value = Util.stepQtyUp(value, lotSize);
				list.add(Util.formatQty(value));
			}
			spinner.setPrompt(context.getResources().getString(
					R.string.OrdTicket_Qty));
		} else if (mode == PRICE) {
			double priceValue = 0;
			try {
				if (!"".equals(input))
					priceValue = Util.parsePrice(input);
				else
					priceValue = 0;
			} catch (ParseException e) {
				priceValue = Double.parseDouble(input);
			}
			// ASHG skips the snap, so its centre entry is the typed price even when it is off the
			// tick grid.
			if (!Util.isValidPrice(tickSize, priceValue) && !exchangeId.equals("ASHG")) {
				priceValue = Util.stepPriceUp(tickSize, priceValue);
			}
			list.add(0, Util.formatPrice(priceValue));
			double priceValue2 = priceValue;
			for (int i = 0; i < priceSpinnerCount; i++) {
				double down = Util.stepPriceDown(tickSize, priceValue2);
				if (priceValue2 == down)
					break;
				priceValue2 = down;
				list.add(0, Util.formatPrice(priceValue2));
			}
			pos = list.size() - 1;
			for (int j = 0; j < priceSpinnerCount; j++) {
				priceValue = Util.stepPriceUp(tickSize, priceValue);
				list.add(Util.formatPrice(priceValue));
			}
			spinner.setPrompt(context.getResources().getString(
					R.string.OrdTicket_Price));
		}
		if (!reverseOrder) {
			List<String> l = new ArrayList<String>();
			int n = list.size();
			for (int i = n - 1; i >= 0; i--) {
				l.add(list.get(i));
			}
			list = l;
			pos = n - pos - 1;
		}
		// Spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(pos);
	}

	/**
	 * On message 0 it opens the spinner's dropdown. The no-argument Handler binds to the Looper of
	 * the thread that builds this keyboard.
	 */
	Handler clickHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				keySpinner.performClick();
			}
		}
	};

	/**
	 * An empty field gives "0" so Double.parseDouble in refreshQtyModes does not fail.
	 */
	private String getPriceText() {
		if (priceField.getText().toString().equals("")) {
			return "0";
		} else {
			return priceField.getText().toString();
		}
	}

	/**
	 * Label for the spinner row: a price or quantity hint with the step count, or empty for other
	 * modes.
	 */
	private String getModeLabel() {
		if (mode == PRICE) {
			if (priceHint == null) {
				priceHint = context.getResources().getString(
						R.string.orderSpinnerValue_left)
						+ " "
						+ priceSpinnerCount
						+ " "
						+ context.getResources().getString(
								R.string.orderSpinnerValue_price_right);
			}
			return priceHint;
		} else if (mode == BUY) {
			if (qtyHint == null) {
				qtyHint = context.getResources().getString(
						R.string.orderSpinnerValue_left)
						+ " "
						+ qtySpinnerCount
						+ " "
						+ context.getResources().getString(
								R.string.orderSpinnerValue_qty_right);
			}
			return qtyHint;
		} else {
			return "";
		}
	}

	/**
	 * Item selection copies the chosen text into the field and puts the cursor at its end. Tapping
	 * the label rebuilds the list from whatever the field holds at that moment and then opens the
	 * dropdown.
	 */
	private void bindSpinner(TextView textView, final Spinner spinner) {
		textView.setText(getModeLabel());

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				String observed = parent.getItemAtPosition(position).toString();
				inputField.setText(observed);
				inputField.setSelection(observed.length());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (prefixedCodes) {
					populateSpinnerPrefixed(spinner, inputField, prefixedCodes);
				} else {
					populateSpinner(spinner, inputField);
				}
				spinner.performClick();
			}
		});
	}

	/**
	 * Empties both quantity tables before switching, so refreshQtyModes always starts from empty
	 * rows. lastMode is static, so the chosen tab carries to the next show and across instances.
	 */
	private void showTab(int position) {
		clearLayouts();
		lastMode = position;
		if (modeSwitcher.getDisplayedChild() != position) {
			modeSwitcher.setDisplayedChild(position);
		}
		if (position == 0) {
			defaultModeTab.setBackgroundColor(context.getResources().getColor(
					R.color.keyboard_tab_selected));
			defaultModeTab.setTextColor(context.getResources().getColor(
					R.color.market_selected_title));
			qtyModeTab.setBackgroundColor(Color.TRANSPARENT);
			qtyModeTab.setTextColor(context.getResources().getColor(
					R.color.market_unselected_title));
		} else {
			defaultModeTab.setBackgroundColor(Color.TRANSPARENT);
			defaultModeTab.setTextColor(context.getResources().getColor(
					R.color.market_unselected_title));
			qtyModeTab.setBackgroundColor(context.getResources().getColor(
					R.color.keyboard_tab_selected));
			qtyModeTab.setTextColor(context.getResources().getColor(
					R.color.market_selected_title));
		}
	}

	/**
	 * The listener is told with force true even if the popup was not showing.
	 */
	public void closeKeyboard() {
		if (popup != null && popup.isShowing()) {
			clearLayouts();
			popup.dismiss();
		}
		if (listener != null) {
			listener.onKeyboardClosed(mode, true);
		}
	}

	/** Closes the keypad if it is showing; true when it was. */
	public boolean dismissIfShowing() {
		if (isShowing()) {
			closeKeyboard();
			return true;
		}
		return false;
	}

	/**
	 * Removes the quantity rows so the next refreshQtyModes does not stack duplicates.
	 */
	public void clearLayouts() {
		if (buyTable.getChildCount() > 0) {
			buyTable.removeAllViews();
		}
		if (sellTable.getChildCount() > 0) {
			sellTable.removeAllViews();
		}
	}

	/**
	 * && binds tighter than ||. The popup is dismissed when it is showing in BUY mode, or in PIN
	 * mode. In PRICE and ON_SHELF it stays open, and the listener is told either way with force
	 * false.
	 */
	void closeOnReturn() {
		if (popup != null
				&& popup.isShowing()
				&& mode == OrderKeyboard.BUY || mode == OrderKeyboard.PIN) {
			clearLayouts();
			popup.dismiss();
		}
		if (listener != null) {
			listener.onKeyboardClosed(mode, false);
		}
	}

	/**
	 * Strips grouping commas and parses the rest, so "1,234" gives 1234. Empty text is written
	 * back as "0". Any parse failure, including a value beyond int range, gives 0.
	 */
	protected int getInputValue() {
		String in = inputField.getText().toString().replaceAll(",", "");
		if (in.equals("")) {
			inputField.setText("0");
			in = "0";
		}
		int value;
		try {
			value = Integer.valueOf(in);
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				AppLog.error(TAG, e.toString());
			}
			value = 0;
		}
		return value;
	}

	/**
	 * Every key and both tabs share this class's onClick, which dispatches on view id.
	 */
	void setKeyListeners() {
		digit1Button.setOnClickListener(this);
		digit2Button.setOnClickListener(this);
		digit3Button.setOnClickListener(this);
		digit4Button.setOnClickListener(this);
		digit5Button.setOnClickListener(this);
		digit6Button.setOnClickListener(this);
		digit7Button.setOnClickListener(this);
		digit8Button.setOnClickListener(this);
		digit9Button.setOnClickListener(this);
		digit0Button.setOnClickListener(this);
		digit20Button.setOnClickListener(this);
		digit30Button.setOnClickListener(this);
		returnButton.setOnClickListener(this);
		dotButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		defaultModeTab.setOnClickListener(this);
		qtyModeTab.setOnClickListener(this);
	}

	public void setPriceField(EditText priceField) {
		this.priceField = priceField;
	}

	/**
	 * Fills the buy and sell tables with four rows each. The stock is found by an
	 * exchange-dependent key, the account is the selected or default one, the price comes from
	 * priceField, and the sellable quantity comes from the matching portfolio. Callers run showTab
	 * first so the tables start empty.
	 */
	public void refreshQtyModes() {
		StockInfo stockInfo;
		if (exchangeId.equals("HKG")) {
			// The lookup key depends on the exchange. HKG uses makeSecId, ASHG uses
			// makeSecId with secId padded to six digits, and every other exchange uses the
			// exchange id followed by secId.
			stockInfo = AppData.getStockInfo(Util.makeSecId(exchangeId, String.valueOf(secId)));
		} else {
			if (!exchangeId.equals("ASHG")) {
				stockInfo = AppData.getStockInfo(exchangeId + secId);
			} else {
				stockInfo = AppData.getStockInfo(Util.makeSecId(exchangeId,
						String.format("%06d", secId)));
			}
		}
		// Falls back to the default account when none is selected; the account is looked up with
		// type "ALL".
		String accountId = AppData.selectedAccount != null ? AppData.selectedAccount : AppData.defaultAccount;
		Account account = TradeService.findAccountByType(accountId, "ALL");
		purchasePowerText.setText(account == null ? "HKD ---" : "HKD "
				+ Util.formatMoney(account.getPurchasePower()));

		double purchasePower = 0;
		double price = 0;
		int lotSize = 0;
		long sellableQty = 0;
		int divideBy = 1;
		double rate = 0;
		if (account != null && stockInfo != null) {

			// A negative purchase power counts as zero, so buy rows never show negative
			// quantities.
			if (account.getPurchasePower() < 0) {
				purchasePower = 0;
			} else {
				purchasePower = account.getPurchasePower();
			}


			// The price comes from the field given to setPriceField. getPriceText turns an empty field
			// into "0", which the zero check below then handles.
			price = Double.parseDouble(getPriceText());
			lotSize = Integer.parseInt(stockInfo.getLotSize());

			// Each portfolio's key is rebuilt the same way as the stock key so it can be compared
			// with getCode. The first match for this account gives the sellable quantity, and
			// without a match it stays 0.
			for (Portfolio portfolio : TradeService.getPortfolios()) {
				if (account.getAccId().equals(portfolio.getAccId())) {
					String secId = portfolio.getExchangeId().equals("HKG")
							|| portfolio.getExchangeId().equals("ASHG") ? Util
							.makeSecId(portfolio
									.getExchangeId(), portfolio.getSecId())
							: portfolio.getExchangeId()
							+ portfolio.getSecId();
					if (stockInfo.getCode().equals(secId)) {
						sellableQty = portfolio.getSellableQty();
						break;
					}
				}
			}
			String currency = stockInfo.getCurrency();
			// JPY prices are divided by 1000 through divideBy; every other currency uses 1.
			divideBy = currency.equals("JPY") ? 1000 : 1;
			rate = TradeService.getExchangeRate(currency);
			sellAllText.setText(context.getResources().getString(
					R.string.keyboard_shares, Util.formatLong(sellableQty)));
		} else {
			sellAllText.setText(context.getResources().getString(
					R.string.keyboard_shares, "---"));
		}

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rparams.gravity = Gravity.CENTER_VERTICAL;
		// Row 0 shows only its label; the other rows show an enlarged fraction label plus a unit
		// text. The right column holds the computed share count.
		for (int i = 0; i < ratios.length; i++) {
			final LinearLayout rowLayout = new LinearLayout(context);
			TextView tvLeft = new TextView(context);
			tvLeft.setTextColor(context.getResources().getColor(R.color.white));
			tvLeft.setTextSize(16);
			if (i == 0) {
				tvLeft.setText(buyAbleLabels[i]);
				rowLayout.addView(tvLeft);
			} else {
				tvLeft.setText(Html.fromHtml("<font><big><big>"
						+ buyAbleLabels[i] + "</big></big></font>"));
				rowLayout.addView(tvLeft);
				TextView tvMiddle = new TextView(context);
				tvMiddle.setTextColor(context.getResources().getColor(
						R.color.white));
				tvMiddle.setTextSize(16);
				tvMiddle.setText("\b"
						+ context.getString(R.string.buy_able_unit));
				rowLayout.addView(tvMiddle, lparams);
			}
			TransTextView tvRight = new TransTextView(context, null);
			tvRight.setTextColor(context.getResources().getColor(R.color.white));
			tvRight.setTextSize(Util.scaledTextSize(context, 16));
			tvRight.setLocation("right|center_vertical");
			// Whole lots affordable at this fraction. For example, power 100000, ratio 0.5, price
			// 10, lot 100 and rate 1 give floor(50000 / 1000) = 50 lots, which is 5000 shares.
			double value = Math
					.floor(purchasePower
							* ratios[i]
							/ (price * lotSize * divideBy * rate))
					* lotSize;
			String cash = "0";
			// A zero price, lot or rate would make the division infinite or NaN, so the row then
			// shows "0".
			if (price != 0 && lotSize != 0 && rate != 0) {
				cash = Util.formatShares(value);
			}
			final String cash_ = cash;
			tvRight.setText(context.getResources().getString(
					R.string.keyboard_shares, cash));
			rowLayout.addView(tvRight, rparams);
			rowLayout.setPadding(Util.dpToPx(context, 12), Util.dpToPx(context, 6),
					Util.dpToPx(context, 12), Util.dpToPx(context, 4));
			rowLayout.setBackground(context.getResources().getDrawable(
					R.drawable.keyboard_qty_mode_bg));

			// Tapping a row writes its quantity into the field and takes the same path as the
			// return key.
			rowLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputField.setText(cash_);
					inputField.setSelection(cash_.length());
					closeOnReturn();
				}
			});
			buyTable.addView(rowLayout, params);
		}

		for (int i = 0; i < ratios.length; i++) {
			final LinearLayout rowLayout = new LinearLayout(context);
			TextView tvLeft = new TextView(context);
			tvLeft.setTextColor(context.getResources().getColor(R.color.white));
			tvLeft.setTextSize(16);
			if (i == 0) {
				tvLeft.setText(sellAbleLabels[i]);
				rowLayout.addView(tvLeft);
			} else {
				tvLeft.setText(Html.fromHtml("<font><big><big>"
						+ sellAbleLabels[i] + "</big></big></font>"));
				rowLayout.addView(tvLeft);
				TextView tvMiddle = new TextView(context);
				tvMiddle.setTextColor(context.getResources().getColor(
						R.color.white));
				tvMiddle.setTextSize(16);
				tvMiddle.setText("\b"
						+ context.getString(R.string.sell_able_unit));
				rowLayout.addView(tvMiddle, lparams);
			}
			TransTextView tvRight = new TransTextView(context, null);
			tvRight.setTextColor(context.getResources().getColor(R.color.white));
			tvRight.setTextSize(Util.scaledTextSize(context, 16));
			tvRight.setLocation("right|center_vertical");
			// Whole lots of the holding at this fraction. For example, 1050 sellable, ratio 0.75
			// and lot 100 give floor(7.875) = 7 lots, which is 700 shares.
			double value = Math
					.floor(sellableQty * ratios[i] / lotSize)
					* lotSize;
			String volume = "0";
			// A lot size of zero would divide by zero, so the row then shows "0".
			if (lotSize != 0) {
				volume = Util.formatShares(value);
			}
			final String volume_ = volume;
			tvRight.setText(context.getResources().getString(
					R.string.keyboard_shares, volume));

			rowLayout.addView(tvRight, rparams);
			rowLayout.setPadding(Util.dpToPx(context, 12), Util.dpToPx(context, 6),
					Util.dpToPx(context, 12), Util.dpToPx(context, 4));

			rowLayout.setBackground(context.getResources().getDrawable(
					R.drawable.keyboard_qty_mode_bg));
			rowLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inputField.setText(volume_);
					inputField.setSelection(volume_.length());
					closeOnReturn();
				}
			});
			sellTable.addView(rowLayout, params);
		}
	}

	/**
	 * Runs its body only while keyboardView is null, so views, label arrays and the popup are
	 * created once per instance.
	 */
	void inflateView() {
		if (keyboardView == null) {
			keyboardView = landscape ? inflater.inflate(
					R.layout.keyboard2_land, null) : inflater.inflate(
					R.layout.keyboard2, null);
			digit1Button = keyboardView.findViewById(R.id.dig1);
			digit2Button = keyboardView.findViewById(R.id.dig2);
			digit3Button = keyboardView.findViewById(R.id.dig3);
			digit4Button = keyboardView.findViewById(R.id.dig4);
			digit5Button = keyboardView.findViewById(R.id.dig5);
			digit6Button = keyboardView.findViewById(R.id.dig6);
			digit7Button = keyboardView.findViewById(R.id.dig7);
			digit8Button = keyboardView.findViewById(R.id.dig8);
			digit9Button = keyboardView.findViewById(R.id.dig9);
			digit0Button = keyboardView.findViewById(R.id.dig0);
			digit20Button = keyboardView.findViewById(R.id.dig20);
			digit30Button = keyboardView.findViewById(R.id.dig30);
			returnButton = keyboardView.findViewById(R.id.keyreturn);
			dotButton = keyboardView.findViewById(R.id.bt_dot);
			deleteButton = keyboardView.findViewById(R.id.bt_del);
			closeButton = keyboardView.findViewById(R.id.bt_close);
			spinnerRow = (TableRow) keyboardView
					.findViewById(R.id.tableRowSpinner);
			keyLabel = (TextView) keyboardView.findViewById(R.id.tv_key);
			keySpinner = (Spinner) keyboardView.findViewById(R.id.keySpinner);

			modeRow = (LinearLayout) keyboardView.findViewById(R.id.modeRow);
			defaultModeTab = (TextView) keyboardView
					.findViewById(R.id.keyboardMode_default);
			qtyModeTab = (TextView) keyboardView
					.findViewById(R.id.keyboardMode_qty);
			modeSwitcher = (ViewSwitcher) keyboardView
					.findViewById(R.id.viewSwitcher);
			purchasePowerText = (TextView) keyboardView
					.findViewById(R.id.keyboard_pp);
			sellAllText = (TextView) keyboardView
					.findViewById(R.id.keyboard_sell_all);
			buyTable = (TableLayout) keyboardView.findViewById(R.id.buyTable);
			sellTable = (TableLayout) keyboardView.findViewById(R.id.sellTable);

			// The first entry is the "all" label for ratio 1, and the rest follow the other ratios
			// in order.
			buyAbleLabels = new String[] {
					context.getString(R.string.buy_able_all), "\u00be",
					"\u00bd", "\u00bc" };

			sellAbleLabels = new String[] {
					context.getString(R.string.sell_able_all), "\u00be",
					"\u00bd", "\u00bc" };

			TextStyler.applyTextSize(keyboardView.findViewById(R.id.buy_able_title), 14);
			TextStyler.applyTextSize(keyboardView.findViewById(R.id.sell_able_title), 14);
			TextStyler.applyTextSize(purchasePowerText, 14);
			TextStyler.applyTextSize(sellAllText, 14);

			// Full width and content height; show anchors it to the bottom of the window.
			popup = new PopupWindow(keyboardView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public boolean isShowing() {
		if (popup == null)
			return false;
		else
			return popup.isShowing();
	}

	@Override
	public void onClick(View v) {
		if (mode == DUMMY)
			return;
		EditText et = inputField;
		if (v.getId() == R.id.bt_close) {
			closeKeyboard();
		} else if (v.getId() == R.id.bt_del) { // delete button
			// Length before the edit; it is compared with the length after reformatting to move
			// the cursor.
			int len = et.getText().toString().length();
			// Remove the digit before the cursor and return the cursor back by
			// one
			int start = et.getSelectionStart();
			int end = et.getSelectionEnd();
			if (start == end) {
				if (start > 0) {
					// When the character before the cursor is a comma, the comma and the digit
					// before it are both removed, so a delete always takes a digit.
					if (String.valueOf(et.getText().charAt(start - 1)) != null
							&& !String.valueOf(et.getText().charAt(start - 1))
									.equals("")) {
						// if the char before the cursor is ","
						if (String.valueOf(et.getText().charAt(start - 1))
								.equals(",")) {
							et.getText().delete(start - 2, end);
						} else {
							et.getText().delete(start - 1, end);
						}
					} else
						et.getText().delete(start - 1, end);
				}
			} else {
				et.getText().delete(start, end);
				len -= end - start;
			}

			// Reformats the remaining digits with grouping and moves the cursor by the length
			// change.
			if ((mode == BUY || mode == PIN)
					&& !inputField.getText().toString().equals("")) {
				String in = et.getText().toString().replaceAll(",", "");
				inputField.setText(Util.formatLong(Long.valueOf(in)));
				int newpos = 0;
				// update position
				newpos = start
						+ (et.getText().toString().length() - len);
				if (newpos >= 0)
					inputField.setSelection(newpos);
				else
					inputField.setSelection(0);
			}
		} else if (v.getId() == R.id.bt_dot) {
			String key = (String) ((TextView) v).getText();

			// Check if there's already a decimal
			if (mode == PRICE || mode == ON_SHELF) {
				if (et.getText().toString().indexOf('.') < 0) {
					int startSelection = et.getSelectionStart();
					int endSelection = et.getSelectionEnd();

					// Remove any highlighted chars
					if (endSelection != startSelection) {
						et.getText().delete(startSelection, endSelection);
					}

					// Insert the dot at the cursor position
					et.getText().insert(startSelection, key);
				}
			}
		} else if (v.getId() == R.id.keyreturn) {
			closeOnReturn();
		} else if (v.getId() == R.id.keyboardMode_default) {
			if (modeSwitcher.getDisplayedChild() != 0) {
				showTab(0);
			}
		} else if (v.getId() == R.id.keyboardMode_qty) {
			if (modeSwitcher.getDisplayedChild() != 1) {
				showTab(1);
				refreshQtyModes();
			}
		} else { // digit pad

			// The key's label is inserted at the cursor, replacing any selection.
			int len = et.getText().toString().length();
			String key = (String) ((TextView) v).getText();
			int startSelection = et.getSelectionStart();
			int endSelection = et.getSelectionEnd();

			// Remove any highlighted chars
			if (endSelection != startSelection) {
				et.getText().delete(startSelection, endSelection);
				len -= endSelection - startSelection;
			}
			// Append the digit to the cursor position
			et.getText().insert(startSelection, key);

			if (mode == BUY || mode == PIN) {
				int value = this.getInputValue();
				inputField.setText(Util.formatQty(value));
				int newpos = 0;
				// update position
				newpos = startSelection
						+ (et.getText().toString().length() - len);
				// A non-positive result puts the cursor after the first character.
				if (newpos > 0)
					inputField.setSelection(newpos);
				else
					inputField.setSelection(1);
			}

		}
	}

	/**
	 * Rebinds the keypad to a new field, mode and security. The popup is shown only if it is
	 * hidden, so calling show again while visible just changes the target.
	 */
	public void show(EditText editText, int mode, Object secId) {
		inputField = editText;
		this.mode = mode;
		this.secId = secId;

		if (popup != null && !popup.isShowing()) {
			popup.setAnimationStyle(R.style.AnimationPopupWindow);
			popup.showAtLocation(editText, Gravity.BOTTOM, 0, 0);
		}

		if ((mode == PRICE || mode == BUY)) {
			spinnerRow.setVisibility(View.VISIBLE);
			bindSpinner(keyLabel, keySpinner);
		} else {
			spinnerRow.setVisibility(View.GONE);
		}

		// BUY and PIN reopen on the last used tab, and rebuild the quantity rows when that tab is
		// the quantity one.
		if (mode == BUY || mode == PIN) {
			modeRow.setVisibility(View.VISIBLE);
			showTab(lastMode);
			if (lastMode == 1) {
				refreshQtyModes();
			}
		} else {
			modeRow.setVisibility(View.GONE);
			// Other modes always show the keypad child but leave lastMode as it was.
			if (modeSwitcher.getDisplayedChild() != 0) {
				modeSwitcher.setDisplayedChild(0);
			}
		}
	}

	/**
	 * Changes how refreshQtyModes and populateSpinnerPrefixed build their lookup keys from then
	 * on.
	 */
	public void setExchangeId(String exchange) {
		this.exchangeId = exchange;

	}
}
