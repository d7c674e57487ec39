/*
 * Plain stand-in for DefaultJP2PProxy of the P2P proxy library (com.beltenor.p2pproxy), written
 * for this project: no network; connect() only moves to state 2 (connected) and reports it.
 */
package com.beltenor.p2pproxy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DefaultJP2PProxy {

	/** 0 idle, 2 connected to the signalling server. */
	private volatile int state = 0;
	private JP2PSettings settings;
	private final Map<String, JP2PConnectionListener> listeners = new HashMap<String, JP2PConnectionListener>();
	private Map<String, String> counterpart;
	private JP2PConnectionListener counterpartListener;

	public DefaultJP2PProxy(Context context) {
	}

	public void onSignallingServerDisconnect(int err, int subcode) {
	}

	public void onSignallingServerConnect(String P2PJID) {
	}

	public int getState() {
		return state;
	}

	public synchronized void setSettings(JP2PSettings settings) {
		this.settings = settings;
	}

	public void connect() {
		state = 2;
		onSignallingServerConnect(settings == null ? null : settings.user);
	}

	public synchronized void registerConnectionListener(String peerJid, JP2PConnectionListener listener) {
		listeners.put(peerJid, listener);
	}

	public synchronized void connectCounterpart(Map<String, String> counterpart, JP2PConnectionListener listener) {
		this.counterpart = counterpart;
		counterpartListener = listener;
	}
}
