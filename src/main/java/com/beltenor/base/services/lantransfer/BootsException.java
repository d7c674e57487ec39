package com.beltenor.base.services.lantransfer;

/**
 * The LAN service could not be set up (bad arguments or the link-local service failed to start).
 */
public class BootsException extends Exception {

	public BootsException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure of the link-local service as the cause.
	 */
	public BootsException(String message, Throwable cause) {
		super(message, cause);
	}
}
