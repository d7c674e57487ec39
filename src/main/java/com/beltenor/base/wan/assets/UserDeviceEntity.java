package com.beltenor.base.wan.assets;

/**
 * A user or a device account on the XMPP server: name (the local part), password and domain.
 */
public abstract class UserDeviceEntity {

	protected String name;
	protected String password;
	protected String domain;

	public UserDeviceEntity(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * name@domain; the name as it is when it already holds a domain or no domain is known.
	 */
	public String toJid() {
		// "#tv" with domain "srv" gives "#tv@srv"; "a@b" is returned as it is; a null name gives
		// null.
		if (name == null || name.indexOf('@') >= 0 || domain == null || domain.length() == 0) {
			return name;
		}
		return name + "@" + domain;
	}
}
