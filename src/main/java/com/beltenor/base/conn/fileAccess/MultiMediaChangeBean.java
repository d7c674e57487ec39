/*
 * Represents a media-library change notice as an IQ query child in the mediochange namespace.
 * readItem fills the two fields from incoming child tags, payloadToXML writes them back as items,
 * and the Parcel methods carry to, the flag and scanAction in a fixed order.
 */
package com.beltenor.base.conn.fileAccess;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Notice that the media library changed (lan/multiMediaChange).
 */
public class MultiMediaChangeBean extends BaseNetWorkInfoBean {

	private static final String MEDIA_DB_CHANGE = "mediaDbChange";
	private static final String SCAN_ACTION = "scanAction";

	private boolean mediaDbChange;
	private String scanAction;

	public void setMediaDbChange(boolean mediaDbChange) {
		this.mediaDbChange = mediaDbChange;
	}

	public void setScanAction(String scanAction) {
		this.scanAction = scanAction;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.MEDIOCHANGE;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (MEDIA_DB_CHANGE.equals(tag)) {
			// parseBoolean gives true only for "true" in any letter case, and any other text gives
			// false. scanAction, unlike this flag, is stored untrimmed.
			mediaDbChange = Boolean.parseBoolean(parser.nextText().trim());
		} else if (SCAN_ACTION.equals(tag)) {
			scanAction = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		// The flag is always written, as "true" or "false", even when never set.
		addSingleItem(buf, MEDIA_DB_CHANGE, String.valueOf(mediaDbChange));
		addSingleItem(buf, SCAN_ACTION, scanAction);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		// The boolean travels as 1 or 0, and any nonzero int reads back as true. readFromParcel
		// must keep this order: to, flag, scanAction.
		dest.writeInt(mediaDbChange ? 1 : 0);
		dest.writeString(scanAction);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		mediaDbChange = source.readInt() != 0;
		scanAction = source.readString();
	}
}
