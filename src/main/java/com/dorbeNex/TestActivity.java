/*
 * Test screen that connects a shared IGRSDeviceInterface to the IGRS base on every onCreate.
 * Tapping its send button broadcasts an intent with a custom test action.
 */
package com.dorbeNex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class TestActivity extends Activity {

	/**
	 * Static, so it outlives recreations of the activity, and PadInit runs on it again each time.
	 */
	public static IGRSDeviceInterface myinterface=new IGRSDeviceInterface();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate", "onCreate()");
		setContentView(R.layout.main);
		 
		Button btn=findViewById(R.id.send);
		myinterface.PadInit(this);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.myaction.test");
				TestActivity.this.sendBroadcast(intent);
			}
		});
	}
}
