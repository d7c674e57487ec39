/*
 * Serializes every WAN XMPP action onto one looper thread, so connect, disconnect and sends never
 * overlap. Other threads post to mHandler; they share the connection only through the volatile
 * mConnection, which emptyXMPPConnection and the connect failure path clear under this object's
 * lock. initialize must run before start, since start and the handlers use providerRemoteService
 * and mPreferences. After a successful login, ReaderThread receives filtered packets and
 * connection events, and application callbacks hear of the connection.
 */
package com.beltenor.base.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.packet.PingIQ;
import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.parcelable.IgrsBasePresence;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.services.provider.processPacket.MultilMediaIQ;
import com.beltenor.base.wan.InnerBasePacketListner;
import com.beltenor.base.wan.assets.AssetRoster;

import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Owns the WAN XMPP connection. Requests arrive on mHandler and run one at a time on the
 * "exeWriter" thread: 10 connect and log in, 11 disconnect, 13 send an application's IQ answer,
 * 14 send a presence. Each outcome goes to the results handler as a copy of the request with arg1
 * 21 done, 22 sent or 23 failed.
 */
public class WriterThread extends BaseModule {

	private static final String TAG = WriterThread.class.getSimpleName();

	/**
	 * What ReaderThread may receive: it casts every other IQ to IQImpl and answers error messages
	 * with an error.
	 */
	private static final PacketFilter READER_FILTER = new PacketFilter() {
		@Override
		public boolean accept(Packet packet) {
			// Error-type messages are rejected here, so ReaderThread never gets them. Any other
			// packet passes only if it is one of the four listed classes.
			if (packet instanceof org.jivesoftware.smack.packet.Message) {
				return ((org.jivesoftware.smack.packet.Message) packet).getType() != org.jivesoftware.smack.packet.Message.Type.error;
			}
			return packet instanceof Presence || packet instanceof PingIQ || packet instanceof MultilMediaIQ
					|| packet instanceof IQImpl;
		}
	};

	/**
	 * Created on the writer thread in onLooperPrepared and replaced on every startThread. It is
	 * volatile so posting threads see the current handler.
	 */
	public volatile Handler mHandler;

	/**
	 * Built in initialize and attached to each new connection once login succeeds.
	 */
	public AssetRoster assetsEntityManager;

	/**
	 * Written on the writer thread by connect. emptyXMPPConnection swaps it to null under the
	 * lock, so two closers cannot both take the same connection.
	 */
	private volatile XMPPConnection mConnection;

	private HandlerThread handlerThread;

	private ProviderRemoteService providerRemoteService;

	/**
	 * The "setting_infos" preferences that supply host, port, service, user, password and resource
	 * to connect.
	 */
	private SharedPreferences mPreferences;

	public WriterThread(String moduleName) {
		super(moduleName);
	}

	@Override
	public void initialize(ProviderRemoteService server) {
		super.initialize(server);
		providerRemoteService = server;
		mPreferences = providerRemoteService.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		assetsEntityManager = new AssetRoster();
	}

	@Override
	public void start() throws IllegalStateException {
		ControlVarriableManger controlVarriableManger = providerRemoteService.getControlVarriableManger();
		// setServerAutoLogin(true, 0) switches the WAN on at start.
		if (controlVarriableManger.getAutoWanServerLogin().get()) {
			controlVarriableManger.getServerOpenCloseDoor().set(true);
		}
		startThread();
	}

	@Override
	public void stop() {
		// Closes the connection first, then quits the looper. quit discards any requests still
		// queued, and those never get a report.
		emptyXMPPConnection();
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
	}

	@Override
	public void destroy() {
		stop();
	}

	@Override
	public boolean isCheckRunning() {
		// Running means a writer thread exists and its looper thread is still alive.
		return handlerThread != null && handlerThread.isAlive();
	}

	/** A new writer thread; the connection stays. */
	@Override
	public void reStart() {
		// Quitting drops the old thread's pending requests. The new thread installs a new
		// mHandler, while mConnection is left as it is.
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
		startThread();
	}

