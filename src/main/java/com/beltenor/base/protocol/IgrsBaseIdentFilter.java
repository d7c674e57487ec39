/*
 * Selects packets that carry an MXAIdentExtension under x/mxa:ident whose consumer namespace
 * equals namespace and whose token equals elementName, with null matching only null. Equality and
 * hash code use the same two fields, so filters built from equal strings are interchangeable.
 */
package com.beltenor.base.protocol;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Matches packets whose mxa:ident extension carries the same consumer namespace and token.
 */
public class IgrsBaseIdentFilter implements PacketFilter {

	private String namespace;
	private String elementName;

	public IgrsBaseIdentFilter(String namespace, String elementName) {
		this.namespace = namespace;
		this.elementName = elementName;
	}

	@Override
	public boolean accept(Packet packet) {
		PacketExtension ext = packet.getExtension("x", "mxa:ident");
		// A packet with no such extension, or one whose extension was parsed into a different
		// class, is rejected.
		if (!(ext instanceof MXAIdentExtension)) {
			return false;
		}
		MXAIdentExtension ident = (MXAIdentExtension) ext;
		return same(namespace, ident.getConsumerNamespace()) && same(elementName, ident.getToken());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IgrsBaseIdentFilter)) {
			return false;
		}
		IgrsBaseIdentFilter other = (IgrsBaseIdentFilter) o;
		return same(namespace, other.namespace) && same(elementName, other.elementName);
	}

	@Override
	public int hashCode() {
		return 31 * (namespace == null ? 0 : namespace.hashCode()) + (elementName == null ? 0 : elementName.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
