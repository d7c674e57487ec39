package com.beltenor.base.lan.listener;

import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.extensions.TvCommandPacketExtension;

/**
 * Receives TV commands (av/control) and answers (AAA-info, EPG, TS) from LAN peers.
 */
public interface IgrsLanTvCommandListener {

	/**
	 * packetId is the id of the received packet carrying the command.
	 */
	void receiveTerminalControl(String from, String packetId, TvCommandPacketExtension extension);

	/**
	 * The extension is typed as the base class because answers of several kinds arrive here.
	 */
	void replyForAnswer(String from, String packetId, TopCommonPacketExtension extension);
}
