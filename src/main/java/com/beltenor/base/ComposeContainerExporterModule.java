/*
 * Exposes the provider service's remote API and routes each bound client's request to the XMPP
 * write worker, the shared task engine or helper managers. initialize() loads the "setting_infos"
 * preferences and registers IQ parsers, and start() builds the file-transfer, multi-user-chat,
 * pub-sub and service-discovery sub-services. Most binder calls take a reply Messenger and answer
 * asynchronously with a Message whose arg1 carries a result code. Calls that address a device or
 * user first resolve its host domain through hostEntrysMap, asking the account manager only on a
 * cache miss. stop() clears that cache, and destroy() stops and drops the sub-services that
 * start() created.
 */
package com.beltenor.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.beltenor.base.android.bookmark.BookMarkInfo;
import com.beltenor.base.android.listener.IgrsResultListener;
import com.beltenor.base.android.util.DeviceInfo;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.TaskEngine;
import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.appcallbacks.IgrsBaseIgrsQueryCallback;
import com.beltenor.base.appcallbacks.IgrsBaseMessageCallback;
import com.beltenor.base.common.BaseModule;
import com.beltenor.base.common.ControlVarriableManger;
import com.beltenor.base.common.FronterPacketProcesser;
import com.beltenor.base.pakects.TopBaseIQ;
import com.beltenor.base.parcelable.IgrsBaseMessage;
import com.beltenor.base.parcelable.IgrsBasePresence;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.parcelable.ReferenceCmdInfoBean;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.protocol.IQImplFilter;
import com.beltenor.base.protocol.IQImplProvider;
import com.beltenor.base.protocol.IgrsBaseIdentFilter;
import com.beltenor.base.providers.IgrsProviderManager;
import com.beltenor.base.services.AsynchFeedback;
import com.beltenor.base.services.callbacks.IFetchDeviceListCallBack;
import com.beltenor.base.services.callbacks.IPickupNetFriendsCallBack;
import com.beltenor.base.services.commend.CommonInfoRecommendBean;
import com.beltenor.base.services.favorite.DefaultBookMarImpl;
import com.beltenor.base.services.filetransfer.FileTransferService;
import com.beltenor.base.services.filetransfer.IFileTransferService;
import com.beltenor.base.services.lantransfer.IgrsBaseExporterLanService;
import com.beltenor.base.services.lantransfer.IgrsBaseLanService;
import com.beltenor.base.services.multiuserchat.IMultiUserChatService;
import com.beltenor.base.services.multiuserchat.MultiUserChatService;
import com.beltenor.base.services.pubsub.IPubSubService;
import com.beltenor.base.services.pubsub.PubSubService;
import com.beltenor.base.services.servicediscovery.IServiceDiscoveryService;
import com.beltenor.base.services.servicediscovery.ServiceDiscoveryService;
import com.beltenor.base.util.CommonModelUtil;
import com.beltenor.base.util.FilteredCallbackList;
import com.beltenor.base.wan.AccountAccessManager;
import com.beltenor.base.wan.assets.AssetRoster;
import com.beltenor.base.wan.assets.AssetUser;
import com.beltenor.base.wan.assets.DeviceAsset;
import com.beltenor.base.wan.assets.UserDeviceEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Module lifecycle is initialize, then start, then stop and destroy; the binder relies on fields
 * filled by the first two, so remote calls made before start() find those fields still null.
 */
public class ComposeContainerExporterModule extends BaseModule {

  /**
   * The log tag is ProviderRemoteService's simple name, so entries from this module appear under
   * that service's tag.
   */
  private static final String TAG = ProviderRemoteService.class.getSimpleName();

  // -------------------------global parameter start
  // here-------------------------------------------
  private ProviderRemoteService providerRemoteService;

  /**
   * Registers the IQ parsers with Smack's global ProviderManager during initialize().
   */
  private IgrsProviderManager igrsProviderManager = new IgrsProviderManager();

  /**
   * Shared singleton used to load server settings, look up full host names and register accounts.
   */
  private AccountAccessManager accountAccessManager = AccountAccessManager.getInstance();

  /**
   * Taken from the host service in start(); holds the open/close flags for the server and LAN
   * connections, the start semaphore and the Wi-Fi counter.
   */
  private ControlVarriableManger controlVarriableManger;

  /**
   * Message callbacks, each paired with a namespace and element-name filter through
   * registerDataMessageCallback.
   */
  public final FilteredCallbackList<IgrsBaseMessageCallback> mMsgCallbacks =
      new FilteredCallbackList<IgrsBaseMessageCallback>();

  /**
   * Android's RemoteCallbackList drops a callback once its client process dies, so dead clients do
   * not stay registered here.
   */
  public final RemoteCallbackList<IConnectionCallback> mConnectionCallbacks =
      new RemoteCallbackList<IConnectionCallback>();

  /**
   * Query callbacks, each paired with an element-name and namespace filter through
   * registerIgrsBaseQueryCallback.
   */
  public final FilteredCallbackList<IgrsBaseIgrsQueryCallback> mIQCallbacks =
      new FilteredCallbackList<IgrsBaseIgrsQueryCallback>();

  /**
   * cache of jid to host domain, filled when the host of a jid is queried and cleared on stop
   */
  public final ConcurrentHashMap<String, String> hostEntrysMap =
      new ConcurrentHashMap<String, String>();

