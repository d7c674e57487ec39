package com.beltenor.base;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.appcallbacks.IgrsBaseIgrsQueryCallback;
import com.beltenor.base.lan.IgrsLanAdatper;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.host.RobolectricHost;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.JmDNSService;
import org.jivesoftware.smack.LLPresence;
import org.jivesoftware.smack.LLPresenceListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.LLService;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/** What the tests share: the other ends (WAN and LAN peers) and collectors of what the service answers. */
public class Peers {

	/** A plain Smack client logged in to the local prosody as user (password "secret"). */
	public static XMPPConnection wanPeer(String user) throws Exception {
		// This overload always uses the resource "test", so two live connections made through it
		// for one user share a resource.
		return wanPeer(user, "test");
	}

	/** Another device on the LAN at 127.0.0.2, started through the project's own adapter. */
	public static IgrsLanAdatper lanPeer(String name, IgrsType.DeviceType type) throws Exception {
		IgrsLanAdatper peer = IgrsLanAdatper.newInstance();
		peer.init(name, name, type, InetAddress.getByName("127.0.0.2"));
		LinkedBlockingQueue<Integer> started = new LinkedBlockingQueue<Integer>();
		// The adapter reports its start result through this callback; a queue hands the code to
		// the waiting test thread.
		peer.start(code -> started.add(code));
		// 2000 is the success code. poll gives null after 20 s, so equals() is used rather than
		// unboxing, which would throw on a timeout.
		if (Integer.valueOf(2000).equals(started.poll(20, TimeUnit.SECONDS)))
			return peer;
		// A failed start is stopped before throwing so it does not keep running into later tests.
		peer.stop();
		throw new IllegalStateException("LAN peer did not start");
	}

	/** Collects the Messages sent to its Messenger, on the main looper. */
	public static class Replies extends Handler {
		public final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		public final Messenger messenger = new Messenger(this);

		public Replies() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The copy is needed because the looper recycles msg once handleMessage returns.
			received.add(Message.obtain(msg));
		}

		/** The next Message, running the main looper while waiting; null after millis. */
		public Message next(long millis) {
			// The Handler runs on the main looper, so a plain blocking poll would never see
			// anything. waitFor runs the looper while it waits.
			return RobolectricHost.waitFor(() -> !received.isEmpty(), millis) ? received.poll() : null;
		}
	}

	/** Collects the queries handed to an app's IQ callback. */
	public static class Queries extends IgrsBaseIgrsQueryCallback.Stub {
		public final LinkedBlockingQueue<IgrsBaseQuery> received = new LinkedBlockingQueue<IgrsBaseQuery>();

		@Override
		public void processIgrsQuery(IgrsBaseQuery iq) {
			received.add(iq);
		}

		public IgrsBaseQuery next(long millis) {
			return RobolectricHost.waitFor(() -> !received.isEmpty(), millis) ? received.poll() : null;
		}
	}

	/** Puts a and b on each other's rosters with subscription "both". */
	public static void befriend(String a, String b) throws Exception {
		XMPPConnection ca = wanPeer(a), cb = wanPeer(b);
		try {
			// In each direction one side adds the other to its roster and pre-approves it with
			// "subscribed". Together with accept_all on both clients, this leads to "both".
			for (XMPPConnection[] p : new XMPPConnection[][] { { ca, cb }, { cb, ca } }) {
				String other = StringUtils.parseBareAddress(p[1].getUser());
				p[0].getRoster().createEntry(other, StringUtils.parseName(other), null);
				Presence ok = new Presence(Presence.Type.subscribed);
				ok.setTo(other);
				p[0].sendPacket(ok);
			}
			for (XMPPConnection[] p : new XMPPConnection[][] { { ca, cb }, { cb, ca } }) {
				String other = StringUtils.parseBareAddress(p[1].getUser());
				// Each side must see the other's entry as "both". Both connections are closed in
				// the finally block whether or not this succeeds.
				if (!RobolectricHost.waitFor(() -> p[0].getRoster().getEntry(other) != null
						&& p[0].getRoster().getEntry(other).getType() == RosterPacket.ItemType.both, 10000))
					throw new IllegalStateException("no mutual subscription " + a + "/" + b);
			}
		} finally {
			ca.disconnect();
			cb.disconnect();
		}
	}

	/** The LAN devices a peer sees (this one included), by service name, kept up to date. */
	public static Map<String, LLPresence> seenBy(IgrsLanAdatper peer) {
		// This is a concurrent map because the listener is called on the adapter's thread while
		// the test reads the map.
		Map<String, LLPresence> seen = new ConcurrentHashMap<String, LLPresence>();
		peer.addPresenceListener(new LLPresenceListener() {
			public void presenceNew(LLPresence p) {
				seen.put(p.getServiceName(), p);
			}

			public void presenceRemove(LLPresence p, boolean replaced) {
				// The two-argument remove drops the entry only while it still maps to this
				// presence, so a late removal of a replaced presence keeps the newer one.
				seen.remove(p.getServiceName(), p);
			}
		});
		return seen;
	}

	/** A plain Smack client logged in as user with the given resource, accepting every subscription. */
	public static XMPPConnection wanPeer(String user, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, RobolectricHost.DOMAIN);
		config.setSendPresence(false); // requests waiting on the server come with the first presence
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.login(user, RobolectricHost.PASSWORD, resource);
		// accept_all must be set before the presence below, so that subscription requests
		// delivered with that first presence are answered.
		conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		conn.sendPacket(new Presence(Presence.Type.available));
		return conn;
	}

	/** Logs the service in to prosody through the binder; fails unless it answers 21. */
	public static void login(IProviderExporterService api) throws Exception {
		Replies replies = new Replies();
		api.connect(replies.messenger);
		Message m = replies.next(30000);
		// 21 is the login success code; null means no answer within 30 s.
		if (m == null || m.arg1 != 21)
			throw new IllegalStateException("login failed: " + (m == null ? "no answer" : m.arg1));
	}

	/** Sends the service a query as an app does, through sendIgrsBaseQuery (acks and results to replies). */
	public static void query(IProviderExporterService api, Replies replies, String to, String ns, String payload) throws Exception {
		// The ack and the result go to the same Messenger, so the caller reads both codes in order
		// from one queue.
		api.sendIgrsBaseQuery(replies.messenger, replies.messenger, 1, new IgrsBaseQuery(null, to, 1, ns, "query", payload));
	}

	/** The service's friend entry (getNetFriendsList) of a bare JID, or null. */
	public static ContentValues friend(IProviderExporterService api, String jid) {
		try {
			// getNetFriendsList is a binder call. RemoteException is wrapped so this can be used
			// inside waitFor lambdas.
			return api.getNetFriendsList().stream().filter(v -> jid.equals(v.getAsString("jid"))).findFirst().orElse(null);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A TV at 127.0.0.2 seen below the adapter (which drops requests): every message it gets, in order. */
	public static class RawLanPeer {
		public final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
		public final LLService service;

		public RawLanPeer(String name) throws Exception {
			LLPresence p = new LLPresence(name);
			p.setNick(name);
			p.setType("tv");
			InetAddress address = InetAddress.getByName("127.0.0.2");
			service = JmDNSService.create(p, address, name);
			// The listener is added before init so no packet that arrives during start-up is
			// missed.
			service.addLLPacketListener(received::add);
			service.init(address, null);
		}

		public boolean knows(String name) {
			// Matches on service name, not nick.
			return service.getPresences().stream().anyMatch(p -> name.equals(p.getServiceName()));
		}
	}
}
