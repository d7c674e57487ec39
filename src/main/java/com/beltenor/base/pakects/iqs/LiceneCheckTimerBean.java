/*
 * Carries the licence check answer as a single legitimate flag. readItem parses it from XML,
 * payloadToXML writes it as "true" or "false", and the Parcel pair copies to and the flag as a 1/0
 * int.
 */
package com.beltenor.base.pakects.iqs;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Answer to the licence check (license_check): legitimate while a device id is stored.
 */
public class LiceneCheckTimerBean extends BaseNetWorkInfoBean {

	private static final String LEGITIMATE = "legitimate";

	private boolean legitimate;

	public void setLegitimate(boolean legitimate) {
		this.legitimate = legitimate;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.LICENSE_CHECK;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (LEGITIMATE.equals(tag)) {
			// Only "true" in any letter case gives true, and other text such as "yes" sets false;
			// a missing element leaves the field as it was.
			legitimate = Boolean.parseBoolean(parser.nextText().trim());
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, LEGITIMATE, String.valueOf(legitimate));
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		dest.writeInt(legitimate ? 1 : 0);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		// Any nonzero int reads back as true.
		legitimate = source.readInt() != 0;
	}
}
