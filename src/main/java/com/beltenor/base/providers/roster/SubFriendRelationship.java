package com.beltenor.base.providers.roster;

import com.beltenor.base.ProviderRemoteService;

import org.jivesoftware.smack.packet.Presence;

/**
 * Told of a subscription request that no application took.
 */
public interface SubFriendRelationship {

	/**
	 * presence is the subscription request that was left unanswered.
	 */
	void notifyAddSubscribeMsg(ProviderRemoteService service, Presence presence);
}
