/*
 * Exercises the service's start-up under Robolectric: the settings it holds in its preferences,
 * the modules it builds, the delayed reconnection monitor, the update check fed from the file
 * named by UPDATE_INFO, connectivity broadcasts reaching registered callbacks, the licence-check
 * query and the sub-service binders. Each test calls start() itself, so a test can rewrite the
 * update file before the service reads it. tearDown destroys whatever service was started and
 * writes the default offer back.
 */
package com.beltenor.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.host.RobolectricHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Start-up, update check, network state, licence check, sub-services. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	/**
	 * Path.of throws NullPointerException when the class loads if UPDATE_INFO is unset, so every
	 * test here needs that variable.
	 */
	static final Path UPDATE = Path.of(System.getenv("UPDATE_INFO"));
	/**
	 * Restored after every test, so later tests see the same update file whatever an earlier test
	 * wrote into it.
	 */
	static final String OFFER = "hostVersion=1.0.0.1\nfileName=IgrsBase.apk\nfileSize=123\n";

	private ServiceController<ProviderRemoteService> base;

	/**
	 * Keeps the controller in base so tearDown can destroy it, and returns the service object so
	 * tests can reach its modules directly.
	 */
	private ProviderRemoteService start() {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
		return base.get();
	}

	@After
	public void tearDown() throws Exception {
		// base is still null when a test fails before start(), and the guard skips the destroy
		// then.
		if (base != null)
			base.destroy();
		Files.writeString(UPDATE, OFFER);
	}

	@Test
	public void loadsSettingsAndModulesThenMonitorLogsIn() throws Exception {
		ProviderRemoteService s = start();
		// Mode 0 is Context.MODE_PRIVATE; the values read back are the ones held once start-up is
		// done.
		SharedPreferences p = s.getSharedPreferences("setting_infos", 0);
		assertEquals("127.0.0.1", p.getString("pref_host", null));
		assertEquals(5222, p.getInt("pref_port", 0));
		assertEquals("localhost", p.getString("pref_service", null));
		assertEquals(2, p.getInt("deviceType", 0));
		// The device model plus a fixed suffix, lower-cased as a whole: a model of "Pixel" must
		// give "pixel.860000000000001".
		assertEquals((Build.MODEL + ".860000000000001").toLowerCase(), p.getString("pref_resource", null));
		assertFalse(p.contains("deviceID"));
		// Each getter must already return non-null when startBase has returned, so every module is
		// built during start-up itself.
		Object[] modules = { s.getControlVarriableManger(), s.getComposeContainerExporterModule(),
				s.getRespondBusinessManager(), s.getLayerIQPacketHandlerManager(), s.getXmppWriteWorker(),
				s.getReaderThreadWork(), s.getFileObserverModule(), s.getFronterPacketProcesser(),
				s.getHttpFileResourceServer(), s.getIgrsBaseLanService() };
		for (Object m : modules)
			assertNotNull(m);
		// nothing but the reconnection monitor (first run after 25 s) logs in without connect()
		assertFalse(RobolectricHost.api().isConnected());
		// isConnected may throw while the service is busy, and that counts as not yet connected;
		// 50 s covers the 25 s first run plus a login.
		assertTrue(RobolectricHost.waitFor(() -> {
			try {
				return RobolectricHost.api().isConnected();
			} catch (Exception e) {
				return false;
			}
		}, 50000));
	}

	@Test
	public void updateCheckPromptsInstallOnlyForNewerVersion() throws Exception {
		// Activities the service starts are recorded on the application's shadow, so the test
		// reads them there.
		Application app = (Application) RobolectricHost.context();
		// A higher version with its own file name and size, so the extras on the Intent can be
		// matched against these values.
		Files.writeString(UPDATE, "hostVersion=1.0.0.7\nfileName=IgrsBase-7.apk\nfileSize=4567\n");
		start();
		// peek leaves the Intent queued, so the next line can take it off with
		// getNextStartedActivity.
		assertTrue(RobolectricHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals("com.beltenor.base.installBaseStack", i.getAction());
		assertEquals("IgrsBase-7.apk", i.getStringExtra("currentUpdateFileName"));
		assertEquals(4567, i.getIntExtra("fileSize", 0));
		// Destroyed before the second start, so a fresh service reads the rewritten file; tearDown
		// then destroys that second one.
		base.destroy();
		// the same version: the check (done in well under a second now) prompts nothing
		Files.writeString(UPDATE, "hostVersion=1.0.0.0\nfileName=same.apk\nfileSize=1\n");
		start();
		// This wait has to time out: false after 5 s means no activity was started.
		assertFalse(RobolectricHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
	}

	@Test
	public void connectivityChangesReachCallbacks() throws Exception {
		start();
		IProviderExporterService api = RobolectricHost.api();
		// Only the internet and LAN callbacks write here, so seen holds exactly the network
		// events, in the order they came.
		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
		api.registerConnectionCallback(new IConnectionCallback.Stub() {
			public void onConnectionChanged(boolean c) {}
			public void onRunningException(boolean s) {}
			public void serviceLoadingFinish() {}
			public void onConnectionInternetChanged(boolean c) { seen.add("internet " + c); }
			public void onConnectionLanChanged(boolean c) { seen.add("lan"); }
		});
		// One connectivity broadcast must give exactly one internet and one LAN callback.
		RobolectricHost.broadcastConnectivity();
		assertTrue(RobolectricHost.waitFor(() -> seen.size() == 2, 10000));
		assertEquals("[internet true, lan]", seen.toString());
		assertTrue(api.isNetWorkConnecting());
		assertEquals("WIFI", api.getCurrentNetworkName());

		seen.clear();
		// With Wi-Fi off the internet flag turns false and the network name falls back to
		// "unknown".
		RobolectricHost.setWifi(false);
		RobolectricHost.broadcastConnectivity();
		assertTrue(RobolectricHost.waitFor(() -> seen.size() == 2, 10000));
		assertEquals("[internet false, lan]", seen.toString());
		assertFalse(api.isNetWorkConnecting());
		assertEquals("unknown", api.getCurrentNetworkName());
	}

	@Test
	public void licenceCheckSaysNotLegitimateAndSubServicesBind() throws Exception {
		start();
		IProviderExporterService api = RobolectricHost.api();
		String ns = "http://www.igrs.org/license_check";
		Peers.Queries queries = new Peers.Queries();
		// Registering for element "query" in the licence namespace is what lets the service's
		// answer come back through the app callback.
		api.registerIgrsBaseQueryCallback(queries, "query", ns);
		// No acknowledgement or result Messenger and no recipient, so the registered callback is
		// the only place the answer can show up.
		api.sendIgrsBaseQuery(null, null, 1, new IgrsBaseQuery(null, null, 0, ns, "query", ""));
		IgrsBaseQuery answer = queries.next(10000);
		// The answer arrives as type 2, the same type WanTest uses for an app's reply.
		assertEquals(2, answer.type);
		assertEquals("<legitimate>false</legitimate>", answer.payload);

		assertNotNull(api.getServiceDiscoveryService());
		assertNotNull(api.getFileTransferService());
		assertNotNull(api.getMultiUserChatService());
		assertNotNull(api.getPubSubService());
	}
}
