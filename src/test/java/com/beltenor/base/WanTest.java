/*
 * End-to-end WAN tests of the service against a local XMPP server, with a plain Smack client
 * "peer" at the other end. setUp makes peer and igrsuser mutual friends before the service starts,
 * then logs peer in; most tests log the service in themselves, so they can first act while it is
 * offline. Outcomes are checked through codes sent to Replies messengers, packets collected on
 * peer, the message provider and, for subscriptions, the service's log. The query helper sums up
 * one outgoing query as a string such as "22 21 <answer>42</answer>".
 */
package com.beltenor.base;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.beltenor.base.Peers.Queries;
import com.beltenor.base.Peers.Replies;
import com.beltenor.base.android.packet.PingIQ;
import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.appcallbacks.IgrsBaseMessageCallback;
import com.beltenor.base.parcelable.IgrsBaseMessage;
import com.beltenor.base.parcelable.IgrsBasePresence;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.protocol.IQImplFilter;
import com.beltenor.base.protocol.MXAIdentExtension;
import com.beltenor.base.util.ConstPart;
import com.beltenor.host.RobolectricHost;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** WAN login, messages, queries and presence: the service logged in as igrsuser, "peer" a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class WanTest {

	/**
	 * ME is the bare JID the service logs in as; NS is a namespace used only by these tests.
	 */
	static final String NS = "urn:test:wan", ME = "igrsuser@localhost";

	ServiceController<ProviderRemoteService> base;
	IProviderExporterService api;
	XMPPConnection peer;

	@Before
	public void setUp() throws Exception {
		// Runs before the service starts, so the roster it loads already has peer with
		// subscription both.
		Peers.befriend("peer", "igrsuser");
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		api = RobolectricHost.api();
		peer = Peers.wanPeer("peer");
	}

	@After
	public void tearDown() {
		peer.disconnect();
		base.destroy();
	}

	/**
	 * Built from the resource the service keeps in setting_infos, so peer can address IQs to the
	 * service's exact session.
	 */
	String fullJid() {
		return ME + "/" + RobolectricHost.context().getSharedPreferences("setting_infos", 0).getString("pref_resource", "");
	}

	/**
	 * Turns binder failures into false, so the check can sit inside waitFor.
	 */
	boolean connected() {
		try {
			return api.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void logsInAndOut() throws Exception {
		LinkedBlockingQueue<Boolean> changes = new LinkedBlockingQueue<Boolean>();
		api.registerConnectionCallback(new IConnectionCallback.Stub() {
			public void onConnectionChanged(boolean c) { changes.add(c); }
			public void onRunningException(boolean s) {}
			public void serviceLoadingFinish() {}
			public void onConnectionInternetChanged(boolean s) {}
			public void onConnectionLanChanged(boolean s) {}
		});
		WifiManager wifi = (WifiManager) RobolectricHost.context().getSystemService(Context.WIFI_SERVICE);
		// The lock count before login, so the test can check that login takes one Wi-Fi lock and
		// logout gives it back.
		int locks = shadowOf(wifi).getActiveLockCount();
		Peers.login(api);
		// Peers.login returns only after the 21 answer, so by then the true change is already
		// queued.
		assertTrue(changes.contains(true));
		assertEquals(locks + 1, shadowOf(wifi).getActiveLockCount()); // Wi-Fi is kept while logged in
		assertTrue(api.isConnected());
		assertEquals("igrsuser", api.getUsername());
		Bundle p = api.getIgrsBaseServerConnectionParameters();
		assertEquals(5222, p.getInt("igrs_port"));
		assertEquals("127.0.0.1", p.getString("igrs_host"));
		assertEquals("localhost", p.getString("igrs_service"));
		Replies r = new Replies();
		api.disconnect(r.messenger);
		assertEquals(21, r.next(10000).arg1);
		assertTrue(RobolectricHost.waitFor(() -> !connected(), 5000));
		assertEquals(locks, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// The stored password is changed before connect, so the service signs in with it and gets
		// 23.
		RobolectricHost.context().getSharedPreferences("setting_infos", 0).edit().putString("pref_igrs_password", "wrong").commit();
		Replies r = new Replies();
		api.connect(r.messenger);
		assertEquals(23, r.next(20000).arg1);
		assertFalse(api.isConnected());
	}

	@Test
	public void sendsChatAndDataMessages() throws Exception {
		Replies r = new Replies();
		api.sendMessage(r.messenger, 0, new IgrsBaseMessage(null, "peer@localhost", "not sent", 0));
		assertEquals(23, r.next(10000).arg1); // logged out: failed, and not stored as sent
		Peers.login(api);
		PacketCollector got = peer.createPacketCollector(p -> p instanceof Message);
		api.sendMessage(r.messenger, 0, new IgrsBaseMessage(null, "peer@localhost", "hello wan", 0));
		assertEquals(22, r.next(10000).arg1);
		Message m = (Message) got.nextResult(10000);
		assertEquals(Message.Type.chat, m.getType());
		assertEquals("hello wan", m.getBody());
		// Exactly one row with status 'sent' must hold this body.
		Cursor c = RobolectricHost.context().getContentResolver().query(ConstPart.MessageItems.CONTENT_URI, null,
				"body=? and status='sent'", new String[] { "hello wan" }, null);
		assertEquals(1, c.getCount());
		c = RobolectricHost.context().getContentResolver().query(ConstPart.MessageItems.CONTENT_URI, null,
				"body=?", new String[] { "not sent" }, null);
		assertEquals(0, c.getCount());
		// Type 4 with elements and namespace set sends a data message; peer reads the body's
		// namespace and token as an MXAIdentExtension named x in mxa:ident.
		IgrsBaseMessage data = new IgrsBaseMessage(null, "peer@localhost", "<namespace>" + NS + "</namespace><token>t1</token>", 4);
		data.elements = "x";
		data.namespace = "mxa:ident";
		api.sendMessage(r.messenger, 1, data); // msgid = network type: 1 internet
		assertEquals(22, r.next(10000).arg1);
		MXAIdentExtension ext = (MXAIdentExtension) got.nextResult(10000).getExtension("x", "mxa:ident");
		assertEquals(NS, ext.getConsumerNamespace());
		assertEquals("t1", ext.getToken());
	}

	@Test
	public void dataMessageReachesOnlyItsCallback() throws Exception {
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// Two callbacks in NS, for tokens t1 and t2; each records its token and the sender.
		for (String token : new String[] { "t1", "t2" })
			api.registerDataMessageCallback(new IgrsBaseMessageCallback.Stub() {
				public void processMessage(IgrsBaseMessage msg) { got.add(token + ":" + msg.from); }
			}, NS, token);
		Peers.login(api);
		// Made before sending, so the error for the unmatched token cannot arrive unseen.
		PacketCollector errors = peer.createPacketCollector(p -> p instanceof Message && ((Message) p).getType() == Message.Type.error);
		for (String token : new String[] { "t1", "t3" }) {
			Message m = new Message(ME);
			m.addExtension(new MXAIdentExtension(NS, token));
			peer.sendPacket(m);
		}
		assertNotNull(errors.nextResult(10000)); // t3: nobody registered
		// Only t1's callback ran, and only once; no message carried t2.
		assertEquals("[t1:" + peer.getUser() + "]", got.toString());
	}

	@Test
	public void queriesBothWays() throws Exception {
		Queries q = new Queries();
		api.registerIgrsBaseQueryCallback(q, "query", NS);
		Peers.login(api);
		// peer answers a GET whose payload reads <ask></ask> with <answer>42</answer> under the
		// same id, and leaves any other GET unanswered.
		peer.addPacketListener(p -> {
			if (((IQImpl) p).toXMPPIQ().payload.equals("<ask></ask>")) {
				IQImpl a = new IQImpl("query", NS, "<answer>42</answer>");
				a.setType(IQ.Type.RESULT);
				a.setTo(p.getFrom());
				a.setPacketID(p.getPacketID());
				peer.sendPacket(a);
			}
		}, p -> p instanceof IQImpl && ((IQ) p).getType() == IQ.Type.GET);
		// from the peer: a query in the registered namespace, then a ping
		String hello = "<hello xmlns=\"urn:other\" a=\"1&amp;2\">a&lt;b<x></x></hello>";
		// The payload has its own namespace, escaped entities and an empty element, and must reach
		// the app character for character.
		IQImpl in = new IQImpl("query", NS, hello);
		in.setTo(fullJid());
		PacketCollector answered = peer.createPacketCollector(new PacketIDFilter(in.getPacketID()));
		peer.sendPacket(in);
		IgrsBaseQuery seen = q.next(10000);
		// A query coming in from outside arrives as type 0.
		assertEquals(0, seen.type);
		assertEquals(hello, seen.payload);
		// the app answers it (type 2): the peer gets a result with the query's id
		IgrsBaseQuery reply = new IgrsBaseQuery(null, seen.from, 2, NS, "query", "<ok/>");
		// The reply reuses the query's packet id, which is how the peer's collector matches the
		// result.
		reply.packetID = seen.packetID;
		Replies sent = new Replies();
		api.sendIgrsBaseQuery(sent.messenger, null, 8, reply);
		assertEquals(22, sent.next(10000).arg1);
		assertEquals(IQ.Type.RESULT, ((IQ) answered.nextResult(10000)).getType());
		// No callback is registered for pings; the service answers this one itself.
		PingIQ ping = new PingIQ();
		ping.setTo(fullJid());
		PacketCollector pong = peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		peer.sendPacket(ping);
		Packet answer = pong.nextResult(10000);
		assertEquals(IQ.Type.RESULT, ((IQ) answer).getType());
		// to the peer: answered 22 then 21 with its reply; silent 23; not in the roster 24
		assertEquals("22 21 <answer>42</answer>", query("peer", "<ask/>", true));
		assertEquals("22 23", query("peer", "<hush/>", false));
		assertEquals("24", query("friend", "<ask/>", false));
		peer.disconnect(); // in the roster but offline
		// Waits until the service's roster marks peer offline, before the query that must give 24.
		assertTrue(RobolectricHost.waitFor(() -> !base.get().getXmppWriteWorker().assetsEntityManager
				.getRosterEntrys("peer@localhost").getAsBoolean("onOffline"), 10000));
		assertEquals("24", query("peer", "<ask/>", false));
	}

	/** The codes the acknowledgement and result Messengers get, and the reply's inner payload. */
	String query(String to, String payload, boolean answered) throws Exception {
		Replies ack = new Replies(), res = new Replies();
		IgrsBaseQuery iq = new IgrsBaseQuery(null, to, 0, NS, "query", payload);
		iq.token = "remote";
		api.sendIgrsBaseQuery(ack.messenger, res.messenger, 7, iq);
		android.os.Message m = ack.next(10000);
		String s = "" + m.arg1;
		// Only an accepted send (22) has a second code: from the result Messenger when peer
		// answers, otherwise a 23 on the acknowledgement Messenger.
		if (m.arg1 == 22) {
			m = answered ? res.next(10000) : ack.next(10000);
			s += " " + m.arg1;
			if (answered)
				s += " " + ((IgrsBaseQuery) m.getData().getParcelable("PAYLOAD")).payload.replaceAll("^<query[^>]*>|</query>$", "");
		}
		return s;
	}

	@Test
	public void monitorLogsInAgainAfterDrop() throws Exception {
		Peers.login(api);
		// a second login with the service's resource makes the server drop the service's session
		XMPPConnection thief = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		thief.connect();
		// The resource is what follows "igrsuser@localhost/" in fullJid(), the same session as the
		// service's.
		thief.login("igrsuser", RobolectricHost.PASSWORD, fullJid().substring(ME.length() + 1));
		// The service clears its connection once the server closes its session.
		assertTrue(RobolectricHost.waitFor(() -> base.get().getXmppWriteWorker().getXMPPConnection() == null, 10000));
		thief.disconnect();
		// the monitor runs 25 s after the start, then every 18 s
		assertTrue(RobolectricHost.waitFor(this::connected, 50000));
	}

	@Test
	public void presenceAndSubscription() throws Exception {
		for (Presence.Type type : new Presence.Type[] { Presence.Type.subscribe, Presence.Type.unsubscribe }) {
			Presence early = new Presence(type); // while there is no connection to answer on
			early.setFrom("friend@localhost");
			// Passed straight to the reader before login; an exception there would fail the test.
			base.get().getReaderThreadWork().processPacket(early);
		}
		Peers.login(api);
		PacketCollector got = peer.createPacketCollector(p -> p instanceof Presence && "testing".equals(((Presence) p).getStatus()));
		IgrsBasePresence p = new IgrsBasePresence();
		p.to = "peer@localhost";
		p.status = "testing";
		p.mode = "away";
		Replies r = new Replies();
		// Type is left unset, and peer sees the presence with mode away, sent from the service's
		// JID.
		api.sendPresence(r.messenger, 1, p);
		assertEquals(22, r.next(10000).arg1);
		Presence seen = (Presence) got.nextResult(10000);
		assertEquals(Presence.Mode.away, seen.getMode());
		assertTrue(seen.getFrom().startsWith(ME));
		// An unknown type is refused with 23.
		p.type = "bogus";
		api.sendPresence(r.messenger, 2, p);
		assertEquals(23, r.next(10000).arg1);
		// a tv (deviceType 2) accepts a subscription at once
		XMPPConnection friend = Peers.wanPeer("friend");
		try {
			PacketCollector ok = friend.createPacketCollector(x -> x instanceof Presence && ((Presence) x).getType() == Presence.Type.subscribed);
			Presence sub = new Presence(Presence.Type.subscribe);
			sub.setTo(ME);
			friend.sendPacket(sub);
			assertTrue(ok.nextResult(10000).getFrom().startsWith(ME));
		} finally {
			friend.disconnect();
		}
	}

	@Test
	public void subscriptionOnOtherDevicesGoesToTheAppsCallback() throws Exception {
		Peers.login(api);
		// With deviceType changed from 2 after login, an incoming subscription goes to an app
		// callback or stays pending and is not accepted.
		RobolectricHost.context().getSharedPreferences("setting_infos", 0).edit().putInt("deviceType", 0).commit();
		// Time-based names, so both accounts are new on each run.
		String first = "s" + System.currentTimeMillis(), second = "t" + System.currentTimeMillis();
		// no callback takes the request: it is left pending
		XMPPConnection asker = subscribeFrom(first);
		// The pending request shows up only as a log line naming the asker.
		assertTrue(RobolectricHost.waitFor(() -> ShadowLog.getLogsForTag("SubFriendRelationshipImpl").stream()
				.anyMatch(l -> l.msg.contains(first)), 10000));
		asker.disconnect();
		Queries queries = new Queries();
		// Once an app registers for element subscribe in this namespace, requests go to it.
		api.registerIgrsBaseQueryCallback(queries, "subscribe", "http://www.igrs.org/spec2.0/basic#SUBSRIBE");
		asker = subscribeFrom(second);
		assertTrue(queries.next(10000).payload.contains("<parter>" + second + "@localhost"));
		asker.disconnect();
		// Still one log line: the second request went to the callback and was not logged as
		// pending.
		assertEquals(1, ShadowLog.getLogsForTag("SubFriendRelationshipImpl").size());
	}

	/** A new account asks igrsuser for a subscription. */
	XMPPConnection subscribeFrom(String name) throws Exception {
		// The result is ignored, since the name is new on each run.
		api.registerUserPasswordOnServer(name, RobolectricHost.PASSWORD);
		XMPPConnection asker = Peers.wanPeer(name);
		Presence sub = new Presence(Presence.Type.subscribe);
		sub.setTo(ME);
		asker.sendPacket(sub);
		return asker;
	}
}
