package com.beltenor.base.lan.listener;

/**
 * Receives chat messages from LAN peers.
 */
public interface IgrsLanMessageListener {

	/**
	 * body is the message text as received; serviceName comes from the sending peer.
	 */
	void processMessage(String serviceName, String body);
}
