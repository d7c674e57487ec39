/*
 * Plain stand-in for JP2PConnectionListener of the P2P proxy library (com.beltenor.p2pproxy),
 * written for this project.
 */
package com.beltenor.p2pproxy;

public interface JP2PConnectionListener {

	void onConnect(JP2PConnection conn);

	void onDisconnect(JP2PConnection conn, int reason);
}
