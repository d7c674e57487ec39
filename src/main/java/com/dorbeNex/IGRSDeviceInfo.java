/*
 * Serializable record of a LAN device; getIGRSDevice fills only host and serviceName.
 */
package com.dorbeNex;

import com.beltenor.base.android.util.IgrsType;

import java.io.Serializable;

public class IGRSDeviceInfo implements Serializable{
	
	public String host;
	public String nickName;
	public String serviceName;
	public IgrsType.DeviceType deviceType;
	
	private static final long serialVersionUID = -3100291660484398327L;
}
