package com.beltenor.base.android.util;

/**
 * Configuration switches, read from the Java system properties (e.g. -Digrs.debug=true).
 */
public class Config {

	/** Returns the value of the key, or "" when it is not set. */
	public static String getKey(String key) {
		// Never returns null, so callers can call equals on the result directly.
		return System.getProperty(key, "");
	}
}