  /**
   * Private "setting_infos" preferences: host, port, service, user, password, resource, auto-login
   * flags and the sharing directory are read from or written to this store.
   */
  private SharedPreferences mPreferences;

  // app level schedule task execution engine
  private TaskEngine taskEngine = TaskEngine.getInstance();

  /**
   * Set in start(); the LAN binder methods read this field, not the host's getter, so start() must
   * run first.
   */
  private IgrsBaseLanService lanService;

  /**
   * Created in start() and handed to clients by calling onBind(null) directly instead of through
   * an Android binding; destroy() stops it and clears the field.
   */
  private FileTransferService mFileTransferService;

  private MultiUserChatService mMultiUserChatService;

  private PubSubService mPubSubService;

  private ServiceDiscoveryService mServiceDiscoveryService;

  /**
   * The module name goes to BaseModule; every other field is filled by initialize() and start().
   */
  public ComposeContainerExporterModule(String moduleName) {
    super(moduleName);
  }

  @Override
  public void initialize(ProviderRemoteService server) {
    // Call the base class first so its state exists before this module keeps its own reference to
    // the server.
    super.initialize(server);
    this.providerRemoteService = server;
    // MODE_PRIVATE keeps these settings readable only by this app's uid.
    mPreferences = providerRemoteService.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);

