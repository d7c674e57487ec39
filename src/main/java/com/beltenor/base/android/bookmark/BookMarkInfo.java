/*
 * A plain Parcelable record of one bookmark, with public fields and no checks. A Parcel is read
 * back by position only, so writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.beltenor.base.android.bookmark;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One bookmarked program, as DefaultBookMarImpl stores it and getBatchBookMarkList returns it.
 */
public class BookMarkInfo implements Parcelable {

	public String bookId;
	public String title;
	public String cid;
	public String gid;
	public String filesize;
	public String type;
	public String imgurl;
	public int timestamp;
	public String contentProvider;

	public BookMarkInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order: bookId, title, cid, gid, filesize, type and imgurl as strings, then
		// timestamp as an int, then contentProvider. createFromParcel reads this same sequence, so
		// moving or adding a field on one side only shifts every later value.
		dest.writeString(bookId);
		dest.writeString(title);
		dest.writeString(cid);
		dest.writeString(gid);
		dest.writeString(filesize);
		dest.writeString(type);
		dest.writeString(imgurl);
		dest.writeInt(timestamp);
		dest.writeString(contentProvider);
	}

	public static final Parcelable.Creator<BookMarkInfo> CREATOR = new Parcelable.Creator<BookMarkInfo>() {
		@Override
		public BookMarkInfo createFromParcel(Parcel source) {
			// Built through the empty constructor and filled field by field, so no field has a
			// default beyond what the parcel holds.
			BookMarkInfo info = new BookMarkInfo();
			info.bookId = source.readString();
			info.title = source.readString();
			info.cid = source.readString();
			info.gid = source.readString();
			info.filesize = source.readString();
			info.type = source.readString();
			info.imgurl = source.readString();
			info.timestamp = source.readInt();
			info.contentProvider = source.readString();
			return info;
		}

		@Override
		public BookMarkInfo[] newArray(int size) {
			return new BookMarkInfo[size];
		}
	};
}
