/*
 * Runs a link-local XMPP peer on the LAN and routes its traffic to application listeners. init
 * builds the local presence and the JmDNS-backed service, and it must run before start, which
 * hangs the packet and presence listeners on that service. Each incoming Message is split per
 * extension and handed, on the task engine, to the interceptor whose namespace filter accepts it.
 * An interceptor may acknowledge the packet, answer a browse request from the local resource
 * manager, or notify the recommend, TV-command or pending-resource listeners. Outgoing packets go
 * through sendPacket, which stamps the local service name as sender and returns 2000 or 2001; on
 * failure it re-announces the target presence.
 */
package com.beltenor.base.lan;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.Config;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.IgrsTypeHelper;
import com.beltenor.base.android.util.IgrsUtil;
import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.lan.listener.IgrsLanMessageListener;
import com.beltenor.base.lan.listener.IgrsLanRecommendListener;
import com.beltenor.base.lan.listener.IgrsLanResourceListener;
import com.beltenor.base.lan.listener.IgrsLanTvCommandListener;
import com.beltenor.base.lan.packet.LanAccessKeyCache;
import com.beltenor.base.lan.packet.PacketetExtInterceptor;
import com.beltenor.base.lan.packet.ResourceReplyExt;
import com.beltenor.base.lan.packet.ResourceRequestExt;
import com.beltenor.base.lan.packet.SlidingWindowsReply;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.extensions.RequestTVInfoExt;
import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;
import com.beltenor.base.pakects.extensions.TvCommandPacketExtension;
import com.beltenor.base.services.fileProviders.IgrsResourceManager;
import com.beltenor.base.services.lantransfer.BootsException;
import com.beltenor.base.services.lantransfer.NetWorkConnectingException;
import com.beltenor.base.util.CommonModelUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.JmDNSService;
import org.jivesoftware.smack.LLChat;
import org.jivesoftware.smack.LLChatListener;
import org.jivesoftware.smack.LLMessageListener;
import org.jivesoftware.smack.LLPresence;
import org.jivesoftware.smack.LLPresenceListener;
import org.jivesoftware.smack.LLService;
import org.jivesoftware.smack.LLServiceStateListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.AsynchronousResultListener;

/**
 * The state shared by the service thread, the task engine and callers is kept in volatile,
 * copy-on-write and concurrent fields, plus one plain HashMap of interceptors.
 */
class IgrsLanImpl extends IgrsLanAdatper {

	/**
	 * Read once when the class loads; trim() is called on the key's value directly, so that value
	 * must be non-null.
	 */
	private static boolean DEBUG = Config.getKey("igrs.debug").trim()
			.equals("true");

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Null until init succeeds. Most methods dereference it without a check, so they need init
	 * first.
	 */
	private LLService service;

	/**
	 * Written only by setLocalName, when a presence for this host's address is seen.
	 */
	private String localName = null;

	private InetAddress ipV4Address;// 本地物理IP地址。

	/**
	 * Runs packet dispatch, deferred re-announces, the service close in stop, and the periodic
	 * cleanup task.
	 */
	private TaskEngine taskEngine = TaskEngine.getInstance();

	// 监听器
	private List<IgrsLanRecommendListener> recommendListeners = new CopyOnWriteArrayList<IgrsLanRecommendListener>();

	/**
	 * Copy-on-write, so interceptors iterating on task-engine threads tolerate an add or a clear
	 * from stop at the same moment.
	 */
	private List<IgrsLanTvCommandListener> tvCommandListeners = new CopyOnWriteArrayList<IgrsLanTvCommandListener>();

	/**
	 * 请求电视资源响应的监听器列表
	 **/
	private Map<LanAccessKeyCache, IgrsLanResourceListener> resourceListenerMap = new ConcurrentHashMap<LanAccessKeyCache, IgrsLanResourceListener>();

	/** 本地资源分页请求的资源窗口锁 **/
	private Map<String, SlidingWindowsReply> slidingWindow = new ConcurrentHashMap<String, SlidingWindowsReply>();

	/**
	 * Keyed by the filter fields of this object. Running initInterceptor again puts the same keys,
	 * which replaces the entries instead of adding new ones.
	 */
	private Map<PacketExtensionFilter, PacketetExtInterceptor> interceptors = new HashMap<PacketExtensionFilter, PacketetExtInterceptor>();

	// IGRS推荐视频的ExtensionFilter
	private PacketExtensionFilter packetFilter_video = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/playto");

	// IGRS电视机行为控制的ExtensionFilter
	private PacketExtensionFilter packetFilter_cmd = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/control");

	// IGRS资源浏览请求的ExtensionFilter
	private PacketExtensionFilter packetFilter_resource_request = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/browse");

	// IGRS资源列表响应的ExtensionFilter
	private PacketExtensionFilter packetFilter_resource_reply = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/resources");

