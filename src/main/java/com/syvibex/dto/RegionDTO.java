package com.syvibex.dto;

import android.database.Cursor;

import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;

/**
 * A row of the regions table as the scanner service uses it.
 */
public class RegionDTO {
	public String id;
	public String packageName;
	public Region region;
	/**
	 * Inside/outside state of a monitored region (mode 1); null for a ranged one.
	 */
	public MonitorState monitorState;

	public RegionDTO(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndexOrThrow(IBeaconContract.Regions._ID));
		packageName = cursor.getString(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_PACKAGE_NAME));
		region = IBeaconContract.Regions.from(cursor);
		if (cursor.getInt(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_MODE)) == 1) {
			monitorState = new MonitorState(cursor.getInt(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_IS_INSIDE)) != 0,
					cursor.getLong(cursor.getColumnIndexOrThrow(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME)));
		}
	}

	public static class MonitorState {
		/**
		 * A region not seen for this long after being inside counts as left.
		 */
		public static final long INSIDE_EXPIRATION_MILLIS = 10000L;

		private boolean inside;
		private long lastSeenTime;

		public MonitorState(boolean inside, long lastSeenTime) {
			this.inside = inside;
			this.lastSeenTime = lastSeenTime;
		}

		/**
		 * Records a sighting now.
		 * @return true when the region was outside until now
		 */
		public boolean markInside() {
			lastSeenTime = System.currentTimeMillis();
			if (!inside) {
				inside = true;
				return true;
			}
			return false;
		}

		/**
		 * @return true when the region was inside but not seen for longer than the expiration;
		 *         it is then outside
		 */
		public boolean isNewlyOutside() {
			if (inside && System.currentTimeMillis() - lastSeenTime > INSIDE_EXPIRATION_MILLIS) {
				inside = false;
				return true;
			}
			return false;
		}

		public boolean isInside() {
			return inside;
		}

		public long getLastSeenTime() {
			return lastSeenTime;
		}
	}
}
