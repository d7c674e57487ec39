package com.beltenor.base.services.lantransfer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.Peers;
import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.lan.IgrsLanAdatper;
import com.beltenor.base.lan.IgrsLanInfo;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.host.RobolectricHost;

import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.LLPresence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IgrsBaseLanServiceTest {

	private static final String STATE = "http://www.igrs.org/lan_running_state";
	private ServiceController<ProviderRemoteService> base;
	private IProviderExporterService api;
	private IgrsLanAdatper peer;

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
		base.destroy();
	}

	/**
	 * Polls the check until it is true or the time is up. Checked exceptions are rethrown
	 * unchecked so the check fits the waitFor lambda.
	 */
	private static boolean within(long millis, Callable<Boolean> check) {
		return RobolectricHost.waitFor(() -> {
			try {
				return check.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, millis);
	}

	/**
	 * True once the peer has a presence under that name whose host is the base's 127.0.0.1.
	 */
	private static boolean sees(Map<String, LLPresence> seen, String name) {
		LLPresence p = seen.get(name);
		return p != null && "127.0.0.1".equals(p.getHost());
	}

	/**
	 * True once the base lists a tv-type friend with that service name at 127.0.0.2.
	 */
	private boolean lists(String name) throws Exception {
		return api.getLanService().getFriendsList().stream().anyMatch(f -> name.equals(f.getServiceName())
				&& "127.0.0.2".equals(f.getHost()) && f.getDeviceType() == IgrsType.DeviceType.tv);
	}

	private static IgrsBaseQuery query(String ns, String payload) {
		return new IgrsBaseQuery(null, null, 1, ns, "query", payload);
	}

	/**
	 * For example state(true, 47, true) gives
	 * <openLanService>true</openLanService><lanServiceOperator>47</lanServiceOperator><isRunning>true</isRunning>.
	 */
	private static String state(boolean open, int action, boolean ask) {
		return "<openLanService>" + open + "</openLanService><lanServiceOperator>" + action
				+ "</lanServiceOperator><isRunning>" + ask + "</isRunning>";
	}

	@Test
	public void startLanServiceListsPeersAndDisLanServiceLeaves() throws Exception {
		peer = Peers.lanPeer("peer1", IgrsType.DeviceType.tv);
		Map<String, LLPresence> seen = Peers.seenBy(peer);
		// Before the start the friend list is empty even though a peer is already announcing.
		assertEquals(0, api.getLanService().getFriendsList().size());
		api.startLanService();
		assertTrue(within(20000, () -> api.isLanNetWorkConnecting()));
		assertTrue(within(20000, () -> sees(seen, Build.MODEL)));
		assertTrue(within(20000, () -> lists("peer1")));
		api.disLanService();
		// The stop shows at once in isLanNetWorkConnecting, while the peer notices the departure
		// only later.
		assertFalse(api.isLanNetWorkConnecting());
		assertTrue(within(25000, () -> !seen.containsKey(Build.MODEL)));
	}

	@Test
	public void lanRunningStateStartsStopsAndAnswersTheState() throws Exception {
		Peers.Queries states = new Peers.Queries();
		api.registerIgrsBaseQueryCallback(states, "query", STATE);
		// Open with operator 47 answers 200 and starts the LAN; closed with 0 answers 201; open
		// with 48 answers 202 and stops it.
		api.sendIgrsBaseQuery(null, null, 1, query(STATE, state(true, 47, true)));
		assertTrue(states.next(10000).payload.contains("<lanServiceStatus>200<"));
		assertTrue(within(20000, () -> api.isLanNetWorkConnecting()));
		SharedPreferences prefs = RobolectricHost.context().getSharedPreferences("setting_infos", 0);
		// A start through this query sets boot_auto_completed, and the later stop clears it.
		assertTrue(prefs.getBoolean("boot_auto_completed", false));
		api.sendIgrsBaseQuery(null, null, 2, query(STATE, state(false, 0, true)));
		assertTrue(states.next(10000).payload.contains("<lanServiceStatus>201<"));
		api.sendIgrsBaseQuery(null, null, 3, query(STATE, state(true, 48, true)));
		assertTrue(states.next(10000).payload.contains("<lanServiceStatus>202<"));
		assertFalse(api.isLanNetWorkConnecting());
		assertFalse(prefs.getBoolean("boot_auto_completed", true));
	}

	@Test
	public void renameTakesOnlyOneToTwentyLettersOrDigits() throws Exception {
		peer = Peers.lanPeer("peer3", IgrsType.DeviceType.tv);
		Map<String, LLPresence> seen = Peers.seenBy(peer);
		// Each bad name is handed straight to the handler before the LAN runs: empty, a space, 21
		// characters and a hyphen. The base still appears under Build.MODEL afterwards, so none of
		// them took effect.
		for (String bad : new String[] { "", "bad name", "A12345678901234567890", "tv-1" })
			base.get().getLayerIQPacketHandlerManager().processRequestByFollower(
					query("http://www.igrs.org/lan/rename", "<serviceName>" + bad + "</serviceName>"), new Message());
		api.startLanService();
		assertTrue(within(20000, () -> sees(seen, Build.MODEL)));
		Peers.Replies replies = new Peers.Replies();
		// Exactly twenty letters and digits; it is sent padded with spaces, yet the peer sees it
		// without them.
		String name = "A1234567890123456789";
		api.sendIgrsBaseQuery(null, replies.messenger, 4,
				query("http://www.igrs.org/lan/rename", "<serviceName> " + name + " </serviceName>"));
		// The rename is acknowledged with arg1 21, and the peer then sees the new name and loses
		// the old one.
		assertEquals(21, replies.next(10000).arg1);
		assertTrue(within(25000, () -> sees(seen, name) && !seen.containsKey(Build.MODEL)));
	}

	@Test
	public void refreshDropsAPeerThatLeft() throws Exception {
		peer = Peers.lanPeer("peer5", IgrsType.DeviceType.tv);
		api.startLanService();
		assertTrue(within(20000, () -> lists("peer5")));
		peer.stop();
		// At most three refresh queries, each followed by up to one second of waiting, stopping as
		// soon as the peer is gone; the wait results are ignored and only the final check decides.
		for (int i = 0; i < 3 && lists("peer5"); i++) { // jmdns alone takes 1 to 11 s
			api.sendIgrsBaseQuery(null, null, i, query("http://www.igrs.org/rereshJmdnsPacket", ""));
			within(1000, () -> !lists("peer5"));
		}
		assertFalse(lists("peer5"));
	}

	@Test
	public void tvStartsTheLanByItselfThroughTheMonitor() throws Exception {
		long started = System.currentTimeMillis();
		assertTrue(within(50000, () -> api.isLanNetWorkConnecting()));
		// Over 20 s pass before the LAN runs, so the start comes from the monitor and not from
		// boot.
		assertTrue(System.currentTimeMillis() - started > 20000); // not at boot: the monitor's first run
	}
}
