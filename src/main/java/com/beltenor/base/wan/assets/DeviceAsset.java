package com.beltenor.base.wan.assets;

import com.beltenor.base.android.util.IgrsType;

/**
 * A device account (local part starting with "#") with its verify code and device description.
 */
public class DeviceAsset extends UserDeviceEntity {

	private String verifyCode;
	private String newPassword;
	private final DeviceAssetInfo info = new DeviceAssetInfo();

	public DeviceAsset(String domain) {
		super(domain);
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * The same info object is returned on every call; it lives as long as the device.
	 */
	public DeviceAssetInfo getInfo() {
		return info;
	}

	/**
	 * Type, vendor and model of the device as the account server takes them.
	 */
	public static class DeviceAssetInfo {

		/**
		 * Starts as tv with empty vendor and model, never null, so callers need no null check.
		 */
		private IgrsType.DeviceType type = IgrsType.DeviceType.tv;
		private String vendorCode = "";
		private String model = "";

		public IgrsType.DeviceType getType() {
			return type;
		}

		public String getVendorCode() {
			return vendorCode;
		}

		public String getModel() {
			return model;
		}
	}
}
