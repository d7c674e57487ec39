/*
 * Selects IQImpl packets whose child element name and namespace match the two strings given at
 * construction, with null matching only null. Equality and hash code use the same two strings, so
 * two filters built from equal strings count as the same filter.
 */
package com.beltenor.base.protocol;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts IQImpl packets with the given child element name and namespace.
 */
public class IQImplFilter implements PacketFilter {

	private String element;
	private String namespace;

	public IQImplFilter(String element, String namespace) {
		this.element = element;
		this.namespace = namespace;
	}

	@Override
	public boolean accept(Packet packet) {
		// Any other packet class is rejected, even when its child element would match.
		if (!(packet instanceof IQImpl)) {
			return false;
		}
		IQImpl iq = (IQImpl) packet;
		return same(element, iq.getChildElementName()) && same(namespace, iq.getChildNamespace());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IQImplFilter)) {
			return false;
		}
		IQImplFilter other = (IQImplFilter) o;
		return same(element, other.element) && same(namespace, other.namespace);
	}

	@Override
	public int hashCode() {
		return 31 * (element == null ? 0 : element.hashCode()) + (namespace == null ? 0 : namespace.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
