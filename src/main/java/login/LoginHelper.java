/*
 * Signs the client in with the trade server and keeps the session it gets back. login sends a
 * LoginRequest through MessageRouter.call on the executor. On success, signedIn fills AppData's
 * session values, accounts and settlement currencies, loads TradeService and asks for the order
 * book. Only then does it set MQS.isLoggedIn and run the optional follow-up on the main thread.
 * logout undoes this: it tells the server, clears the same shared state and redraws the current
 * menu.
 */
package login;

import android.os.Handler;
import android.os.Looper;

import com.etnet.android.MenuFragment;
import com.etnet.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.LoginRequest;
import com.telvezo.nstd.msg.LoginResponse;
import com.telvezo.nstd.msg.LogoutRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.OrderBookRequest;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import common.AppLog;
import data.AppData;
import trade.MessageRouter;
import trade.ResponseChecker;
import trade.TradeService;

/**
 * The stand-in of the sign-in: there is no sign-in screen, so the app signs the demo client
 * (AppData.uid) in with the trade server when it starts, and again when the trade screen is opened
 * signed out; logout ends the session.
 */
public class LoginHelper {

	private static final String TAG = "LoginHelper";
	/** The demo client's password; a change of password keeps the new one here. */
	public static String password;

	/** Signs the demo client in, in the background, unless signed in already. */
	public static void login() {
		login(null);
	}

	/** Signs in as login() does; once signed in, then (if given) runs on the main thread. */
	public static void login(final Runnable then) {
		if (MQS.isLoggedIn) {
			return;
		}
		// The password is read from resources only once. After that the kept value is used, so a
		// changed password survives later sign-ins.
		if (password == null) {
			password = MQS.resources.getString(R.string.trade_password);
		}
		final LoginRequest request = new LoginRequest();
		request.setClientId(AppData.uid);
		request.setPassword(password);
		MQS.executor.execute(() -> {
			MsgBase reply = MessageRouter.call(request);
			if (reply instanceof LoginResponse && ResponseChecker.isSuccess(reply)) {
				signedIn((LoginResponse) reply);
				if (then != null) {
					// then runs only after signedIn has finished, so it sees the session and
					// accounts already in place.
					new Handler(Looper.getMainLooper()).post(then);
				}
			} else {
				AppLog.error(TAG, "sign-in failed: " + (reply == null ? "no answer" : reply.getReturnMsg()));
			}
		});
	}

	private static void signedIn(LoginResponse reply) {
		AppData.sessionValues.put("sessionId", reply.getSessionId());
		AppData.sessionValues.put("clientId", reply.getClientId());
		AppData.sessionValues.put("tradeDate", reply.getTradeDate());
		AppData.sessionValues.put("goodTillDates", reply.getGoodTillDates());
		ArrayList<String> ids = new ArrayList<String>();
		for (Account account : reply.getAccounts()) {
			ids.add(account.getAccId());
		}
		// With no account, the default account is left as it was. Otherwise the first account
		// becomes both the session's account and the default.
		if (!ids.isEmpty()) {
			AppData.sessionValues.put("accountId", ids.get(0));
			AppData.defaultAccount = ids.get(0);
		}
		AppData.accountList.clear();
		AppData.accountList.addAll(ids);
		AppData.selectedAccount = AppData.defaultAccount;
		// The TreeSet sorts the rate keys and drops duplicates, so {USD, HKD} gives [HKD, USD].
		// Every account gets this same list.
		ArrayList<String> ccys = new ArrayList<String>(new TreeSet<String>(reply.getExchangeRates().keySet()));
		for (String id : ids) {
			// an account settles in any currency the server converts
			AppData.settlementCcyMap.put(id, ccys);
		}
		TradeService.load(reply.getAccounts(), reply.getPortfolios(), reply.getExchangeRates());
		OrderBookRequest book = new OrderBookRequest();
		book.setSessionId(reply.getSessionId());
		// isLoggedIn is set only after this call returns, so while the flag is false a second
		// login may still start.
		MessageRouter.call(book);
		MQS.isLoggedIn = true;
	}

	/** Ends the session with the server, forgets it and shows the current screen signed out. */
	public static void logout() {
		LogoutRequest request = new LogoutRequest();
		// The session id is read before sessionValues is cleared. send doesn't wait for the
		// server's answer.
		request.setSessionId(AppData.sessionValues.get("sessionId"));
		MessageRouter.send(request);
		MQS.isLoggedIn = false;
		AppData.sessionValues.clear();
		AppData.accountList.clear();
		TradeService.load(new ArrayList<Account>(), new ArrayList<Portfolio>(), new HashMap<String, Double>());
		MenuFragment.switchMenu(MQS.currentMenu);
	}
}
