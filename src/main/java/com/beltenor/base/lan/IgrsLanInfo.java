/*
 * A Parcelable description of a LAN peer that can be built from a link-local presence or filled
 * through setters. The device type travels through the Parcel as its enum constant name.
 * writeToParcel and CREATOR must use the same field order, because the Parcel is read back by
 * position.
 */
package com.beltenor.base.lan;

import android.os.Parcel;
import android.os.Parcelable;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.IgrsTypeHelper;

import org.jivesoftware.smack.LLPresence;

/**
 * A device on the LAN: its service name, nick, host address and device type.
 */
public class IgrsLanInfo implements Parcelable {

	private String serviceName;
	private String nickName;
	private String host;
	private IgrsType.DeviceType deviceType;

	public IgrsLanInfo() {
	}

	/**
	 * The presence's type string goes through IgrsTypeHelper.getDeviceType, so a null or
	 * unrecognized type becomes unknown rather than null. For example, "tv" gives tv and "phone"
	 * gives unknown.
	 */
	public IgrsLanInfo(LLPresence lp) {
		serviceName = lp.getServiceName();
		nickName = lp.getNick();
		host = lp.getHost();
		deviceType = IgrsTypeHelper.getDeviceType(lp.getType());
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public IgrsType.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(IgrsType.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serviceName);
		dest.writeString(nickName);
		dest.writeString(host);
		// A null deviceType is written as a null string, and the reader turns that back into null.
		// This can only come from the empty constructor or the setter, since the presence
		// constructor never yields null.
		dest.writeString(deviceType == null ? null : deviceType.name());
	}

	public static final Parcelable.Creator<IgrsLanInfo> CREATOR = new Parcelable.Creator<IgrsLanInfo>() {
		@Override
		public IgrsLanInfo createFromParcel(Parcel source) {
			IgrsLanInfo info = new IgrsLanInfo();
			info.serviceName = source.readString();
			info.nickName = source.readString();
			info.host = source.readString();
			String type = source.readString();
			// valueOf throws IllegalArgumentException for a name that DeviceType lacks. Both
			// processes must therefore share the same enum constants.
			info.deviceType = type == null ? null : IgrsType.DeviceType.valueOf(type);
			return info;
		}

		@Override
		public IgrsLanInfo[] newArray(int size) {
			return new IgrsLanInfo[size];
		}
	};
}
