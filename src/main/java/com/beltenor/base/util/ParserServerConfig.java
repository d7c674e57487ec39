/*
 * Reads the bundled servers.xml asset with a pull parser and copies host, port, service name,
 * device type and share directory into the private "setting_infos" preferences. It also stores a
 * resource string built from the device model and the telephony device id. initLoadServerCon must
 * drive the XML load: it opens the shared editor that loadServerConfig writes into, then commits
 * it. The licence check mirrors the licence file's first line as "deviceID" through its own editor
 * and can run on its own.
 */
package com.beltenor.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/**
 * Loads assets/servers.xml into the "setting_infos" preferences and checks the licence file.
 */
public class ParserServerConfig {

	private static final String TAG = ParserServerConfig.class.getName();

	/** The licence file in the app's files folder; its first line is the device id. */
	public static final String LICENCE_FILE = "igrs.licence";

	private Context context;
	private SharedPreferences.Editor editor;
	private SharedPreferences mPreferences;

	public ParserServerConfig(Context context) {

		this.context = context;
		mPreferences = context.getSharedPreferences("setting_infos",
				Context.MODE_PRIVATE);
	}

	public void initLoadServerCon() {
		// Errors are caught inside loadServerConfig, so keys written before a failure are still
		// committed by the commit below.
		editor = mPreferences.edit();
		loadServerConfig();
		editor.commit();

	}

	private void loadServerConfig() {

		AssetManager assetManager = context.getAssets();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(assetManager.open("servers.xml"), "utf-8");
			parser.getEventType();
			do {
				// Each branch that calls nextText leaves the parser on that element's end tag, so
				// the loop's next() steps past it instead of matching the same name again.
				if ("server".equals(parser.getName())) {
					getXmlAttribute(parser, "id");
					getXmlAttribute(parser, "domain");
					TelephonyManager mTelephonyMgr = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					// A model "Pixel" and device id "ABC123" give "pixel.abc123".
					String resource = (Build.MODEL + "." + mTelephonyMgr
							.getDeviceId()).toLowerCase();
					editor.putString("pref_resource", resource);
				} else if ("host".equals(parser.getName())) {
					editor.putString("pref_host", parser.nextText());
				} else if ("port".equals(parser.getName())) {
					// Text that is not a whole decimal int, such as "50a1" or an empty element,
					// keeps 5001; "5222" is stored as 5222.
					int port = 5001;
					try {
						port = Integer.parseInt(parser.nextText());
					} catch (Exception e) {
						port = 5001;
					}
					editor.putInt("pref_port", port);
				} else if ("servicename".equals(parser.getName())) {
					editor.putString("pref_service", parser.nextText());
				} else if ("deviceType".equals(parser.getName())) {
					int value = 2;
					try {
						// A missing attribute makes getXmlAttribute return null, parseInt(null)
						// throws, and 2 is stored.
						value = Integer
								.parseInt(getXmlAttribute(parser, "value"));
					} catch (Exception e) {
						value = 2;
					}
					editor.putInt("deviceType", value);
					// Moves to the closing deviceType tag so it is not matched again on the next
					// loop pass.
					parser.nextText();
				}else if ("shareDirectory".equals(parser.getName())) {
					String text = parser.nextText();
					editor.putString("shareDirectory", text);
				} 
			} while (parser.next() != XmlPullParser.END_DOCUMENT);
		} catch (Exception e) {
			// Any failure ends parsing early; keys after that point are not written this time.
			Log.e(TAG, "Error while trying to load server settings.", e);
		}

	}

	/**
	 * Stores the device id of the licence file as "deviceID"; without a licence file (or with an
	 * empty one) "deviceID" is removed. Returns whether an id was stored.
	 */
	public boolean checkLicenceFileExits() {
		String deviceId = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.openFileInput(LICENCE_FILE), "utf-8"));
			try {
				// Only the first line counts; later lines are ignored.
				deviceId = reader.readLine();
			} finally {
				// Closed in finally so the file is released even when readLine throws.
				reader.close();
			}
		} catch (FileNotFoundException e) {
			Log.i(TAG, "no licence file");
		} catch (Exception e) {
			Log.e(TAG, "Error while trying to read the licence file.", e);
		}
		// A line such as "  abc  " is stored as "abc"; a line of only spaces counts as no id.
		if (deviceId != null && deviceId.trim().length() > 0) {
			mPreferences.edit().putString("deviceID", deviceId.trim()).commit();
			return true;
		}
		mPreferences.edit().remove("deviceID").commit();
		return false;
	}

	/**
	 * Returns null when the element lacks the attribute.
	 */
	private String getXmlAttribute(XmlPullParser parser, String attr) {
		return parser.getAttributeValue("", attr);
	}

}
