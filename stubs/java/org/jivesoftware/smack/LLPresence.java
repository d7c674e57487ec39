// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project: what one link-local service announces (name, TXT data, address).
package org.jivesoftware.smack;

public class LLPresence {

	private volatile String serviceName;
	private volatile String nick;
	private volatile String type;
	private volatile String node;
	private volatile String host;
	private volatile int port;

	public LLPresence(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	/** The IP address as text. */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	int getPort() {
		return port;
	}

	void setPort(int port) {
		this.port = port;
	}
}
