/*
 * Plain stand-in for JP2PSettings of the P2P proxy library (com.beltenor.p2pproxy), written for
 * this project: it only holds the values it is given.
 */
package com.beltenor.p2pproxy;

public class JP2PSettings {

	String signallingServer;
	int signallingPort;
	String stunServer;
	int stunPort;
	String user;
	String pwd;
	String resource;

	public void setSignallingServer(String host, int port) {
		signallingServer = host;
		signallingPort = port;
	}

	public void setStunServer(String host, int port) {
		stunServer = host;
		stunPort = port;
	}

	public void setUser(String user, String pwd, String resource) {
		this.user = user;
		this.pwd = pwd;
		this.resource = resource;
	}
}
