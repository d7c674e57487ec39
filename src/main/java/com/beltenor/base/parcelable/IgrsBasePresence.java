package com.beltenor.base.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A presence as it crosses the binder; WriterThread turns it into a Smack Presence.
 * type and mode hold the names of Presence.Type ("available", "unavailable", "subscribe",
 * "subscribed", ...) and Presence.Mode ("chat", "away", ...).
 */
public class IgrsBasePresence implements Parcelable {

	public String to;
	public String from;
	public String type;
	public String status;
	public String mode;
	/**
	 * A priority that is never set parcels as 0.
	 */
	public int priority;

	public IgrsBasePresence() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is to, from, type, status, mode, priority. createFromParcel must read the same
		// sequence.
		dest.writeString(to);
		dest.writeString(from);
		dest.writeString(type);
		dest.writeString(status);
		dest.writeString(mode);
		dest.writeInt(priority);
	}

	public static final Parcelable.Creator<IgrsBasePresence> CREATOR = new Parcelable.Creator<IgrsBasePresence>() {
		@Override
		public IgrsBasePresence createFromParcel(Parcel source) {
			// type and mode arrive as names and are not checked here, so an unknown name passes
			// through unchanged.
			IgrsBasePresence p = new IgrsBasePresence();
			p.to = source.readString();
			p.from = source.readString();
			p.type = source.readString();
			p.status = source.readString();
			p.mode = source.readString();
			p.priority = source.readInt();
			return p;
		}

		@Override
		public IgrsBasePresence[] newArray(int size) {
			return new IgrsBasePresence[size];
		}
	};
}
