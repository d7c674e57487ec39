/*
 * Carries the new service name of a rename request as a single serviceName payload item, which
 * readItem reads, payloadToXML writes and the Parcel pair copies after to.
 */
package com.beltenor.base.lan.beans;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Request to rename this device's LAN service (lan/rename).
 */
public class RenameDevicesBean extends BaseNetWorkInfoBean {

	// never null: the caller trims it
	private String serviceName = "";

	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.RENAME;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (IgrsTag.serviceName.equals(tag)) {
			// Tags other than serviceName, including the outer query element, are skipped, and the
			// last serviceName seen wins.
			serviceName = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IgrsTag.serviceName, serviceName);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		// Order must match readFromParcel: to first, then the name.
		dest.writeString(serviceName);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		serviceName = source.readString();
	}
}
