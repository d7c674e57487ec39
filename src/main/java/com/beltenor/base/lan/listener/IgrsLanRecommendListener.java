package com.beltenor.base.lan.listener;

import com.beltenor.base.pakects.extensions.ResourceMultiMediaPacketExtension;

/**
 * Receives media recommended (av/playto) by a LAN peer.
 */
public interface IgrsLanRecommendListener {

	/**
	 * from names the recommending peer, and extension holds the media fields.
	 */
	void receiveLanRecommend(String from, ResourceMultiMediaPacketExtension extension);
}
