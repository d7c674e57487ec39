package com.beltenor.base.protocol;

import android.os.Message;

import com.beltenor.base.parcelable.IgrsBaseQuery;

/**
 * Handles a client's query locally instead of sending it over XMPP.
 */
public interface PacketIQInterceptor {

	/**
	 * iq is in its binder form, so its type uses the 0 to 3 codes of IgrsBaseQuery.
	 */
	void interceptPacket(IgrsBaseQuery iq, Message msg);
}
