/*
 * Plain stand-in for the MediaStore provider (authority "media"), written for this project for the
 * Robolectric host, whose own fake media provider gives wrong rows. Tables images, audio and video
 * (_id, _display_name, _data, _size) are refilled on each query from the real files under the
 * sharing directory ("shareDirectory" in prefs "setting_infos"; hidden files left out), sorted by
 * the same extension mapping as IgrsTypeHelper.getFileTypeByFile. Registered by the host with
 * Robolectric.setupContentProvider(MediaStandIn.class, "media").
 */
package com.beltenor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.beltenor.base.android.util.IgrsType;
import com.beltenor.base.android.util.IgrsTypeHelper;

import java.io.File;
import java.util.Arrays;

public class MediaStandIn extends ContentProvider {

	private static final String[] TABLES = {"images", "audio", "video"};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _data TEXT, _size INTEGER)");
		}
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		for (String table : TABLES) {
			db.delete(table, null, null);
		}
		String root = getContext().getSharedPreferences("setting_infos", Context.MODE_PRIVATE)
				.getString("shareDirectory", "");
		if (root.length() > 0) {
			fill(new File(root));
		}
		// content://media/external/<table>/media
		return db.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
	}

	private void fill(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isHidden()) {
				continue;
			}
			if (file.isDirectory()) {
				fill(file);
				continue;
			}
			IgrsType.FileType type = IgrsTypeHelper.getFileTypeByFile(file);
			String table = type == IgrsType.FileType.pic ? "images"
					: type == IgrsType.FileType.music ? "audio"
					: type == IgrsType.FileType.video ? "video" : null;
			if (table != null) {
				ContentValues values = new ContentValues();
				values.put("_display_name", file.getName());
				values.put("_data", file.getPath());
				values.put("_size", file.length());
				db.insert(table, null, values);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * insert, delete and update change nothing in this stub, unlike the MediaStore provider, which
	 * adds or removes rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
