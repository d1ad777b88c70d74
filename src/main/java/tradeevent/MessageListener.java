package tradeevent;

import com.telvezo.nstd.msg.MsgBase;

/** Takes the trade server's replies and pushes that MessageRouter hands on, on the main thread. */
public interface MessageListener {

	void onMessage(MsgBase msg);
}
