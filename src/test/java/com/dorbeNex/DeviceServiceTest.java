package com.dorbeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;
import android.widget.Button;

import com.beltenor.base.Peers;
import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.lan.IgrsLanAdatper;
import com.beltenor.host.RobolectricHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * DeviceService's list is the discovery file's records plus the LAN peers of the base service,
 * read through IDeviceService.getUsers().
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Device_list>";
	private static final String[] TAGS = { "ip", "alias", "type", "sourceinfo", "playertype", "screenswitch",
			"irsupport", "tv2padtype", "pad2tvtype", "igrstype", "remotectrltype", "inputmethodtype",
			"tvconvergencetype", "gamectrltype", "voicectrltype" };
	/**
	 * The entry the LAN peer PeerTV01 gives: type 0, and every flag 0 except igrstype 1.
	 */
	private static final String PEER = "127.0.0.2|PeerTV01|0|ATV:0;DTV:1;VIDEO1:2;VIDEO2:3;YPbPr:4;HDMI1:5;"
			+ "HDMI2:6;HDMI3:7;VGA:8;DMP:9|0|0|0|0|0|1|0|0|0|0|0";

	private ServiceController<ProviderRemoteService> base;
	private ServiceController<DeviceService> devices;
	private IDeviceService api;
	private IgrsLanAdatper peer;

	@Before
	public void setUp() {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		devices = Robolectric.buildService(DeviceService.class).create();
		api = IDeviceService.Stub.asInterface(devices.get().onBind(new Intent()));
	}

	@After
	public void tearDown() throws Exception {
		// Remove the discovery file first, so the next test starts without this test's records.
		Files.deleteIfExists(file());
		if (peer != null)
			peer.stop();
		IgrsBaseProxyManager.getInstance().unBindOndestry(RobolectricHost.context());
		devices.destroy();
		base.destroy();
	}

	/** Writes what the discovery library finds. */
	private static void discovered(String records) throws Exception {
		Files.writeString(file(), records);
	}

	private static Path file() {
		// The path comes from the environment. If DISCOVERY_DEVICE_LIST_FILE is unset, getenv
		// gives null and Paths.get throws NullPointerException.
		return Paths.get(System.getenv("DISCOVERY_DEVICE_LIST_FILE"));
	}

	/** The list DeviceService writes for these devices, each "|"-separated in TAGS order. */
	private static String list(String... devices) {
		StringBuilder b = new StringBuilder(HEAD);
		for (String d : devices) {
			String[] v = d.split("\\|", -1);
			b.append("<Device>");
			for (int i = 0; i < TAGS.length; i++)
				b.append('<').append(TAGS[i]).append('>').append(v[i]).append("</").append(TAGS[i]).append('>');
			b.append("</Device>");
		}
		return b.append("</Device_list>").toString();
	}

	@Test
	public void listsDiscoveredRecordsAndLanTvs() throws Exception {
		peer = Peers.lanPeer("PeerTV01", IgrsType.DeviceType.tv);
		// Record fields are ip, alias, playertype, screenswitch, irsupport, tv2padtype and
		// sourceinfo, then pad2tvtype and the five extras. type is the alias without its last two
		// characters: "TV0107" gives "TV01". With 7 fields pad2tvtype is 1; "&2&3&4&5&6&7" gives
		// pad2tvtype 2 and extras 3 to 7, while igrstype stays 0.
		discovered("#10.0.0.7&TV0107&2&1&0&3&ATV:0#10.0.0.13&TV0113&1&0&1&2&HDMI1:5&2&3&4&5&6&7\n");
		String expected = list("10.0.0.7|TV0107|TV01|ATV:0|2|1|0|3|1|0|0|0|0|0|0",
				"10.0.0.13|TV0113|TV01|HDMI1:5|1|0|1|2|2|0|3|4|5|6|7", PEER);
		// The list only holds PEER once the LAN has found the peer, so wait for it, for up to 90
		// s.
		api.getUsers(); // connects to the base service, whose LAN then starts and finds the peer
		RobolectricHost.waitFor(() -> {
			try {
				return RobolectricHost.api().getLanService().getFriendsList().stream()
						.anyMatch(f -> "127.0.0.2".equals(f.getHost()));
			} catch (RemoteException e) {
				return false;
			}
		}, 90000);
		assertEquals(expected, api.getUsers());

		// a record at the peer's address takes its name and igrstype 1
		discovered("#127.0.0.2&TV0102&2&1&0&3&ATV:0");
		assertEquals(list("127.0.0.2|PeerTV01|TV01|ATV:0|2|1|0|3|1|1|0|0|0|0|0"), api.getUsers());
		// one with only the peer's name keeps igrstype 0 and the peer is not listed again
		discovered("#10.0.0.9&PeerTV01&2&1&0&3&ATV:0");
		assertEquals(list("10.0.0.9|PeerTV01|PeerTV|ATV:0|2|1|0|3|1|0|0|0|0|0|0"), api.getUsers());
	}

	@Test
	public void recordRules() throws Exception {
		// text before the first '#' and records under 7 fields (trailing empty ones dropped) are
		// skipped; 8 to 12 fields take pad2tvtype but no extras; values are escaped
		discovered("x&y&z&1&2&3&4&5#10.0.0.6&TV0106&1&1&1&1&&#10.0.0.8&AB&0&0&0&0&S<1&5&9");
		assertEquals(list("10.0.0.8|AB||S&lt;1|0|0|0|0|5|0|0|0|0|0|0"), api.getUsers());
		assertTrue(startedServices() > 0);
		api.getUsers(); // the base service is started and discovery begins only once
		assertEquals(0, startedServices());
	}

	private static int startedServices() {
		int started = 0;
		// getNextStartedService removes each intent it returns, so counting empties the queue. The
		// second count therefore sees only starts made by the second getUsers().
		while (shadowOf((Application) RobolectricHost.context()).getNextStartedService() != null)
			started++;
		return started;
	}

	@Test
	public void emptyListWithoutWifi() throws Exception {
		discovered("#10.0.0.7&TV0107&2&1&0&3&ATV:0");
		RobolectricHost.setWifi(false);
		// The file still holds a record, but without Wi-Fi the list has no devices.
		assertEquals(list(), api.getUsers());
	}

	@Test
	public void testScreenSendsBroadcastAndStartsLan() throws Exception {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		Button send = activity.findViewById(R.id.send);
		assertEquals("Send", send.getText().toString());
		send.performClick();
		assertTrue(shadowOf((Application) RobolectricHost.context()).getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.myaction.test".equals(i.getAction())));
		// its interface registers a connection callback with the base service and starts the LAN
		assertTrue(RobolectricHost.waitFor(() -> {
			try {
				return base.get().getComposeContainerExporterModule().mConnectionCallbacks
						.getRegisteredCallbackCount() == 1 && RobolectricHost.api().isLanNetWorkConnecting();
			} catch (RemoteException e) {
				return false;
			}
		}, 90000));
	}
}
