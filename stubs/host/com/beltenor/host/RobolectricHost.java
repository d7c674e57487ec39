/*
 * The Android host's part under Robolectric, for the start and the tests: the device's settings,
 * Wi-Fi connected as "WIFI" with its address, external storage mounted, the MediaStore stand-in,
 * and ProviderRemoteService's binder handed to bindService. No project code is replaced.
 */
package com.beltenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.ProviderRemoteService;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class RobolectricHost {

	public static final String USER = "igrsuser";
	public static final String PASSWORD = "secret";
	public static final String DOMAIN = "localhost";

	private static IBinder baseBinder;

	/** Writes the device's configuration into "setting_infos", as the device would have it. */
	public static void writeSettings() {
		context().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("pref_igrs_user", USER)
				.putString("pref_igrs_password", PASSWORD)
				.putString("pref_igrs_host", DOMAIN)
				.putString("httpServer", "127.0.0.1")
				.putInt("httpPort", 8080)
				.putInt("httpsPort", 8843)
				.putString("upgradeAdress", "http://127.0.0.1:8080")
				.commit();
		shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
		setWifi(true);
	}

	/** Reports Wi-Fi as connected (address 127.0.0.1) or no network at all. */
	public static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
		WifiManager wm = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(connected);
		WifiInfo info = ShadowWifiInfo.newInstance();
		try {
			shadowOf(info).setInetAddress(InetAddress.getByName(connected ? "127.0.0.1" : "0.0.0.0"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Sends the connectivity broadcast that a change of network gives. */
	public static void broadcastConnectivity() {
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/**
	 * Creates ProviderRemoteService and hands its binder to bindService once the service's reader
	 * thread has its handler (until then the reader drops what it is given, answers included).
	 */
	public static ServiceController<ProviderRemoteService> startBase() {
		ServiceController<ProviderRemoteService> controller = Robolectric.buildService(ProviderRemoteService.class)
				.create();
		waitFor(() -> controller.get().getReaderThreadWork().mHandler != null, 10000);
		baseBinder = controller.get().onBind(new Intent("com.beltenor.base.IProviderExporterService"));
		shadowOf((Application) context()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), ProviderRemoteService.class), baseBinder);
		idle();
		return controller;
	}

	/** The binder that startBase() handed out, as an app sees it. */
	public static IProviderExporterService api() {
		return IProviderExporterService.Stub.asInterface(baseBinder);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is queued on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
