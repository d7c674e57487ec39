package com.beltenor.base.acitvities;

import android.app.Activity;
import android.os.Bundle;

import com.beltenor.base.common.util.ServerConfig;

/**
 * Opening this screen loads the server settings from assets/servers.xml.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new ServerConfig on every onCreate, so the settings are read again each time the
		// activity is recreated.
		new ServerConfig().init(this);
	}
}