    // Smack's ProviderManager is a process-wide singleton, so parsers registered here apply to
    // every connection in the process.
    ProviderManager pm = ProviderManager.getInstance();
    // registry all iq parser with multiple namespace
    this.igrsProviderManager.configureProviderManager(pm);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Every client that binds gets the same stub instance.
    return mBinder;
  }

  @Override
  public void start() throws IllegalStateException {
    // Fetched at start, not in initialize(), so the host service's managers are ready when they
    // are read.
    controlVarriableManger = providerRemoteService.getControlVarriableManger();

    lanService = providerRemoteService.getIgrsBaseLanService();
    // The four sub-services are created fresh on every start(), replacing any left from an earlier
    // start that destroy() did not clear.
    mFileTransferService = new FileTransferService();
    mMultiUserChatService = new MultiUserChatService();
    mPubSubService = new PubSubService();
    mServiceDiscoveryService = new ServiceDiscoveryService();


  }

  @Override
  public void stop() {
    // Only the host-domain cache is reset; the callback lists and sub-services stay until
    // destroy().
    hostEntrysMap.clear();

  }

  @Override
  public void destroy() {
    // Each sub-service is stopped and then set to null, so a second destroy() call skips it and
    // the getters no longer return a stale instance.
    if (mFileTransferService != null) {
      mFileTransferService.stopSelf();
      mFileTransferService = null;
    }

    if (mMultiUserChatService != null) {
      mMultiUserChatService.stopSelf();
      mMultiUserChatService = null;
    }

    if (mPubSubService != null) {
      mPubSubService.stopSelf();
      mPubSubService = null;
    }

    if (mServiceDiscoveryService != null) {
      mServiceDiscoveryService.stopSelf();
      mServiceDiscoveryService = null;
    }

  }

  // -------------------STUB DEFINE--------------------------------------------

  private final IProviderExporterService.Stub mBinder = new IProviderExporterService.Stub() {

    // Asks the write worker to open the server connection, passing the reply Messenger under
    // "MSN_ACK" so the worker can acknowledge when done.
    @Override
    public void connect(Messenger reply) throws RemoteException {
      Log.i(TAG, "request connect to igrs server");
      Message msg = new Message();
      msg.what = 10;
      msg.arg1 = 48;
      Bundle data = new Bundle();
      data.putParcelable("MSN_ACK", reply);
      msg.setData(data);

      // allow start connection write to regist server
      controlVarriableManger.getServerOpenCloseDoor().compareAndSet(false, true);
      
      
      // When the write worker or its handler is not ready, wait on the start semaphore for up to
      // three times Smack's packet reply timeout; a 5000 ms timeout gives a wait of up to 15000
      // ms.
      if(providerRemoteService.getXmppWriteWorker()==null || providerRemoteService.getXmppWriteWorker().mHandler==null)
      {
        boolean acquired = false;
        try {
          
        
          int waitTime = SmackConfiguration.getPacketReplyTimeout();
          // The permit is released again at once in the finally block, so the semaphore acts as a
          // gate that signals readiness rather than a lock this call keeps.
          acquired = controlVarriableManger.getStartSemaphore().tryAcquire((waitTime*3), TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException e)
        {
        }
        finally
        {
          if (acquired) controlVarriableManger.getStartSemaphore().release();
        }
      }

      // Checked again after the wait; if the worker still has no handler the client gets a
      // RemoteException instead of a silently dropped request.
      if(providerRemoteService.getXmppWriteWorker()==null || providerRemoteService.getXmppWriteWorker().mHandler==null)
      {
        throw new RemoteException();
      }
      providerRemoteService.getXmppWriteWorker().mHandler.sendMessage(msg);



    }

    @Override
    public void disconnect(Messenger reply) throws RemoteException {

      Log.i(TAG, "disconnect from igrsBase server");

      // The empty currentUser element marks a user change to no user.
      StringBuilder buffer = new StringBuilder();
      buffer.append("<currentUser>");
      buffer.append("");
      buffer.append("</currentUser>");

      // An anonymous subclass of IQImpl carrying the user-change namespace and the empty-user
      // payload.
      IQImpl iq = new IQImpl("user","http://www.igrs.org/spec2.0/basic#userChange",buffer.toString())
      {
      };
      iq.setType(IQ.Type.RESULT);
      // The RESULT-typed IQ goes straight to the reader thread's packet handling as if it had
      // arrived from the server, so local listeners learn the user is gone before the link drops.
      providerRemoteService.getReaderThreadWork().processPacket(iq);
      Message msg = new Message();
      msg.what = 11;
      Bundle data = new Bundle();
      data.putParcelable("MSN_ACK", reply);
      msg.setData(data);
      // Closing the door from true to false signals the disconnect; if it is already closed
      // nothing changes.
      controlVarriableManger.getServerOpenCloseDoor().compareAndSet(true, false);
      providerRemoteService.getXmppWriteWorker().mHandler.sendMessage(msg);

    }

    @Override
    public void sendMessage(Messenger reply, int msgid, IgrsBaseMessage payload)
        throws RemoteException {

      Message msg = Message.obtain();
      msg.what = 12;
      msg.arg2 = msgid;
      Bundle data = new Bundle();
      data.putParcelable("MSN_ACK", reply);
      data.putParcelable("PAYLOAD", payload);
      msg.setData(data);

      FronterPacketProcesser.MessageRunner runner =
          providerRemoteService.getFronterPacketProcesser().new MessageRunner(msg);

      taskEngine.submit(runner);
    }

    @Override
    public void sendIgrsBaseQuery(Messenger reply, Messenger onlyResult, int id,
        IgrsBaseQuery payload) throws RemoteException {

      Message msg = new Message();
      msg.what = 13;
      msg.arg1 = 20;
      msg.arg2 = id;
      Bundle data = new Bundle();
      data.putParcelable("MSN_ACK", reply);
      data.putParcelable("MSN_RESULT", onlyResult);
      data.putParcelable("PAYLOAD", payload);

      msg.setData(data);

      // query types 0 and 1 run on the task engine, the rest go to the write worker
      if (payload.type == 0 || payload.type == 1) {
        FronterPacketProcesser.IQRunner iqRunJob =
            providerRemoteService.getFronterPacketProcesser().new IQRunner(msg);
        taskEngine.submit(iqRunJob);
      } else {
        providerRemoteService.getXmppWriteWorker().mHandler.sendMessage(msg);
      }

    }

    @Override
    public void sendIgrsBaseQueryWithRetransmission(Messenger reply, Messenger onlyResult, int id,
        IgrsBaseQuery payload, int errorRetransmissionATimes) throws RemoteException {

    }

    @Override
    public void sendPresence(Messenger reply, int id, IgrsBasePresence payload)
        throws RemoteException {

      Message msg = new Message();
      msg.what = 14;
      msg.arg2 = id;
      Bundle data = new Bundle();
      data.putParcelable("MSN_ACK", reply);
      data.putParcelable("PAYLOAD", payload);
      msg.setData(data);

      providerRemoteService.getXmppWriteWorker().mHandler.sendMessage(msg);

    }


    @Override
    public void registerDataMessageCallback(IgrsBaseMessageCallback callback, String namespace,
        String elementName) throws RemoteException {
      if (callback != null) {
        IgrsBaseIdentFilter mif = new IgrsBaseIdentFilter(namespace, elementName);
        mMsgCallbacks.register(callback, mif);
      }


    }

    @Override
    public void unregisterDataMessageCallback(IgrsBaseMessageCallback callback, String namespace,
        String elementName) throws RemoteException {
      // Builds a new filter from the arguments, so the same namespace and element name used at
      // registration must be passed to remove the callback.
      if (callback != null) {
        IgrsBaseIdentFilter mif = new IgrsBaseIdentFilter(namespace, elementName);
        mMsgCallbacks.unregister(callback, mif);
      }

    }

    @Override
    public String getUsername() throws RemoteException {
      // Returns an empty string when no user has been stored.
      return mPreferences.getString("pref_igrs_user", "");

    }

    @Override
    public boolean isConnected() throws RemoteException {
      XMPPConnection connection = null;
      if (providerRemoteService.getXmppWriteWorker() != null) {
        connection = providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      }


      return (connection != null && connection.isConnected() && connection.isAuthenticated());
    }

    @Override
    public void registerConnectionCallback(IConnectionCallback mIConnectionCb)
        throws RemoteException {
      // The same callback object can be passed later to unregisterConnectionCallback to remove it.
      mConnectionCallbacks.register(mIConnectionCb);

    }

    @Override
    public void unregisterConnectionCallback(IConnectionCallback mIConnectionCb)
        throws RemoteException {
      mConnectionCallbacks.unregister(mIConnectionCb);
    }

    @Override
    public void registerIgrsBaseQueryCallback(IgrsBaseIgrsQueryCallback mIQCb, String elementName,
        String namespace) throws RemoteException {
      if (mIQCb != null) {
        IQImplProvider iqProvider = new IQImplProvider(namespace, elementName);

        ProviderManager.getInstance().addIQProvider(elementName, namespace, iqProvider);

        IQImplFilter iqFilter = new IQImplFilter(elementName, namespace);
        // The register result is only logged, not returned to the caller.
        boolean result = mIQCallbacks.register(mIQCb, iqFilter);
        Log.i(TAG, "registerIQCallback(). elementName=" + elementName + " namespace=" + namespace
            + ". result=" + result);
      }

    }

    @Override
    public void unregisterIgrsBaseQueryCallback(IgrsBaseIgrsQueryCallback mIQCb, String elementName,
        String namespace) throws RemoteException {
      // Only the callback is removed; the IQ provider added at registration stays registered.
      if (mIQCb != null) {
        IQImplFilter iqFilter = new IQImplFilter(elementName, namespace);
        mIQCallbacks.unregister(mIQCb, iqFilter);
      }

    }

    @Override
    public Bundle getIgrsBaseServerConnectionParameters() throws RemoteException {
      Bundle connectionParams = new Bundle();

      connectionParams.putString("igrs_host",
          mPreferences.getString("pref_host", ""));
      connectionParams.putInt("igrs_port", mPreferences.getInt("pref_port", 5222));
      connectionParams.putString("igrs_service",
          mPreferences.getString("pref_service", ""));
      connectionParams.putString("igrs_user",
          mPreferences.getString("pref_igrs_user", ""));
      connectionParams.putString("igrs_password",
          mPreferences.getString("pref_igrs_password", ""));
      connectionParams.putString("igrs_resource",
          mPreferences.getString("pref_resource", ""));

      return connectionParams;
    }

    @Override
    public IServiceDiscoveryService getServiceDiscoveryService() throws RemoteException {
      // Returns the binder of the in-process sub-service created in start(), so it works only
      // between start() and destroy().
      return (IServiceDiscoveryService) mServiceDiscoveryService.onBind(null);
    }

    @Override
    public IFileTransferService getFileTransferService() throws RemoteException {
      return (IFileTransferService) mFileTransferService.onBind(null);
    }

    @Override
    public IMultiUserChatService getMultiUserChatService() throws RemoteException {
      return (IMultiUserChatService) mMultiUserChatService.onBind(null);
    }

    @Override
    public IPubSubService getPubSubService() throws RemoteException {
      return (IPubSubService) mPubSubService.onBind(null);
    }

    @Override
    public IgrsBaseExporterLanService getLanService() throws RemoteException {
      // Returns null when the host service has no LAN service, so callers must handle a missing
      // manager.
      IgrsBaseExporterLanService manager = null;
      if (providerRemoteService.getIgrsBaseLanService() != null) {
        manager = (IgrsBaseExporterLanService) providerRemoteService.getIgrsBaseLanService().onBind(null);
      }
      return manager;
    }

    @Override
    public int videoRecommendToThirdPart(String jid, final String xml, String ns)
        throws RemoteException {
      XMPPConnection mConnection =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      int ret = 2003;
      if (mConnection != null) {
        // Host resolution: use the cached domain; on a miss, if the server config loads, query the
        // full name and keep only its server part, caching it when one is found.
        String host = hostEntrysMap.get(jid);
        // initServerConfig is called before the cache test, so it runs even on a cache hit.
        if (accountAccessManager.initServerConfig(mPreferences) && host == null) {
          String fullJid = accountAccessManager.queryfullHostName(jid);
          host = StringUtils.parseServer(fullJid);
          if (host != null) hostEntrysMap.put(jid, host);
        }

        // The host may still be null here when both the cache and the lookup fail.
        String iqJid = CommonModelUtil.getFullDeviceName(jid, host);
        TopBaseIQ packet = new TopBaseIQ(iqJid, "query", ns) {
          @Override
          public String payloadToXML() {
            return xml;
          }
        };
        // The packet is sent only while the connection is connected; a connection that exists but
        // is down leaves the result at 2003.
        if (mConnection != null && mConnection.isConnected()) {
          mConnection.sendPacket(packet);
          ret = 2000;
        }

      }

      return ret;

    }


    @Override
    public void recommonedMultiMediaToTerminal(
        final CommonInfoRecommendBean commonInfoRecommendBean, final Messenger acknowledgement)

    throws RemoteException {


      final XMPPConnection mConnection =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      if (mConnection != null) {
        taskEngine.submit(new Runnable() {

          @Override
          public void run() {
            AsynchFeedback asynchFeedback = new AsynchFeedback(mConnection);
            String receiveDeviceId = null;
            // The receive device id takes priority, and the bean's "to" value is used only when
            // that id is null.
            if(commonInfoRecommendBean.getReceiveDeviceId()==null)
            {
              receiveDeviceId = commonInfoRecommendBean.getTo();
            }
            else
            {
              receiveDeviceId = commonInfoRecommendBean.getReceiveDeviceId();
            }
            String host = hostEntrysMap.get(receiveDeviceId);
            if (host == null) {
              // Unlike the other host lookups, this one queries the full name even when
              // initServerConfig returns false.
              accountAccessManager.initServerConfig(mPreferences);
              String fullJid = accountAccessManager.queryfullHostName(receiveDeviceId);
              host = StringUtils.parseServer(fullJid);

              // An unresolved or empty host ends the task with arg1 24 sent to the client.
              if (host == null || "".equals(host)) {
                Message msgReply = new Message();
                msgReply.arg1 = 24;
                try {
                  acknowledgement.send(msgReply);
                } catch (RemoteException e) {
                  e.printStackTrace();
                  Log.e(TAG, e.getMessage());
                }
                return;
              }
              hostEntrysMap.put(receiveDeviceId, host);

            }
            String userName= null;
            if(host == null)
            {
              // The bare JID is built from the resolved domain, or from the connection's host when
              // no domain is known.
              userName = CommonModelUtil.getBareJIDName(receiveDeviceId, mConnection.getHost());
            }
            else
            {
              userName = CommonModelUtil.getBareJIDName(receiveDeviceId,host);
            }

            // Only targets present in the roster are addressed; the stored "fullName" replaces the
            // bare name as the IQ destination.
            ContentValues contentValues = providerRemoteService.getXmppWriteWorker().assetsEntityManager.getRosterEntrys(userName);
            if(contentValues!=null)
            {
              userName = contentValues.getAsString("fullName");
            }
            else
            {
              userName = null;
            }
            // A target missing from the roster also ends the task with arg1 24.
            if (userName == null) {
              Message msgReply = new Message();
              msgReply.arg1 = 24;
              try {
                acknowledgement.send(msgReply);
              } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
              }
              return;
            }



            TopBaseIQ packet =
                new TopBaseIQ(userName, "query", "http://www.igrs.org/av/playto") {
                  @Override
                  public String payloadToXML() {
                    return commonInfoRecommendBean.payloadToXML();
                  }

                };

            // The IQ goes to the playto namespace, and the error code from AsynchFeedback is sent
            // back unchanged in arg1.
            asynchFeedback.sendIQWaitForcallBack(packet, new IgrsResultListener() {
              @Override
              public void result(int errorCode) {
                Message msgReply = new Message();
                msgReply.arg1 = errorCode;
                try {
                  acknowledgement.send(msgReply);
                } catch (RemoteException e) {
                  e.printStackTrace();
                  Log.e(TAG, e.getMessage());
                }
              }
            });

          }
        });

      }
    }

    @Override
    public void recommonedCommandToTerminal(
        final ReferenceCmdInfoBean referenceCmdInfoBean, final Messenger acknowledgement)

    throws RemoteException {


      final XMPPConnection mConnection =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      if (mConnection != null) {
        taskEngine.submit(new Runnable() {

          @Override
          public void run() {
            AsynchFeedback asynchFeedback = new AsynchFeedback(mConnection);
            String to = referenceCmdInfoBean.getTo();
            String host = hostEntrysMap.get(to);
            // Same cached host lookup as videoRecommendToThirdPart; a null host is still passed on
            // to getFullDeviceName.
            if (accountAccessManager.initServerConfig(mPreferences) && host == null) {
              String fullJid = accountAccessManager.queryfullHostName(to);
              host = StringUtils.parseServer(fullJid);
              if (host != null) hostEntrysMap.put(to, host);
            }

            String iqJid =
                CommonModelUtil.getFullDeviceName(referenceCmdInfoBean.getTo(), host);
            TopBaseIQ packet =
                new TopBaseIQ(iqJid, "query", "http://www.igrs.org/av/control") {
                  @Override
                  public String payloadToXML() {
                    return referenceCmdInfoBean.payloadToXML();
                  }

                };

            asynchFeedback.sendIQWaitForcallBack(packet, new IgrsResultListener() {
              @Override
              public void result(int errorCode) {
                Message msgReply = new Message();
                msgReply.arg1 = errorCode;
                try {
                  acknowledgement.send(msgReply);
                } catch (RemoteException e) {
                  e.printStackTrace();
                  Log.e(TAG, e.getMessage());
                }
              }
            });

          }
        });

      }
    }


    @Override
    public void userUnBindDevice(String deviceJid, String verifyCode, Messenger reply)
        throws RemoteException {
      Message msgReply = new Message();

      // The id is trimmed once, so surrounding whitespace is ignored in both validation and
      // lookup.
      final String deviceIdFilter = deviceJid != null ? deviceJid.trim() : null;

      msgReply.what = 34;
      msgReply.arg1 = 2000;

      taskEngine.submit(new Runnable() {

        public void run() {

          try {
            if (verifyCode == null || deviceIdFilter == null) {
              throw new IllegalArgumentException("paramter is empty");
            }


            // Device ids must start with "#"; for example "tv01" fails here and gets arg1 2001.
            if (deviceIdFilter != null && !(deviceIdFilter.startsWith("#"))) {
              throw new IllegalArgumentException("jid not permited null or not start with #"
                  + deviceIdFilter);
            }


            String host = hostEntrysMap.get(deviceIdFilter);
            if (accountAccessManager.initServerConfig(mPreferences) && host == null) {
              String fullJid = accountAccessManager.queryfullHostName(deviceIdFilter);
              host = StringUtils.parseServer(fullJid);
              // This entry is cached under the untrimmed deviceJid, while the cache lookup above
              // uses the trimmed id.
              if (host != null) hostEntrysMap.put(deviceJid, host);
            }

            if (host != null) {
              try {
                DeviceAsset assets = new DeviceAsset(host);
                assets.setName(deviceIdFilter);
                assets.setVerifyCode(verifyCode);

                // The remover receives the same reply message before the finally block sends it.
                providerRemoteService.getXmppWriteWorker().assetsEntityManager.removeUserOrDevice(
                    assets, msgReply);
              } catch (Exception e) {
                e.printStackTrace();
                msgReply.arg1 = 2001;
              }

            } else {
              msgReply.arg1 = 2001;

            }

          } catch (IllegalArgumentException e) {
            e.printStackTrace();
            msgReply.arg1 = 2001;
          } finally {
            // The finally block sends the reply on every path, success or failure.
            if (reply != null) {
              try {
                reply.send(msgReply);
              } catch (RemoteException e) {
                e.printStackTrace();
              }

            }
          }
        }

      });

    }

    @Override
    public void userBindDevice(String deviceJid, String verifyCode, Messenger reply)
        throws RemoteException {
      Message msgReply = new Message();

      msgReply.what = 34;

      if (deviceJid != null) {
        deviceJid = deviceJid.trim();
      }
      final String deviceIdFilter = deviceJid;

      taskEngine.submit(new Runnable() {

        // The flag lives in the anonymous runnable, so each bind request has its own copy, read in
        // the finally block.
        boolean isErrorHappen = false;

        public void run() {

          try {
            if (verifyCode == null || deviceIdFilter == null) {

              isErrorHappen = true;
              throw new IllegalArgumentException("paramter is empty");
            }


            if (deviceIdFilter != null && !(deviceIdFilter.startsWith("#"))) {
              isErrorHappen = true;
              throw new IllegalArgumentException("jid not permited null or not start with #：" + deviceIdFilter);
            }

            String host = hostEntrysMap.get(deviceIdFilter);
            if (accountAccessManager.initServerConfig(mPreferences) && host == null) {
              String fullJid = accountAccessManager.queryfullHostName(deviceIdFilter);
              host = StringUtils.parseServer(fullJid);
              if (host != null) hostEntrysMap.put(deviceIdFilter, host);
            }
            // An unresolved host replies with arg1 2017; the finally block still runs after this
            // return and sends it.
            if (host == null) {
              isErrorHappen = true;
              msgReply.arg1 = 2017;
              return;
            }

            DeviceAsset assets = new DeviceAsset(host);
            assets.setVerifyCode(verifyCode);
            assets.setName(deviceIdFilter);

            providerRemoteService.getXmppWriteWorker().assetsEntityManager.bindFronterDevice(assets,
                reply);

          } catch (Exception e) {
            e.printStackTrace();
            
            isErrorHappen = true;
            msgReply.arg1 = 2001;
          } finally {
            if (reply != null && isErrorHappen) {
              try {
                reply.send(msgReply);
              } catch (RemoteException e) {
                e.printStackTrace();
              }

            }
          }
        }

      });

    }

    @Override
    public int registerUserPasswordOnServer(String userName, String pwd) throws RemoteException {

      try {
        accountAccessManager.initServerConfig(mPreferences);
        // The host comes from "pref_igrs_host", trimmed, with an empty string when it is unset.
        String host =
            mPreferences.getString("pref_igrs_host", "").trim();

        AssetUser assetUser = new AssetUser(host);
        assetUser.setName(userName);
        assetUser.setPassword(pwd);
        int ret = accountAccessManager.register(assetUser);
        if (ret == 200) {
          return 2000;
        } else if (ret == 421) {
          return 2008;
        }
        else if (ret == 422) {
          return 2010;
        } else {
          return ret;
        }


      } catch (Exception e) {
        // errors are not passed to the caller
      }

      return 2016;
    }

    @Override
    public void getBindDeviceResource(final IFetchDeviceListCallBack callBack, Messenger reply)
        throws RemoteException {

      Collection<? extends UserDeviceEntity> deviceEntries =
          providerRemoteService.getXmppWriteWorker().assetsEntityManager.getDeviceOrUserList(AssetRoster.EntityType.device);

      final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

      for (UserDeviceEntity userDeviceEntity : deviceEntries) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.name = userDeviceEntity.getName();
        // Name and device id are both the entity's name.
        deviceInfo.deviceid = userDeviceEntity.getName();
        ContentValues rosterEntry =
            providerRemoteService.getXmppWriteWorker().assetsEntityManager.getRosterEntrys(userDeviceEntity.toJid());
        // Devices without a roster entry are skipped entirely.
        if (rosterEntry != null) {
          String type = rosterEntry.getAsString("deviceType");
          if (type != null) {
            try {
              // An unknown or malformed deviceType string falls back to tv, as does a missing one.
              deviceInfo.type = IgrsType.DeviceType.valueOf(rosterEntry.getAsString("deviceType"));
            } catch (Exception e) {
              deviceInfo.type = IgrsType.DeviceType.tv;
            }

          } else {
            deviceInfo.type = IgrsType.DeviceType.tv;
          }

          // Offline devices get a status but are not added to the list.
          boolean present = rosterEntry.getAsBoolean("onOffline");

          // only online devices are reported
          if (present) {
            deviceInfo.status = IgrsType.DeviceStatus.online;
            devices.add(deviceInfo);
          } else {
            deviceInfo.status = IgrsType.DeviceStatus.offline;
          }

        }


      }


      // The condition holds for any list size, so the callback runs even with an empty list.
      if (devices.size() >= 0) {
        taskEngine.submit(new Runnable() {

          @Override
          public void run() {
            try {
              callBack.processResource(devices);
            } catch (RemoteException e) {
              e.printStackTrace();
            }

          }
        });
      }
      Message msgReply = new Message();
      msgReply.arg1 = 2000;
      try {
        reply.send(msgReply);
      } catch (RemoteException e) {
        e.printStackTrace();
        Log.e(TAG, e.getMessage());
      }

    }

    @Override
    public boolean isNetWorkConnecting() throws RemoteException {
      ConnectivityManager connectivity =
          (ConnectivityManager) providerRemoteService
              .getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      boolean isConnect = false;

      if (wifi != null && (wifi == null || wifi.isConnected())) {
        isConnect = wifi.isConnected();
      } else {


        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobile != null && !(mobile.isConnected())) {
          mobile = connectivity.getActiveNetworkInfo();
        }

        // If there is no mobile network info at all, the result stays false, even if another
        // network is active.
        if (mobile != null) {
          isConnect = mobile.isConnected();
        }

      }

      return isConnect;

    }

    @Override
    public String getCurrentNetworkName() throws RemoteException {
      ConnectivityManager connectivity =
          (ConnectivityManager) providerRemoteService
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      String netWorkName = "unknown";

      if (info != null && info.isConnected()) {
        netWorkName = info.getTypeName();
      } else {
        info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (info != null && info.isConnected()) {
          netWorkName = info.getTypeName();
        } else {

          info = connectivity.getActiveNetworkInfo();
          if (info != null && info.isConnected()) {
            netWorkName = info.getTypeName();
          }
        }
      }



      return netWorkName;

    }

    @Override
    public void registerIPickupNetFriendsCallBack(IPickupNetFriendsCallBack callBack)
        throws RemoteException {
      if (callBack != null) {
        // Null callbacks are ignored; registration is handed to the asset manager, which owns the
        // proxy list.
        providerRemoteService.getXmppWriteWorker().assetsEntityManager.registerProxyIPickupNetFriendsCallBack(callBack);
      }

    }

    @Override
    public void unregisterIPickupNetFriendsCallBack(IPickupNetFriendsCallBack callBack)
        throws RemoteException {
      if (callBack != null) {
        providerRemoteService.getXmppWriteWorker().assetsEntityManager.unregisterProxyIPickupNetFriendsCallBack(callBack);
      }

    }

    @Override
    public List<ContentValues> getNetFriendsList() throws RemoteException {

      List<ContentValues> contentValuesList = new LinkedList<ContentValues>();

      Collection<ContentValues> contentValuesCollection = providerRemoteService.getXmppWriteWorker().assetsEntityManager.getRosterEntrysMap().values();
      for (ContentValues contentValues : contentValuesCollection) {
        String type = contentValues.getAsString("subscribeType");
        if (RosterPacket.ItemType.to.name().equals(type) || RosterPacket.ItemType.both.name().equals(type)) {
          contentValuesList.add(contentValues);
        }
      }

      return contentValuesList;

    }

    @Override
    public boolean addFriends(String jidName, String nickName, String frontType, String[] group)
        throws RemoteException {
      boolean ret = true;
      String host = hostEntrysMap.get(jidName);
      if (accountAccessManager.initServerConfig(mPreferences) && host == null) {
        String fullJid = accountAccessManager.queryfullHostName(jidName);
        host = StringUtils.parseServer(fullJid);
        if (host != null) hostEntrysMap.put(jidName, host);
      }

      AssetUser assetUser = new AssetUser(host);
      assetUser.setName(jidName);

      try {
        providerRemoteService.getXmppWriteWorker().assetsEntityManager.addNetFriends(assetUser, nickName,
            group);
      } catch (XMPPException e) {
        ret = false;
        e.printStackTrace();
      }

      // Only an XMPPException yields false; other failures propagate to the caller.
      return ret;
    }

    @Override
    public boolean deleteFriends(String jidName) throws RemoteException {
      boolean ret = true;
      XMPPConnection conn =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      if (conn == null) {
        return false;
      }

      AssetUser assetUser = new AssetUser(conn.getServiceName());
      assetUser.setName(jidName);

      try {
        // A null reply message is passed, so no acknowledgement is sent for friend removal.
        providerRemoteService.getXmppWriteWorker().assetsEntityManager.removeUserOrDevice(
            assetUser, null);
      } catch (XMPPException e) {
        ret = false;
        e.printStackTrace();
      }

      return ret;
    }

    @Override
    public boolean updateFriendsNickName(String userName, String nickName)
        throws RemoteException {
      boolean ret = true;

      try {

        providerRemoteService.getXmppWriteWorker().assetsEntityManager.updateFriends(userName,
            nickName);
      } catch (XMPPException e) {
        e.printStackTrace();
        ret = false;
      }

      return ret;
    }

    @Override
    public synchronized void startLanService() {
      if (CommonModelUtil.isWifiEnableAndConnected(providerRemoteService)
          && (!lanService.isRunning() || !lanService.isExecuting())) {
        // Resets the Wi-Fi counter and opens the LAN door before the service starts.
        controlVarriableManger.getSystemWifiCount().set(0);
        controlVarriableManger.getLanOpenCloseDoor().compareAndSet(false, true);
        providerRemoteService.getIgrsBaseLanService().start();

        providerRemoteService.getIgrsBaseLanService().startProxySharingDirectory();
        // The file observer restarts after the sharing directory is set up, so it watches the
        // current directory.
        providerRemoteService.getFileObserverModule().reStart();


      }


    }

    @Override
    public List<String> getFriendsGroup() throws RemoteException {
      List<String> groups = new ArrayList<String>();
      XMPPConnection conn =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      if (conn != null) {
        Roster roster = conn.getRoster();
        Collection<RosterGroup> rosterGroups = roster.getGroups();
        for (RosterGroup rosterGroup : rosterGroups) {
          if (!("my owners".equals(rosterGroup.getName())
              || "my devices".equals(rosterGroup.getName()))) {
            groups.add(rosterGroup.getName());
          }

        }
      }
      if (groups.size() == 0) {
        groups.add("myfriends");
      }

      return groups;
    }

    @Override
    public synchronized void disLanService() throws RemoteException {
      // Stops only when the service is running or executing, closing the LAN door first.
      if (lanService != null && (lanService.isRunning() || lanService.isExecuting())) {
        controlVarriableManger.getLanOpenCloseDoor().compareAndSet(true, false);
        lanService.stop();


      }

    }

    @Override
    public boolean isLanNetWorkConnecting() throws RemoteException {
      // Reports the running flag alone, not whether the service is executing.
      return lanService != null && lanService.isRunning();
    }

    @Override
    public void setServerAutoLogin(boolean isAutoLogin, int autoLoginType) throws RemoteException {
      if (0 == autoLoginType) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("wan_boot_auto_completed", isAutoLogin);
        editor.commit();
      } else if (1 == autoLoginType) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("boot_auto_completed", isAutoLogin);
        editor.commit();
      }

    }

    @Override
    public String getLocalSharingDirectory() throws RemoteException {
      // Falls back to the external storage path when the host service has no LAN service.
      return providerRemoteService.getIgrsBaseLanService() != null
          ? lanService.getProxyLocalSharingDirectory()
          : Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    public int setSharingDirectory(String dir) throws RemoteException {
      // Any value starting with "." is rejected with 2010, for example ".cache" or "../x"; a null
      // directory passes and is stored.
      if (dir != null
          && (dir.equals(".") || dir.equals("..") || dir.startsWith(".") || dir.startsWith(".."))) {
        return 2010;
      }

      // stored before startProxySharingDirectory reads it
      SharedPreferences.Editor editor = mPreferences.edit();
      editor.putString("shareDirectory", dir);
      editor.commit();
      // The file observer restart runs on the task engine, so it can finish after this method
      // returns.
      taskEngine.submit(new Runnable() {

        @Override
        public void run() {
          providerRemoteService.getFileObserverModule().reStart();

        }
      });


      // The caller receives the LAN service's result code from applying the new directory.
      return lanService.startProxySharingDirectory();

    }

    @Override
    public int revokeSharingDirectory() throws RemoteException {
      // An empty string clears the stored sharing directory before the LAN service revokes
      // sharing.
      SharedPreferences.Editor editor = mPreferences.edit();
      editor.putString("shareDirectory", "");
      editor.commit();


      return lanService.revokeSharingDirectoryStatus();
    }

    @Override
    public void deleteBookMark(String bookId, Messenger acknowledgement) throws RemoteException {
      XMPPConnection mConnection =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();


      // A new bookmark manager is built for each call, using the write worker's current
      // connection.
      DefaultBookMarImpl manager = new DefaultBookMarImpl(mConnection);
      // The listener forwards the manager's error code in arg1 of the acknowledgement message.
      manager.deleteBookMark(bookId, new IgrsResultListener() {
        @Override
        public void result(int errorCode) {
          Message msgReply = new Message();
          msgReply.arg1 = errorCode;
          try {
            acknowledgement.send(msgReply);
          } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
          }

        }
      });



    }
    @Override
    public List<BookMarkInfo> getBatchBookMarkList() throws RemoteException {
      XMPPConnection mConnection =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();
      DefaultBookMarImpl manager = new DefaultBookMarImpl(mConnection);
      // Both arguments are passed as zero; the result comes from the manager and is returned
      // unchanged.
      return manager.getBookMarkList(0,0);

    }

    @Override
    public void addBookMark(String title, String cid, String gid,
        String filesize, String type, String imgurl, int timestamp,
        String contentProvider, Messenger acknowledgement) throws RemoteException {
      XMPPConnection mConnection =
          providerRemoteService.getXmppWriteWorker().getXMPPConnection();


      DefaultBookMarImpl manager = new DefaultBookMarImpl(mConnection);
      // Every bookmark field goes to the manager as given, and the listener relays the result code
      // to the acknowledgement Messenger in arg1.
      manager.addBookMark(title, cid, gid, filesize, type, imgurl, timestamp, contentProvider, new IgrsResultListener() {
        @Override
        public void result(int errorCode) {
          Message msgReply = new Message();
          msgReply.arg1 = errorCode;
          try {
            acknowledgement.send(msgReply);
          } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
          }
          
        }
      });
      
    }


  };
}
