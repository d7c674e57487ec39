/*
 * Gives IQ subclasses a fixed child element. getChildElementXML wraps payloadToXML in that element
 * with its namespace attribute, and addSingleItem builds the escaped items that subclasses put in
 * the payload.
 */
package com.beltenor.base.pakects;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * IQ whose child element is &lt;element xmlns="namespace"&gt; around payloadToXML().
 */
public abstract class TopBaseIQ extends IQ {

	private String element;
	private String namespace;

	public TopBaseIQ(String element, String namespace) {
		this.element = element;
		this.namespace = namespace;
	}

	public TopBaseIQ(String to, String element, String namespace) {
		this(element, namespace);
		setTo(to);
	}

	public abstract String payloadToXML();

	/**
	 * Only the value is escaped, and null becomes an empty element; the tag name goes in as given.
	 */
	protected void addSingleItem(StringBuilder buf, String tag, String value) {
		buf.append('<').append(tag).append('>')
				.append(StringUtils.escapeForXML(value == null ? "" : value))
				.append("</").append(tag).append('>');
	}

	@Override
	public String getChildElementXML() {
		String payload = payloadToXML();
		// A null payload gives an empty element, and element and namespace are inserted as given,
		// unescaped.
		return "<" + element + " xmlns=\"" + namespace + "\">" + (payload == null ? "" : payload) + "</" + element + ">";
	}
}