	/** The logged-in connection, or null. */
	public XMPPConnection getXMPPConnection() {
		return mConnection;
	}

	/**
	 * Forgets the connection and closes it if it is still open (off the main thread). Its
	 * connectionClosed then reaches ReaderThread, which cleans up.
	 */
	public void emptyXMPPConnection() {
		final XMPPConnection old;
		synchronized (this) {
			// Take and clear in one locked step, so a concurrent caller sees null and returns
			// early.
			old = mConnection;
			mConnection = null;
		}
		if (old == null || !old.isConnected()) {
			return;
		}
		Runnable close = new Runnable() {
			@Override
			public void run() {
				try {
					old.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// disconnect does network I/O, so on the main looper it is handed to TaskEngine. On any
		// other thread, the writer thread included, it runs inline and blocks until done.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			TaskEngine.getInstance().submit(close);
		} else {
			close.run();
		}
	}

	/**
	 * Holds the start permit until the handler exists, so that connect() waits for it.
	 */
	private void startThread() {
		final Semaphore startSemaphore = providerRemoteService.getControlVarriableManger().getStartSemaphore();
		// tryAcquire does not block. If the permit is already held, acquired is false and this
		// thread releases nothing.
		final boolean acquired = startSemaphore.tryAcquire();
		handlerThread = new HandlerThread("exeWriter") {
			@Override
			protected void onLooperPrepared() {
				mHandler = new Handler(getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						runMessage(msg);
					}
				};
				// Releases only a permit this call took; an unconditional release would add a
				// permit that was never taken.
				if (acquired) {
					startSemaphore.release();
				}
			}
		};
		handlerThread.setDaemon(true);
		handlerThread.start();
	}

	private void runMessage(Message msg) {
		// Exceptions are caught so one failing request cannot end the looper. An unlisted what,
		// such as 12, is ignored without a report.
		try {
			switch (msg.what) {
			case 10:
				connect(msg);
				break;
			case 11:
				disconnect(msg);
				break;
			case 13:
				sendQueryAnswer(msg);
				break;
			case 14:
				sendPresence(msg);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect(Message msg) {
		ControlVarriableManger controlVarriableManger = providerRemoteService.getControlVarriableManger();
		// Returns without calling report, so the requester gets no result while the WAN is
		// switched off.
		if (!controlVarriableManger.getServerOpenCloseDoor().get()) {
			return; // the WAN is switched off
		}
		XMPPConnection current = mConnection;
		// An already authenticated connection is kept, and the request succeeds at once with 21.
		if (current != null && current.isConnected() && current.isAuthenticated()) {
			report(msg, 21);
			return;
		}
		// Drops a stale or unauthenticated connection before building a new one.
		emptyXMPPConnection();

		String user = mPreferences.getString("pref_igrs_user", "");
		// ReaderThread answers subscription requests
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		ReaderThread reader = providerRemoteService.getReaderThreadWork();
		XMPPConnection connection = null;
		try {
			// Missing preferences fall back to an empty host and service and to port 5222.
			ConnectionConfiguration config = new ConnectionConfiguration(mPreferences.getString("pref_host", ""),
					mPreferences.getInt("pref_port", 5222), mPreferences.getString("pref_service", ""));
			// the reconnection monitor reconnects, Smack must not revive a dropped connection
			config.setReconnectionAllowed(false);
			connection = new XMPPConnection(config);
			connection.connect();
			// Packet listeners are added before login, so packets that arrive right after
			// authentication are not missed. InnerBasePacketListner sees every IQ.
			connection.addPacketListener(reader, READER_FILTER);
			connection.addPacketListener(new InnerBasePacketListner(connection, providerRemoteService),
					new PacketTypeFilter(IQ.class));
			// Published before login. The failure path clears it only if it still holds this
			// connection, so a newer one is left alone.
			mConnection = connection;
			connection.login(user, mPreferences.getString("pref_igrs_password", ""),
					mPreferences.getString("pref_resource", ""));
			// Added only after login succeeds, so closing a failed attempt does not reach
			// ReaderThread's connectionClosed.
			connection.addConnectionListener(reader);
			assetsEntityManager.attach(connection);
		} catch (Exception e) {
			Log.e(TAG, "login failed: " + e);
			if (connection != null) {
				synchronized (this) {
					if (mConnection == connection) {
						mConnection = null;
					}
				}
				connection.disconnect();
			}
			report(msg, 23);
			return;
		}
		// The Wi-Fi lock is taken only once the login has succeeded.
		controlVarriableManger.keepOrReleaseWifiLock(true);
		notifyConnected();

		// A synthetic userChange IQ of type RESULT, with the user name XML-escaped, is handed
		// straight to the reader so ReaderThread learns the current user.
		IQImpl userChange = new IQImpl("user", "http://www.igrs.org/spec2.0/basic#userChange",
				"<currentUser>" + StringUtils.escapeForXML(user) + "</currentUser>");
		userChange.setType(IQ.Type.RESULT);
		reader.processPacket(userChange);
		report(msg, 21);
	}

	private void disconnect(Message msg) {
		XMPPConnection connection = mConnection;
		try {
			if (connection != null && connection.isConnected()) {
				connection.disconnect();
			}
			// Also 21 when there was no open connection to close.
			report(msg, 21);
		} catch (Exception e) {
			e.printStackTrace();
			report(msg, 23);
		}
	}

	/** An application's answer (type 2 result, 3 error) to a query it received. */
	private void sendQueryAnswer(Message msg) {
		// The query comes under key "PAYLOAD". If it is missing, the null leads to an exception
		// that runMessage swallows, with no report.
		IgrsBaseQuery query = msg.getData().getParcelable("PAYLOAD");
		IQImpl iq = new IQImpl(query.payload);
		iq.fromXMPPIQ(query);
		send(msg, iq);
	}

	private void sendPresence(Message msg) {
		IgrsBasePresence payload = msg.getData().getParcelable("PAYLOAD");
		Presence presence;
		try {
			// A null type means available. Otherwise the names must match Presence.Type and
			// Presence.Mode constants exactly, e.g. "unavailable"; any other name ends in 23.
			presence = new Presence(payload.type == null ? Presence.Type.available : Presence.Type.valueOf(payload.type));
			if (payload.mode != null) {
				presence.setMode(Presence.Mode.valueOf(payload.mode));
			}
			presence.setPriority(payload.priority);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			report(msg, 23);
			return;
		}
		presence.setTo(payload.to);
		presence.setStatus(payload.status);
		send(msg, presence);
	}

	/** 22 when sent (reported only to a given MSN_ACK), 23 when there is no connection. */
	private void send(Message msg, Packet packet) {
		// A local copy, so a concurrent emptyXMPPConnection cannot null the field between the
		// check and the send.
		XMPPConnection connection = mConnection;
		try {
			if (connection == null) {
				throw new IllegalStateException("not connected");
			}
			connection.sendPacket(packet);
		} catch (IllegalStateException e) {
			report(msg, 23);
			return;
		}
		// Without an MSN_ACK entry, a successful send reports nothing.
		if (msg.getData().getParcelable("MSN_ACK") != null) {
			report(msg, 22);
		}
	}

	private void report(Message request, int code) {
		// Message.obtain(request) copies what, arg1, arg2, obj and the data Bundle, so the results
		// handler can match the outcome to its request. The original is still owned by the looper.
		Message result = Message.obtain(request);
		result.arg1 = code;
		providerRemoteService.getXMPPResultsHandler().sendMessage(result);
	}

	private void notifyConnected() {
		RemoteCallbackList<IConnectionCallback> callbacks = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks;
		// beginBroadcast returns the callback count, and the loop walks indexes count-1 down to 0.
		// finishBroadcast sits in finally because a broadcast left open makes the next
		// beginBroadcast throw.
		int i = callbacks.beginBroadcast();
		try {
			while (i > 0) {
				i--;
				try {
					callbacks.getBroadcastItem(i).onConnectionChanged(true);
				} catch (RemoteException e) {
					// the list drops dead callbacks
				}
			}
		} finally {
			callbacks.finishBroadcast();
		}
	}
}
