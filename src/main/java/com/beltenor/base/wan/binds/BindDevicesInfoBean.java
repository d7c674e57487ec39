/*
 * Carries the bound-device reply. fromXML walks pull events and builds one DeviceInfo per device
 * element, payloadToXML writes the flag and devices with the same tag names, and the parcel
 * methods move the flag and list across processes in a fixed order. getChildElement and
 * getNamespace give the query element and namespace of this payload.
 */
package com.beltenor.base.wan.binds;

import android.os.Parcel;

import com.beltenor.base.android.util.DeviceInfo;
import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.parcelable.BaseNetWorkInfoBean;
import com.beltenor.base.util.IgrsTag;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices bound to the logged-in user (device/request_reply), one {@code <device>} each.
 */
public class BindDevicesInfoBean extends BaseNetWorkInfoBean {

	private static final String REQUEST_ONLY_ONLINE = "requestOnlyOnLine";

	/**
	 * Defaults to false; set only from the requestOnlyOnLine element or a parcel.
	 */
	private boolean requestOnlyOnLine;
	private List<DeviceInfo> resourceList = new ArrayList<DeviceInfo>();

	public boolean isRequestOnlyOnLine() {
		return requestOnlyOnLine;
	}

	/**
	 * @return the device list itself, never null; callers add to it
	 */
	public List<DeviceInfo> getResourceList() {
		return resourceList;
	}

	@Override
	public String getChildElement() {
		return IgrsTag.QUERY;
	}

	@Override
	public String getNamespace() {
		return IgrsTag.IGRS_BIND_INFO_REQUEST_REPLY;
	}

	@Override
	public void fromXML(XmlPullParser parser) throws Exception {
		DeviceInfo device = null;
		// Starts from the parser's current event, not the next one; devices are appended to
		// resourceList, so parsing twice into one bean keeps the first devices too.
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (REQUEST_ONLY_ONLINE.equals(tag)) {
					// parseBoolean is true only for "true" in any case: " TRUE " gives true, "yes"
					// or "1" give false.
					requestOnlyOnLine = Boolean.parseBoolean(parser.nextText().trim());
				} else if (IgrsTag.device.equals(tag)) {
					// Each device starts as an offline tv and is listed at once, so a missing or
					// unknown type or status tag leaves these values.
					device = new DeviceInfo();
					device.type = IgrsType.DeviceType.tv;
					device.status = IgrsType.DeviceStatus.offline;
					resourceList.add(device);
				} else if (device != null) {
					if (IgrsTag.name.equals(tag)) {
						device.name = parser.nextText();
					} else if (IgrsTag.id.equals(tag)) {
						device.deviceid = parser.nextText();
					} else if (IgrsTag.type.equals(tag)) {
						try {
							device.type = IgrsType.DeviceType.valueOf(parser.nextText().trim());
						} catch (IllegalArgumentException e) {
							// keep tv
						}
					} else if (IgrsTag.status.equals(tag)) {
						try {
							device.status = IgrsType.DeviceStatus.valueOf(parser.nextText().trim());
						} catch (IllegalArgumentException e) {
							// keep offline
						}
					}
				}
			} else if (event == XmlPullParser.END_TAG && IgrsTag.device.equals(parser.getName())) {
				device = null;
			}
			event = parser.next();
		}
	}

	@Override
	public String payloadToXML() {
		StringBuilder buf = new StringBuilder();
		addSingleItem(buf, REQUEST_ONLY_ONLINE, String.valueOf(requestOnlyOnLine));
		for (DeviceInfo info : resourceList) {
			buf.append('<').append(IgrsTag.device).append('>');
			addSingleItem(buf, IgrsTag.name, info.name);
			addSingleItem(buf, IgrsTag.id, info.deviceid);
			addSingleItem(buf, IgrsTag.type, info.type == null ? null : info.type.name());
			addSingleItem(buf, IgrsTag.status, info.status == null ? null : info.status.name());
			buf.append("</").append(IgrsTag.device).append('>');
		}
		return buf.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here, to, then the flag as an int, then the typed list, must match
		// readFromParcel exactly.
		dest.writeString(to);
		dest.writeInt(requestOnlyOnLine ? 1 : 0);
		dest.writeTypedList(resourceList);
	}

	@Override
	public void readFromParcel(Parcel source) {
		to = source.readString();
		requestOnlyOnLine = source.readInt() != 0;
		// Cleared first so the parcel's list replaces the devices held instead of adding to them.
		resourceList.clear();
		source.readTypedList(resourceList, DeviceInfo.CREATOR);
	}
}
