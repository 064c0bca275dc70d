/*
 * Names the regions table and its columns, and converts a Region to ContentValues and back from a
 * cursor row, so the provider and its callers agree on one layout. A row holds either iBeacon
 * fields (proximity uuid, major, minor) or Eddystone fields (namespace and instance id). from()
 * picks the kind by whether the namespace column is null.
 */
package com.syvibex.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.syvibex.Region;

/**
 * The scanner's regions table, served at content://&lt;scanner package&gt;.provider/regions.
 */
public final class IBeaconContract {

	private IBeaconContract() {
	}

	/**
	 * One row per region a client package ranges (mode 2) or monitors (mode 1).
	 */
	public static final class Regions implements BaseColumns {
		public static final String TABLE_NAME = "regions";
		public static final String COLUMN_PACKAGE_NAME = "package_name";
		public static final String COLUMN_MODE = "mode";
		public static final String COLUMN_UNIQUE_ID = "unique_id";
		public static final String COLUMN_PROXIMITY_UUID = "proximity_uuid";
		public static final String COLUMN_MAJOR = "major";
		public static final String COLUMN_MINOR = "minor";
		public static final String COLUMN_NAMESPACE_ID = "namespace_id";
		public static final String COLUMN_INSTANCE_ID = "instance_id";
		public static final String COLUMN_IS_INSIDE = "is_inside";
		public static final String COLUMN_LAST_SEEN_TIME = "last_seen_time";

		private Regions() {
		}

		/**
		 * Puts every region field, null or not, so one row shape serves both region kinds.
		 * is_inside and last_seen_time are not set here, so an insert leaves them at their table
		 * defaults.
		 */
		public static ContentValues toContentValues(String packageName, int mode, Region region) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_PACKAGE_NAME, packageName);
			values.put(COLUMN_MODE, mode);
			values.put(COLUMN_UNIQUE_ID, region.getUniqueId());
			values.put(COLUMN_PROXIMITY_UUID, region.getProximityUuid());
			values.put(COLUMN_MAJOR, region.getMajor());
			values.put(COLUMN_MINOR, region.getMinor());
			values.put(COLUMN_NAMESPACE_ID, region.getNamespaceId());
			values.put(COLUMN_INSTANCE_ID, region.getInstanceId());
			return values;
		}

		/**
		 * The region of the cursor's current row: an Eddystone region when it has a namespace.
		 */
		public static Region from(Cursor cursor) {
			// Both Region constructors take the unique id, so it is read before the kind is
			// decided.
			String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UNIQUE_ID));
			String namespaceId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAMESPACE_ID));
			// A non-null namespace alone selects the Eddystone constructor; the iBeacon columns of
			// such a row are ignored.
			if (namespaceId != null) {
				return new Region(uniqueId, namespaceId, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSTANCE_ID)));
			}
			// isNull keeps an absent major or minor as null instead of letting getInt turn it into
			// 0.
			int major = cursor.getColumnIndexOrThrow(COLUMN_MAJOR);
			int minor = cursor.getColumnIndexOrThrow(COLUMN_MINOR);
			return new Region(uniqueId, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROXIMITY_UUID)),
					cursor.isNull(major) ? null : cursor.getInt(major), cursor.isNull(minor) ? null : cursor.getInt(minor));
		}
	}
}
