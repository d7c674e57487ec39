package com.beltenor.base.services;

import com.beltenor.base.android.listener.IgrsResultListener;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Sends an IQ and waits for its answer; the listener gets 2000 for a result, 2001 for an error or
 * no answer in time, 2003 when there is no open connection.
 */
public class AsynchFeedback {

	private final XMPPConnection connection;

	public AsynchFeedback(XMPPConnection connection) {
		this.connection = connection;
	}

	public void sendIQWaitForcallBack(IQ iq, IgrsResultListener listener) {
		int code;
		if (connection == null || !connection.isConnected()) {
			code = 2003;
		} else {
			PacketCollector collector = null;
			try {
				// The collector is created before sending so an immediate answer is not missed; it
				// matches by packet ID only.
				collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
				connection.sendPacket(iq);
				// nextResult returns null after the timeout, which falls through to 2001 like an
				// error.
				Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				if (answer instanceof IQ && ((IQ) answer).getType() == IQ.Type.RESULT && answer.getError() == null) {
					code = 2000;
				} else {
					code = 2001;
				}
			} catch (IllegalStateException e) {
				// the connection closed meanwhile
				code = 2003;
			} finally {
				// cancel detaches the collector from the connection; otherwise every call would
				// leave one registered.
				if (collector != null) {
					collector.cancel();
				}
			}
		}
		// Runs on the caller's thread after up to the reply timeout; a null listener drops the
		// code.
		if (listener != null) {
			listener.result(code);
		}
	}
}
