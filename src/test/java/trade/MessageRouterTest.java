/*
 * Checks that MessageRouter hands a change-password reply only to listeners registered under
 * "changePwd", only once even when registered twice, and on the main thread. Listener records each
 * message and flags any delivery off the main looper. A listener under another type must get
 * nothing.
 */
package trade;

import android.os.Looper;

import com.telvezo.nstd.msg.ChangePasswordRequest;
import com.telvezo.nstd.msg.MsgBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import base.BaseFragment2;
import data.AppData;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageRouterTest extends ScreenCase {

	static class Listener extends BaseFragment2 {
		final List<MsgBase> got = new ArrayList<MsgBase>();
		boolean offMain;

		@Override
		public void onMessage(MsgBase m) {
			got.add(m);
			offMain |= Looper.myLooper() != Looper.getMainLooper();
		}
	}

	@Test
	public void aReplyReachesOnlyTheListenersOfItsTypeOnceOnTheMainThread() throws Exception {
		launch(null);
		Listener password = new Listener(), settings = new Listener();
		MessageRouter.register("changePwd", password);
		// The second registration of the same listener must not double the delivery.
		MessageRouter.register("changePwd", password);
		MessageRouter.register("modSettings", settings);
		ChangePasswordRequest request = new ChangePasswordRequest();
		request.setSessionId(AppData.sessionValues.get("sessionId"));
		request.setOldPassword("wrong");
		MessageRouter.send(request);
		waitFor("the reply", () -> !password.got.isEmpty());
		// Ten more looper runs give a second or stray delivery the chance to show.
		for (int i = 0; i < 10; i++) idle();
		MessageRouter.unregister("changePwd", password);
		MessageRouter.unregister("modSettings", settings);
		assertEquals(1, password.got.size());
		// The reply carries the request's message reference.
		assertEquals(request.getMsgRef(), password.got.get(0).getMsgRef());
		assertTrue(settings.got.isEmpty());
		assertTrue(!password.offMain);
	}
}
