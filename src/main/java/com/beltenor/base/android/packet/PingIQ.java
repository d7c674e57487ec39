package com.beltenor.base.android.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (XEP-0199); the RESULT answer has no child element.
 */
public class PingIQ extends IQ {

	public PingIQ() {
	}

	@Override
	public String getChildElementXML() {
		// Returning null makes Smack write the iq element with no child.
		if (getType() == IQ.Type.RESULT) {
			return null;
		}
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
