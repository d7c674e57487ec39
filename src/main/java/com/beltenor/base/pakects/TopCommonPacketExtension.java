/*
 * Base for packet extensions with a fixed element and namespace. toXML wraps the subclass's
 * payloadToXML, and addSingleItem writes each escaped item, so subclasses only build the inner
 * XML.
 */
package com.beltenor.base.pakects;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Packet extension written as &lt;element xmlns="namespace"&gt; around payloadToXML().
 */
public abstract class TopCommonPacketExtension implements PacketExtension {

	private String element;
	private String namespace;

	public TopCommonPacketExtension(String element, String namespace) {
		this.element = element;
		this.namespace = namespace;
	}

	@Override
	public String getElementName() {
		return element;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public abstract String payloadToXML();

	protected void addSingleItem(StringBuilder buf, String tag, String value) {
		// Only the value is escaped, so tag names must already be valid XML names, and a null
		// value becomes an empty element.
		buf.append('<').append(tag).append('>')
				.append(StringUtils.escapeForXML(value == null ? "" : value))
				.append("</").append(tag).append('>');
	}

	@Override
	public String toXML() {
		String payload = payloadToXML();
		// A null payload yields an empty element, e.g. <query xmlns="..."></query>.
		return "<" + element + " xmlns=\"" + namespace + "\">" + (payload == null ? "" : payload) + "</" + element + ">";
	}
}
