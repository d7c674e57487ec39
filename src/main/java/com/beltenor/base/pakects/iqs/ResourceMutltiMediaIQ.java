package com.beltenor.base.pakects.iqs;

import com.beltenor.base.pakects.TopBaseIQ;

/**
 * Media recommend IQ (av/playto), the IQ twin of ResourceMultiMediaPacketExtension; keeps the
 * received inner XML.
 */
public class ResourceMutltiMediaIQ extends TopBaseIQ {

	private String payload;

	/**
	 * payload is sent verbatim and unescaped, so it must already be well-formed inner XML.
	 */
	public ResourceMutltiMediaIQ(String payload) {
		super("query", "http://www.igrs.org/av/playto");
		this.payload = payload;
	}

	@Override
	public String payloadToXML() {
		// A null payload yields an empty query element.
		return payload;
	}
}
