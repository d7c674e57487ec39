package com.beltenor.base.util;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants shared by the base stack.
 */
public class ConstPart {

	/** The chat message store, served by MessageProvider. */
	public static final class MessageItems implements BaseColumns {

		/**
		 * MessageProvider appends new row ids to this URI in its change notifications.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.beltenor.base.messages/messages");
	}
}
