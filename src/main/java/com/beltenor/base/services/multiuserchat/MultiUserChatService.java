package com.beltenor.base.services.multiuserchat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sub-service offered through IProviderExporterService; its binder has no calls yet.
 */
public class MultiUserChatService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new IMultiUserChatService.Stub() {
		};
	}
}
