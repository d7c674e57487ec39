package com.beltenor.base.providers.roster;

import android.util.Log;

import com.beltenor.base.ProviderRemoteService;

import org.jivesoftware.smack.packet.Presence;

/**
 * Leaves the request pending (subscriptions are manual); the server offers it again at the next
 * login.
 */
public class SubFriendRelationshipImpl implements SubFriendRelationship {

	private static final String TAG = SubFriendRelationshipImpl.class.getSimpleName();

	@Override
	public void notifyAddSubscribeMsg(ProviderRemoteService service, Presence presence) {
		// Only logs; no subscribed or unsubscribed presence is sent, so the request stays open on
		// the server.
		Log.i(TAG, "subscription request from " + presence.getFrom() + " left pending");
	}
}