	// IGRS获取电视机用户信息的ExtensionFilter
	private PacketExtensionFilter packetFilter_get_tv_info = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/AAA-info");

	/**
	 * This and the next three response filters all map to one shared interceptor that only
	 * forwards to replyForAnswer.
	 */
	private PacketExtensionFilter packetFilter_EPG_channel = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/epg-service-response");

	private PacketExtensionFilter packetFilter_EPG_tv_list = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/epg-info-response");

	private PacketExtensionFilter packetFilter_IP_URL_RESP = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/ts-response");

	private PacketExtensionFilter packetFilter_EPG_play_list = new PacketExtensionFilter(
			"query", "http://www.igrs.org/av/epg-play-response");

	/**
	 * Set true only after service.init succeeds in start, and set false in stop. Volatile because
	 * the packet listener reads it on the service's thread.
	 */
	private volatile boolean isStarted = false;

	/**
	 * Packets that arrive before start completes or after stop are dropped here, because the
	 * listener stays registered on the service after stop.
	 */
	PacketListener packetListener = new PacketListener() {
		public void processPacket(Packet packet) {
			if (isStarted) {
				processReceivedPacket(packet);
			}
		}
	};

	/**
	 * Built in init. setLocalName may replace it with the presence the network reports for this
	 * host. sendPacket reads its service name as the sender and as the sliding-window key.
	 */
	private LLPresence presence;
	/**
	 * 清理超时资源请求监听器的定时器任务
	 */
	private TimerTask cleanTimeTask;

	/**
	 * Registered on the service by start through addPresenceListener.
	 */
	LLPresenceListener pListener = new LLPresenceListener() {

		public void presenceNew(LLPresence lp) {
			// Runs before the re-announce check, so the local identity is updated even for an
			// incomplete presence.
			setLocalName(lp);
			// 类型或主机缺失时重新发布该presence
			if (lp.getServiceName() != null
					&& (lp.getType() == null || lp.getHost() == null)) {
				service.reannounceExitsPresence(lp.getServiceName());
			}
		}

		public void presenceRemove(LLPresence lp, boolean serviceNameReplace) {
			// The shutdown runs on its own thread, so this callback returns without waiting for
			// the connection to close.
			shutDownConnection(service, lp);
		}

	};

	/**
	 * getLocalLanInfo returns this same instance, so later setters in init, setLocalName and
	 * renameResolution are visible to whoever holds it.
	 */
	private IgrsLanInfo localLanInfo = new IgrsLanInfo();

	/**
	 * The service name starts as the device model until init or setLocalName overwrites it.
	 * Interceptors and the cleanup task are set up here, before any init, so the cleanup task runs
	 * even if the peer is never started.
	 */
	public IgrsLanImpl() {
		localLanInfo.setServiceName(Build.MODEL);
		initInterceptor();
	}

	/**
	 * Dispatch runs on the task engine, so the service's listener thread never blocks on
	 * interceptor work such as reply sends.
	 */
	private void processReceivedPacket(final Packet packet) {
		taskEngine.submit(new Runnable() {
			public void run() {
				// Packets that are not Message are ignored.
				if (packet instanceof Message) {
					if (DEBUG)
						Log.i(TAG, packet.toXML());
					PacketExtension packetExtension;
					Iterator<PacketExtension> it = packet.getExtensions()
							.iterator();

					while (it.hasNext()) {
						packetExtension = it.next();
						// each interceptor gets only the extension its filter names
						Message single = new Message();
						single.addExtension(packetExtension);
						for (Map.Entry<PacketExtensionFilter, PacketetExtInterceptor> interceptor : interceptors
								.entrySet()) {
							PacketExtensionFilter filter = interceptor
									.getKey();
							if (filter == null
									|| !filter.accept(single)) {
								continue;
							}
							// The message type is passed as null, and the extension is cast to
							// TopCommonPacketExtension, so each accepted extension must be of that
							// type.
							interceptor.getValue().interceptPacket(null,
									packet.getFrom(), packet.getPacketID(),
									(TopCommonPacketExtension) packetExtension);
						}
					}
				}
			}

		});
	}

	/**
	 * 关闭连接
	 * 
	 * @param service
	 * @param presence
	 */
	private void shutDownConnection(final LLService service,
			final LLPresence presence) {
		// A fresh thread is started for each removed presence.
		new java.lang.Thread(new Runnable() {
			public void run() {
				if (service != null && presence != null) {
					if (DEBUG) {
						Log.d(TAG, "Host=" + presence.getHost()
								+ " Start shotdown conn!");
					}
					service.removeAndShutDownConnection(presence
							.getServiceName());
					if (DEBUG) {
						Log.d(TAG, "Host=" + presence.getHost()
								+ " End shotdown conn!");
					}
				}
			}
		}).start();
	}

