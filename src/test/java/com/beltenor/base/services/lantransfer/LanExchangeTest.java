/*
 * Checks what flows between the running LAN of a fresh base and peers on it: messages and TV
 * commands, recommends, browsing of the shared media, EPG and TS requests, and TV info. A peer is
 * either an adapter peer or a raw peer, whose received queue shows the exact packets the base
 * sends. startLanWith must run before any exchange, since it waits until both sides know each
 * other. App-side deliveries are read from Queries callbacks and send results from Replies, both
 * with timeouts.
 */
package com.beltenor.base.services.lantransfer;

import static com.beltenor.base.util.IgrsTag.*;
import static org.junit.Assert.*;

import android.os.Build;
import android.provider.Settings;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.Peers;
import com.beltenor.base.Peers.Queries;
import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.lan.IgrsLanAdatper;
import com.beltenor.base.lan.listener.IgrsLanTvCommandListener;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.extensions.RequestTVInfoExt;
import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;
import com.beltenor.base.pakects.extensions.TvCommandPacketExtension;
import com.beltenor.base.parcelable.IgrsBaseMessage;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.host.RobolectricHost;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** What LAN peers exchange with the running LAN: messages, TV commands, recommends, browsing, EPG/TS, TV info. */
@RunWith(RobolectricTestRunner.class)
public class LanExchangeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServiceController<ProviderRemoteService> base;
	IProviderExporterService api;
	IgrsLanAdatper peer;
	/**
	 * A raw peer whose service is closed in tearDown.
	 */
	Peers.RawLanPeer tv;
	/**
	 * The name under which the base appears to peers.
	 */
	final String me = Build.MODEL;

	@Before
	public void setUp() {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		api = RobolectricHost.api();
	}

	@After
	public void tearDown() {
		if (peer != null)
			peer.stop();
		if (tv != null)
			tv.service.close();
		base.destroy();
	}

	/** Starts the LAN and waits until it and the peer know each other. */
	void startLanWith(String name, Peers.RawLanPeer raw) throws Exception {
		// An adapter peer is checked through the presences it has seen; a raw peer answers knows
		// itself. Binder errors during the wait count as not yet, and the wait ends after 30 s.
		Map<String, ?> seen = raw == null ? Peers.seenBy(peer) : null;
		api.startLanService();
		assertTrue(RobolectricHost.waitFor(() -> {
			try {
				return api.getLanService().getFriendsList().stream().anyMatch(f -> name.equals(f.getServiceName()))
						&& (raw == null ? seen.containsKey(me) : raw.knows(me));
			} catch (Exception e) {
				return false;
			}
		}, 30000));
	}

	/**
	 * A normal-type message addressed to the given name, carrying the one extension.
	 */
	static Message to(String to, PacketExtension ext) {
		Message m = new Message(to, Message.Type.normal);
		m.addExtension(ext);
		return m;
	}

	@Test
	public void typeFourLanMessageReachesThePeer() throws Exception {
		peer = Peers.lanPeer("peer1", IgrsType.DeviceType.tv);
		LinkedBlockingQueue<TvCommandPacketExtension> commands = new LinkedBlockingQueue<>();
		peer.addTvCommandListener(new IgrsLanTvCommandListener() {
			public void receiveTerminalControl(String from, String id, TvCommandPacketExtension e) {
				commands.add(e);
			}

			public void replyForAnswer(String from, String id, TopCommonPacketExtension e) {
			}
		});
		startLanWith("peer1", null);
		// The XML escapes in the value reach the peer decoded, as a&"b.
		IgrsBaseMessage m = new IgrsBaseMessage(null, "peer1", "<command class=\"AV\" value=\"a&amp;&quot;b\"/>", 4);
		m.elements = "query";
		m.namespace = SEND_COMMAND_CONTROL;
		Peers.Replies replies = new Peers.Replies();
		api.sendMessage(replies.messenger, 0, m);
		// Delivery to a known peer replies arg1 22; to an unknown one, 23.
		assertEquals(22, replies.next(10000).arg1);
		TvCommandPacketExtension got = commands.poll(10, TimeUnit.SECONDS);
		assertEquals("AV", got.getCmdClass());
		assertEquals("a&\"b", got.getCmdValue());
		m.to = "nobody"; // no such device: the app is told it failed
		api.sendMessage(replies.messenger, 0, m);
		assertEquals(23, replies.next(10000).arg1);

		IgrsBaseLanService lan = base.get().getIgrsBaseLanService();
		// Sending an extension directly returns 2000 for a known peer and 2001 for an unknown one,
		// and 2001 again once the LAN is stopped.
		assertEquals(2000, lan.sendExtPacketForMessage("peer1", null, got, false));
		assertEquals(2001, lan.sendExtPacketForMessage("nobody", null, got, false));
		api.disLanService();
		assertEquals(2001, lan.sendExtPacketForMessage("peer1", null, got, false));
	}

	@Test
	public void tvCommandAndRecommendFromThePeerReachTheAppAndAreAcknowledged() throws Exception {
		peer = Peers.lanPeer("peer2", IgrsType.DeviceType.tv);
		Queries control = new Queries(), playto = new Queries();
		api.registerIgrsBaseQueryCallback(control, QUERY, SEND_COMMAND_CONTROL);
		api.registerIgrsBaseQueryCallback(playto, QUERY, SEND_VEDIO_REROUCE);
		startLanWith("peer2", null);

		Message command = to(me, new TvCommandPacketExtension("AV", "Set", "USME", "LOCAL", "1"));
		// The peer gets a headline-type message back as the acknowledgement.
		assertEquals(Message.Type.headline, ((Message) peer.sendMessageWaitForTimer(command, 10000)).getType());
		IgrsBaseQuery q = control.next(10000);
		assertEquals("peer2", q.from);
		// The app sees the sender's name and the packet ID of the peer's own message.
		assertEquals(command.getPacketID(), q.packetID);
		assertTrue(q.payload, q.payload.contains("class=\"AV\"") && q.payload.contains("param=\"USME\""));

		ResourceMultiMediaPacketExtension recommend = new ResourceMultiMediaPacketExtension();
		recommend.setCid("c1");
		recommend.setGid("http://127.0.0.2/clip.mp4");
		recommend.setType("2");
		assertEquals(Message.Type.headline, ((Message) peer.sendMessageWaitForTimer(to(me, recommend), 10000)).getType());
		q = playto.next(10000);
		assertTrue(q.payload, q.payload.contains("<cid>c1</cid><gid>http://127.0.0.2/clip.mp4</gid>"));
		// The recommend reaches only the play callback, not the command one.
		assertNull(control.next(500));
	}

	@Test
	public void thePeerBrowsesTheSharedMedia() throws Exception {
		File dir = tmp.newFolder("share");
		for (String name : new String[] { "a.jpg", "song.mp3" })
			Files.write(new File(dir, name).toPath(), name.getBytes());
		// private.jpg lies in the temporary root, outside the shared folder.
		Files.write(tmp.newFile("private.jpg").toPath(), "private".getBytes());
		assertEquals(2000, api.setSharingDirectory(dir.getPath()));
		peer = Peers.lanPeer("peer3", IgrsType.DeviceType.tv);
		startLanWith("peer3", null);
		assertEquals("[a.jpg]", browse("pic", null));
		// Type "3" lists the same song that the music type would.
		assertEquals("[song.mp3]", browse("3", null));
		// An unknown type lists every shared file.
		assertEquals("[a.jpg, song.mp3]", browse("none", null));
		// the media store knows the whole storage; a peer's own selection shows nothing outside the share
		RobolectricHost.context().getSharedPreferences("setting_infos", 0).edit()
				.putString("shareDirectory", tmp.getRoot().getPath()).commit();
		// The selection matches both a.jpg and private.jpg by name, with the share setting widened
		// to the temporary root, yet only a.jpg comes back.
		assertEquals("[a.jpg]", browse("pic", "_display_name like 'a%' or _display_name like 'p%'"));
		api.revokeSharingDirectory();
	}

	@Test
	public void aBrowseNobodyAnswersEndsEmptyAlsoAfterTheLanRestarted() throws Exception {
		peer = Peers.lanPeer("peer6", IgrsType.DeviceType.tv);
		peer.stop();
		peer.init("peer6", "peer6", IgrsType.DeviceType.tv, InetAddress.getByName("127.0.0.2"));
		LinkedBlockingQueue<Integer> started = new LinkedBlockingQueue<>();
		peer.start(started::add);
		assertEquals(Integer.valueOf(2000), started.poll(20, TimeUnit.SECONDS));
		LinkedBlockingQueue<List<ResourceInfo>> lists = new LinkedBlockingQueue<>();
		// Asks a device that does not exist, so no answer ever comes; the callback must still
		// deliver an empty list.
		peer.getResourceList("nobody", new HashMap<>(), lists::add);
		assertEquals(List.of(), lists.poll(45, TimeUnit.SECONDS)); // given up after 20 s
	}

	/**
	 * Pages ten items from the first and sorts the titles, so the order of the answer does not
	 * matter. If no list arrives within 10 s, poll returns null and the stream call fails the
	 * test.
	 */
	String browse(String type, String sqlSelect) throws Exception {
		Map<String, String> c = new HashMap<>();
		c.put("fileType", type);
		c.put("pageCount", "10");
		c.put("sqlSelect", sqlSelect);
		LinkedBlockingQueue<List<ResourceInfo>> lists = new LinkedBlockingQueue<>();
		assertEquals(2000, peer.getResourceList(me, c, lists::add));
		return lists.poll(10, TimeUnit.SECONDS).stream().map(ResourceInfo::getTitle).sorted()
				.collect(Collectors.toList()).toString();
	}

	@Test
	public void epgAndTsGoToTheTvAndTvInfoIsAnswered() throws Exception {
		tv = new Peers.RawLanPeer("tv4");
		Queries epg = new Queries(), info = new Queries();
		api.registerIgrsBaseQueryCallback(epg, QUERY, EPG_TV_LIST_RESPONSE);
		api.registerIgrsBaseQueryCallback(info, QUERY, GET_TV_INFO);
		startLanWith("tv4", tv);

		// The EPG request reaches the TV as an extension of that namespace, with the payload
		// unchanged.
		api.sendIgrsBaseQuery(null, null, 1, new IgrsBaseQuery(null, "tv4", 1, EPG_TV_LIST_REQUEST, QUERY, "<day>1</day>"));
		Packet request = tv.received.poll(10, TimeUnit.SECONDS);
		assertTrue(request.toXML().contains("<day>1</day>"));
		assertNotNull(request.getExtension(QUERY, EPG_TV_LIST_REQUEST));
		// An anonymous extension whose payload is a fixed program element.
		Message answer = to(me, new TopCommonPacketExtension(QUERY, EPG_TV_LIST_RESPONSE) {
			public String payloadToXML() {
				return "<program>news</program>";
			}
		});
		// The answer carries the request's packet ID.
		answer.setPacketID(request.getPacketID());
		tv.service.sendPacket(answer);
		IgrsBaseQuery q = epg.next(10000);
		assertEquals("tv4", q.from);
		assertEquals("<program>news</program>", q.payload);

		// TS URL and EPG play requests are forwarded to the TV the same way, each keeping its id
		// payload.
		for (String ns : new String[] { TLS_URL_REQUEST, EPG_PLAY_REQUEST }) {
			api.sendIgrsBaseQuery(null, null, 2, new IgrsBaseQuery(null, "tv4", 1, ns, QUERY, "<id>7</id>"));
			Packet p = tv.received.poll(10, TimeUnit.SECONDS);
			assertTrue(p.toXML(), p.getExtension(QUERY, ns) != null && p.toXML().contains("<id>7</id>"));
		}

		// The TV info reply takes its user id from this system setting.
		Settings.System.putString(RobolectricHost.context().getContentResolver(), "getSystemProp.persist.sys.bestv.userid", "u42");
		RequestTVInfoExt ask = new RequestTVInfoExt();
		ask.setRequest(true);
		tv.service.sendPacket(to(me, ask));
		RequestTVInfoExt reply = (RequestTVInfoExt) tv.received.poll(10, TimeUnit.SECONDS).getExtension(QUERY, GET_TV_INFO);
		// The request flag comes back false, with the user id and type 0; the same answer is also
		// passed to the app.
		assertEquals("<reuqestOrResp>false</reuqestOrResp><userid>u42</userid><type>0</type>", reply.payloadToXML());
		assertTrue(info.next(10000).payload.contains("<userid>u42</userid>"));
		// Sending the reply back delivers it to the app again, and the TV receives nothing within
		// one second.
		tv.service.sendPacket(to(me, reply)); // an answer goes to the app and is not answered
		assertTrue(info.next(10000).payload.contains("<userid>u42</userid>"));
		assertNull(tv.received.poll(1, TimeUnit.SECONDS));
	}
}
