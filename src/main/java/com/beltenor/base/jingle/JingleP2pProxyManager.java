/*
 * Holds one shared P2P proxy that logs in to a signalling and STUN server under the local user's
 * name and then links transfers with peers. setContext must run before startStunerProxy or
 * resetProxy, which create the proxy on first use and connect it. registerP2pProxy needs the proxy
 * to exist and waits for state 2. It then either registers a listener for a peer or connects out
 * to a peer's resource.
 */
package com.beltenor.base.jingle;

import android.net.Uri;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.util.CommonModelUtil;
import com.beltenor.p2pproxy.DefaultJP2PProxy;
import com.beltenor.p2pproxy.JP2PConnectionListener;
import com.beltenor.p2pproxy.JP2PSettings;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class JingleP2pProxyManager {

	private static final String TAG = JingleP2pProxyManager.class.getSimpleName();
	
	/**
	 * Created eagerly when the class loads; getInstance returns this one object.
	 */
	private static JingleP2pProxyManager jingleP2pProxyManager= new JingleP2pProxyManager();
	private DefaultJP2PProxy defaultJP2PProxy=null;
	private ProviderRemoteService context;
	
	private JingleP2pProxyManager(){}
	
	public DefaultJP2PProxy getDefaultJP2PProxy() {
		return defaultJP2PProxy;
	}

	public static JingleP2pProxyManager getInstance(){
		return jingleP2pProxyManager;
	}

	
	public void setContext(ProviderRemoteService providerRemoteService){
		this.context = providerRemoteService;
	}
	
	public enum TransferType {//传输类型
		IN_COMMING,
		OUT_COMMIN
	};
	
	/**
	 * 等待代理连接后，注册listener或主动连接对端
	 * @param peerJid  远端jid
	 * @param remoteUrl  对端资源url，IN_COMMING时从中解析目标地址
	 * @param transferType 传输类型，OUT_COMMIN时注册listener，否则主动连接对端
	 * @param connectionListener	connectListener
	 */
	public void registerP2pProxy(String peerJid, String remoteUrl,
			TransferType transferType, JP2PConnectionListener connectionListener) {
		
		// 最多等待15秒直到代理连接成功
		for (int i = 0; i < 15; i++) {
			// Checks once a second for up to 15 seconds; an interrupt ends the wait and is kept for
			// the caller.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			// Only state 2 lets the transfer proceed; if the proxy is still in another state after
			// 15 tries, the method returns without using the listener.
			if (defaultJP2PProxy.getState() == 2) {
				break;
			}
		}
		if (defaultJP2PProxy.getState() == 2) {
			if(TransferType.OUT_COMMIN == transferType){
				defaultJP2PProxy.registerConnectionListener(peerJid,connectionListener);
			}else{
				Uri uri = Uri.parse(remoteUrl);
				String targetIp = uri.getHost();
				int targetPort = uri.getPort();
				String resourcePath = uri.getPath();
				Map<String,String> counterpart = new HashMap<String,String>();
				counterpart.put("peerJid", peerJid);
				counterpart.put("targetIp", targetIp);
				counterpart.put("targetPort", String.valueOf(targetPort));
				counterpart.put("path", resourcePath);
				defaultJP2PProxy.connectCounterpart(counterpart, connectionListener);
			}
		}
	}

	public void startStunerProxy(String localJID,String password){
		if (defaultJP2PProxy == null) {
			// Whichever of the two setup methods runs first fixes the subclass, and a proxy built
			// here does not log a successful signalling login.
			defaultJP2PProxy = new DefaultJP2PProxy(context) {
				@Override
				public void onSignallingServerDisconnect(int err, int subcode) {
				}
			};
		}
		
		// Settings are rebuilt and connect is called only while the proxy is not in state 2, so
		// calls with new credentials have no effect once it is there.
		if(defaultJP2PProxy.getState()!=2){
			JP2PSettings settings = new JP2PSettings();
			settings.setSignallingServer("stun.p2p-relay.example", 5001);
			settings.setStunServer("stun.p2p-relay.example", 3478);
			// The login name is built by CommonModelUtil.getBareJIDName from the node part of
			// localJID, and the resource part of localJID is reused.
			String userName = CommonModelUtil.getBareJIDName(StringUtils.parseName(localJID), "stun.p2p-relay.example");
			settings.setUser(userName, password, StringUtils.parseResource(localJID));
			defaultJP2PProxy.setSettings(settings);
			defaultJP2PProxy.connect();
		}
		
	}
	/**
	 * 登录到独立的stun服务器,关联jid
	 * @param localJID    本地登录的jid
	 * @param password   密码  
	 * @param resource    本端jid的资源
	 */
	public void resetProxy(String localJID,String password,String resource){
		if(defaultJP2PProxy==null){
			defaultJP2PProxy = new DefaultJP2PProxy(context) {
				@Override
				public void onSignallingServerDisconnect(int err,int subcode) {
				}
				
				@Override
				public void onSignallingServerConnect(String P2PJID) {
					Log.d(TAG, "LOGIN STUN SUCCESS");
				}
			};
		}
		
		if(defaultJP2PProxy.getState()!=2){
			JP2PSettings settings = new JP2PSettings();
			settings.setSignallingServer("stun.p2p-relay.example", 5001);
			settings.setStunServer("stun.p2p-relay.example", 3478);
			String userName = CommonModelUtil.getBareJIDName(StringUtils.parseName(localJID), "stun.p2p-relay.example");
			// Unlike startStunerProxy, the resource comes from the caller instead of from
			// localJID.
			settings.setUser(userName, password, resource);
			defaultJP2PProxy.setSettings(settings);
			defaultJP2PProxy.connect();
		}
		
	}
}
