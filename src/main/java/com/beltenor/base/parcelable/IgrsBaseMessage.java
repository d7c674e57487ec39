package com.beltenor.base.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message as it crosses the binder. Incoming: type is the Smack Message.Type ordinal
 * (normal 0, chat 1, groupchat 2, headline 3, error 4). Outgoing: 0 sends body as chat,
 * 4 sends body inside the extension (elements, namespace).
 */
public class IgrsBaseMessage implements Parcelable {

	public String from;
	public String to;
	public String body;
	public int type;
	public String elements;
	public String namespace;

	public IgrsBaseMessage() {
	}

	/**
	 * elements and namespace stay null here, and they matter only for outgoing type 4.
	 */
	public IgrsBaseMessage(String from, String to, String body, int type) {
		this.from = from;
		this.to = to;
		this.body = body;
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(body);
		// The order is from, to, body, type, elements, namespace. createFromParcel reads the same
		// sequence, so a new field needs both ends.
		dest.writeInt(type);
		dest.writeString(elements);
		dest.writeString(namespace);
	}

	public static final Parcelable.Creator<IgrsBaseMessage> CREATOR = new Parcelable.Creator<IgrsBaseMessage>() {
		@Override
		public IgrsBaseMessage createFromParcel(Parcel source) {
			// The fields are filled in the same order writeToParcel wrote them.
			IgrsBaseMessage m = new IgrsBaseMessage();
			m.from = source.readString();
			m.to = source.readString();
			m.body = source.readString();
			m.type = source.readInt();
			m.elements = source.readString();
			m.namespace = source.readString();
			return m;
		}

		@Override
		public IgrsBaseMessage[] newArray(int size) {
			return new IgrsBaseMessage[size];
		}
	};
}
