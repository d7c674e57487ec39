package com.beltenor.base.lan.packet;

import com.beltenor.base.pakects.TopCommonPacketExtension;

import org.jivesoftware.smack.packet.Message;

/**
 * Handles one kind of extension received in a LAN message.
 */
public interface PacketetExtInterceptor {

	/**
	 * packetId is the received message's id, and type its Smack Message.Type.
	 */
	void interceptPacket(Message.Type type, String from, String packetId, TopCommonPacketExtension ext);
}
