/*
 * The start: runs the app's components under Robolectric, the Android host here
 * (bash run.sh start [seconds]). It does the host's part only and prints what they report.
 */
package com.beltenor.host;

import android.content.Intent;
import android.widget.Button;

import com.beltenor.base.IProviderExporterService;
import com.beltenor.base.ProviderRemoteService;
import com.dorbeNex.DeviceService;
import com.dorbeNex.IDeviceService;
import com.dorbeNex.R;
import com.dorbeNex.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "20"));
		RobolectricHost.writeSettings();
		ServiceController<ProviderRemoteService> base = RobolectricHost.startBase();
		IProviderExporterService api = RobolectricHost.api();
		System.out.println("ProviderRemoteService started; its binder: " + api.asBinder().getInterfaceDescriptor());
		api.connect(null);

		ServiceController<DeviceService> devices = Robolectric.buildService(DeviceService.class).create();
		IDeviceService deviceService = IDeviceService.Stub.asInterface(devices.get().onBind(new Intent()));
		System.out.println("DeviceService bound");

		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		System.out.println("TestActivity opened with its button: " + ((Button) activity.findViewById(R.id.send)).getText());

		String state = "";
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			RobolectricHost.waitFor(() -> false, 1000);
			String now = "network " + api.getCurrentNetworkName() + ", WAN connected " + api.isConnected() + " as "
					+ api.getUsername() + ", LAN running " + api.isLanNetWorkConnecting();
			if (!now.equals(state))
				System.out.println(state = now);
		}
		System.out.println("Device list: " + deviceService.getUsers());
		devices.destroy();
		base.destroy();
		System.out.println("stopped");
	}
}
