/*
 * Broadcast receiver whose onReceive has an empty body, so any broadcast delivered to it has no
 * effect.
 */
package com.dorbeNex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
                
    }
}
