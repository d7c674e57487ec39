/*
 * Carries a password change request. readItem fills the user, new password and old password from
 * their elements, payloadToXML writes the three back, and the Parcel pair copies to plus the three
 * strings. Only getters are exposed, so the fields are filled from XML or a Parcel.
 */
package com.beltenor.base.pakects.iqs;

import android.os.Parcel;

import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

/**
 * Request to change a user's password on the account server (av/update_user_password).
 */
public class ChangeUserPasswordBean extends BaseNetWorkInfoBean {

	private String user;
	private String password;
	private String oldPassword;

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.USER_UPDATE_PWD;
	}

	@Override
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
		// Values are taken as received with no trimming, and unknown tags, including the outer
		// query, are skipped.
		if (IgrsTag.user.equals(tag)) {
			user = parser.nextText();
		} else if (IgrsTag.password.equals(tag)) {
			password = parser.nextText();
		} else if (IgrsTag.oldPassword.equals(tag)) {
			oldPassword = parser.nextText();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, IgrsTag.user, user);
		// Passwords are escaped like any other value, and a null one is sent as an empty element.
		addSingleItem(buf, IgrsTag.password, password);
		addSingleItem(buf, IgrsTag.oldPassword, oldPassword);
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		dest.writeString(user);
		dest.writeString(password);
		dest.writeString(oldPassword);
	}

	@Override
	public void readFromParcel(Parcel source) {
		// Reads mirror writeToParcel's order: to, user, password, old password.
		to = source.readString();
		user = source.readString();
		password = source.readString();
		oldPassword = source.readString();
	}
}
