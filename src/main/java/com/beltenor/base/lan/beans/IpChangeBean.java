/*
 * Carries the IP-changed notice as an IQ query payload. The base fromXML hands each start tag to
 * readItem, which fills the change flag and the address, and payloadToXML writes the same two
 * items back. The Parcel methods copy to, the flag and the address in one fixed order, so
 * writeToParcel and readFromParcel must stay in step.
 */
package com.beltenor.base.lan.beans;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * The device's current IP address (ip_changed); ipchange is false for the first address.
 */
public class IpChangeBean extends BaseNetWorkInfoBean {

	private static final String IPCHANGE = "ipchange";

	private boolean ipchange;
	private String ipAddressChange;

	public void setIpchange(boolean ipchange) {
		this.ipchange = ipchange;
	}

	public void setIpAddressChange(String ipAddressChange) {
		this.ipAddressChange = ipAddressChange;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.IP_ADDRESS_CHANGED;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (IPCHANGE.equals(tag)) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or an
			// empty element leaves the flag false.
			ipchange = Boolean.parseBoolean(parser.nextText().trim());
		} else if (IgrsTag.ipAddress.equals(tag)) {
			ipAddressChange = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IPCHANGE, String.valueOf(ipchange));
		addSingleItem(buf, IgrsTag.ipAddress, ipAddressChange);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		// The flag travels as an int, 1 or 0, and any nonzero value reads back as true.
		dest.writeInt(ipchange ? 1 : 0);
		dest.writeString(ipAddressChange);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		ipchange = source.readInt() != 0;
		ipAddressChange = source.readString();
	}
}
