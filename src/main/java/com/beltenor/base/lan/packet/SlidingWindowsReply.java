package com.beltenor.base.lan.packet;

/**
 * Acknowledgement window per peer: within WINDOW after the last ack, packets go without waiting.
 */
public class SlidingWindowsReply {

	private static final long WINDOW = 3000L;

	public long beginTime;

	public long lastAckTime;

	/**
	 * The window is strict: exactly 3000 ms after lastAckTime an ack is needed again. now must use
	 * the same clock as lastAckTime.
	 */
	public boolean isNotNeedAck(long now) {
		return now - lastAckTime < WINDOW;
	}
}
