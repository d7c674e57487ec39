// Small replacement for Smack's link-local LLService (not in Smack 3.2.1), written for this
// project. Peers are found by a discovery subclass (JmDNSService); they exchange <message>
// stanzas over TCP: one outgoing socket per peer, opened with a stream header, and one reader
// thread per accepted socket, which parses stanzas with Smack's PacketParserUtils so the
// extension providers registered in ProviderManager apply.
package org.jivesoftware.smack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AsynchronousResultListener;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import com.beltenor.base.services.lantransfer.NetWorkConnectingException;

public abstract class LLService {

	private static final int CONNECT_TIMEOUT = 5000;

	/** This device's presence. */
	protected final LLPresence presence;

	/** Known presences (this device's included), by lower-case service name. */
	private final Map<String, LLPresence> presences = new ConcurrentHashMap<String, LLPresence>();
	private final Map<String, PeerConnection> outgoing = new ConcurrentHashMap<String, PeerConnection>();
	private final Set<IncomingConnection> incoming = ConcurrentHashMap.newKeySet();
	private final Map<String, LLChat> chats = new ConcurrentHashMap<String, LLChat>();
	private final Map<String, ReplyWaiter> waiters = new ConcurrentHashMap<String, ReplyWaiter>();

	private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<PacketListener>();
	private final List<LLPresenceListener> presenceListeners = new CopyOnWriteArrayList<LLPresenceListener>();
	private final List<LLChatListener> chatListeners = new CopyOnWriteArrayList<LLChatListener>();

