package com.beltenor.base.wan.assets;

/**
 * A user account; the old password is needed for a password change.
 */
public class AssetUser extends UserDeviceEntity {

	private String oldPassword;

	/**
	 * The domain is what toJid appends to a name without '@'.
	 */
	public AssetUser(String domain) {
		super(domain);
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
}
