/*
 * Maps the relocalAddress query between XML and Parcel form. readItem picks up the path and url
 * elements, payloadToXML writes both with a null value as an empty element, and the Parcel pair
 * copies to, path and url in that order.
 */
package com.beltenor.base.lan.beans;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Local address query (relocalAddress): the request carries a shared file's path, the reply
 * also its http url.
 */
public class ResouceLocalAddressUrlBean extends BaseNetWorkInfoBean {

	private String path;
	private String url;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.RELOCAL_ADDRESS;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		if (IgrsTag.path.equals(tag)) {
			// Each matching element overwrites its field, so if a tag repeats the last one wins;
			// tags other than path and url are skipped.
			path = parser.nextText();
		} else if (IgrsTag.url.equals(tag)) {
			url = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IgrsTag.path, path);
		addSingleItem(buf, IgrsTag.url, url);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads the same three strings in the same order, so adding a field means
		// changing both methods.
		dest.writeString(to);
		dest.writeString(path);
		dest.writeString(url);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		path = source.readString();
		url = source.readString();
	}
}
