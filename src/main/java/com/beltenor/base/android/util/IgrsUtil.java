package com.beltenor.base.android.util;

import com.beltenor.base.util.CommonModelUtil;

import java.net.InetAddress;

public class IgrsUtil {

	/** The local IPv4 address as text, or null when there is none. */
	public static String getHostAddress() {
		// Same source IgrsHttpServer binds to, so this host goes with its port.
		InetAddress address = CommonModelUtil.getInetAddress();
		return address == null ? null : address.getHostAddress();
	}
}
