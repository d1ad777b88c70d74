/*
 * Base class for screen tests. It starts one quote server and one trade server per process, on
 * ports read from the app's resources. Before each test it reloads the trade data and clears the
 * sign-in state, so launch's wait sees a fresh sign-in. The helpers advance the paused main looper
 * in 20 ms steps, poll conditions, and find views across all windows. They also flatten list rows
 * into strings, and send orders to the trade server directly.
 */
package testsupport;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.etnet.android.MainActivity;
import com.etnet.android.MenuFragment;
import com.etnet.global.MQS;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.ssplus.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import data.AppData;
import login.LoginHelper;
import stubs.QuoteServer;
import stubs.TradeServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity under Robolectric against the stub servers, and reads what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCase {

	/**
	 * Static, so every test in the process shares the same servers. Tests lock these objects while
	 * reading their data.
	 */
	public static QuoteServer quotes;
	public static TradeServer trade;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	public static synchronized void startServers() throws Exception {
		// The lock and the null check make sure the servers are made only once.
		if (quotes == null) {
			String url = RuntimeEnvironment.getApplication().getString(R.string.quote_server);
			quotes = new QuoteServer(Uri.parse(url).getPort());
			String address = RuntimeEnvironment.getApplication().getString(R.string.trade_server);
			// The trade address is host and port; the text after the first colon is the port, so
			// "host:7000" gives 7000.
			trade = new TradeServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
			// Both servers then name stocks from one table.
			trade.stocks = quotes.stocks;
		}
	}

	/**
	 * Each test starts with the trade server's data as stubs/data gives it, and its password, and
	 * the app signs in afresh, so that its accounts and holdings are the server's again.
	 */
	@Before
	public void startUp() throws Exception {
		startServers();
		trade.load();
		// Clearing the sign-in flag is what lets launch wait for this test's own sign-in rather
		// than the previous one's.
		LoginHelper.password = null;
		MQS.isLoggedIn = false;
	}

	@After
	public void shutDown() {
		// controller is null when the test never launched.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Saves the watch list codes as the app keeps them, then starts the app and waits for its sign-in. */
	protected void launch(String savedCodes) throws InterruptedException {
		if (savedCodes != null) {
			// Codes are kept comma separated under "watchList" in the "mqs" preferences, as in
			// "941,1".
			RuntimeEnvironment.getApplication().getSharedPreferences("mqs", Context.MODE_PRIVATE).edit()
					.putString("watchList", savedCodes).commit();
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor("sign-in", () -> MQS.isLoggedIn);
	}

	/** Sends a limit order of the signed-in client straight to the trade server; its reply. */
	public static NewOrderResponse serverOrder(String acc, String exchange, String side, String code, double price, int qty,
			String warning, String toCC) throws Exception {
		NewOrderRequest request = new NewOrderRequest();
		request.setSessionId(AppData.sessionValues.get("sessionId"));
		request.setAccId(acc);
		request.setOrderSide(side);
		request.setOrderType("L");
		request.setSecId(code);
		request.setExchangeId(exchange);
		request.setPrice(price);
		request.setQty(qty);
		request.setConsiderationWarning(warning);
		request.setToCC(toCC);
		// The request is answered in process, without the network.
		return (NewOrderResponse) trade.answer(request);
	}

	/** Sends a modify of the order straight to the trade server, past both warnings; its reply. */
	public static MsgBase serverModify(String ref, double price, int qty) throws Exception {
		ModifyOrderRequest request = new ModifyOrderRequest();
		request.setSessionId(AppData.sessionValues.get("sessionId"));
		request.setOrigOrderId(ref);
		request.setPrice(price);
		request.setQty(qty);
		request.setConsiderationWarning("N");
		request.setToCC("Y");
		return trade.answer(request);
	}

	protected void open(int menu) {
		// switchMenu is static, and idle runs the fragment change it posts.
		MenuFragment.switchMenu(menu);
		idle();
	}

	protected static void idle() {
		// Moves the paused main looper's clock 20 ms on, running whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Each round runs the looper, then sleeps so server threads can progress: 500 rounds of
		// about 20 ms give roughly ten seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** The shown view with the id in the app's windows (popups too), the newest window first. */
	public static View window(int id) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		// The newest window is last in the list. isShown skips a matching view that is hidden or
		// in a closed window.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) return view;
		}
		return null;
	}

	/** Detaches and attaches the fragment, so its view is made again on the same instance, as a pager does with a page past its offscreen limit. */
	public static void remakeView(Fragment fragment) {
		fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
		fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
	}

	public static void keys(int... ids) {
		for (int id : ids) {
			// An id not shown anywhere makes window return null, and the click then throws.
			window(id).performClick();
		}
	}

	/** The texts of the visible text views under view, top to bottom. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A hidden view hides its whole subtree, and empty texts are left out so rows carry no
		// blank parts.
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** Each shown row of the list as its texts joined by " | ". */
	protected List<String> rows(int listId) {
		ListView list = activity.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		// A missing list gives no rows. Only the children laid out on screen are read, not every
		// item of the adapter.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			rows.add(String.join(" | ", texts(list.getChildAt(i))));
		}
		return rows;
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}
}
