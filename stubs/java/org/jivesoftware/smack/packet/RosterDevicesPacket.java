// A plain stand-in, written for this project, for the server-specific RosterDevicesPacket of the
// Smack build the product used (not part of Smack 3.2.1). No provider creates it, so it stays inert.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The devices of a roster with their type, vendor and model.
 */
public class RosterDevicesPacket extends IQ {

	private final List<DeviceItem> rosterItems = new ArrayList<DeviceItem>();

	public Collection<DeviceItem> getRosterItems() {
		return new ArrayList<DeviceItem>(rosterItems);
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:roster\"/>";
	}

	public static class DeviceItem {

		private final String deviceType;
		private final String deviceVendor;
		private final String deviceModel;

		public DeviceItem(String deviceType, String deviceVendor, String deviceModel) {
			this.deviceType = deviceType;
			this.deviceVendor = deviceVendor;
			this.deviceModel = deviceModel;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getDeviceVendor() {
			return deviceVendor;
		}

		public String getDeviceModel() {
			return deviceModel;
		}
	}
}
