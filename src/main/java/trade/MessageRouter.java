/*
 * Keeps one object-stream connection to the trade server and routes messages over it. send queues
 * a write on a single thread, so messages leave in the order they were sent. write opens the
 * connection when needed, and connect starts a reader thread that passes each incoming message to
 * deliver. call places a one-slot queue under the request's type and ref, so deliver hands the
 * matching reply straight to it. Every other message goes to the fragments registered for its
 * type.
 */
package trade;

import android.os.Handler;
import android.os.Looper;

import com.etnet.global.MQS;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.OrderBookRequest;
import com.telvezo.nstd.msg.TradeBookRequest;
import com.telvezo.ssplus.android.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import base.BaseFragment2;
import data.AppData;

/**
 * The client of the trade server (its address is R.string.trade_server): sends the messages as
 * objects on one socket, in order, and reads the replies and pushes on a thread. A reply that a
 * call waits for goes to it; any other goes, on the main thread, to each listener registered for
 * its msgType, once. Registering for "orderBook" or "tradeBook" asks the server for the book.
 */
public class MessageRouter {

	private static final Map<String, Set<BaseFragment2>> listeners = new ConcurrentHashMap<String, Set<BaseFragment2>>();
	private static final Map<String, ArrayBlockingQueue<MsgBase>> calls = new ConcurrentHashMap<String, ArrayBlockingQueue<MsgBase>>();
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static Socket socket;
	private static ObjectOutputStream out;

	public static void register(String msgType, BaseFragment2 l) {
		Set<BaseFragment2> set = listeners.get(msgType);
		if (set == null) {
			// Calling putIfAbsent and then get again means two racing registrations end up adding
			// to the same set.
			listeners.putIfAbsent(msgType, new CopyOnWriteArraySet<BaseFragment2>());
			set = listeners.get(msgType);
		}
		// A set holds each fragment only once, so a fragment registered twice for a type is still
		// called once. The copy-on-write set lets the main thread iterate while other threads
		// register.
		set.add(l);
		if (msgType.equals("orderBook") || msgType.equals("tradeBook")) {
			MsgBase request = msgType.equals("orderBook") ? new OrderBookRequest() : new TradeBookRequest();
			request.setSessionId(AppData.sessionValues.get("sessionId"));
			send(request);
		}
	}

	public static void unregister(String msgType, BaseFragment2 l) {
		Set<BaseFragment2> set = listeners.get(msgType);
		if (set != null) {
			set.remove(l);
		}
	}

	/** Sends msg to the server in the background; its reply goes to the listeners of its type. */
	public static void send(final MsgBase msg) {
		sender.execute(() -> write(msg));
	}

	/**
	 * Sends request and waits, off the main thread, for its reply; null when the server can't be
	 * reached or doesn't answer in ten seconds.
	 */
	public static MsgBase call(MsgBase request) {
		ArrayBlockingQueue<MsgBase> reply = new ArrayBlockingQueue<MsgBase>(1);
		// The slot is in place before the request is sent, so even a reply that arrives at once
		// finds it. finally removes the slot, so a reply that comes after the timeout goes to the
		// listeners instead.
		calls.put(request.getMsgType() + "/" + request.getMsgRef(), reply);
		try {
			send(request);
			return reply.poll(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		} finally {
			calls.remove(request.getMsgType() + "/" + request.getMsgRef());
		}
	}

	private static synchronized void write(MsgBase msg) {
		try {
			if (socket == null || socket.isClosed()) {
				connect();
			}
			out.writeObject(msg);
			out.flush();
			// reset makes the stream forget the objects already written, so a message object sent
			// again is written in full rather than as a back-reference to its old state.
			out.reset();
		} catch (IOException e) {
			close();
			ArrayBlockingQueue<MsgBase> call = calls.get(msg.getMsgType() + "/" + msg.getMsgRef());
			if (call != null) {
				// A failed write answers a waiting call at once with a refusal, instead of leaving
				// it to wait the full ten seconds.
				call.offer(new MsgBase().replyTo(msg).refuse("-1", ""));
			}
		}
	}

	private static void connect() throws IOException {
		String[] address = MQS.resources.getString(R.string.trade_server).split(":");
		final Socket s = new Socket(address[0], Integer.parseInt(address[1]));
		out = new ObjectOutputStream(s.getOutputStream());
		// Flushing sends the stream header now. The reader builds its ObjectInputStream on its own
		// thread, because that constructor blocks until the server's header arrives.
		out.flush();
		socket = s;
		Thread reader = new Thread("trade-reader") {
			public void run() {
				try {
					ObjectInputStream in = new ObjectInputStream(s.getInputStream());
					while (true) {
						deliver((MsgBase) in.readObject());
					}
				} catch (Exception e) {
					synchronized (MessageRouter.class) {
						// Only the reader of the current socket closes it, so an old reader that
						// ends late can't close a newer connection.
						if (socket == s) {
							close();
						}
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private static void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closed already
		}
		socket = null;
	}

	/** Hands msg to the call waiting for it, else to each listener of its type on the main thread. */
	private static void deliver(final MsgBase msg) {
		// Every incoming message is tracked first, whether a call or the listeners receive it.
		TradeService.track(msg);
		ArrayBlockingQueue<MsgBase> call = calls.get(msg.getMsgType() + "/" + msg.getMsgRef());
		if (call != null) {
			call.offer(msg);
			return;
		}
		final Set<BaseFragment2> set = listeners.get(msg.getMsgType());
		if (set == null) {
			return;
		}
		main.post(() -> {
			for (BaseFragment2 l : set) {
				l.onMessage(msg);
			}
		});
	}
}