	/**
	 * Checks run in order: already started, then empty service name, then empty nick. ipV4Address
	 * must be non-null because its host address is read below.
	 */
	@Override
	public void init(String serviceName, String nickName,
			IgrsType.DeviceType deviceType, InetAddress ipV4Address)
			throws BootsException {
		if (isStarted) {
			throw new BootsException("aready running before start");
		}
		if (serviceName == null || serviceName.equals("")) {
			throw new BootsException("serviceName is not empty");
		}
		if (nickName == null || nickName.equals("")) {
			throw new BootsException("nick name is not null");
		}
		this.ipV4Address = ipV4Address;

		// 必需向 LLService 提供服务名,服务昵称,服务类型,和服务的主机地址
		this.presence = new LLPresence(serviceName);
		presence.setNick(nickName);
		// 是需要软件传过来的。
		presence.setType(deviceType.toString().toLowerCase());
		presence.setNode("http://www.igrslab.com");
		String ipHostName;
		// When the address yields no textual host, IgrsUtil.getHostAddress() is used instead. The
		// same string goes into both localLanInfo and the presence.
		if (this.ipV4Address.getHostAddress() == null) {
			ipHostName = IgrsUtil.getHostAddress();
		} else {
			ipHostName = this.ipV4Address.getHostAddress();
		}
		localLanInfo.setHost(ipHostName);
		localLanInfo.setNickName(nickName);
		localLanInfo.setDeviceType(deviceType);
		presence.setHost(ipHostName);

		try {
			// Any failure creating the service becomes a BootsException that wraps the cause, and
			// service keeps its earlier value.
			service = JmDNSService.create(presence, ipV4Address, serviceName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BootsException(TAG, e);
		}

	}

	/**
	 * Needs a service from init. A second call while started only reports 2000 and registers
	 * nothing again.
	 */
	@Override
	public void start(AsynchronousResultListener resultListener) {
		if (isStarted) {
			resultListener.back(2000);
		} else {
			// cleanTimeTask is null only after stop. initInterceptor then re-puts the same filter
			// keys and schedules a fresh cleanup task.
			if (cleanTimeTask == null) {
				initInterceptor(); // stop() cancelled the clean task: a new one is scheduled
			}
			// Added before service.init, so packets that arrive during init reach the listener but
			// are discarded until isStarted turns true.
			service.addLLPacketListener(packetListener);
			try {
				service.init(ipV4Address, resultListener);
				addPresenceListener(pListener);
				// Set only after init and presence registration both return. If either throws, the
				// peer stays stopped and the listener receives 2001.
				isStarted = true;
				resultListener.back(2000);
			} catch (XMPPException e) {
				e.printStackTrace();
				resultListener.back(2001);
			} catch (Exception e) {
				e.printStackTrace();
				resultListener.back(2001);
			}
		}
	}

	/**
	 * Does nothing if init never created a service. Listeners added earlier are cleared, so
	 * callers must register them again after a restart.
	 */
	@Override
	public void stop() {
		if (service != null) {
			recommendListeners.clear();
			tvCommandListeners.clear();
			resourceListenerMap.clear();
			if (DEBUG) {
				Log.d(TAG, "Unregistering service start.");
			}
			service.makeUnavailable();
			if (DEBUG) {
				Log.d(TAG, "Unregistering service end.");
			}
			// Cancelling and clearing the task lets the next start schedule a new one through
			// initInterceptor.
			if (cleanTimeTask != null) {
				cleanTimeTask.cancel();
				cleanTimeTask = null;
			}
			slidingWindow.clear();
			// close runs on the task engine, so stop returns before the service is actually
			// closed. isStarted is already false at that point, so late packets are dropped.
			taskEngine.submit(new Runnable() {
				@Override
				public void run() {
					service.close();
				}
			});
			isStarted = false;
			if (DEBUG) {
				Log.d(TAG, "Close end.");
			}
		}
	}

	/**
	 * The given listener is ignored and never registered.
	 */
	@Override
	public void addLLServiceStateListener(
			LLServiceStateListener serviceStateListener) {
	}

	/**
	 * Only the most recent listener is kept. start always passes pListener here.
	 */
	private LLPresenceListener presenceListener;

	@Override
	public void addPresenceListener(LLPresenceListener presenceListener) {
		this.presenceListener = presenceListener;
		// Before init there is no service, so the listener is only stored. start registers it once
		// the service exists.
		if (this.service != null) {
			service.addPresenceListener(this.presenceListener);
		}
	}

	/**
	 * Returns 2000 when the service accepts the send and 2001 on XMPPException or
	 * NetWorkConnectingException. Non-reply packets are sent at once; replies are paced through a
	 * SlidingWindowsReply. presence must exist, so init must have run first.
	 */
	public int sendPacket(final Packet packet, boolean isReply) {
		try {
			packet.setFrom(presence.getServiceName());
			if (isReply) {
				// The window is keyed by the local service name, not the recipient, so every reply
				// shares one window.
				SlidingWindowsReply r = slidingWindow.get(presence
						.getServiceName());
				if (r == null) {
					// Double-checked creation under the map's lock lets only one thread create the
					// window. That thread makes a waiting send, and other threads entering this
					// block wait until it returns.
					synchronized (slidingWindow) {
						r = slidingWindow.get(presence.getServiceName());
						if (r == null) {
							r = new SlidingWindowsReply();
							r.beginTime = System.currentTimeMillis();
							slidingWindow.put(presence.getServiceName(), r);
							service.waitReplyPacket(packet);
							r.lastAckTime = System.currentTimeMillis();
						} else {
							// A thread that lost the race finds the window already made and sends
							// without waiting for an acknowledgement.
							service.sendPacket(packet);
						}
					}
				} else {
					// The window decides from the current time whether this reply can skip the
					// acknowledgement. Otherwise the send waits and lastAckTime moves forward.
					if (r.isNotNeedAck(System.currentTimeMillis())) {
						service.sendPacket(packet);
					} else {
						service.waitReplyPacket(packet);
						r.lastAckTime = System.currentTimeMillis();
					}
				}
			} else {
				service.sendPacket(packet);
				if (DEBUG)
					Log.i(TAG, packet.toXML());
			}
			return 2000;
		} catch (XMPPException e) {
			e.printStackTrace();
			if (DEBUG) {
				Log.i(TAG, packet.toXML());
			}
			// The re-announce runs on the task engine, so the caller gets 2001 at once instead of
			// waiting on the service.
			taskEngine.submit(new Runnable() {
				@Override
				public void run() {
					service.reannounceExitsPresence(packet.getTo());
				}
			});
			return 2001;
		} catch (NetWorkConnectingException e) {
			e.printStackTrace();
			if (DEBUG) {
				Log.i(TAG, packet.toXML());
			}
			taskEngine.submit(new Runnable() {
				@Override
				public void run() {
					service.reannounceExitsPresence(packet.getTo());
				}
			});
			return 2001;
		}
	}

	/**
	 * Only a presence whose host equals this device's address string is taken as the local one. If
	 * its service name differs from the stored presence, that presence replaces it, so later sends
	 * use the announced name.
	 */
	private void setLocalName(LLPresence p) {
		// 只处理本机地址对应的presence
		if (p.getHost() == null
				|| !p.getHost().equals(ipV4Address.getHostAddress())) {
			return;
		}
		this.localName = p.getServiceName();
		localLanInfo.setServiceName(this.localName);
		if (!this.localName.equals(presence.getServiceName())) {
			this.presence = p;
		}
	}

	@Override
	public IgrsLanInfo getLocalLanInfo() {
		return localLanInfo;
	}

	/**
	 * Before start, the list holds only the local entry. After start, each presence without a host
	 * is refreshed and left out. An empty host or an unknown device type is added without the self
	 * check, and any other presence is added unless its host equals IgrsUtil.getHostAddress().
	 */
	@Override
	public List<IgrsLanInfo> getFriendsList() {
		List<IgrsLanInfo> friends = new ArrayList<IgrsLanInfo>();
		if (!isStarted) {
			friends.add(localLanInfo);
		} else {
			for (LLPresence lp : service.getPresences()) {
				// 主机地址为空的先刷新数据，不加入到好友中
				if (lp.getHost() == null
						|| "".equalsIgnoreCase(lp.getHost())
						|| IgrsTypeHelper.getDeviceType(lp.getType()) == IgrsType.DeviceType.unknown) {
					// For example, a presence with host null is skipped. One with host "" and an
					// unknown type is still listed, built from the presence as it is.
					if (lp.getHost() == null) {
						service.refreshPresenceData(lp);
						continue;
					}
					friends.add(new IgrsLanInfo(lp));
					continue;
				}
				if (lp.getHost().equals(IgrsUtil.getHostAddress())) {
					continue;
				} else {
					IgrsLanInfo info = new IgrsLanInfo(lp);
					friends.add(info);
				}
			}
		}

		return friends;
	}

	/**
	 * Returns 2000 once the message is sent. Any exception re-announces the peer on the calling
	 * thread and returns 2001.
	 */
	public int chat(String to, String body) {
		try {
			LLChat newChat = service.getChat(to);
			newChat.sendMessage(body);
			return 2000;
		} catch (XMPPException e) {
			e.printStackTrace();
			service.reannounceExitsPresence(to);
		} catch (Exception e) {
			e.printStackTrace();
			service.reannounceExitsPresence(to);
		}
		return 2001;
	}

	/**
	 * Each call adds another chat listener to the service. Every new chat then forwards each
	 * message's sender service name and body, and a null listener makes those messages be ignored.
	 */
	public void addChatListener(final IgrsLanMessageListener igrsLLMessageListener) {

		service.addLLChatListener(new LLChatListener() {
			public void newChat(LLChat chat) {
				chat.addMessageListener(new LLMessageListener() {
					public void processMessage(LLChat chat, Message message) {
						if (igrsLLMessageListener != null) {
							igrsLLMessageListener.processMessage(
									chat.getServiceName(), message.getBody());
						}
					}
				});
			}
		});
	}

	@Override
	public void addRecommendListener(
			IgrsLanRecommendListener igrsLanRecommendListener) {
		// A listener already present by equals is not added again.
		if (!recommendListeners.contains(igrsLanRecommendListener)) {
			recommendListeners.add(igrsLanRecommendListener);
		}
	}

	@Override
	public void addTvCommandListener(
			IgrsLanTvCommandListener igrsLanTvCommandListener) {
		if (!tvCommandListeners.contains(igrsLanTvCommandListener)) {
			tvCommandListeners.add(igrsLanTvCommandListener);
		}
	}

	/**
	 * Reads only local resources, with no SQL selection.
	 */
	@Override
	public List<ResourceInfo> getResourceListByPages(
			IgrsType.FileType fileType, int pageStart,
			int pageCount,List<String> listString) {
		return IgrsResourceManager.getInstance().getLocalResourceList(fileType,
				pageStart, pageCount, listString, null);
	}

	/**
	 * conditions must be non-null. A null or empty target, or the local service name in any case,
	 * reads local files and calls the listener before returning 2000. Any other target sends a
	 * browse request, and the listener waits for the peer's reply or for the cleanup task.
	 */
	@Override
	public int getResourceList(final String to, Map<String, String> conditions,
			IgrsLanResourceListener igrsLanResourceListener) {
		if (to == null || "".equalsIgnoreCase(to)
				|| to.equalsIgnoreCase(localLanInfo.getServiceName())) {
			// 看本地文件
			String pageIndex = conditions.get("pageIndex");
			// The start comes from pageIndex, or from pageStart when pageIndex is missing or "0".
			// For example, {pageIndex:"0", pageStart:"20", pageCount:"10"} gives start 20 and size
			// 10, and an empty map gives 0 and 0. Non-numeric values throw NumberFormatException.
			if (pageIndex == null) {
				pageIndex = "0";
			}
			if ("0".equalsIgnoreCase(pageIndex)) {
				pageIndex = conditions.get("pageStart");
				if (pageIndex == null) {
					pageIndex = "0";
				}
			}
			String pageCount = conditions.get("pageCount");
			if (pageCount == null) {
				pageCount = "0";
			}

			IgrsType.FileType fileType = IgrsTypeHelper.getFileType(conditions.get("fileType"));

			// On this path the listener is called directly, so it must be non-null.
			igrsLanResourceListener.processResource(IgrsResourceManager
					.getInstance().getLocalResourceList(
							fileType,
							Integer.parseInt(pageIndex),
							Integer.parseInt(pageCount),
							CommonModelUtil.getAccessFilterBySuffix(conditions
									.get("fileFilter")), conditions
									.get("sqlSelect")));
			return 2000;
		} else {
			LanAccessKeyCache lanAccessKeyCache = new LanAccessKeyCache();
			lanAccessKeyCache.setTo(to);
			// The creation time is stored. Whether the entry counts as expired is decided by
			// LanAccessKeyCache.isExpired in the cleanup task.
			lanAccessKeyCache.setRemainingTime(System.currentTimeMillis());
			// A null listener is not stored, so the reply to this request is dropped.
			changeMapResourceListener(lanAccessKeyCache,
					igrsLanResourceListener);

			ResourceRequestExt resourceRequestExt = new ResourceRequestExt();
			String pageIndex = conditions.get("pageIndex");
			if (pageIndex == null) {
				pageIndex = "0";
			}

			if ("0".equalsIgnoreCase(pageIndex)) {
				pageIndex = conditions.get("pageStart");
				if (pageIndex == null) {
					pageIndex = "0";
				}
			}

			String pageCount = conditions.get("pageCount");
			if (pageCount == null) {
				pageCount = "0";
			}
			resourceRequestExt.setStartIndex(Integer.parseInt(pageIndex));
			resourceRequestExt.setPageSize(Integer.parseInt(pageCount));
			IgrsType.FileType fileType = IgrsTypeHelper.getFileType(conditions.get("fileType"));
			// The type travels as the numeric value of the resolved FileType.
			resourceRequestExt.setType(String.valueOf(fileType.getTypeValue()));
			// A missing filter is sent as an empty string, while a missing sqlSelect stays null.
			resourceRequestExt
					.setFilter(conditions.get("fileFilter") == null ? ""
							: conditions.get("fileFilter"));
			resourceRequestExt
					.setSqlSelect(conditions.get("sqlSelect"));
			Message message = new Message();
			message.setTo(to);
			message.setType(Message.Type.normal);
			message.addExtension(resourceRequestExt);

			// Sent outside the reply window. The result only says whether the send succeeded; the
			// resources arrive later through the resource-reply interceptor.
			return sendPacket(message, false);
		}

	}

	@Override
	public int sendTvCommand(String to, String cmdClass, String cmdType,
			String cmdParam, String cmdCtrl, String cmdValue) {
		Message message = new Message();
		message.setTo(to);
		message.setType(Message.Type.normal);
		message.addExtension(new TvCommandPacketExtension(cmdClass, cmdType,
				cmdParam, cmdCtrl, cmdValue));
		return sendPacket(message, false);
	}

	/**
	 * A non-empty packetID is kept on the message, for example the ID of a request being answered.
	 * isReplay chooses the sliding-window path in sendPacket.
	 */
	@Override
	public int sendMultimediaResourceToLanDevices(String to,String packetID, PacketExtension packetExtension, boolean isReplay) {
		Message message = new Message();
		message.setTo(to);
		if(packetID !=null &&!"".equals(packetID)){
			message.setPacketID(packetID);
		}
		message.setType(Message.Type.normal);
		message.addExtension(packetExtension);
		return sendPacket(message, isReplay);
	}

	@Override
	public Packet sendMessageWaitForTimer(Message message, long waitTime) throws XMPPException{
		try {
			// Blocks for up to waitTime, as the service decides, for a reply to this message.
			// Unlike sendPacket, the sender is not stamped here.
			return service.waitReplyPacketForFixTime(message, waitTime);
		} catch (XMPPException e) {
			e.printStackTrace();
			throw e;
		} catch (NetWorkConnectingException e) {
			e.printStackTrace();
			throw new XMPPException(e);
		}
	}

	private void changeMapResourceListener(LanAccessKeyCache accessCache,
			IgrsLanResourceListener igrsResourceListener) {
		if (igrsResourceListener != null) {
			resourceListenerMap.put(accessCache, igrsResourceListener);
		}
	}

	/**
	 * 根据请求的to值，唤醒监听 如果在一定时间内未得到响应，则另行处理。
	 * 
	 * @param to
	 * @param list
	 */
	private void invokeIgrsLanResourceListener(String to,
			List<ResourceInfo> list) {
		// Every pending entry whose target equals the sender, ignoring case, receives the list
		// once and is removed. Two requests pending to one peer are both answered with the first
		// reply. A reply with no pending entry is dropped.
		for (Map.Entry<LanAccessKeyCache, IgrsLanResourceListener> caches : resourceListenerMap
				.entrySet()) {
			LanAccessKeyCache lanAccessKeyCache = caches.getKey();
			if (lanAccessKeyCache.getTo() != null
					&& lanAccessKeyCache.getTo().equalsIgnoreCase(to)) {
				IgrsLanResourceListener listener = caches.getValue();
				if (listener != null) {
					listener.processResource(list);
					resourceListenerMap.remove(lanAccessKeyCache);
				}
			}
		}
	}

	/**
	 * Fills the filter-to-interceptor table and schedules the cleanup task. It runs from the
	 * constructor and again from start after a stop.
	 */
	private void initInterceptor() {
		interceptors.put(packetFilter_video, new PacketetExtInterceptor() {

			@Override
			public void interceptPacket(Message.Type type, String from,
					String packetId, TopCommonPacketExtension packet) {
				// The headline reply reuses the incoming packet ID and carries no extension. It
				// goes out before any listener is notified.
				Message replyPacket = new Message();
				replyPacket.setTo(from);
				replyPacket.setPacketID(packetId);
				replyPacket.setType(Message.Type.headline);
				sendPacket(replyPacket, false);
				for (IgrsLanRecommendListener listener : recommendListeners) {
					// The cast happens inside the loop, so with no recommend listeners the
					// extension is never cast.
					ResourceMultiMediaPacketExtension receiveNewRecommend = (ResourceMultiMediaPacketExtension) packet;
					listener.receiveLanRecommend(from, receiveNewRecommend);
				}
			}
		});

		interceptors.put(packetFilter_cmd, new PacketetExtInterceptor() {
			@Override
			public void interceptPacket(Message.Type type, String from,
					String packetId, TopCommonPacketExtension packetExtension) {
				Message replyPacket = new Message();
				replyPacket.setTo(from);
				replyPacket.setPacketID(packetId);
				replyPacket.setType(Message.Type.headline);
				sendPacket(replyPacket, false);

				// The cast happens before the loop, so a control extension of another class throws
				// even when no listener is registered.
				TvCommandPacketExtension igrsLanTvCommandExt = (TvCommandPacketExtension) packetExtension;
				for (IgrsLanTvCommandListener listener : tvCommandListeners) {
					listener.receiveTerminalControl(from, packetId,
							igrsLanTvCommandExt);
				}
			}
		});
		interceptors.put(packetFilter_resource_request,
				new PacketetExtInterceptor() {
					@Override
					public void interceptPacket(Message.Type type, String from,
							String packetId,
							TopCommonPacketExtension packetExtension) {
						// The reply is built and sent on the task-engine thread that is
						// dispatching this packet.
						replyResourceRequest(from,
								(ResourceRequestExt) packetExtension);
					}
				});
		interceptors.put(packetFilter_resource_reply,
				new PacketetExtInterceptor() {
					@Override
					public void interceptPacket(Message.Type type, String from,
							String packetId,
							TopCommonPacketExtension packetExtension) {
						ResourceReplyExt resourceReplyExt = (ResourceReplyExt) packetExtension;
						// The sender's service name picks which pending listeners receive the
						// list.
						invokeIgrsLanResourceListener(from,
								resourceReplyExt.getResourceList());
					}
				});

		interceptors.put(packetFilter_get_tv_info,
				new PacketetExtInterceptor() {
					@Override
					public void interceptPacket(Message.Type type, String from,
							String packetId,
							TopCommonPacketExtension packetExtension) {
						RequestTVInfoExt requestTVInfoExt = (RequestTVInfoExt) packetExtension;
						// A request is answered by sending the same extension object back,
						// changed, and listeners are notified too. An answer is only passed on to
						// listeners.
						if (requestTVInfoExt.isRequest()) {
							String userId = null;
							try {
								userId = Settings.System  .getString(null, "getSystemProp.persist.sys.bestv.userid");
							} catch (Exception ex) {
								// a stock framework throws without a resolver: the app's resolver is asked below
							}
							try {
								if (userId == null) {
								    
								    
									// This second lookup uses the application's content resolver
									// and runs only if the first found nothing or threw.
									userId = Settings.System.getString(ProviderRemoteService.getAroundApplicatinContext()
													.getContentResolver(),
											"getSystemProp.persist.sys.bestv.userid");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// An empty string stands in, so the reply always carries a user ID
							// value.
							if (userId == null) {
								userId = "";
							}

							requestTVInfoExt.setUserId(userId);
							// Marking the echoed extension as a non-request makes the receiving
							// peer take the answer branch instead of replying again.
							requestTVInfoExt.setRequest(false);
							requestTVInfoExt.setFileType("0");

							Message message = new Message();
							message.setTo(from);
							message.setType(Message.Type.normal);
							message.addExtension(requestTVInfoExt);
							sendPacket(message, false);
							for (IgrsLanTvCommandListener listener : tvCommandListeners) {
								listener.replyForAnswer(from, packetId,
										packetExtension);
							}
						} else {
							for (IgrsLanTvCommandListener listener : tvCommandListeners) {
								listener.replyForAnswer(from, packetId,
										packetExtension);
							}
						}
					}
				});
		// One instance serves all four response filters. Each matching extension reaches the
		// TV-command listeners through replyForAnswer, with no acknowledgement sent.
		PacketetExtInterceptor commonPacketetExtInterceptor = new PacketetExtInterceptor() {
			@Override
			public void interceptPacket(Message.Type type, String from,
					String packetId, TopCommonPacketExtension topCommonPacketExtension) {
				for (IgrsLanTvCommandListener listener : tvCommandListeners) {
						listener.replyForAnswer(from, packetId,
								topCommonPacketExtension);
				}
			}
		};
		interceptors.put(packetFilter_EPG_channel, commonPacketetExtInterceptor);
		interceptors.put(packetFilter_EPG_tv_list, commonPacketetExtInterceptor);
		interceptors
				.put(packetFilter_EPG_play_list, commonPacketetExtInterceptor);
		interceptors.put(packetFilter_IP_URL_RESP, commonPacketetExtInterceptor);
		// Each expired pending request gets an empty list, so its listener is not left waiting.
		// The entry is removed, and the target presence is re-announced on the task engine.
		cleanTimeTask = new TimerTask() {
			public void run() {
				for (Map.Entry<LanAccessKeyCache, IgrsLanResourceListener> caches : resourceListenerMap
						.entrySet()) {
					final LanAccessKeyCache lanAccessKeyCache = caches.getKey();
					if (lanAccessKeyCache.isExpired()) {
						IgrsLanResourceListener listener = caches.getValue();
						List<ResourceInfo> rl = Collections.emptyList();
						listener.processResource(rl);
						resourceListenerMap.remove(lanAccessKeyCache);
						taskEngine.submit(new Runnable() {
							@Override
							public void run() {
								service.reannounceExitsPresence(lanAccessKeyCache
										.getTo());
							}
						});
					}
				}
			}
		};

		// Handed to the task engine with arguments of 10 000 ms and 15 000 ms.
		taskEngine.schedule(cleanTimeTask, 10 * 1000L, 15 * 1000L);

	}

	/**
	 * A request with a type and a known FileType gets the requested page of local resources
	 * filtered by its suffix filter. Any other request gets the media-store shared files.
	 */
	private void replyResourceRequest(String from,
			ResourceRequestExt resourceRequestExt) {
		Message message = new Message();
		message.setTo(from);
		message.setType(Message.Type.normal);
		if (resourceRequestExt.getType() != null
				&& resourceRequestExt.getFileType() != IgrsType.FileType.unknown) {
			ResourceReplyExt resourceReplyExt = new ResourceReplyExt();
			resourceReplyExt.addResourceAllInfo(IgrsResourceManager
					.getInstance().getLocalResourceList(
							resourceRequestExt.getFileType(),
							resourceRequestExt.getStartIndex(),
							resourceRequestExt.getPageSize(),
							CommonModelUtil.getAccessFilterBySuffix(resourceRequestExt
									.getFilter()),
							null)); // a peer's own SQL selection is not run here: its file filter goes as parameters
			message.addExtension(resourceReplyExt);
		} else {
			// 未指定类型时返回媒体库中的共享文件
			ResourceReplyExt resourceReplyExt = new ResourceReplyExt();
			resourceReplyExt.addResourceAllInfo(IgrsResourceManager
					.getInstance().getSharedFilesByMediaStore());
			message.addExtension(resourceReplyExt);
		}
		// The send result is only logged, so the requester learns of a failure only through its
		// own cleanup task.
		int ret = sendPacket(message, false);
		if (DEBUG) {
			Log.d(TAG, "replyResourceRequest Packet:" + message.toXML());
			Log.d(TAG, "replyResourceRequest-Result=" + ret);
		}
	}

	/**
	 * Missing text fields are sent as "" and a missing offset as "0". fileType is required,
	 * because Integer.parseInt(null) throws NumberFormatException.
	 */
	@Override
	public int recommendShareFileWithMap(String to,
			Map<String, String> resourceMap) {
		ResourceMultiMediaPacketExtension resourceMultiMediaPacketExtension = new ResourceMultiMediaPacketExtension();
		resourceMultiMediaPacketExtension.setCid(resourceMap.get("cid") == null ? ""
				: resourceMap.get("cid"));
		resourceMultiMediaPacketExtension.setGid(resourceMap.get("gid") == null ? ""
				: resourceMap.get("gid"));
		resourceMultiMediaPacketExtension.setImgurl(resourceMap.get("imgurl") == null ? ""
				: resourceMap.get("imgurl"));
		String offset = resourceMap.get("offset");
		if (offset == null) {
			offset = "0";
		}
		resourceMultiMediaPacketExtension.setOffset(offset);
		resourceMultiMediaPacketExtension.setTitle(resourceMap.get("title") == null ? ""
				: resourceMap.get("title"));
		// The type goes through getFileTypeByValue and back to its value, so what is sent is the
		// value of the resolved FileType.
		IgrsType.FileType fileType = IgrsType.FileType.getFileTypeByValue(Integer.parseInt(resourceMap
				.get("fileType")));
		String type = String.valueOf(fileType.getTypeValue());
		resourceMultiMediaPacketExtension.setType(type);
		resourceMultiMediaPacketExtension.setFilesize(resourceMap.get("fileSize") == null ? ""
				: resourceMap.get("fileSize"));
		resourceMultiMediaPacketExtension.setPlayNow(resourceMap.get("playNow") == null ? ""
				: resourceMap.get("playNow"));
		Message message = new Message();
		message.setTo(to);
		message.setType(Message.Type.normal);
		message.addExtension(resourceMultiMediaPacketExtension);

		return sendPacket(message, false);
	}

	/**
	 * The map argument is not used; only the service's keep-alive sending is started.
	 */
	@Override
	public void sendKeepLivePacket(Map<String, String> hashMap){
		service.startSendKeepLivePacket();
	}

	/**
	 * 重设当前节点名称
	 * 
	 * @param serviceName
	 */
	@Override
	public void renameResolution(String serviceName) {
		// Both local names change before the re-announce. A failing re-announce is only printed,
		// so the new names stay in place. presence must exist, so init must have run first.
		presence.setServiceName(serviceName);
		localLanInfo.setServiceName(serviceName);
		try {
			service.reannounceService(serviceName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean keepLanServiceIsRunning() {
		if (this.service != null) {
			return this.service.isServiceCheck();
		}
		return false;
	}
}
