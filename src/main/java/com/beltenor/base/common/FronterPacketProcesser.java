/*
 * Turns outgoing requests into XMPP traffic. Each request arrives as an android Message whose
 * bundle holds a PAYLOAD parcelable. Each outcome is reported by sending a copy of that Message to
 * the service's XMPP results handler, with arg1 set to a status code. IQRunner lets the follower
 * layer claim a query first, then resolves the target's host from a local map or the account
 * server, finds the full JID in the roster cache, sends the IQ and may wait for its reply.
 * MessageRunner sends chat and extension messages, choosing the LAN service or the XMPP connection
 * by arg2. Both runners read state set in initialize, so initialize must run before either runner
 * executes.
 */
package com.beltenor.base.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.pakects.TopCommonPacketExtension;
import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.parcelable.IgrsBaseMessage;
import com.beltenor.base.parcelable.IgrsBaseQuery;
import com.beltenor.base.protocol.IQImpl;
import com.beltenor.base.util.ConstPart;
import com.beltenor.base.wan.AccountAccessManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class FronterPacketProcesser extends BaseModule {

    private static String TAG = ProviderRemoteService.class.getName();

    private ProviderRemoteService providerRemoteService;
    /**
     * Holds the "setting_infos" preferences; it stays null until initialize runs, and IQRunner
     * reads the HTTP server settings from it.
     */
    private SharedPreferences mPreferences;

    /**
     * A single shared manager whose server config is set again each time a target host is missing
     * from the local map.
     */
    private AccountAccessManager accountAccessManager = AccountAccessManager
            .getInstance();

    public FronterPacketProcesser(String moduleName) {
        super(moduleName);
    }

    @Override
    public void initialize(ProviderRemoteService server) {

        super.initialize(server);

        providerRemoteService = server;

        // IQRunner reads this same preferences file for the HTTP server host and ports, which is
        // why initialize must precede any runner.
        mPreferences = providerRemoteService.getSharedPreferences(
                "setting_infos", Context.MODE_PRIVATE);
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();

    }

    @Override
    public void stop() {
        super.stop();

    }

    /**
     * Sends IQ packets
     */
    public class IQRunner implements Runnable {

        /**
         * The request message; its bundle must hold PAYLOAD as an IgrsBaseQuery, and an optional
         * MSN_RESULT entry decides whether the runner waits for a reply.
         */
        private Message msg;

        /**
         * Reply wait in milliseconds passed to nextResult, so a result that takes longer than 4
         * seconds counts as no reply.
         */
        private long timeout = 4000l;

        public IQRunner(Message msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            Bundle data = msg.getData();
            // PAYLOAD must be present; the IQImpl is built from its payload and then filled from
            // the query's own fields.
            IgrsBaseQuery iq = data.getParcelable("PAYLOAD");
            IQImpl iqPacket = new IQImpl(iq.payload);
            iqPacket.fromXMPPIQ(iq);
            // A token of "remote" (case ignored) skips the follower layer. Otherwise the follower
            // gets the request first, and the IQ only goes out over XMPP when
            // processRequestByFollower returns false. When the follower takes it, this runner
            // sends no status message.
            if ("remote".equalsIgnoreCase(iq.token)|| !providerRemoteService.getLayerIQPacketHandlerManager().processRequestByFollower(iq, msg)) {
                // Starts from the bare target and appends a host, for example target "tv1" with a
                // map entry "tv1" to "srv" gives "tv1@srv".
                String userName = iqPacket.getTo();
                String host = providerRemoteService
                        .getComposeContainerExporterModule().hostEntrysMap
                        .get(iqPacket.getTo());
                if (host != null) {
                    userName += "@" + host;
                } else {
                    try {
                        // The server config is refreshed from preferences before each lookup, with
                        // ports 8080 and 8843 used when unset. A failure is only printed, and the
                        // lookup below is still attempted.
                        accountAccessManager.initServerConfig(
                                mPreferences.getString("httpServer",
                                        "portal.example"),
                                mPreferences.getInt("httpPort",
                                        8080),
                                mPreferences.getInt("httpsPort",
                                        8843));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String hostName = accountAccessManager
                            .queryfullHostName(userName);
                    // parseServer keeps only the server part of the returned name, so
                    // "tv1@srv/res" yields "srv" and userName becomes "tv1@srv".
                    host = StringUtils.parseServer(hostName);
                    userName += "@" + host;
                }
                XMPPConnection mConn = providerRemoteService
                        .getXmppWriteWorker().getXMPPConnection();
                // Without a connection the runner ends here and sends no status message at all.
                if (mConn != null) {
                    String fullJid = null;
                    // The roster cache is keyed by the bare user@host built above; its fullName
                    // column supplies the full JID including the resource.
                    ContentValues cv = providerRemoteService
                            .getXmppWriteWorker().assetsEntityManager
                            .getRosterEntrys(userName);
                    if (cv != null) {
                        fullJid = cv
                                .getAsString("fullName");
                    }
                    if (fullJid != null && fullJid.length() >= 1) {

                        iqPacket.setTo(fullJid);

                        // The collector is registered before sendPacket so that a reply arriving
                        // at once is still caught; it matches only on this IQ's packet ID.
                        PacketCollector coll = providerRemoteService
                                .getXmppWriteWorker().getXMPPConnection()
                                .createPacketCollector(
                                        new PacketIDFilter(iqPacket
                                                .getPacketID()));

                        iqPacket.setFrom(mConn.getUser());
                        mConn.sendPacket(iqPacket);

                        // Message.obtain copies what, arg1, arg2, obj, target and the data bundle
                        // of the request. arg1 22 is reported as soon as the packet is written,
                        // before any reply.
                        Message msgAck = Message.obtain(this.msg);
                        msgAck.arg1 = 22;

                        providerRemoteService.getXMPPResultsHandler()

                        .sendMessage(msgAck);

                        // The runner waits for a reply only when "MSN_RESULT" is present;
                        // otherwise the sent notice is the only report. The request is read, as
                        // the handler may already have recycled msgAck.
                        if (this.msg.getData().getParcelable("MSN_RESULT") != null) {
                            // Blocks this runner's thread for up to the timeout and returns null
                            // when no matching packet came.
                            Packet resultPacket = coll.nextResult(timeout);
                            coll.cancel();
                            Message resultMsg = Message.obtain(this.msg);
                            // Both a timeout and an error reply report arg1 23; only a reply
                            // without an error reports 21.
                            if (resultPacket == null) {
                                resultMsg.arg1 = 23;
                            } else if (resultPacket.getError() != null) {
                                resultMsg.arg1 = 23;
                            } else {
                                Log.i(TAG,"Success IQ: " + resultPacket.toXML());
                                resultMsg.arg1 = 21;
                                if (resultPacket instanceof IQImpl) {
                                    IQImpl resultIQ = (IQImpl) resultPacket;
                                    // On an IQImpl reply, PAYLOAD in the result's bundle is
                                    // replaced by the reply's query with type 2.
                                    resultMsg.getData().putParcelable("PAYLOAD",
                                            new IgrsBaseQuery(resultIQ.getFrom(),
                                                    resultIQ.getTo(),
                                                    2,
                                                    resultIQ.getChildNamespace(),

                                                    resultIQ.getChildElementName(),

                                                    resultIQ.getChildElementXML()));
                                }

                            }
                            providerRemoteService.getXMPPResultsHandler()
                                    .sendMessage(resultMsg);
                        } else {
                            // The collector is cancelled even when no reply is awaited, so it does
                            // not stay registered on the connection.
                            coll.cancel();
                        }
                    } else {
                        // Reached when the roster has no full JID for the user, or the JID is
                        // empty; arg1 24 is reported and nothing is sent.
                        Message msgAck = Message.obtain(this.msg);
                        msgAck.arg1 = 24;
                        providerRemoteService.getXMPPResultsHandler()
                                .sendMessage(msgAck);
                    }
                }
            }

        }
    }

    /**
     * Sends messages
     */
    public class MessageRunner implements Runnable {

        /**
         * The request message; its bundle must hold PAYLOAD as an IgrsBaseMessage, and arg2
         * selects the network for type 4.
         */
        private Message msg;

        public MessageRunner(Message msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // The acknowledgement is copied first so that every branch below fills in arg1 on it,
            // and the single send at the end reports the result.
            Message msgAck = Message.obtain(this.msg);
            IgrsBaseMessage payloadMsg = this.msg.getData().getParcelable(
                    "PAYLOAD");
            org.jivesoftware.smack.packet.Message xmppMsg = new org.jivesoftware.smack.packet.Message();

            xmppMsg.setTo(payloadMsg.to);

            // Type 0 is sent as a plain chat message with the payload body.
            if (payloadMsg.type == 0) {
                xmppMsg.setBody(payloadMsg.body);
                xmppMsg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                XMPPConnection mConn = providerRemoteService
                        .getXmppWriteWorker().getXMPPConnection();
                // The outgoing chat row is written with status "sent" and an empty sender, only
                // when there is a connection to send it on.
                ContentValues values = new ContentValues();
                Long now = System.currentTimeMillis();
                values.put("sender", "");
                values.put("recipient", xmppMsg.getTo());
                if (xmppMsg.getSubject() != null) {
                    values.put("subject",
                            xmppMsg.getSubject());
                }
                if (xmppMsg.getBody() != null) {
                    values.put("body", xmppMsg.getBody());
                }
                values.put("date_sent", now);
                values.put("read", 0);
                values.put("type", "chat");
                values.put("status", "sent");
                // With no connection, arg1 is 23 and no row is stored; otherwise the row is
                // inserted before the packet is sent.
                if (mConn == null) {
                    msgAck.arg1 = 23;
                } else {
                    providerRemoteService.getContentResolver().insert(
                            ConstPart.MessageItems.CONTENT_URI, values);
                    mConn.sendPacket(xmppMsg);
                    msgAck.arg1 = 22;
                }
            } else if (payloadMsg.type == 4) {
                // Type 4 carries the payload body as raw XML inside an extension built from the
                // payload's elements and namespace.
                xmppMsg.setType(org.jivesoftware.smack.packet.Message.Type.normal);
                // If arg2 matches neither the LAN nor the internet value, nothing is sent and arg1
                // keeps the value copied from the request.
                if (msg.arg2 == BaseNetWorkInfoBean.NetworkType.LANNETWORK.getTypeValue()) {

                    TopCommonPacketExtension topCommonPacketExtension = new TopCommonPacketExtension(
                            payloadMsg.elements, payloadMsg.namespace) {

                        @Override
                        public String payloadToXML() {
                            return payloadMsg.body;
                        }
                    };
                    // The LAN service result is mapped to 22 only when it equals 2000; any other
                    // result gives 23.
                    msgAck.arg1 = providerRemoteService.getIgrsBaseLanService()
                            .sendExtPacketForMessage(payloadMsg.to, null,
                                    topCommonPacketExtension, false) == 2000 ? 22 : 23;

                } else if (msg.arg2 == BaseNetWorkInfoBean.NetworkType.INTERNET.getTypeValue()) {
                    TopCommonPacketExtension topCommonPacketExtension = new TopCommonPacketExtension(
                            payloadMsg.elements, payloadMsg.namespace) {

                        @Override
                        public String payloadToXML() {
                            return payloadMsg.body;
                        }
                    };
                    // Over the internet, the extension rides on the normal-type XMPP message
                    // rather than going through the LAN service.
                    xmppMsg.addExtension(topCommonPacketExtension);
                    XMPPConnection mConn = providerRemoteService
                            .getXmppWriteWorker().getXMPPConnection();
                    if (mConn == null) {
                        msgAck.arg1 = 23;
                    } else {
                        mConn.sendPacket(xmppMsg);
                        msgAck.arg1 = 22;
                    }
                }
            } else if (payloadMsg.type == 2) {
                Log.e(TAG,"we cannot handle groupchat at this time");
                msgAck.arg1 = 23;
            } else {
                // Types other than 0, 2 and 4 are not sent and report 23.
                msgAck.arg1 = 23;
            }

            // Exactly one acknowledgement is sent per run, whatever branch was taken.
            providerRemoteService.getXMPPResultsHandler().sendMessage(msgAck);
        }
    }

}
