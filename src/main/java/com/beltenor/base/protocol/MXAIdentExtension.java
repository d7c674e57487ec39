package com.beltenor.base.protocol;

import com.beltenor.base.pakects.TopCommonPacketExtension;

/**
 * Message extension naming the consumer of a data message:
 * &lt;x xmlns="mxa:ident"&gt;&lt;namespace&gt;..&lt;/namespace&gt;&lt;token&gt;..&lt;/token&gt;&lt;/x&gt;.
 * A TopCommonPacketExtension, so the LAN side's cast of every extension also holds for it.
 */
public class MXAIdentExtension extends TopCommonPacketExtension {

	private String consumerNamespace;
	private String token;

	public MXAIdentExtension(String consumerNamespace, String token) {
		// Must match the element and namespace that the "mxa:ident" provider and
		// IgrsBaseIdentFilter look up.
		super("x", "mxa:ident");
		this.consumerNamespace = consumerNamespace;
		this.token = token;
	}

	public String getConsumerNamespace() {
		return consumerNamespace;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, "namespace", consumerNamespace);
		addSingleItem(buf, "token", token);
		return buf.toString();
	}
}
