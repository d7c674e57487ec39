/*
 * Routes IQ requests that arrive from followers to handlers keyed by child element and namespace.
 * initialize stores the service, opens the "setting_infos" preferences and gives the proxy manager
 * its context. start then fetches the control variables, the XMPP results handler and the LAN
 * service, and fills the interceptor map, so it must run after initialize and before any
 * processRequestByFollower call. Handlers either forward the raw payload through the LAN service,
 * change local state, post an acknowledgement Message, or build a RESULT IQ that they hand to the
 * reader thread worker.
 */
package com.beltenor.base.providers;

import android.accounts.NetworkErrorException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.util.DeviceInfo;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.common.BaseModule;
import com.beltenor.base.common.ControlVarriableManger;
import com.beltenor.base.jingle.JingleP2pProxyManager;
import com.beltenor.base.jingle.beans.JingleFileTransferBean;
import com.beltenor.base.lan.beans.LanServiceBean;
import com.beltenor.base.lan.beans.RenameDevicesBean;
import com.beltenor.base.lan.beans.ResouceLocalAddressUrlBean;
import com.beltenor.base.lenovo.netdesk.CurrentConnectUserInfoBean;
import com.beltenor.base.lenovo.netdesk.LenAccessCloudManager;
import com.beltenor.base.pakects.TopBaseIQ;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.iqs.ChangeUserPasswordBean;
import com.beltenor.base.pakects.iqs.LiceneCheckTimerBean;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.protocol.IQImplFilter;
import com.beltenor.base.protocol.PacketIQInterceptor;
import com.beltenor.base.services.commend.CommonInfoRecommendBean;
import com.beltenor.base.services.lantransfer.IgrsBaseLanService;
import com.beltenor.base.wan.AccountAccessManager;
import com.beltenor.base.wan.assets.AssetRoster;
import com.beltenor.base.wan.assets.AssetUser;
import com.beltenor.base.wan.assets.UserDeviceEntity;
import com.beltenor.base.wan.binds.BindDevicesInfoBean;
import com.beltenor.p2pproxy.JP2PConnection;
import com.beltenor.p2pproxy.JP2PConnectionListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles IQ requests coming from followers: each request namespace is matched
 * against a registered filter and passed to its interceptor.
 */

public class LayerIQPacketHandlerManager extends BaseModule {

	/**
	 * Opened in initialize. Handlers read the share directory, stored credentials and device id
	 * from it, and write the "boot_auto_completed" flag to it.
	 */
	private SharedPreferences mPreferences;

	private AccountAccessManager accountAccessManager = AccountAccessManager.getInstance();

	private ProviderRemoteService providerRemoteService;
	/**
	 * Set only in start, so any handler that runs before start dereferences null here.
	 */
	private IgrsBaseLanService lanService;
	private ControlVarriableManger controlVarriableManger;
	private JingleP2pProxyManager jingleP2pProxyManager = JingleP2pProxyManager.getInstance();

	/**
	 * Filled once by registerInterceptors and read by processRequestByFollower. As a HashMap, its
	 * key iteration order is not the order in which entries were put.
	 */
	private Map<IQImplFilter, PacketIQInterceptor> interceptors = new HashMap<IQImplFilter, PacketIQInterceptor>();

	/**
	 * Receives the acknowledgement Messages: what 14 from the password handler and what 15 from
	 * the rename handler. It is null until start runs.
	 */
	private Handler xmppResults;

	public LayerIQPacketHandlerManager(String moduleName) {
		super(moduleName);
	}

	@Override
	public void initialize(ProviderRemoteService remoteService) {
		super.initialize(remoteService);
		this.providerRemoteService = remoteService;
		mPreferences = remoteService.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
		jingleP2pProxyManager.setContext(remoteService);
	}

