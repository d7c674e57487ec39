package com.beltenor.base.services.lantransfer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.http.IgrsHttpServer;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.common.BaseModule;
import com.beltenor.base.common.ControlVarriableManger;
import com.beltenor.base.lan.IgrsLanAdatper;
import com.beltenor.base.lan.IgrsLanInfo;
import com.beltenor.base.lan.beans.ResouceLocalAddressUrlBean;
import com.beltenor.base.lan.listener.IgrsLanRecommendListener;
import com.beltenor.base.lan.listener.IgrsLanTvCommandListener;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;
import com.beltenor.base.pakects.extensions.TvCommandPacketExtension;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.services.fileProviders.IgrsResourceManager;
import com.beltenor.base.util.CommonModelUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.AsynchronousResultListener;

/**
 * The LAN module: starts and stops the link-local service (IgrsLanAdatper), shares the local
 * directory, and hands what LAN peers send to the apps as RESULT IQs through ReaderThread.
 */
public class IgrsBaseLanService extends BaseModule implements IgrsLanRecommendListener,
		IgrsLanTvCommandListener {

	private static final String TAG = IgrsBaseLanService.class.getSimpleName();

	private ProviderRemoteService server;

	private SharedPreferences mPreferences;

	/** The running adapter; null while stopped or starting. */
	private volatile IgrsLanAdatper lan;

	/**
	 * True only after a start reported 2000, until stop().
	 */
	private volatile boolean running = false;

	/**
	 * True from start() until that start's first result or stop().
	 */
	private volatile boolean executing = false;

	/** Counts starts and stops, so a start that was stopped meanwhile drops its adapter. */
	private int generation = 0;

	/** The name set by renameResolution, kept for later starts. */
	private volatile String serviceName;

	/**
	 * Created once and only touched inside keepMulticastLock.
	 */
	private WifiManager.MulticastLock multicastLock;

	private final IgrsBaseExporterLanService.Stub binder = new IgrsBaseExporterLanService.Stub() {
		@Override
		public List<IgrsLanInfo> getFriendsList() throws RemoteException {
			// Reads lan once, since stop() can set it to null between a check and the call.
			IgrsLanAdatper l = lan;
			return l != null ? l.getFriendsList() : new ArrayList<IgrsLanInfo>();
		}
	};

	public IgrsBaseLanService(String moduleName) {
		super(moduleName);
	}

	@Override
	public void initialize(ProviderRemoteService server) {
		super.initialize(server);
		this.server = server;
		mPreferences = server.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	/**
	 * Starts the LAN in the background when its switch is on and Wi-Fi allows it; does nothing
	 * while it runs or is starting. The switch is read here, so the boot start (Wi-Fi count not
	 * yet 0) is refused and the reconnection monitor starts the LAN later.
	 */
	@Override
	public void start() throws IllegalStateException {
		ControlVarriableManger cvm = server.getControlVarriableManger();
		final int startGeneration;
		synchronized (this) {
			// The checks and setting executing are one locked step, so concurrent start() calls
			// launch only one start.
			if (running || executing || !cvm.getLanOpenCloseDoor().get() || !cvm.isBeginingSatisfied()) {
				return;
			}
			executing = true;
			// A stop() in between raises generation, which makes this start's result stale.
			startGeneration = ++generation;
		}
		TaskEngine.getInstance().submit(new Runnable() {
			public void run() {
				try {
					startLan(startGeneration);
				} catch (RuntimeException e) {
					e.printStackTrace();
					startFinished(startGeneration, null, 2001);
				}
			}
		});
	}

	private void startLan(final int startGeneration) {
		// Without an address no adapter is made and the start fails with 2001.
		InetAddress address = CommonModelUtil.getInetAddress();
		if (address == null) {
			startFinished(startGeneration, null, 2001);
			return;
		}
		final IgrsLanAdatper adapter = IgrsLanAdatper.newInstance();
		// A name from renameResolution wins over the device model.
		String name = serviceName != null ? serviceName : Build.MODEL;
		// Device type 2 when none is saved.
		IgrsType.DeviceType type = IgrsType.DeviceType.getTypeByValue(mPreferences.getInt("deviceType", 2));
		try {
			adapter.init(name, Build.MODEL, type, address);
		} catch (BootsException e) {
			e.printStackTrace();
			// The adapter is passed along so startFinished stops it.
			startFinished(startGeneration, adapter, 2001);
			return;
		}
		adapter.addRecommendListener(this);
		adapter.addTvCommandListener(this);
		// The result arrives later through back(code); only 2000 keeps the adapter.
		adapter.start(new AsynchronousResultListener() {
			public void back(int code) {
				startFinished(startGeneration, adapter, code);
			}
		});
	}

	/** The first result of a start counts; an adapter that is not kept is stopped. */
	private void startFinished(int startGeneration, IgrsLanAdatper adapter, int code) {
		boolean keep = false;
		synchronized (this) {
			// Stale when stop() or a newer start changed generation, or when a result for this
			// start already arrived.
			if (startGeneration == generation && executing) {
				executing = false;
				keep = code == 2000 && adapter != null;
				if (keep) {
					lan = adapter;
					running = true;
				}
			} else if (adapter == lan) {
				// a second result for the running adapter
				return;
			}
		}
		// The multicast lock and the adapter are handled outside this object's lock.
		if (keep) {
			keepMulticastLock(true);
		} else if (adapter != null) {
			adapter.stop();
		}
	}

	/**
	 * Stops the LAN (peers see this device leave) and cancels a start in progress.
	 */
	@Override
	public void stop() {
		IgrsLanAdatper old;
		synchronized (this) {
			// A start still in progress sees the new generation and stops its adapter when it
			// finishes.
			generation++;
			old = lan;
			lan = null;
			running = false;
			executing = false;
		}
		if (old != null) {
			old.stop();
		}
		// Released even when nothing was running.
		keepMulticastLock(false);
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isExecuting() {
		return executing;
	}

	/**
	 * False when the LAN switch is on, no start is in progress, and the LAN is not running or its
	 * link-local service has failed.
	 */
	@Override
	public boolean isCheckRunning() {
		// A switched-off LAN or a start in progress counts as healthy, so nothing restarts it.
		if (!server.getControlVarriableManger().getLanOpenCloseDoor().get() || executing) {
			return true;
		}
		IgrsLanAdatper l = lan;
		return running && l != null && l.keepLanServiceIsRunning();
	}

	@Override
	public void reStart() {
		// start() refuses when the switch is off or Wi-Fi is not ready, leaving the LAN stopped.
		stop();
		start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Shares the directory saved as "shareDirectory": 2000 when shared, 2010 otherwise.
	 */
	public int startProxySharingDirectory() {
		// "shareDirectory" falls back to "" when it was never saved.
		String dir = mPreferences.getString("shareDirectory", "");
		server.getHttpFileResourceServer().setSharingRoot(dir);
		server.getHttpFileResourceServer().stop();
		// The returned code comes only from setLocalSharingByPath.
		return IgrsResourceManager.getInstance().setLocalSharingByPath(dir, server);
	}

	/** Stops sharing: nothing is listed or served any more. */
	public int revokeSharingDirectoryStatus() {
		int result = IgrsResourceManager.getInstance().removeShare();
		IgrsHttpServer.stopHttpServer();
		server.getHttpFileResourceServer().setSharingRoot("");
		server.getHttpFileResourceServer().stop();
		return result;
	}

	public String getProxyLocalSharingDirectory() {
		String root = IgrsResourceManager.getInstance().getShareRoot();
		// When nothing is shared now, the saved directory is returned.
		return root != null ? root : mPreferences.getString("shareDirectory", "");
	}

	/**
	 * Fills in the HTTP address of the bean's path (when it is inside the shared directory) and
	 * hands the bean to the apps.
	 */
	public void getLocalSharingAddress(ResouceLocalAddressUrlBean bean) {
		IgrsResourceManager manager = IgrsResourceManager.getInstance();
		String path = bean.getPath();
		// The URL is set only for a path inside the shared directory; otherwise the bean is handed
		// on unchanged.
		if (path != null && manager.getShareRoot() != null && manager.getSharePathByPath(path) != null) {
			bean.setUrl(manager.getUrlBypath(path));
		}
		IQImpl iq = new IQImpl(bean.getChildElement(), bean.getNamespace(), bean.payloadToXML());
		iq.setType(IQ.Type.RESULT);
		server.getReaderThreadWork().processPacket(iq);
	}

	/** Sends an extension to a LAN device: 2000 sent, 2001 failed or LAN not running. */
	public int sendExtPacketForMessage(String to, String packetId,
			TopCommonPacketExtension extension, boolean isReply) {
		IgrsLanAdatper l = lan;
		// Reads lan once and also requires running, so a stopped LAN returns 2001.
		if (!running || l == null) {
			return 2001;
		}
		return l.sendMultimediaResourceToLanDevices(to, packetId, extension, isReply);
	}

	/**
	 * Sends an extension to a LAN device and waits up to timeout ms for its reply; a reply with a
	 * ("query", replyNamespace) extension goes to the apps like replyForAnswer.
	 */
	public void sendExtPacketForWait(String to, String packetId,
			TopCommonPacketExtension extension, String replyNamespace, long timeout) {
		IgrsLanAdatper l = lan;
		if (!running || l == null) {
			return;
		}
		Message message = new Message(to, Message.Type.normal);
		// A null or "" id keeps the message's own packet id.
		if (packetId != null && !"".equals(packetId)) {
			message.setPacketID(packetId);
		}
		message.addExtension(extension);
		try {
			// Blocks the caller up to timeout ms; no reply, or an XMPPException, delivers nothing.
			Packet reply = l.sendMessageWaitForTimer(message, timeout);
			if (reply != null) {
				PacketExtension answer = reply.getExtension("query", replyNamespace);
				if (answer instanceof TopCommonPacketExtension) {
					replyForAnswer(reply.getFrom(), reply.getPacketID(), (TopCommonPacketExtension) answer);
				}
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/** Announces this device again if needed and checks the known LAN devices. */
	public void sendJmdnsKeepLivePacket(String arg) {
		IgrsLanAdatper l = lan;
		if (l != null) {
			l.sendKeepLivePacket(Collections.<String, String>emptyMap());
		}
	}

	/** Renames this device on the LAN now (when running) and for later starts. */
	public void renameResolution(String name) {
		// Saved first, so a start in progress or a later start uses the new name.
		serviceName = name;
		IgrsLanAdatper l = lan;
		if (running && l != null) {
			l.renameResolution(name);
		}
	}

	@Override
	public void receiveLanRecommend(String from, ResourceMultiMediaPacketExtension extension) {
		// A recommendation carries no packet id.
		IQImpl iq = resultOf(from, null, extension);
		// ReaderThread passes IQs with this extension to RespondBusinessManager
		iq.addExtension(extension);
		server.getReaderThreadWork().processPacket(iq);
	}

	@Override
	public void receiveTerminalControl(String from, String packetId, TvCommandPacketExtension extension) {
		server.getReaderThreadWork().processPacket(resultOf(from, packetId, extension));
	}

	@Override
	public void replyForAnswer(String from, String packetId, TopCommonPacketExtension extension) {
		server.getReaderThreadWork().processPacket(resultOf(from, packetId, extension));
	}

	private IQImpl resultOf(String from, String packetId, TopCommonPacketExtension extension) {
		IQImpl iq = new IQImpl(extension.getElementName(), extension.getNamespace(), extension.payloadToXML());
		iq.setType(IQ.Type.RESULT);
		iq.setFrom(from);
		// Without a packet id the IQ keeps its own.
		if (packetId != null) {
			iq.setPacketID(packetId);
		}
		return iq;
	}

	/** mDNS needs multicast reception on Wi-Fi while the LAN runs. */
	private synchronized void keepMulticastLock(boolean acquire) {
		if (acquire) {
			if (multicastLock == null) {
				WifiManager wifiManager = (WifiManager) server.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				multicastLock = wifiManager.createMulticastLock(TAG);
				// Not reference counted, so one release undoes any number of acquires.
				multicastLock.setReferenceCounted(false);
			}
			multicastLock.acquire();
		} else if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}
}
