package com.beltenor.base.android.util;

/**
 * An entry with a title and an address (e.g. the URL of a shared file).
 */
public class BaseEntity {

	/**
	 * Both fields stay null until their setters are called.
	 */
	protected String title;

	protected String address;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
