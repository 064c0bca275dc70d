/*
 * Exposes one SQLite table through the ContentProvider API. Every query, insert, delete and update
 * goes to the regions table whatever the Uri, and the caller's selection and arguments are passed
 * straight through. SQLiteOpenHelper opens the database file on first use and creates the schema
 * once, at version 1.
 */
package com.syvibex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.syvibex.provider.IBeaconContract.Regions;

/**
 * Stores the scanner's regions (content://&lt;package&gt;.provider/regions) in SQLite.
 */
public class IBeaconProvider extends ContentProvider {

	private DatabaseHelper mDatabaseHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database itself is opened by the first getReadableDatabase
		// or getWritableDatabase call.
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDatabaseHelper.getReadableDatabase().query(Regions.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabaseHelper.getWritableDatabase().insert(Regions.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, reported here as a null Uri; otherwise the
		// new row id is appended to the Uri the caller used.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDatabaseHelper.getWritableDatabase().delete(Regions.TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDatabaseHelper.getWritableDatabase().update(Regions.TABLE_NAME, values, selection, selectionArgs);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "ibeacon_regions.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id autoincrements. is_inside and last_seen_time default to 0, so rows inserted from
			// Region values alone start outside with no sighting time.
			db.execSQL("CREATE TABLE " + Regions.TABLE_NAME + " ("
					+ Regions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Regions.COLUMN_PACKAGE_NAME + " TEXT NOT NULL, "
					+ Regions.COLUMN_MODE + " INTEGER NOT NULL, "
					+ Regions.COLUMN_UNIQUE_ID + " TEXT NOT NULL, "
					+ Regions.COLUMN_PROXIMITY_UUID + " TEXT, "
					+ Regions.COLUMN_MAJOR + " INTEGER, "
					+ Regions.COLUMN_MINOR + " INTEGER, "
					+ Regions.COLUMN_NAMESPACE_ID + " TEXT, "
					+ Regions.COLUMN_INSTANCE_ID + " TEXT, "
					+ Regions.COLUMN_IS_INSIDE + " INTEGER NOT NULL DEFAULT 0, "
					+ Regions.COLUMN_LAST_SEEN_TIME + " INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
