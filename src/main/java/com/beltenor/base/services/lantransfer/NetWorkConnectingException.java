package com.beltenor.base.services.lantransfer;

/**
 * A LAN peer could not be reached over the network (socket failure).
 */
public class NetWorkConnectingException extends Exception {

	public NetWorkConnectingException(String message) {
		super(message);
	}

	public NetWorkConnectingException(String message, Throwable cause) {
		super(message, cause);
	}
}
