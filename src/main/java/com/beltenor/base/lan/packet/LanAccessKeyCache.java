package com.beltenor.base.lan.packet;

/**
 * A pending LAN resource request: the peer asked and when. Used as a map key by identity.
 */
public class LanAccessKeyCache {

	// a reply not received within this time is given up
	private static final long TIMEOUT = 20 * 1000L;

	private String to;
	private long startTime;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * @param startTime when the request was sent (System.currentTimeMillis())
	 */
	public void setRemainingTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * The comparison is strict: at exactly 20000 ms elapsed the request still counts as pending,
	 * and at 20001 ms it has expired.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() - startTime > TIMEOUT;
	}
}
