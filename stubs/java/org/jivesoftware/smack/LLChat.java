// Small replacement for the link-local Smack class of the same name (not in Smack 3.2.1),
// written for this project: a chat with one link-local peer.
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;

import com.beltenor.base.services.lantransfer.NetWorkConnectingException;

public class LLChat {

	private final LLService service;
	private final String serviceName;
	private final List<LLMessageListener> listeners = new CopyOnWriteArrayList<LLMessageListener>();

	LLChat(LLService service, String serviceName) {
		this.service = service;
		this.serviceName = serviceName;
	}

	/** The peer's service name. */
	public String getServiceName() {
		return serviceName;
	}

	/** Sends body as a chat message to the peer. */
	public void sendMessage(String body) throws XMPPException {
		Message message = new Message(serviceName, Message.Type.chat);
		message.setBody(body);
		try {
			service.sendPacket(message);
		} catch (NetWorkConnectingException e) {
			throw new XMPPException(e);
		}
	}

	public void addMessageListener(LLMessageListener listener) {
		listeners.add(listener);
	}

	void deliver(Message message) {
		for (LLMessageListener listener : listeners) {
			listener.processMessage(this, message);
		}
	}
}
