package com.beltenor.base.protocol;

import com.beltenor.base.parcelable.IgrsBaseQuery;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ carrying a client's query: child element name, namespace and the inner XML of the child.
 */
public class IQImpl extends IQ {

	private String element;
	private String namespace;
	private String payload;

	/**
	 * Element and namespace stay null until fromXMPPIQ.
	 */
	public IQImpl(String payload) {
		this.payload = payload;
	}

	public IQImpl(String element, String namespace, String payload) {
		this.element = element;
		this.namespace = namespace;
		this.payload = payload;
	}

	/**
	 * Copies addresses, type, child name, namespace and payload; the packet ID only when given.
	 */
	public void fromXMPPIQ(IgrsBaseQuery q) {
		setFrom(q.from);
		setTo(q.to);
		setType(toType(q.type));
		this.namespace = q.namespace;
		this.element = q.element;
		this.payload = q.payload;
		// A null or empty ID keeps whatever ID the packet already has, so the binder copy need not
		// carry one.
		if (q.packetID != null && q.packetID.length() > 0) {
			setPacketID(q.packetID);
		}
	}

	public IgrsBaseQuery toXMPPIQ() {
		// The packet ID is copied back so a reply can be matched to it; token is not set.
		IgrsBaseQuery q = new IgrsBaseQuery(getFrom(), getTo(), toInt(getType()), namespace, element, payload);
		q.packetID = getPacketID();
		return q;
	}

	public String getChildElementName() {
		return element;
	}

	public String getChildNamespace() {
		return namespace;
	}

	@Override
	public String getChildElementXML() {
		// Without an element name the payload is sent as the whole child, so it must then already
		// be a complete element.
		if (element == null) {
			return payload;
		}
		// payload is inserted as raw XML, unescaped; a null payload gives an empty element body.
		return "<" + element + " xmlns=\"" + namespace + "\">" + (payload == null ? "" : payload) + "</" + element + ">";
	}

	// 0 GET, 1 SET, 2 RESULT, 3 ERROR
	private static IQ.Type toType(int type) {
		if (type == 1) {
			return IQ.Type.SET;
		} else if (type == 2) {
			return IQ.Type.RESULT;
		} else if (type == 3) {
			return IQ.Type.ERROR;
		}
		return IQ.Type.GET;
	}

	private static int toInt(IQ.Type type) {
		if (type == IQ.Type.SET) {
			return 1;
		} else if (type == IQ.Type.RESULT) {
			return 2;
		} else if (type == IQ.Type.ERROR) {
			return 3;
		}
		return 0;
	}
}
