package com.beltenor.base.services.provider.processPacket;

import org.jivesoftware.smack.packet.IQ;

/**
 * Multimedia push IQ (&lt;query xmlns="http://www.igrs.org/multiMediaPush"&gt;); keeps the inner XML.
 */
public class MultilMediaIQ extends IQ {

	private String payload;

	public MultilMediaIQ(String payload) {
		this.payload = payload;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"http://www.igrs.org/multiMediaPush\">" + (payload == null ? "" : payload) + "</query>";
	}
}
