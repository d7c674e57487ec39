/*
 * Carries one IQ's addresses, type code, child name and namespace, inner XML, routing token and
 * packet ID between processes as a Parcelable. writeToParcel and CREATOR.createFromParcel move the
 * eight fields in one fixed order, so the two must always change together. The six-argument
 * constructor fills everything except token and packetID, which callers set directly afterwards.
 */
package com.beltenor.base.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An IQ as it crosses the binder. type follows IQ.Type: 0 get, 1 set, 2 result, 3 error.
 * payload is the inner XML of the child element.
 */
public class IgrsBaseQuery implements Parcelable {

	public String from;
	public String to;
	public int type;
	public String namespace;
	public String element;
	public String payload;
	/** "remote" forces the XMPP path, "1" skips the local interceptors. */
	public String token;
	public String packetID;

	public IgrsBaseQuery() {
	}

	public IgrsBaseQuery(String from, String to, int type, String namespace, String element,
			String payload) {
		this.from = from;
		this.to = to;
		this.type = type;
		this.namespace = namespace;
		this.element = element;
		this.payload = payload;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the parcel layout: from, to, type, namespace, element, payload,
		// token, packetID. A field added here must be read at the same position in
		// createFromParcel.
		dest.writeString(from);
		dest.writeString(to);
		dest.writeInt(type);
		dest.writeString(namespace);
		dest.writeString(element);
		dest.writeString(payload);
		dest.writeString(token);
		dest.writeString(packetID);
	}

	public static final Parcelable.Creator<IgrsBaseQuery> CREATOR = new Parcelable.Creator<IgrsBaseQuery>() {
		@Override
		public IgrsBaseQuery createFromParcel(Parcel source) {
			// Starts from the empty constructor and then reads each field in write order, so token
			// and packetID are restored too.
			IgrsBaseQuery q = new IgrsBaseQuery();
			q.from = source.readString();
			q.to = source.readString();
			q.type = source.readInt();
			q.namespace = source.readString();
			q.element = source.readString();
			q.payload = source.readString();
			q.token = source.readString();
			q.packetID = source.readString();
			return q;
		}

		@Override
		public IgrsBaseQuery[] newArray(int size) {
			return new IgrsBaseQuery[size];
		}
	};
}
