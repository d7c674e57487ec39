/*
 * Carries the current-user query and its reply. readItem fills the factory code, user name and
 * token from the matching elements, payloadToXML writes the three back, and the Parcel pair copies
 * to plus the three strings in a fixed order. clone narrows the base clone to this type.
 */
package com.beltenor.base.lenovo.netdesk;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Query for the logged-in user (user/user_request); the reply adds the user name and the cloud
 * token.
 */
public class CurrentConnectUserInfoBean extends BaseNetWorkInfoBean {

	private String facotryCode;
	private String userName;
	private String token;

	public String getFacotryCode() {
		return facotryCode;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public CurrentConnectUserInfoBean clone() throws CloneNotSupportedException {
		// super.clone() makes a shallow field copy, so the copy shares the same strings, which
		// cannot change.
		return (CurrentConnectUserInfoBean) super.clone();
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.IGRS_USER_INFO_REQUEST;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		// Tags other than these three are ignored, so the outer query element passes through
		// readItem without effect.
		if (IgrsTag.factoryID.equals(tag)) {
			facotryCode = parser.nextText();
		} else if (IgrsTag.username.equals(tag)) {
			userName = parser.nextText();
		} else if (IgrsTag.token.equals(tag)) {
			token = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IgrsTag.factoryID, facotryCode);
		addSingleItem(buf, IgrsTag.username, userName);
		// A null token is written as an empty element, and any other value is escaped.
		addSingleItem(buf, IgrsTag.token, token);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		dest.writeString(facotryCode);
		dest.writeString(userName);
		dest.writeString(token);
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Read order mirrors writeToParcel: to, factory code, user name, token.
		to = source.readString();
		facotryCode = source.readString();
		userName = source.readString();
		token = source.readString();
	}
}
