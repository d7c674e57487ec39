package com.beltenor.base.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores chat messages (ConstPart.MessageItems.CONTENT_URI) in the SQLite table "messages".
 */
public class MessageProvider extends ContentProvider {

	private static final String TABLE = "messages";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade, so raising the version keeps the old table unchanged.
		helper = new SQLiteOpenHelper(getContext(), "messages.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// AUTOINCREMENT never reuses the _id of a removed row.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " sender TEXT, recipient TEXT, subject TEXT, body TEXT,"
						+ " date_sent INTEGER, read INTEGER, type TEXT, status TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri is ignored; every insert goes to the messages table, and -1 (failure) returns
		// null.
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		if (id < 0)
			return null;
		Uri row = ContentUris.withAppendedId(ConstPart.MessageItems.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same directory type.
		return "vnd.android.cursor.dir/vnd.beltenor.message";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Rows are never deleted or changed through this provider.
		throw new UnsupportedOperationException("messages are only added");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("messages are only added");
	}
}
