/*
 * Receives inbound XMPP packets as a Smack PacketListener and queues each one on a daemon
 * HandlerThread, where it is dispatched by kind. Normal messages that carry an mxa:ident extension
 * go to message callbacks with a matching filter. IQs are answered (ping), passed to the
 * multimedia responder, or broadcast to IQ callbacks; subscribe and unsubscribe presences are
 * relayed or answered. As a ConnectionListener it tells connection callbacks about state changes,
 * toggles the WiFi lock, and clears the write worker's connection and roster cache when the link
 * drops. The callback lists are shared with the compose container exporter module and fetched in
 * start, so initialize and then start must run before packets arrive.
 */
package com.beltenor.base.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.android.packet.PingIQ;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.appcallbacks.IConnectionCallback;
import com.beltenor.base.appcallbacks.IgrsBaseIgrsQueryCallback;
import com.beltenor.base.appcallbacks.IgrsBaseMessageCallback;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;
import com.beltenor.base.parcelable.IgrsBaseMessage;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.protocol.IgrsBaseIdentFilter;
import com.beltenor.base.protocol.MXAIdentExtension;
import com.beltenor.base.providers.roster.SubFriendRelationship;
import com.beltenor.base.providers.roster.SubFriendRelationshipImpl;
import com.beltenor.base.services.provider.processPacket.MultilMediaIQ;
import com.beltenor.base.util.FilteredCallbackList;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ReaderThread extends BaseModule implements PacketListener, ConnectionListener {
    private static String TAG = ReaderThread.class.getSimpleName();

    /**
     * The worker thread that runs runMessage; reStart replaces it and destroy quits it.
     */
    private HandlerThread handlerThread;

    /**
     * Created on the worker thread once its looper is ready, so it is briefly null after start and
     * processPacket drops packets until then.
     */
    public Handler mHandler;

    /**
     * The three callback lists are references to the exporter module's lists, assigned in start,
     * so registrations made there are seen here.
     */
    private RemoteCallbackList<IConnectionCallback> mConnectionCallbacks;
    private FilteredCallbackList<IgrsBaseMessageCallback> mMsgCallbacks;
    private FilteredCallbackList<IgrsBaseIgrsQueryCallback> mIQCallbacks;

    private SharedPreferences mPreferences;
    private ProviderRemoteService providerRemoteService;
    private ControlVarriableManger controlVarriableManger;

    public ReaderThread(String moduleName) {
        super(moduleName);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (handlerThread != null) {
            // quit discards any packets still queued on the worker.
            handlerThread.quit();
        }
    }

    @Override
    public void initialize(ProviderRemoteService server) {
        super.initialize(server);
        providerRemoteService = server;
        mPreferences = providerRemoteService.getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
    }

    @Override
    public void start() throws IllegalStateException {
        mMsgCallbacks = providerRemoteService.getComposeContainerExporterModule().mMsgCallbacks;
        mIQCallbacks = providerRemoteService.getComposeContainerExporterModule().mIQCallbacks;
        mConnectionCallbacks = providerRemoteService.getComposeContainerExporterModule().mConnectionCallbacks;
        controlVarriableManger = providerRemoteService.getControlVarriableManger();
        // The Handler is made inside onLooperPrepared so it is bound to this thread's looper.
        // Packets are then handled one at a time in arrival order.
        handlerThread = new HandlerThread("exeReader") {
            @Override
            public void onLooperPrepared() {
                mHandler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(final Message message) {
                        runMessage(message);
                    }
                };
            }
        };
        // A daemon thread does not keep the process's Java runtime alive on its own.
        handlerThread.setDaemon(true);
        handlerThread.start();
    }

    @Override
    public boolean isCheckRunning() {
        // Reports running only after start has created the thread and while it is still alive.
        if (handlerThread == null) {
            return false;
        } else {
            return handlerThread.isAlive();
        }
    }

    private void runMessage(Message message) {
        // message.obj must be a Packet, as processPacket sets it.
        Packet packet = (Packet) message.obj;
        if (packet instanceof org.jivesoftware.smack.packet.Message) {
            org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) packet;
            if (m.getType().equals(org.jivesoftware.smack.packet.Message.Type.normal)) {
                Log.i(TAG, "--> message type=normal");

                IgrsBaseMessage xMsg = new IgrsBaseMessage(m.getFrom(), m.getTo(), m.getBody(), m.getType()
                        .ordinal());

                // The extension is looked up by element "x" in namespace "mxa:ident". A normal
                // message without it falls through and is neither delivered nor answered.
                MXAIdentExtension mie = (MXAIdentExtension) m.getExtension("x",
                        "mxa:ident");

                if (mie != null) {
                    String namespaceMsg = mie.getConsumerNamespace();
                    String tokenMsg = mie.getToken();

                    boolean notifiedMsg = false;

                    // The list is iterated from the highest index down, and every beginBroadcast
                    // is closed by finishBroadcast below. RemoteException is caught inside the
                    // loop so the finish is always reached.
                    int index = providerRemoteService.getComposeContainerExporterModule().mMsgCallbacks
                            .beginBroadcast();
                    while (index > 0) {
                        index--;
                        try {
                            IgrsBaseMessageCallback imc = mMsgCallbacks.getBroadcastItem(index);
                            // Matching uses contains on the callback's filters, so it depends on
                            // IgrsBaseIdentFilter equality for the namespace and token pair.
                            if (mMsgCallbacks.getFilters(imc).contains(new IgrsBaseIdentFilter(namespaceMsg, tokenMsg))) {
                                imc.processMessage(xMsg);
                                notifiedMsg = true;
                            }
                        } catch (RemoteException e) { /* The RemoteCallbackList will take care of removing the dead object for us.*/
                        }
                    }
                    mMsgCallbacks.finishBroadcast();
                    if (!notifiedMsg) { // no registered callback accepted this namespace
                        sendXMPPErrorMessage(m.getFrom(), XMPPError.Condition.feature_not_implemented, "No service available for this kind of request.");
                    }
                    return;
                }
            } else if (m.getType().equals(org.jivesoftware.smack.packet.Message.Type.chat)) {
                Log.i(TAG, "message type=chat");
                ContentValues values = new ContentValues();
                Long now = System.currentTimeMillis();

                values.put("sender", m.getFrom());
                values.put("recipient", m.getTo());
                if (m.getSubject() != null) {
                    values.put("subject", m.getSubject());
                }
                if (m.getBody() != null) {
                    values.put("body", m.getBody());
                }
                values.put("date_sent", now);
                values.put("read", 0);
                values.put("type", "chat");
                values.put("status", "received");
                Log.i(TAG, "saving chat message");

            } else if (m.getType().equals(org.jivesoftware.smack.packet.Message.Type.groupchat)) {
                Log.i(TAG, "message type=groupchat");
                ContentValues values = new ContentValues();
                Long now = System.currentTimeMillis();
                values.put("sender", m.getFrom());
                values.put("recipient", m.getTo());
                if (m.getSubject() != null) {
                    values.put("subject", m.getSubject());
                }
                if (m.getBody() != null) {
                    values.put("body", m.getBody());
                }
                values.put("date_sent", now);
                values.put("read", 0);
                values.put("type", "groupchat");
                values.put("status", "received");
            } else {
                // Any message type other than normal, chat and groupchat gets a
                // feature_not_implemented error sent back to its sender.
                Log.i(TAG, "message type=? -->" + m.getType().toString());
                sendXMPPErrorMessage(m.getFrom(), XMPPError.Condition.feature_not_implemented, "No service available for this kind of request.");
            }
        } else if (packet instanceof IQ) {
            Log.i(TAG, "packet instance of IQImpl" + packet.toXML());
            if (packet instanceof PingIQ) {
                // The reply swaps to and from and keeps the packet ID so the pinger can match it.
                // It is sent only while a connection exists.
                PingIQ reply = new PingIQ();
                reply.setFrom(packet.getTo());
                reply.setTo(packet.getFrom());
                reply.setType(IQ.Type.RESULT);
                reply.setPacketID(packet.getPacketID());
                reply.setError(packet.getError());
                if (providerRemoteService.getXmppWriteWorker().getXMPPConnection() != null) {
                    providerRemoteService.getXmppWriteWorker().getXMPPConnection().sendPacket(reply);
                }
            } else if (packet instanceof MultilMediaIQ) {
                providerRemoteService.getRespondBusinessManager().respondPacketMultiMedia((IQ) packet);
            } else {
                boolean isPacketMultiMedia = false;
                // Only the first ResourceMultiMediaPacketExtension is handed to the responder, and
                // such a packet is then not broadcast to IQ callbacks.
                for(PacketExtension extension : packet.getExtensions()){
                  TopCommonPacketExtension packetExtension = (TopCommonPacketExtension) extension;
                  if(packetExtension  instanceof ResourceMultiMediaPacketExtension){
                      ResourceMultiMediaPacketExtension multiMediaExtension = (ResourceMultiMediaPacketExtension)packetExtension;
                      providerRemoteService.getRespondBusinessManager().respondPacketLanMultiMedia(multiMediaExtension);
                      Log.e(TAG, multiMediaExtension.payloadToXML());
                      isPacketMultiMedia = true;
                      break;
                  }
                }
                if(true == isPacketMultiMedia){
                    return;
                }
                // Every remaining IQ is treated as an IQImpl and converted once; the same query
                // object goes to each callback.
                IQImpl iqImpl = (IQImpl) packet;
                IgrsBaseQuery respond = iqImpl.toXMPPIQ();
                int index = mIQCallbacks.beginBroadcast();
                while (index > 0) {
                    index--;
                    try {
                        IgrsBaseIgrsQueryCallback imc = mIQCallbacks.getBroadcastItem(index);
                        // A callback is invoked once per accepting filter, so two matching filters
                        // on one callback deliver the query twice.
                        for (PacketFilter iF : mIQCallbacks.getFilters(imc)) {
                            if (iF.accept(packet)) {
                                imc.processIgrsQuery(respond);
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException!");
                        e.printStackTrace();
                    }
                }
                mIQCallbacks.finishBroadcast();
            }
        } else if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            if (presence.getType() == Presence.Type.subscribe) {
                // Device type 2 is used when the preference is unset.
                IgrsType.DeviceType type = IgrsType.DeviceType.getTypeByValue(mPreferences.getInt("deviceType", 2));

                // On non-tv devices a subscribe request becomes a result IQ named "subscribe" that
                // keeps the presence's packet ID and sender. Its body holds the escaped sender and
                // status, for example from "a@srv" with status "hi" gives
                // "<parter>a@srv</parter><status>hi</status>".
                if(type != IgrsType.DeviceType.tv){
                    String from = presence.getFrom();
                    String status = presence.getStatus();
                    String elements = "<parter>" + StringUtils.escapeForXML(from) + "</parter>" + "<status>"
                            + StringUtils.escapeForXML(status) + "</status>";
                    IQImpl subFriendsRequest = new IQImpl("subscribe",
                    "http://www.igrs.org/spec2.0/basic#SUBSRIBE", elements) {
                    };
                    subFriendsRequest.setPacketID(presence.getPacketID());

                    subFriendsRequest.setType(IQ.Type.RESULT);

                    subFriendsRequest.setFrom(presence.getFrom());

                    boolean isProcess = false;
                    IgrsBaseQuery iq = subFriendsRequest.toXMPPIQ();
                    int index = this.mIQCallbacks.beginBroadcast();
                    while (index > 0) {
                        index--;
                        try {
                            IgrsBaseIgrsQueryCallback imc = this.mIQCallbacks.getBroadcastItem(index);
                            for (PacketFilter iF : mIQCallbacks.getFilters(imc)) {
                                // Filters are tested against the synthetic IQ, not the presence,
                                // so callbacks see it as an IQ with this namespace.
                                if (iF.accept(subFriendsRequest)) {
                                    imc.processIgrsQuery(iq);
                                    isProcess = true;
                                }
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException!");
                            e.printStackTrace();
                        }

                    }
                    mIQCallbacks.finishBroadcast();
                    // When no filter accepted the request, it is passed to
                    // SubFriendRelationshipImpl as a subscription notice instead.
                    if (!isProcess) {
                        SubFriendRelationship sub = new SubFriendRelationshipImpl();
                        sub.notifyAddSubscribeMsg(providerRemoteService, presence);
                    }
                }else{
                    // A tv device accepts every subscribe request at once, answering subscribed
                    // with the same packet ID.
                    Presence response = new Presence(Presence.Type.subscribed);
                    response.setTo(presence.getFrom());
                    response.setPacketID(presence.getPacketID());
                    XMPPConnection connection = providerRemoteService.getXmppWriteWorker().getXMPPConnection();
                    if (connection != null) {
                        connection.sendPacket(response);
                    }
                }
            } else if (presence.getType() == Presence.Type.unsubscribe) {
                Roster.SubscriptionMode subscriptionMode = Roster.SubscriptionMode.manual;
                if (subscriptionMode == Roster.SubscriptionMode.manual) {
                    // An unsubscribe request is answered with unsubscribed, sent only while a
                    // connection exists.
                    Presence response = new Presence(Presence.Type.unsubscribed);
                    response.setTo(presence.getFrom());
                    XMPPConnection connection = providerRemoteService.getXmppWriteWorker().getXMPPConnection();
                    if (connection != null) {
                        connection.sendPacket(response);
                    }
                }
            }
            Log.i(TAG, "received presence" + presence.toXML());
        } else {
            // Packets that are not messages, IQs or presences are only logged, together with any
            // error they carry.
            Log.e(TAG, "Packet unknown. XML: " + packet.toXML());
            if (packet.getError() != null) {
                Log.e(TAG, "ERROR Message: " + packet.getError());
            }
        }
    }

    @Override
    public void processPacket(Packet packet) {
        Message msg = new Message();
        msg.obj = packet;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /***************************************************************************
     * For Smack ConnectionListener
     **************************************************************************/
    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.ConnectionListener#connectionClosed()
     */
    @Override
    public void connectionClosed() {

        // The order is: release the lock, notify (always disconnected here), then drop the
        // connection and clear the roster cache.
        controlVarriableManger.keepOrReleaseWifiLock(false);
        notifyConnectionListeners(false);
        providerRemoteService.getXmppWriteWorker().emptyXMPPConnection();

        // Release WIFI lock
        controlVarriableManger.keepOrReleaseWifiLock(false);
        providerRemoteService.getXmppWriteWorker().assetsEntityManager.destroyCache();

    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.ConnectionListener#connectionClosedOnError(java.lang.Exception
     * )
     */
    @Override
    public void connectionClosedOnError(Exception exception) {
        // Same teardown as a normal close: lock released, listeners told, connection emptied and
        // roster cache destroyed.
        controlVarriableManger.keepOrReleaseWifiLock(false);
        notifyConnectionListeners(false);
        providerRemoteService.getXmppWriteWorker().emptyXMPPConnection();

        providerRemoteService.getXmppWriteWorker().assetsEntityManager.destroyCache();

    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.ConnectionListener#reconnectingIn(int)
     */
    @Override
    public void reconnectingIn(int seconds) {
        // Only tells listeners the link is down; the connection and cache are kept for the
        // reconnect attempt.
        notifyConnectionListeners(false);
    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.ConnectionListener#reconnectionFailed(java.lang.Exception)
     */
    @Override
    public void reconnectionFailed(Exception exception) {
        controlVarriableManger.keepOrReleaseWifiLock(false);
        notifyConnectionListeners(false);
        providerRemoteService.getXmppWriteWorker().emptyXMPPConnection();

        providerRemoteService.getXmppWriteWorker().assetsEntityManager.destroyCache();
    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.ConnectionListener#reconnectionSuccessful()
     */
    @Override
    public void reconnectionSuccessful() {
        // Even with true passed, listeners see connected only if the write worker holds a
        // connection that reports isConnected.
        notifyConnectionListeners(true);
        // Keep the WiFi lock on from now on
        controlVarriableManger.keepOrReleaseWifiLock(true);
    }

    /**
     * The reported value is connected && connection non-null && isConnected; for example true with
     * a null connection reports false. Callbacks that throw RemoteException are skipped.
     */
    private void notifyConnectionListeners(boolean connected) {
        int i = mConnectionCallbacks.beginBroadcast();
        XMPPConnection mConn = providerRemoteService.getXmppWriteWorker().getXMPPConnection();
        while (i > 0) {
            i--;
            try {
                mConnectionCallbacks.getBroadcastItem(i).onConnectionChanged(
                        connected && mConn != null && mConn.isConnected());
            } catch (RemoteException e) { // We really don't care
            }
        }
        mConnectionCallbacks.finishBroadcast();
    }

    private void sendXMPPErrorMessage(String to, XMPPError.Condition condition, String errorText) {
        // Sends an error-type message to the original sender; with no connection the error is
        // silently dropped.
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(to,
                org.jivesoftware.smack.packet.Message.Type.error);
        msg.setError(new XMPPError(condition, errorText));
        XMPPConnection mConn = providerRemoteService.getXmppWriteWorker().getXMPPConnection();
        if (mConn != null) {
            mConn.sendPacket(msg);
        }
    }



    @Override
    public void reStart() {
        // The old thread is interrupted and quit, which discards its queued packets. The
        // replacement is built like the one in start, and mHandler changes only once the new
        // looper is ready.
        if (handlerThread != null) {
            handlerThread.interrupt();
            handlerThread.quit();
            handlerThread = null;
        }

        handlerThread = new HandlerThread("exeReader") {
            @Override
            public void onLooperPrepared() {
                mHandler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(final Message message) {
                        runMessage(message);
                    }
                };
            }
        };
        handlerThread.setDaemon(true);
        handlerThread.start();
    }
}
