package com.beltenor.base.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the beans that travel as the child XML of an IQ (element, namespace, payload) and
 * across the binder as Parcelables.
 */
public abstract class BaseNetWorkInfoBean implements Parcelable, Cloneable {

	/**
	 * Which network a message goes over; the int value is what clients pass as msgid.
	 */
	public enum NetworkType {
		LANNETWORK(0), INTERNET(1);

		private final int typeValue;

		NetworkType(int typeValue) {
			this.typeValue = typeValue;
		}

		public int getTypeValue() {
			return typeValue;
		}

		/**
		 * @return the type with this value, or null when none has it
		 */
		public static NetworkType getNetWorkType(int value) {
			// This is a linear search. For example, 1 gives INTERNET and 2 gives null, so callers
			// must handle null.
			for (NetworkType t : values()) {
				if (t.typeValue == value) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * Every subclass writes to first in its parcel and reads it first back.
	 */
	protected String to;
	protected String body;
	protected NetworkType networkType;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public abstract String getChildElement();

	public abstract String getNamespace();

	/**
	 * Reads the fields from a parser positioned anywhere before them (callers pass the whole IQ):
	 * each start tag up to the end of the document goes to readItem.
	 */
	public void fromXML(XmlPullParser parser) throws Exception {
		// Starts from the current event, so the start tag the parser stands on is seen too. Tags
		// match regardless of depth, so a same-named tag anywhere later overwrites an earlier
		// value.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// A readItem that calls nextText leaves the parser on the end tag, and the loop's
				// next() moves past it.
				readItem(parser.getName(), parser);
			}
		}
	}

	/** Reads one element of the payload; the parser stands on its start tag. */
	protected void readItem(String tag, XmlPullParser parser) throws Exception {
	}

	/**
	 * @return the inner XML of the child element
	 */
	public abstract String payloadToXML();

	/**
	 * Must read in exactly the order writeToParcel wrote, or fields shift into each other.
	 */
	public abstract void readFromParcel(Parcel source);

	@Override
	public int describeContents() {
		// No file descriptors travel in these parcels.
		return 0;
	}

	/**
	 * Appends {@code <name>value</name>}, value escaped, null written as "".
	 */
	protected void addSingleItem(StringBuilder buf, String name, String value) {
		buf.append('<').append(name).append('>');
		buf.append(StringUtils.escapeForXML(value == null ? "" : value));
		buf.append("</").append(name).append('>');
	}
}
