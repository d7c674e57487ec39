package com.beltenor.base.services.callbacks;

interface IFetchDeviceListCallBack {
	void processResource(in List<DeviceInfo> devices);
}
