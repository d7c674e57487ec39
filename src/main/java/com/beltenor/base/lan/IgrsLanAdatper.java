/*
 * An abstract facade over the link-local XMPP stack. newInstance is the only factory and always
 * returns IgrsLanImpl, and callers are expected to call init with a service name, nick, device
 * type and IPv4 address before start. Listeners for service state, presence, recommendations and
 * TV commands are registered on the instance. The query and send methods return int codes or
 * packets produced by the implementation.
 */
package com.beltenor.base.lan;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.ResourceInfo;
import com.beltenor.base.lan.listener.IgrsLanRecommendListener;
import com.beltenor.base.lan.listener.IgrsLanResourceListener;
import com.beltenor.base.lan.listener.IgrsLanTvCommandListener;
import com.beltenor.base.services.lantransfer.BootsException;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.LLPresenceListener;
import org.jivesoftware.smack.LLServiceStateListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.AsynchronousResultListener;

/**
 * The LAN (link-local XMPP) side of the base stack; create one with newInstance() for each start.
 */
public abstract class IgrsLanAdatper {

	/**
	 * Each call builds a fresh IgrsLanImpl, so no state carries over from a previous instance.
	 */
	public static IgrsLanAdatper newInstance() {
		return new IgrsLanImpl();
	}

	/**
	 * Declared to throw BootsException, so a failed init surfaces to the caller before start is
	 * reached.
	 */
	public abstract void init(String serviceName, String nickName,
			IgrsType.DeviceType deviceType, InetAddress ipV4Address)
			throws BootsException;

	/**
	 * start takes an AsynchronousResultListener, so its outcome is delivered through the listener
	 * rather than a return value.
	 */
	public abstract void start(AsynchronousResultListener resultListener);

	public abstract void stop();

	public abstract void addLLServiceStateListener(
			LLServiceStateListener serviceStateListener);

	public abstract void addPresenceListener(LLPresenceListener presenceListener);

	public abstract IgrsLanInfo getLocalLanInfo();

	public abstract List<IgrsLanInfo> getFriendsList();

	public abstract void addRecommendListener(
			IgrsLanRecommendListener igrsLanRecommendListener);

	public abstract void addTvCommandListener(
			IgrsLanTvCommandListener igrsLanTvCommandListener);

	/**
	 * Paging is given by pageStart and pageCount, with listString as an extra input whose meaning
	 * the implementation defines.
	 */
	public abstract List<ResourceInfo> getResourceListByPages(
			IgrsType.FileType fileType, int pageStart, int pageCount,
			List<String> listString);

	public abstract int getResourceList(String to, Map<String, String> conditions,
			IgrsLanResourceListener igrsLanResourceListener);

	public abstract int sendTvCommand(String to, String cmdClass, String cmdType,
			String cmdParam, String cmdCtrl, String cmdValue);

	public abstract int sendMultimediaResourceToLanDevices(String to,
			String packetID, PacketExtension packetExtension, boolean isReplay);

	/**
	 * Declared to throw XMPPException and given a waitTime, so a caller must handle both a failure
	 * and the returned Packet.
	 */
	public abstract Packet sendMessageWaitForTimer(Message message, long waitTime)
			throws XMPPException;

	public abstract int recommendShareFileWithMap(String to,
			Map<String, String> resourceMap);

	public abstract void sendKeepLivePacket(Map<String, String> hashMap);

	public abstract void renameResolution(String serviceName);

	public abstract boolean keepLanServiceIsRunning();
}
