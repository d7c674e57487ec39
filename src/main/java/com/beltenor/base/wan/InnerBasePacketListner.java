/*
 * Listens for incoming packets on a connection and acts only on IQ packets. Multimedia resource
 * IQs are handed to the business manager taken from the owning service; TV command IQs and roster
 * device packets lead to no outgoing call.
 */
package com.beltenor.base.wan;

import android.content.ContentValues;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.pakects.iqs.ResourceMutltiMediaIQ;
import com.beltenor.base.pakects.iqs.TvCommandIQ;
import com.beltenor.base.providers.RespondBusinessManager;

import java.util.Collection;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterDevicesPacket;
import org.jivesoftware.smack.packet.RosterDevicesPacket.DeviceItem;

/*
 * 处理收到的 IQ 包
 */
public class InnerBasePacketListner implements PacketListener {

	private Connection connection;
	private ProviderRemoteService context;
	private RespondBusinessManager respondBusinessManager;

	public InnerBasePacketListner(Connection connection,
			ProviderRemoteService context) {
		super();
		this.connection = connection;
		this.context = context;
		// The manager is fetched once here, so the service must already have created it when this
		// listener is built; a later replacement on the service is not seen.
		this.respondBusinessManager = this.context.getRespondBusinessManager();
	}

	public void processPacket(Packet packet) {
		// Non-IQ packets end here; among IQs the checks run in order, so a packet matching an
		// earlier branch never reaches a later one.
		if (!(packet instanceof IQ)) {

			return;
		}
		if (packet instanceof ResourceMutltiMediaIQ) {
			/* 处理多媒体Packet包 */
			respondBusinessManager
					.respondPacketMultiMedia((IQ) packet);
		} else if (packet instanceof TvCommandIQ) {
			/* 接收到Tv Command IQ */
		} else if (packet instanceof RosterDevicesPacket) {
			RosterDevicesPacket reqPacket = (RosterDevicesPacket) packet;
			Collection<DeviceItem> deviceItemCollection = reqPacket.getRosterItems();
			for (DeviceItem deviceItem : deviceItemCollection) {

				ContentValues contentValues = new ContentValues();
				contentValues.put("deviceType", deviceItem.getDeviceType());
				contentValues.put("deviceVendor", deviceItem.getDeviceVendor());
				contentValues.put("deviceModel", deviceItem.getDeviceModel());
			}
		}

	}
}