	@Override
	public void start() throws IllegalStateException {
		// The handlers use these three fields, so they are assigned before registerInterceptors
		// installs the handlers.
		this.controlVarriableManger = providerRemoteService.getControlVarriableManger();
		this.xmppResults = providerRemoteService.getXMPPResultsHandler();
		this.lanService = providerRemoteService.getIgrsBaseLanService();
		registerInterceptors();
	}

	/**
	 * Builds fourteen filters. Each one matches the "query" child element in its own namespace,
	 * and each is bound to an anonymous handler.
	 */
	private void registerInterceptors() {

		// epglist
		final IQImplFilter packetFilter_EPG_TV_LIST = new IQImplFilter("query",
				"http://www.igrs.org/av/epg-info-request");
		// service
		final IQImplFilter packetFilter_CHANELL_REQUEST = new IQImplFilter("query",
				"http://www.igrs.org/av/epg-service-request");
		// modify user password
		final IQImplFilter packetFilter_UPDATE_PASSWORD = new IQImplFilter("query",
				"http://www.igrs.org/av/update_user_password");
		final IQImplFilter packetFilter_REFRESH = new IQImplFilter("query",
				"http://www.igrs.org/rereshJmdnsPacket");
		final IQImplFilter packetFilter_GETLOCAL_ADDRESS = new IQImplFilter("query",
				"http://www.igrs.org/relocalAddress");
		final IQImplFilter packetFilter_RENAME=new IQImplFilter("query",
				"http://www.igrs.org/lan/rename");
		final IQImplFilter packetFilter_EPG_PLAY = new IQImplFilter("query",
				"http://www.igrs.org/av/epg-play-request");
		final IQImplFilter packetFilter_MEDIACHANGE = new IQImplFilter("query",
				"http://www.igrs.org/lan/multiMediaChange");
		final IQImplFilter packetFilter_LAN_CHANGE = new IQImplFilter("query",
				"http://www.igrs.org/lan_running_state");
		final IQImplFilter packetFilter_IP_URL = new IQImplFilter("query",
				"http://www.igrs.org/av/ts-request");

		interceptors.put(packetFilter_EPG_TV_LIST, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				// The IQImpl is built from the raw payload and then takes the request's packet
				// data, so getTo and getPacketID below describe the incoming request.
				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				// Keeps the request's element name and namespace but returns the untouched
				// original payload, so the query is forwarded verbatim.
				TopCommonPacketExtension topCommonPacketExtension = new TopCommonPacketExtension(
						iqPacket.getChildElementName(), iqPacket.getChildNamespace()) {

					@Override
					public String payloadToXML() {
						return iq.payload;
					}
				};

				// Forwards the query to the request's target under the same packet id and waits up
				// to 15000 ms (15 s) for a reply in the epg-info-response namespace.
				lanService.sendExtPacketForWait(iqPacket.getTo(), iqPacket.getPacketID(),
						topCommonPacketExtension, "http://www.igrs.org/av/epg-info-response",
						15000L);
			}
		});

		interceptors.put(packetFilter_CHANELL_REQUEST, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				TopCommonPacketExtension topCommonPacketExtension = new TopCommonPacketExtension(
						iqPacket.getChildElementName(), iqPacket.getChildNamespace()) {

					@Override
					public String payloadToXML() {
						return iq.payload;
					}
				};

				// Works like the EPG list forwarding, but the awaited reply namespace is
				// epg-service-response.
				lanService.sendExtPacketForWait(iqPacket.getTo(), iqPacket.getPacketID(),
						topCommonPacketExtension, "http://www.igrs.org/av/epg-service-response",
						15000L);
			}
		});

		////// modify_user_password
		interceptors.put(packetFilter_UPDATE_PASSWORD, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				// fromXML fills the bean. Parse errors are only printed, so malformed input leaves
				// the bean as freshly constructed and the handler carries on with it.
				ChangeUserPasswordBean changeUserPasswordBean = new ChangeUserPasswordBean();

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					changeUserPasswordBean.fromXML(xpp);

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Stays 0 unless modifyUser returns normally. Only 200 counts as success, so a
				// failed server config, an IOException or any other code all produce the failing
				// acknowledgement.
				int stateCode = 0;
				
				if (accountAccessManager
						.initServerConfig(mPreferences)) {
					// parseServer keeps the part after '@' and before '/', for example
					// "name@server/res" becomes "server".
					String host = accountAccessManager
							.queryfullHostName(changeUserPasswordBean.getUser());

					host = StringUtils.parseServer(host);

					if (host != null) {

						// The host is put only when the map's contains check on the user name
						// fails.
						if (!providerRemoteService
								.getComposeContainerExporterModule().hostEntrysMap
								.contains(changeUserPasswordBean.getUser())) {

							providerRemoteService
									.getComposeContainerExporterModule().hostEntrysMap.put(
											changeUserPasswordBean.getUser(), host);
						}
					}

					// The user is built even when host is null, because the null check above
					// guards only the map update.
					AssetUser assetUser = new AssetUser(host);

					assetUser.setName(changeUserPasswordBean.getUser());
					assetUser.setPassword(changeUserPasswordBean.getPassword());
					assetUser.setOldPassword(changeUserPasswordBean.getOldPassword());

					try {
						stateCode = accountAccessManager.modifyUser(assetUser);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// Message.obtain(msg) copies the incoming message, so the acknowledgement keeps
				// its target and data. arg1 starts at 35 and becomes 21 only when stateCode is
				// 200.
				Message msgAck = Message.obtain(msg);
				msgAck.what = 14;
				msgAck.arg1 = 35;

				if (stateCode == 200) {
					msgAck.arg1 = 21;
				}
				
				xmppResults.sendMessage(msgAck);

			}
		});

		/**
		 * refresh
		 */
		interceptors.put(packetFilter_REFRESH, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {
				// Ignores the request content and only triggers the keep-alive send. No
				// acknowledgement is posted.
				lanService.sendJmdnsKeepLivePacket("");
			}
		});
		
		
		/**
		 * get the local address
		 */
		interceptors.put(packetFilter_GETLOCAL_ADDRESS, new PacketIQInterceptor() {
			
			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {
				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);
				
				// If parsing fails, this bean still reaches getLocalSharingAddress in its freshly
				// constructed state. No reply is produced here.
				ResouceLocalAddressUrlBean  resouceLocalAddressUrlBean = new ResouceLocalAddressUrlBean ();

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					resouceLocalAddressUrlBean.fromXML(xpp);

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			lanService.getLocalSharingAddress(resouceLocalAddressUrlBean);

			}
		});
		/**
		 * rename servicename
		 */
		interceptors.put(packetFilter_RENAME, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {
				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				RenameDevicesBean renameDevicesBean = new RenameDevicesBean();

				try {
					XmlPullParserFactory factory =XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					renameDevicesBean.fromXML(xpp);
				}catch (XmlPullParserException e){
					e.printStackTrace();
				}catch (Exception e){
					e.printStackTrace();
				}

				// matches() requires the whole trimmed name to be 1 to 20 ASCII letters or digits.
				// For example, "  TV1 " trims to "TV1" and passes, while "Living Room" (space) or
				// a 21-character name fails.
				Pattern p = Pattern.compile("[0-9a-zA-Z]{1,20}");//1 to 20 letters or digits
				Matcher m = p.matcher(renameDevicesBean.getServiceName().trim());

				// Acknowledges with what 15. arg1 stays 35 unless the name matched, in which case
				// the trimmed name is applied and arg1 becomes 21.
				Message msgAck = Message.obtain(msg);

				msgAck.what = 15;
				msgAck.arg1 = 35;

				if(m.matches()){
					lanService.renameResolution(renameDevicesBean.getServiceName().trim());
					msgAck.arg1 = 21;
				}

				xmppResults.sendMessage(msgAck);

			}
		});

		/**
		 * play packet
		 */
		interceptors.put(packetFilter_EPG_PLAY, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				TopCommonPacketExtension topCommonPacketExtension = new TopCommonPacketExtension(
						iqPacket.getChildElementName(), iqPacket.getChildNamespace()) {

					@Override
					public String payloadToXML() {
						return iq.payload;
					}
				};

				// Forwards the payload verbatim like the EPG handlers, but through
				// sendExtPacketForMessage with false, so this handler waits for no reply.
				lanService.sendExtPacketForMessage(iqPacket.getTo(), iqPacket.getPacketID(),
						topCommonPacketExtension, false);

			}
		});
		
		
		/**
		 * rescan the shared directory for media changes
		 */
		interceptors.put(packetFilter_MEDIACHANGE, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				String path = mPreferences.getString("shareDirectory",
						"/mnt/sdcard/");
				providerRemoteService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + path)));
			}
		});

		/**
		 * lan exit restart packet
		 */
		interceptors.put(packetFilter_LAN_CHANGE, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				LanServiceBean lanServiceBean = new LanServiceBean();

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					lanServiceBean.fromXML(xpp);

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The action code is only considered when the start flag is set. Action 47 starts
				// the service, 48 stops it, and any other value does nothing.
				if (lanServiceBean.isStartLanService()) {

					// 47: start the lan service
					if (lanServiceBean.getOperterAction() == 47) {

						// Acts only when the service is neither executing nor running, so a
						// repeated start request is ignored. The auto-login flag and preference
						// are written only on a false-to-true change.
						if (!lanService.isExecuting() && !lanService.isRunning()) {
							controlVarriableManger.getSystemWifiCount().set(0);

							if (!controlVarriableManger.getAutoServerLogin().get()) {
								controlVarriableManger.getAutoServerLogin().set(true);
								SharedPreferences.Editor editor = mPreferences.edit();
								editor.putBoolean(
										"boot_auto_completed", true);
								editor.commit();
							}

							// compareAndSet opens the door flag only if it was closed. Then the
							// service starts, the proxy sharing directory starts, and the file
							// observer restarts, in that order.
							controlVarriableManger.getLanOpenCloseDoor().compareAndSet(false, true);
							providerRemoteService.getIgrsBaseLanService().start();
							providerRemoteService.getIgrsBaseLanService()
									.startProxySharingDirectory();
							providerRemoteService.getFileObserverModule().reStart();
						}

					// 48: stop the lan service
					} else if (lanServiceBean.getOperterAction() == 48) {

						// Mirrors the start path: it closes the door flag, clears the auto-login
						// flag and preference only if they were set, then stops the service.
						if (lanService.isRunning() || lanService.isExecuting()) {
							controlVarriableManger.getLanOpenCloseDoor().compareAndSet(true, false);

							if (controlVarriableManger.getAutoServerLogin().get()) {
								controlVarriableManger.getAutoServerLogin().set(false);
								SharedPreferences.Editor editor = mPreferences.edit();
								editor.putBoolean("boot_auto_completed",
										false);
								editor.commit();
							}

							lanService.stop();
						}
					}
				}

				// Handled apart from the start/stop branch, so one request can both act and ask.
				// The status then reflects the state after any start or stop above.
				if (lanServiceBean.isRequestLanRunning()) {
					// Clears the start flag so the reply does not echo a start command back.
					lanServiceBean.setStartLanService(false);
					// 200 executing, 201 running, 202 stopped
					if (lanService.isExecuting()) {
						lanServiceBean.setReplyPreBeginLanService(200);
					} else if (lanService.isRunning()) {
						lanServiceBean.setReplyPreBeginLanService(201);
					} else {
						lanServiceBean.setReplyPreBeginLanService(202);
					}
					// The status is wrapped as a RESULT IQ and passed to the reader thread worker
					// as if it had been received. No packet id or sender is copied from the
					// request.
					IQImpl tokentBean = new IQImpl(lanServiceBean.getChildElement(),
							lanServiceBean.getNamespace(), lanServiceBean.payloadToXML());
					tokentBean.setType(IQ.Type.RESULT);

					providerRemoteService.getReaderThreadWork().processPacket(tokentBean);
				}

			}
		});


		/**
		 * Ip Url packet
		 */
		interceptors.put(packetFilter_IP_URL, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				TopCommonPacketExtension topCommonPacketExtension = new TopCommonPacketExtension(
						iqPacket.getChildElementName(), iqPacket.getChildNamespace()) {

					@Override
					public String payloadToXML() {
						return iq.payload;
					}
				};
				// Forwarded verbatim exactly like the play request.
				lanService.sendExtPacketForMessage(iqPacket.getTo(), iqPacket.getPacketID(),
						topCommonPacketExtension, false);
			}
		});


		final IQImplFilter packetFilter_userName_Request = new IQImplFilter("query",
				"http://www.igrs.org/user/user_request");

		interceptors.put(packetFilter_userName_Request, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				CurrentConnectUserInfoBean currentConnectUserInfoBean = new CurrentConnectUserInfoBean();

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					currentConnectUserInfoBean.fromXML(xpp);

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				currentConnectUserInfoBean.getFacotryCode();

				// The reply starts as a clone of the request, so the request's fields echo back.
				// If cloning fails, the reply is a blank bean.
				CurrentConnectUserInfoBean replyBean;
				try {
					replyBean = currentConnectUserInfoBean.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					replyBean = new CurrentConnectUserInfoBean();
				}

				XMPPConnection connection = providerRemoteService.getXmppWriteWorker()
						.getXMPPConnection();

				// User name and token are filled only when a connection exists and is connected.
				// Otherwise the reply goes out without them.
				if (connection != null && connection.isConnected()) {

					// parseName keeps the part before '@', for example "name@server/res" becomes
					// "name".
					String user = StringUtils.parseName(connection.getUser());
					replyBean.setUserName(user);

					String userAccess = mPreferences.getString("pref_igrs_user", "")
							.trim();
					String userPassword = mPreferences.getString("pref_igrs_password",
							"");

					LenAccessCloudManager lenAccessCloudManager = new LenAccessCloudManager();

					// The login response is parsed as JSON and its "token" value is taken. A
					// NetworkErrorException leaves the empty token. A JSONException resets it to
					// empty, which also drops a raw response that failed to parse.
					String tokenStr = "";
					try {
						tokenStr = lenAccessCloudManager.loginCloud(userAccess, userPassword);

						JSONObject json = new JSONObject(tokenStr);
						tokenStr = json.getString("token");

					} catch (NetworkErrorException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						tokenStr = ""; // no token in the answer
					}

					replyBean.setToken(tokenStr);
				}

				IQImpl tokentBean = new IQImpl(replyBean.getChildElement(),
						replyBean.getNamespace(), replyBean.payloadToXML());
				// The reply takes the request's sender as its from address, is marked RESULT, and
				// goes to the reader thread worker.
				tokentBean.setFrom(iqPacket.getFrom());
				tokentBean.setType(IQ.Type.RESULT);

				providerRemoteService.getReaderThreadWork().processPacket(tokentBean);
			}
		});

		/**
		 * get current login user related device info to client
		 */
		final IQImplFilter packetFilter_BIND_DEVICES = new IQImplFilter("query",
				"http://www.igrs.org/device/request_reply");

		interceptors.put(packetFilter_BIND_DEVICES, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				BindDevicesInfoBean bindDevicesInfoBean = new BindDevicesInfoBean();

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					bindDevicesInfoBean.fromXML(xpp);

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Takes the device entries from the roster. Each one becomes a DeviceInfo that
				// uses the entity name as both its name and its id.
				Collection<? extends UserDeviceEntity> deviceList = providerRemoteService
						.getXmppWriteWorker().assetsEntityManager
						.getDeviceOrUserList(AssetRoster.EntityType.device);

				if (!deviceList.isEmpty()) {

					for (UserDeviceEntity userDeviceEntity : deviceList) {

						DeviceInfo info = new DeviceInfo();
						info.name = userDeviceEntity.getName();
						info.deviceid = userDeviceEntity.getName();

						ContentValues contentValues = providerRemoteService.getXmppWriteWorker().assetsEntityManager
								.getRosterEntrys(userDeviceEntity.toJid());

						// Entities without roster content values are skipped and never reach the
						// resource list.
						if (contentValues != null) {

							String deviceType = contentValues.getAsString("deviceType");

							// The stored type name is converted with valueOf. A missing value, or
							// a name that is not a DeviceType constant, falls back to tv.
							if (deviceType != null) {
								try {
									info.type = IgrsType.DeviceType.valueOf(contentValues
											.getAsString("deviceType"));
								} catch (Exception e) {
									info.type = IgrsType.DeviceType.tv;
								}
							} else {
								info.type = IgrsType.DeviceType.tv;
							}

							boolean online = contentValues.getAsBoolean("onOffline");

							if (online) {
								info.status = IgrsType.DeviceStatus.online;
							} else {
								info.status = IgrsType.DeviceStatus.offline;
							}

							// When the request asks for online devices only, offline devices are
							// dropped. Otherwise every device with roster values is added.
							if (!bindDevicesInfoBean.isRequestOnlyOnLine() || online) {
								bindDevicesInfoBean.getResourceList().add(info);
							}
						}
					}
				}

				IQImpl tokentBean = new IQImpl(bindDevicesInfoBean.getChildElement(),
						bindDevicesInfoBean.getNamespace(), bindDevicesInfoBean.payloadToXML());
				// The reply reuses the request's packet id so the requester can match it.
				tokentBean.setPacketID(iqPacket.getPacketID());
				tokentBean.setType(IQ.Type.RESULT);

				providerRemoteService.getReaderThreadWork().processPacket(tokentBean);
			}
		});

		/**
		 * intercept jingle file transfer
		 */

		final IQImplFilter packetFilter_jingle_tranfer = new IQImplFilter("query",
				"http://www.igrs.org/jingle/transfer_file");

		interceptors.put(packetFilter_jingle_tranfer, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				IQImpl iqPacket = new IQImpl(iq.payload);
				iqPacket.fromXMPPIQ(iq);

				JingleFileTransferBean jingleFileTransferBean = new JingleFileTransferBean();

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(iqPacket.toXML()));
					jingleFileTransferBean.fromXML(xpp);

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Nothing happens unless a file path was parsed from the request.
				if (jingleFileTransferBean.getTransferFilePath() != null) {

					XMPPConnection connection = providerRemoteService.getXmppWriteWorker()
							.getXMPPConnection();
					String userName = null;

					if (connection != null) {
						userName = connection.getUser();
					}

					String password = mPreferences.getString("pref_igrs_password", "");
					String resourceName = StringUtils.parseResource(userName);

					// The default proxy is reset with the current full user, the stored password
					// and the user's resource when none exists or its state is 0.
					if (jingleP2pProxyManager.getDefaultJP2PProxy() == null
							|| jingleP2pProxyManager.getDefaultJP2PProxy().getState() == 0) {
						jingleP2pProxyManager.resetProxy(userName, password, resourceName);
					}

					JP2PConnectionListener connectionListener = new JP2PConnectionListener() {

						@Override
						public void onDisconnect(JP2PConnection conn, int reason) {
							switch (reason) {
							default:
								return;
							}
						}

						@Override
						public void onConnect(JP2PConnection conn) {}
					};

					// The target is looked up by the remote user's bare address. Its roster
					// "fullName" is used if present, otherwise the bare address plus "/devicetv".
					String user = StringUtils
							.parseBareAddress(jingleFileTransferBean.getRemoteUserJid());

					ContentValues contentValues = providerRemoteService.getXmppWriteWorker().assetsEntityManager
							.getRosterEntrys(user);

					String targetJid = null;

					if (contentValues != null) {
						targetJid = contentValues.getAsString("fullName");
					}

					if (targetJid == null) {
						targetJid = user + "/devicetv";
					}

					// The outgoing proxy for this user and file path is registered before the
					// playto request below is sent.
					jingleP2pProxyManager.registerP2pProxy(user,
							jingleFileTransferBean.getTransferFilePath(),
							JingleP2pProxyManager.TransferType.OUT_COMMIN, connectionListener);

					// Builds the playto payload with cid "p2p", music as the play type, and the
					// file path as gid.
					final CommonInfoRecommendBean commonInfoBean = new CommonInfoRecommendBean();
					commonInfoBean.setCid("p2p");
					commonInfoBean.setPlayType(IgrsType.FileType.music);
					commonInfoBean.setGid(jingleFileTransferBean.getTransferFilePath());

					TopBaseIQ igrsPacket = new TopBaseIQ(userName, "query",
							"http://www.igrs.org/av/playto") {

						@Override
						public String payloadToXML() {
							return commonInfoBean.payloadToXML();
						}
					};

					igrsPacket.setTo(targetJid);

					// Sent from userName to targetJid only when a connection object exists.
					// Otherwise the registered proxy is left without a playto request.
					if (connection != null) {
						connection.sendPacket(igrsPacket);
					}
				}
			}
		});

		/**
		 * license check: legitimate when a device id is stored
		 */
		final IQImplFilter packetFilter_License_Check = new IQImplFilter("query",
				"http://www.igrs.org/license_check");

		interceptors.put(packetFilter_License_Check, new PacketIQInterceptor() {

			@Override
			public void interceptPacket(IgrsBaseQuery iq, Message msg) {

				LiceneCheckTimerBean liceneCheckTimerBean = new LiceneCheckTimerBean();

				// The check passes only when the stored deviceID has more than one character. For
				// example, "A" fails and "AB" passes, while an unset value keeps the bean's
				// default.
				String deviceIDString = mPreferences.getString("deviceID", "");

				if (deviceIDString != null && deviceIDString.length() > 1) {
					liceneCheckTimerBean.setLegitimate(true);
				}

				IQImpl tokentBean = new IQImpl(liceneCheckTimerBean.getChildElement(),
						liceneCheckTimerBean.getNamespace(), liceneCheckTimerBean.payloadToXML());
				// The reply reuses the request's packet id and goes to the reader thread worker as
				// a RESULT.
				tokentBean.setPacketID(iq.packetID);
				tokentBean.setType(IQ.Type.RESULT);

				providerRemoteService.getReaderThreadWork().processPacket(tokentBean);
			}
		});

	}

	/**
	 * Passes the request to the first interceptor whose filter accepts it.
	 *
	 * @param iq
	 * @param msg
	 * @return true if an interceptor handled the request
	 */
	public boolean processRequestByFollower(IgrsBaseQuery iq, Message msg) {

		boolean process_state = false;

		// A request whose token equals "1", ignoring case, is declined at once and returns false
		// without reaching any handler.
		if (("1").equalsIgnoreCase(iq.token))
			return process_state;

		IQImpl iqPacket = new IQImpl(iq.payload);
		iqPacket.fromXMPPIQ(iq);

		// Runs the handler of the first accepting filter met in key-set order, then stops. If two
		// filters accepted the same packet, the HashMap order, not the registration order, would
		// decide which one runs.
		Iterator<IQImplFilter> itFilters = interceptors.keySet().iterator();

		while (itFilters.hasNext()) {

			IQImplFilter filter = itFilters.next();

			if (filter != null && filter.accept(iqPacket)) {

				// The handler receives the original query and message, not the parsed packet, and
				// parses the query again itself.
				interceptors.get(filter).interceptPacket(iq, msg);
				process_state = true;
				break;
			}
		}

		return process_state;
	}


}
