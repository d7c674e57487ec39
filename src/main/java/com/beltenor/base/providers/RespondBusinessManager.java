package com.beltenor.base.providers;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.common.BaseModule;
import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;
import com.beltenor.base.protocol.IQImpl;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * Handles media recommends (playto) from the WAN and the LAN: a WAN request is acknowledged with a
 * result, and the recommend goes to the applications' callbacks for ("query",
 * "http://www.igrs.org/av/playto") as a RESULT IQ.
 */
public class RespondBusinessManager extends BaseModule {

	private static final String PLAYTO = "http://www.igrs.org/av/playto";

	private ProviderRemoteService providerRemoteService;

	public RespondBusinessManager(String moduleName) {
		super(moduleName);
	}

	@Override
	public void initialize(ProviderRemoteService server) {
		super.initialize(server);
		providerRemoteService = server;
	}

	public void respondPacketMultiMedia(IQ iq) {
		// Only get and set are acknowledged; when offline the acknowledgement is skipped, but the
		// recommend is still delivered.
		if (iq.getType() == IQ.Type.GET || iq.getType() == IQ.Type.SET) {
			XMPPConnection connection = providerRemoteService.getXmppWriteWorker().getXMPPConnection();
			if (connection != null && connection.isConnected()) {
				connection.sendPacket(IQ.createResultIQ(iq));
			}
		}
		// The child XML is unwrapped so the delivered IQImpl does not nest a second query element
		// inside its own.
		deliver(iq.getFrom(), innerXML(iq.getChildElementXML()));
	}

	public void respondPacketLanMultiMedia(ResourceMultiMediaPacketExtension extension) {
		// A LAN recommend has no sender address, so from stays null.
		deliver(null, extension.payloadToXML());
	}

	private void deliver(String from, String payload) {
		IQImpl recommend = new IQImpl("query", PLAYTO, payload);
		recommend.setType(IQ.Type.RESULT);
		recommend.setFrom(from);
		// Handed to the reader's processPacket rather than sent over the connection.
		providerRemoteService.getReaderThreadWork().processPacket(recommend);
	}

	/** The content of the child element &lt;query xmlns=...&gt;...&lt;/query&gt;. */
	private static String innerXML(String child) {
		if (child == null) {
			return "";
		}
		// Example: "<query xmlns=\"p\"><cid>1</cid></query>" gives "<cid>1</cid>"; a self-closing
		// "<query xmlns=\"p\"/>" gives "".
		int start = child.indexOf('>');
		int end = child.lastIndexOf("</");
		if (start < 0 || child.charAt(start - 1) == '/' || end < start) {
			return "";
		}
		return child.substring(start + 1, end);
	}
}
