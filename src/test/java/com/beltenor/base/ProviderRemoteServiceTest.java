/*
 * Starts the service under Robolectric before each test and destroys it afterwards, then checks
 * that the binder it hands out answers with the exported service's interface descriptor.
 */
package com.beltenor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.beltenor.host.RobolectricHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ProviderRemoteServiceTest {

	private ServiceController<ProviderRemoteService> base;

	@Before
	public void setUp() {
		RobolectricHost.writeSettings();
		base = RobolectricHost.startBase();
	}

	@After
	public void tearDown() {
		// Destroying the controller after each test keeps every test on its own service instance.
		base.destroy();
	}

	@Test
	public void startsAndHandsOutItsBinder() throws Exception {
		IProviderExporterService api = RobolectricHost.api();
		assertNotNull(api);
		// Comparing the descriptor shows the proxy talks to this exact AIDL interface and not just
		// to some binder.
		assertEquals("com.beltenor.base.IProviderExporterService", api.asBinder().getInterfaceDescriptor());
	}
}
