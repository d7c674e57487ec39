// Small replacement for Smack's link-local JmDNSService (not in Smack 3.2.1), written for this
// project: finds and announces link-local XMPP services ("_presence._tcp.local.", TXT txtvers,
// nick, node, type) with the jmdns library; the messaging is LLService's.
package org.jivesoftware.smack;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

public class JmDNSService extends LLService {

	static final String SERVICE_TYPE = "_presence._tcp.local.";

	private final JmDNS jmdns;

	/** This device's registered announcement, or null. */
	private volatile ServiceInfo selfInfo;

	private final ServiceListener listener = new ServiceListener() {
		public void serviceAdded(final ServiceEvent event) {
			runInBackground(new Runnable() {
				public void run() {
					requestPresence(event.getName());
				}
			});
		}

		public void serviceRemoved(ServiceEvent event) {
			presenceGone(event.getName());
		}

		public void serviceResolved(ServiceEvent event) {
			resolved(event.getInfo());
		}
	};

	private JmDNSService(LLPresence presence, JmDNS jmdns) {
		super(presence);
		this.jmdns = jmdns;
	}

	/**
	 * Creates the service for this device's presence; mDNS runs on the given address, name is
	 * the mDNS host name.
	 */
	public static LLService create(LLPresence presence, InetAddress address, String name) throws XMPPException {
		try {
			return new JmDNSService(presence, JmDNS.create(address, name));
		} catch (IOException e) {
			throw new XMPPException("mDNS failed to start", e);
		}
	}

	@Override
	protected void startDiscovery() {
		jmdns.addServiceListener(SERVICE_TYPE, listener);
	}

	@Override
	protected synchronized void registerSelf() throws IOException {
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("txtvers", "1");
		if (presence.getNick() != null) {
			txt.put("nick", presence.getNick());
		}
		if (presence.getNode() != null) {
			txt.put("node", presence.getNode());
		}
		if (presence.getType() != null) {
			txt.put("type", presence.getType());
		}
		ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, presence.getServiceName(), presence.getPort(), 0, 0, txt);
		jmdns.registerService(info);
		selfInfo = info;
		// jmdns renames the service when the name is taken
		presence.setServiceName(info.getName());
	}

	@Override
	protected synchronized void unregisterSelf() {
		ServiceInfo info = selfInfo;
		selfInfo = null;
		if (info != null) {
			jmdns.unregisterService(info);
		}
	}

	@Override
	protected boolean isSelfRegistered() {
		JmDNSImpl impl = (JmDNSImpl) jmdns;
		return selfInfo != null && !impl.isClosing() && !impl.isClosed();
	}

	@Override
	protected void requestPresence(String serviceName) {
		if (isClosed()) {
			return;
		}
		ServiceInfo info = jmdns.getServiceInfo(SERVICE_TYPE, serviceName);
		if (info != null) {
			resolved(info);
		}
	}

	@Override
	protected void closeDiscovery() {
		jmdns.removeServiceListener(SERVICE_TYPE, listener);
		try {
			jmdns.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void resolved(ServiceInfo info) {
		if (info == null || isClosed()) {
			return;
		}
		Inet4Address[] addresses = info.getInet4Addresses();
		String host = addresses.length > 0 ? addresses[0].getHostAddress() : null;
		presenceResolved(info.getName(), host, info.getPort(), info.getPropertyString("nick"),
				info.getPropertyString("type"), info.getPropertyString("node"));
	}
}
