/*
 * Turns an incoming IQ child into an IQImpl tagged with the element and namespace fixed at
 * construction, keeping the child's content as re-serialised XML text. readInnerXML is static, so
 * other parsers also use it to capture an element's content as a string.
 */
package com.beltenor.base.protocol;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an IQ child into an IQImpl that keeps the child's inner XML as its payload.
 */
public class IQImplProvider implements IQProvider {

	private String namespace;
	private String element;

	public IQImplProvider(String namespace, String element) {
		this.namespace = namespace;
		this.element = element;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new IQImpl(element, namespace, readInnerXML(parser));
	}

	/**
	 * Starting on an element's START_TAG, re-serialises its content and stops on its own END_TAG.
	 * Namespaces that differ from the parent's are written back as xmlns attributes.
	 */
	public static String readInnerXML(XmlPullParser parser) throws Exception {
		StringBuilder buf = new StringBuilder();
		// This is the depth of the starting element. Its own END_TAG comes back at this depth,
		// while nested END_TAGs report a greater one.
		int depth = parser.getDepth();
		List<String> namespaces = new ArrayList<String>();
		// Stack of namespaces for the open elements, seeded with the starting element's namespace
		// so that a child in that same namespace gets no xmlns attribute.
		namespaces.add(parser.getNamespace());
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String ns = parser.getNamespace();
				buf.append('<').append(parser.getName());
				String parentNs = namespaces.get(namespaces.size() - 1);
				if (ns != null && !ns.equals(parentNs)) {
					buf.append(" xmlns=\"").append(StringUtils.escapeForXML(ns)).append('"');
				}
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String prefix = parser.getAttributePrefix(i);
					buf.append(' ');
					if (prefix != null) {
						buf.append(prefix).append(':');
					}
					buf.append(parser.getAttributeName(i)).append("=\"")
							.append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
				}
				buf.append('>');
				// Pushed even when ns is null, so the pop on the matching END_TAG keeps the stack
				// aligned with the element nesting.
				namespaces.add(ns);
			} else if (event == XmlPullParser.END_TAG) {
				if (parser.getDepth() <= depth) {
					break;
				}
				buf.append("</").append(parser.getName()).append('>');
				namespaces.remove(namespaces.size() - 1);
			} else if (event == XmlPullParser.TEXT) {
				buf.append(StringUtils.escapeForXML(parser.getText()));
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return buf.toString();
	}
}
