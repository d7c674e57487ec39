package com.beltenor.base.appcallbacks;

interface IConnectionCallback {
	void onConnectionChanged(boolean connected);
	void onRunningException(boolean isSupported);
	void serviceLoadingFinish();
	void onConnectionInternetChanged(boolean internetConnectStatus);
	void onConnectionLanChanged(boolean lanConnectStatus);
}
