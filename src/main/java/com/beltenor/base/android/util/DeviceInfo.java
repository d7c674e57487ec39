/*
 * Carries a device's name, id, type and status across processes. The two enums travel as their
 * constant names rather than as ordinals or wire values.
 */
package com.beltenor.base.android.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bound device as handed to apps. Parcel order: name, deviceid, type name, status name (null
 * when unset).
 */
public class DeviceInfo implements Parcelable {

	public String name;

	public String deviceid;

	public IgrsType.DeviceType type;

	public IgrsType.DeviceStatus status;

	public DeviceInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(deviceid);
		// A null enum is written as a null string, so an unset type or status comes back as null
		// instead of failing.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(status == null ? null : status.name());
	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			DeviceInfo info = new DeviceInfo();
			info.name = source.readString();
			info.deviceid = source.readString();
			String type = source.readString();
			// valueOf throws IllegalArgumentException for a name that DeviceType lacks. Both ends
			// must therefore share the same enum constants, and the same holds for status below.
			info.type = type == null ? null : IgrsType.DeviceType.valueOf(type);
			String status = source.readString();
			info.status = status == null ? null : IgrsType.DeviceStatus.valueOf(status);
			return info;
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};
}
