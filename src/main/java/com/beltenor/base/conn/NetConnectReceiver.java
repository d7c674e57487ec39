/*
 * Turns connectivity broadcasts into a message with what 45, sent to the handler given at
 * construction. Its bundle carries the booleans internetState and lanState.
 */
package com.beltenor.base.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beltenor.base.util.CommonModelUtil;

public class NetConnectReceiver extends BroadcastReceiver {

	private Handler xmppResults;
	public NetConnectReceiver(Handler xmppResults) {
		this.xmppResults = xmppResults;
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();	
		
		
		// With no active network, or one that is not available, both flags are sent as false.
		if(activeNetInfo == null || !activeNetInfo.isAvailable()){
			Message m = new Message();
			m.what = 45;
			Bundle data = new Bundle();
			//没网络
			data.putBoolean("internetState", false);
			data.putBoolean("lanState", false);
			m.setData(data);
			xmppResults.sendMessage(m);			
		}else{		
			Message m = new Message();
			m.what = 45;
			Bundle data = new Bundle();
			m.setData(data);
			// A connected mobile network sets internetState true; the next branch may overwrite
			// it.
			if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& connectivityManager.getNetworkInfo(
							ConnectivityManager.TYPE_MOBILE).isConnected()) {
				// 有网络
				data.putBoolean("internetState",  true);
			}				
			if ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null 
					&& connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					||activeNetInfo.isConnected()) {
				// Both flags follow the active network's connection state, even when only wifi
				// matched the test.
				data.putBoolean("internetState",  activeNetInfo.isConnected());
				data.putBoolean("lanState",  activeNetInfo.isConnected());
			}else if(CommonModelUtil.isWifiEnableAndConnected(context)){
				data.putBoolean("internetState",  activeNetInfo.isConnected());
				data.putBoolean("lanState",  activeNetInfo.isConnected());
			}
			// If neither branch ran, lanState is absent, and internetState is present only when
			// mobile matched.
			xmppResults.sendMessage(m);	
		}
			
	}
}