	/** Runs the blocking discovery queries and reachability checks. */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "LLService worker");
			t.setDaemon(true);
			return t;
		}
	});

	private volatile ServerSocket serverSocket;
	private volatile Thread acceptThread;
	private volatile boolean closed = false;

	protected LLService(LLPresence presence) {
		this.presence = presence;
	}

	// Discovery, done by the subclass.

	/** Starts looking for peers; found ones are reported through presenceResolved/presenceGone. */
	protected abstract void startDiscovery() throws IOException;

	/** Announces this device's presence (its name, port and TXT data). */
	protected abstract void registerSelf() throws IOException;

	/** Withdraws this device's announcement; never throws. */
	protected abstract void unregisterSelf();

	protected abstract boolean isSelfRegistered();

	/** Asks the network again for a peer's data (may block for a few seconds). */
	protected abstract void requestPresence(String serviceName);

	protected abstract void closeDiscovery();

	/**
	 * Opens the TCP server socket on the given address and announces this device.
	 */
	public void init(InetAddress address, AsynchronousResultListener listener) throws XMPPException {
		if (closed) {
			throw new XMPPException("link-local service is closed");
		}
		try {
			final ServerSocket server = new ServerSocket(0, 50, address);
			serverSocket = server;
			presence.setPort(server.getLocalPort());
			acceptThread = new Thread(new Runnable() {
				public void run() {
					acceptLoop(server);
				}
			}, "LLService accept");
			acceptThread.setDaemon(true);
			acceptThread.start();
			startDiscovery();
			registerSelf();
		} catch (IOException e) {
			throw new XMPPException("link-local service failed to start", e);
		}
	}

	public void addLLPacketListener(PacketListener listener) {
		packetListeners.add(listener);
	}

	public void addPresenceListener(LLPresenceListener listener) {
		presenceListeners.add(listener);
	}

	public void addLLChatListener(LLChatListener listener) {
		chatListeners.add(listener);
	}

	/**
	 * Sends a packet to the peer named by its "to".
	 *
	 * @throws XMPPException the peer is unknown or has no address yet
	 * @throws NetWorkConnectingException the peer could not be reached
	 */
	public void sendPacket(Packet packet) throws XMPPException, NetWorkConnectingException {
		String to = packet.getTo();
		LLPresence peer = to == null ? null : presences.get(key(to));
		if (peer == null || peer.getHost() == null || peer.getPort() <= 0) {
			throw new XMPPException("unknown link-local peer: " + to);
		}
		PeerConnection connection = connectionTo(peer);
		try {
			connection.write(packet.toXML());
		} catch (IOException e) {
			connection.close();
			outgoing.remove(key(to), connection);
			throw new NetWorkConnectingException("sending to " + to + " failed", e);
		}
	}

	/**
	 * Sends a packet and waits, for Smack's packet reply timeout, for the peer's message with the
	 * same packet ID.
	 */
	public Packet waitReplyPacket(Packet packet) throws XMPPException, NetWorkConnectingException {
		Packet reply = sendAndWait(packet, SmackConfiguration.getPacketReplyTimeout());
		if (reply == null) {
			throw new XMPPException("no reply from " + packet.getTo());
		}
		return reply;
	}

	/**
	 * Sends a message and waits up to waitTime ms for the peer's message with the same packet ID;
	 * null when none came.
	 */
	public Packet waitReplyPacketForFixTime(Message message, long waitTime)
			throws XMPPException, NetWorkConnectingException {
		return sendAndWait(message, waitTime);
	}

	private Packet sendAndWait(Packet packet, long timeout) throws XMPPException, NetWorkConnectingException {
		String id = packet.getPacketID();
		ReplyWaiter waiter = new ReplyWaiter(packet.getTo());
		waiters.put(id, waiter);
		try {
			sendPacket(packet);
			return waiter.await(timeout);
		} finally {
			waiters.remove(id, waiter);
		}
	}

	/** A snapshot of the known presences, this device's included. */
	public Collection<LLPresence> getPresences() {
		return new ArrayList<LLPresence>(presences.values());
	}

	/** Asks again for a presence's data; see reannounceExitsPresence. */
	public void refreshPresenceData(LLPresence p) {
		if (p != null) {
			reannounceExitsPresence(p.getServiceName());
		}
	}

	/**
	 * Checks in the background whether a known peer is still there: a peer whose TCP port no
	 * longer answers is removed (presenceRemove); otherwise its data is asked for again.
	 */
	public void reannounceExitsPresence(final String serviceName) {
		if (serviceName == null || closed) {
			return;
		}
		final String key = key(serviceName);
		final LLPresence p = presences.get(key);
		if (p == null) {
			return;
		}
		runInBackground(new Runnable() {
			public void run() {
				if (p.getHost() != null && p.getPort() > 0 && !isReachable(p)) {
					if (presences.remove(key, p)) {
						firePresenceRemove(p);
					}
					return;
				}
				requestPresence(serviceName);
			}
		});
	}

	private boolean isReachable(LLPresence p) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(p.getHost(), p.getPort()), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(socket);
		}
	}

	/** Closes and forgets the sockets and the chat of one peer. */
	public void removeAndShutDownConnection(String serviceName) {
		if (serviceName == null) {
			return;
		}
		PeerConnection connection = outgoing.remove(key(serviceName));
		if (connection != null) {
			connection.close();
		}
		for (IncomingConnection in : incoming) {
			if (serviceName.equalsIgnoreCase(in.streamFrom)) {
				in.close();
			}
		}
		chats.remove(key(serviceName));
	}

	/** Withdraws this device's announcement (peers see it leave). */
	public void makeUnavailable() {
		try {
			unregisterSelf();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/** Closes the sockets, the threads and the discovery. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		for (PeerConnection connection : outgoing.values()) {
			connection.close();
		}
		outgoing.clear();
		for (IncomingConnection in : incoming) {
			in.close();
		}
		try {
			closeDiscovery();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		executor.shutdownNow();
	}

	/**
	 * Announces this device under a new name (the old announcement is withdrawn first).
	 */
	public void reannounceService(String newName) throws XMPPException {
		presence.setServiceName(newName);
		unregisterSelf();
		try {
			registerSelf();
		} catch (IOException e) {
			throw new XMPPException("announcing " + newName + " failed", e);
		}
	}

	/**
	 * Announces this device again if its announcement is missing, and checks every known peer.
	 */
	public void startSendKeepLivePacket() {
		if (closed) {
			return;
		}
		if (!isSelfRegistered()) {
			try {
				registerSelf();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (LLPresence p : presences.values()) {
			reannounceExitsPresence(p.getServiceName());
		}
	}

	/** True while discovery is open, this device is announced and the server thread runs. */
	public boolean isServiceCheck() {
		Thread t = acceptThread;
		return !closed && isSelfRegistered() && t != null && t.isAlive();
	}

	/**
	 * The chat with a known peer.
	 *
	 * @throws XMPPException the peer is unknown
	 */
	public LLChat getChat(String serviceName) throws XMPPException {
		LLPresence peer = serviceName == null ? null : presences.get(key(serviceName));
		if (peer == null) {
			throw new XMPPException("unknown link-local peer: " + serviceName);
		}
		return chatWith(peer.getServiceName());
	}

	// Called by the discovery subclass.

	/** A service was resolved; null values leave the known data as it is. */
	protected void presenceResolved(String serviceName, String host, int port, String nick,
			String type, String node) {
		String key = key(serviceName);
		LLPresence p;
		boolean isNew = false;
		synchronized (presences) {
			p = presences.get(key);
			if (p == null) {
				p = new LLPresence(serviceName);
				isNew = true;
			} else if ((host != null && !host.equals(p.getHost())) || (port > 0 && port != p.getPort())) {
				// the peer moved: the cached socket leads nowhere
				PeerConnection old = outgoing.remove(key);
				if (old != null) {
					old.close();
				}
			}
			if (host != null) {
				p.setHost(host);
			}
			if (port > 0) {
				p.setPort(port);
			}
			if (nick != null) {
				p.setNick(nick);
			}
			if (type != null) {
				p.setType(type);
			}
			if (node != null) {
				p.setNode(node);
			}
			if (isNew) {
				presences.put(key, p);
			}
		}
		if (isNew) {
			for (LLPresenceListener listener : presenceListeners) {
				listener.presenceNew(p);
			}
		}
	}

	/** A service left the network. */
	protected void presenceGone(String serviceName) {
		LLPresence p = presences.remove(key(serviceName));
		if (p != null) {
			firePresenceRemove(p);
		}
	}

	protected boolean isClosed() {
		return closed;
	}

	/** Runs a task on the worker threads; dropped once the service is closed. */
	protected void runInBackground(Runnable task) {
		try {
			executor.submit(task);
		} catch (RejectedExecutionException e) {
			// closed
		}
	}

	private void firePresenceRemove(LLPresence p) {
		for (LLPresenceListener listener : presenceListeners) {
			listener.presenceRemove(p, false);
		}
	}

	private static String key(String serviceName) {
		return serviceName.toLowerCase(Locale.ROOT);
	}

	private LLChat chatWith(String serviceName) {
		String key = key(serviceName);
		LLChat chat;
		boolean created = false;
		synchronized (chats) {
			chat = chats.get(key);
			if (chat == null) {
				chat = new LLChat(this, serviceName);
				chats.put(key, chat);
				created = true;
			}
		}
		if (created) {
			for (LLChatListener listener : chatListeners) {
				listener.newChat(chat);
			}
		}
		return chat;
	}

	private synchronized PeerConnection connectionTo(LLPresence peer) throws NetWorkConnectingException {
		String key = key(peer.getServiceName());
		PeerConnection connection = outgoing.get(key);
		if (connection != null && !connection.ended) {
			return connection;
		}
		try {
			connection = new PeerConnection(peer);
		} catch (IOException e) {
			throw new NetWorkConnectingException("cannot connect to " + peer.getServiceName(), e);
		}
		outgoing.put(key, connection);
		return connection;
	}

	/** An incoming stanza: a waiting request takes it, else chats and packet listeners get it. */
	private void processPacket(Packet packet) {
		String id = packet.getPacketID();
		if (id != null) {
			ReplyWaiter waiter = waiters.get(id);
			if (waiter != null && waiter.to != null && waiter.to.equalsIgnoreCase(packet.getFrom())) {
				waiter.complete(packet);
				return;
			}
		}
		if (packet instanceof Message && ((Message) packet).getType() == Message.Type.chat
				&& packet.getFrom() != null) {
			chatWith(packet.getFrom()).deliver((Message) packet);
		}
		for (PacketListener listener : packetListeners) {
			listener.processPacket(packet);
		}
	}

	private void acceptLoop(ServerSocket server) {
		while (!closed) {
			try {
				Socket socket = server.accept();
				IncomingConnection in = new IncomingConnection(socket);
				incoming.add(in);
				Thread t = new Thread(in, "LLService reader");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (server.isClosed()) {
					return;
				}
			}
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/** Our socket to one peer; we only write to it. */
	private class PeerConnection {
		private final Socket socket;
		private final Writer writer;
		private final String peerKey;
		volatile boolean ended = false;

		PeerConnection(LLPresence peer) throws IOException {
			peerKey = key(peer.getServiceName());
			socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(peer.getHost(), peer.getPort()), CONNECT_TIMEOUT);
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				writer.write("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
						+ " from='" + StringUtils.escapeForXML(presence.getServiceName()) + "' to='"
						+ StringUtils.escapeForXML(peer.getServiceName()) + "'>");
				writer.flush();
			} catch (IOException e) {
				closeQuietly(socket);
				throw e;
			}
			// The peer never writes back: end of input means it closed the socket.
			Thread watcher = new Thread(new Runnable() {
				public void run() {
					try {
						InputStream in = socket.getInputStream();
						while (in.read() != -1) {
							// ignored
						}
					} catch (IOException e) {
						// closed
					}
					close();
					outgoing.remove(peerKey, PeerConnection.this);
				}
			}, "LLService watcher");
			watcher.setDaemon(true);
			watcher.start();
		}

		synchronized void write(String xml) throws IOException {
			if (ended) {
				throw new IOException("connection closed");
			}
			writer.write(xml);
			writer.flush();
		}

		void close() {
			ended = true;
			closeQuietly(socket);
		}
	}

	/** A peer's socket to us; we read its stanzas. */
	private class IncomingConnection implements Runnable {
		private final Socket socket;
		volatile String streamFrom;

		IncomingConnection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				XmlPullParser parser = new MXParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT && !closed) {
					if (event == XmlPullParser.START_TAG) {
						if ("stream".equals(parser.getName())) {
							streamFrom = parser.getAttributeValue("", "from");
						} else if ("message".equals(parser.getName())) {
							Packet packet = PacketParserUtils.parseMessage(parser);
							if (packet.getFrom() == null) {
								packet.setFrom(streamFrom);
							}
							try {
								processPacket(packet);
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
					} else if (event == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
						break;
					}
					event = parser.next();
				}
			} catch (Exception e) {
				// socket closed or not a stream
			} finally {
				close();
			}
		}

		void close() {
			closeQuietly(socket);
			incoming.remove(this);
		}
	}

	/** A request waiting for the reply with its packet ID. */
	private static class ReplyWaiter {
		final String to;
		private final CountDownLatch latch = new CountDownLatch(1);
		private volatile Packet reply;

		ReplyWaiter(String to) {
			this.to = to;
		}

		void complete(Packet packet) {
			reply = packet;
			latch.countDown();
		}

		Packet await(long timeout) {
			try {
				latch.await(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return reply;
		}
	}
}
