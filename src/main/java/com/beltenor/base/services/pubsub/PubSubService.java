package com.beltenor.base.services.pubsub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sub-service offered through IProviderExporterService; its binder has no calls yet.
 */
public class PubSubService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new IPubSubService.Stub() {
		};
	}
}
