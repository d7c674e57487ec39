package com.beltenor.base.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.beltenor.base.acitvities.MainActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerConfig {

	private static final String TAG = ServerConfig.class.getName();

	private MainActivity mainActivity;
	private SharedPreferences.Editor editor;
	private SharedPreferences mPreferences;

	public void init(MainActivity mainActivity) {

		this.mainActivity = mainActivity;
		mPreferences = mainActivity.getSharedPreferences("setting_infos",
				Context.MODE_PRIVATE);
		editor = mPreferences.edit();
		// All values are staged on one editor and written together by the commit that follows.
		loadServerConfing();
		editor.commit();

	}

	private void loadServerConfing() {

		AssetManager assetManager = mainActivity.getAssets();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(assetManager.open("servers.xml"), "utf-8");
			// The parser is walked event by event; each branch reads the element's text with
			// nextText, which moves past that element.
			parser.getEventType();
			do {
				if ("server".equals(parser.getName())) {
					getXmlAttribute(parser, "id");
					getXmlAttribute(parser, "domain");
					TelephonyManager mTelephonyMgr = (TelephonyManager) mainActivity
							.getSystemService(Context.TELEPHONY_SERVICE);
					// The resource is the lowercased device model joined to the telephony device
					// id by a dot.
					String resource = (Build.MODEL + "." + mTelephonyMgr
							.getDeviceId()).toLowerCase();
					editor.putString("pref_resource", resource);
				} else if ("host".equals(parser.getName())) {
					editor.putString("pref_host", parser.nextText());
				} else if ("port".equals(parser.getName())) {
					// A missing or non-numeric port falls back to 5001.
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
					// A missing or non-numeric value attribute falls back to device type 2.
					int value = 2;
					try {
						value = Integer
								.parseInt(getXmlAttribute(parser, "value"));
					} catch (Exception e) {
						value = 2;
					}
					editor.putInt("deviceType", value);
					// The text is consumed only to move past the element; the type comes from the
					// value attribute.
					parser.nextText();
				}else if ("shareDirectory".equals(parser.getName())) {
					String text = parser.nextText();
					editor.putString("shareDirectory", text);
				} 
			} while (parser.next() != XmlPullParser.END_DOCUMENT);
		} catch (Exception e) {
			Log.e(TAG, "Error while trying to load server settings.", e);
		}

	}

	private String getXmlAttribute(XmlPullParser parser, String attr) {
		return parser.getAttributeValue("", attr);
	}

}
