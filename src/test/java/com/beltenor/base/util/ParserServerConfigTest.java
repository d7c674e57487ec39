/*
 * Checks that ParserServerConfig, given a servers.xml through a substituted AssetManager, writes
 * host, port and device type into the "setting_infos" preferences. It expects an unparsable port
 * to become 5001, keys missing from the XML to stay as they are, and no licence file to be found.
 */
package com.beltenor.base.util;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.beltenor.host.RobolectricHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** servers.xml fallbacks and the licence check without a licence file. */
@RunWith(RobolectricTestRunner.class)
public class ParserServerConfigTest {

	@Test
	public void badValuesFallBackAndAbsentOnesStay() throws Exception {
		File apk = File.createTempFile("servers", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/servers.xml"));
			// The port "x" is not a number and there is no shareDirectory element, so the
			// assertions below cover both the fallback value and the untouched key.
			zip.write("<servers><host>h</host><port>x</port><deviceType value=\"tv\"/></servers>".getBytes());
		}
		AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
		// addAssetPath is hidden API, hence the reflection; the entry lies under assets/ as in an
		// APK so that it is found as servers.xml.
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
		SharedPreferences p = RobolectricHost.context().getSharedPreferences("setting_infos", 0);
		// Seeded before the load: shareDirectory is expected to survive it, and deviceID is
		// expected to be gone after the licence check.
		p.edit().putString("shareDirectory", "/keep").putString("deviceID", "stale").commit();

		// Only getAssets is overridden, so preferences still come from the application context and
		// the assertions read the same store that initLoadServerCon writes.
		ParserServerConfig config = new ParserServerConfig(new ContextWrapper(RobolectricHost.context()) {
			public AssetManager getAssets() {
				return assets;
			}
		});
		config.initLoadServerCon();
		assertEquals("h", p.getString("pref_host", null));
		assertEquals(5001, p.getInt("pref_port", 0));
		assertEquals(2, p.getInt("deviceType", 0));
		assertEquals("/keep", p.getString("shareDirectory", null));
		assertFalse(config.checkLicenceFileExits());
		// Follows the failed licence check: the stale deviceID written above is expected to be
		// removed.
		assertFalse(p.contains("deviceID"));
	}
}
