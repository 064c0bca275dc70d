package com.welbezo.service.model.analytics;

import android.content.Context;

import com.welbezo.service.logs.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * A class to hold the analytics information of all beacons.
 *
 */

public class TimingsMetrics implements Serializable {

	/**
	 * Fixed so .visit files written by saveData stay readable. Changing it makes loadData fail on
	 * older files, and it then deletes them.
	 */
	private static final long serialVersionUID = 42L;

	// Store the data as follows.
	// Group it in batches by the beacon's UUID
	// For each UUID, group by minor & major
	// For each minor & major, store timings for proximity changes.

	private String id;
	private String uuid;

	public ArrayList<BeaconTimings> timings;

	/**
	 * Transient fields are not written to the file, so an instance returned by loadData has a null
	 * context and file name.
	 */
	private transient Context mContext;

	private transient final static String FILE_EXTENSION = ".visit";
	private transient String filenameWithExtension;

	public final transient static int PROXIMITY_UNKNOWN = 0;
	public final transient static int PROXIMITY_IMMEDIATE = 1;
	public final transient static int PROXIMITY_NEAR = 2;
	public final transient static int PROXIMITY_FAR = 3;

	public TimingsMetrics(String pUuid, Context context) {

		mContext = context;

		timings = new ArrayList<BeaconTimings>();
		uuid = pUuid;
		// The id is also the file name in saveData, so each new instance writes its own file.
		id = UUID.randomUUID().toString();

		Log.v("Analytics", "Timings metrics initialized for region " + uuid + " with identifier " + id);

	}

	/**
	 * For an iBeacon, determine if it's minor & major have been previously seen by the region. If they have,
	 * then add a new timing event. If this minor / major have not been seen before, add a timing object for that
	 * beacon, then add a timing event.

	 */
	public void addTimingForBeacon(com.syvibex.Beacon beacon, Timing timing) {
		try {
			// Other beacon types are dropped without a log entry.
			if (beacon instanceof com.syvibex.IBeacon) {
				// Lets create the necessary datastructure to hold all of the timing events.
				com.syvibex.IBeacon iBeacon = (com.syvibex.IBeacon) beacon;

				boolean timingForBeaconFound = false;

				for (BeaconTimings beaconTiming : timings) {
					// Check if major / minor were previously registered in the timings list. If so,
					// then check if the previous timing event was the same as this new one. It not, then
					// add the event.
					if (beaconTiming.getMajor() == iBeacon.getMajor() && beaconTiming.getMinor() == iBeacon.getMinor()) {
						// Entries created below always get one timing at once, so the list is not
						// empty here.
						Timing lastTiming = beaconTiming.getTimings().get(beaconTiming.getTimings().size() - 1);
						// Only proximity changes are stored, so each timing marks the start of a
						// stretch. NEAR at 0 s, NEAR at 5 s and FAR at 10 s leave NEAR@0 and
						// FAR@10.
						if (lastTiming.getProximity() != timing.getProximity()) {
							beaconTiming.getTimings().add(timing);
						}
						timingForBeaconFound = true;
					}
				}

				// If we did not find prior arraylists that accurately describe this beacon, then
				// create a new timing set and add this new timing.
				if (!timingForBeaconFound) {
					BeaconTimings newBeaconTiming = new BeaconTimings(iBeacon.getMajor(), iBeacon.getMinor(), this.getUuid());
					timings.add(newBeaconTiming);
					newBeaconTiming.getTimings().add(timing);
				}
			}

		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}

	/**
	 * Return the beacon timings for the given major and minor, or null if there are none.
	 *
 	 */
	public BeaconTimings getBeaconTimingsForBeacon(int major, int minor) {
		try {
			for (BeaconTimings beaconTiming : timings) {
				if (beaconTiming.getMajor() == major && beaconTiming.getMinor() == minor) {
					return beaconTiming;
				}
			}
		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}

		return null;

	}

	/**
	 * Return the beacon timings
	 *
 	 */
	public ArrayList<BeaconTimings> getBeaconTimings() {
		return timings;
	}

	/**
	 * Compute how long a user has seen this beacon, in seconds.
	 */
	public int computeTotalDwellTimeForBeacon(com.syvibex.IBeacon beacon, Date sinceDate) {

		long dwellTime = 0;

		try {

			for (BeaconTimings beaconTiming : timings) {
				if (beaconTiming.getMajor() == beacon.getMajor() &&
						beaconTiming.getMinor() == beacon.getMinor()) {
					ArrayList<Timing> timings = beaconTiming.getTimings();
					// Each timing is credited with the time until the next timing, under the
					// earlier timing's proximity. For NEAR at 0 s, FAR at 30 s and UNKNOWN at 50
					// s, this loop adds 30 s + 20 s = 50 s.
					for (int t = 1; t < timings.size(); t++) {
						Timing tCur = timings.get(t);
						Timing tPrev = timings.get(t - 1);

						// Only compute for events after sinceDate
						boolean compute = false;
						if (sinceDate == null) {
							compute = true;
						} else if (tPrev.getDate().compareTo(sinceDate) > 0){
							compute = true;
						}

						if (compute && tPrev.getProximity() != PROXIMITY_UNKNOWN) {
							dwellTime = dwellTime + (tCur.getDate().getTime() - tPrev.getDate().getTime());
						}
					}
					// Last event will not be totalled because it doesn't have a previous event. The previous event can only
					// be blind. Lets total dwell time between last event and now as long as it isn't it's blind event.
					// computing a timing event's dwelltime is determined by the subsequent proximity event.

					Timing tLast = timings.get(timings.size()-1);

					// Only compute for events after sinceDate
					boolean compute = false;
					if (sinceDate == null) {
						compute = true;
					} else if (tLast.getDate().compareTo(sinceDate) > 0){
						compute = true;
					}
					// The last stretch is still open, so it is counted up to the current clock and
					// the result grows between calls.
					if (compute && tLast.getProximity() != PROXIMITY_UNKNOWN) {
						Date d2 = new Date();
						dwellTime = dwellTime + (d2.getTime() - tLast.getDate().getTime());
					}

				}
			}

		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
			// Any failure discards the partial sum and reports 0.
			dwellTime = 0;
		}

		// Milliseconds are truncated to whole seconds, so 59999 ms gives 59.
		return (int) (dwellTime / 1000);
	}

	/**
	 * Compute how long a user has seen beacons carrying this tag, in seconds.
	 */
	public int computeTotalDwellTimeForTag(int tagId) {

		long dwellTime = 0;

		try {

			for (BeaconTimings beaconTiming : timings) {

				// Beacons with no tags are skipped. This total has no sinceDate filter and adds
				// nothing for the open last stretch.
				if (beaconTiming.getTags() != null && beaconTiming.getTags().contains(tagId)) {
					ArrayList<Timing> timings = beaconTiming.getTimings();
					for (int t = 1; t < timings.size(); t++) {
						Timing tCur = timings.get(t);
						Timing tPrev = timings.get(t - 1);

						if (tPrev.getProximity() != PROXIMITY_UNKNOWN) {
							dwellTime = dwellTime + (tCur.getDate().getTime() - tPrev.getDate().getTime());
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
			dwellTime = 0;
		}

		return (int) (dwellTime / 1000);
	}

	/**
	 * Compute how long a user has seen this beacon with an option to only include beacons within a certain proximity setting.
	 */
	public int computeDwellTimeForBeaconInProximity(com.syvibex.IBeacon beacon, int proximity, Date sinceDate) {

		long dwellTime = 0;

		try {

			for (BeaconTimings beaconTiming : timings) {
				if (beaconTiming.getMajor() == beacon.getMajor() &&
						beaconTiming.getMinor() == beacon.getMinor()) {
					ArrayList<Timing> timings = beaconTiming.getTimings();
					for (int t = 1; t < timings.size(); t++) {
						Timing tCur = timings.get(t);
						Timing tPrev = timings.get(t - 1);

						// Only compute for events after sinceDate
						boolean compute = false;
						if (sinceDate == null) {
							compute = true;
						} else if (tPrev.getDate().compareTo(sinceDate) > 0){
							compute = true;
						}

						// This matches one proximity code exactly. Passing PROXIMITY_UNKNOWN
						// totals the stretches the other methods leave out.
						if (compute && tPrev.getProximity() == proximity) {
							dwellTime = dwellTime + (tCur.getDate().getTime() - tPrev.getDate().getTime());
						}
					}
					// Last event will not be totalled because it doesn't have a previous event. The previous event can only
					// be blind. Lets total dwell time between last event and now as long as it isn't it's blind event.
					// computing a timing event's dwelltime is determined by the subsequent proximity event.

					Timing tLast = timings.get(timings.size()-1);
					// Only compute for events after sinceDate
					boolean compute = false;
					if (sinceDate == null) {
						compute = true;
					} else if (tLast.getDate().compareTo(sinceDate) > 0){
						compute = true;
					}
					if (compute && tLast.getProximity() == proximity) {
						Date d2 = new Date();
						dwellTime = dwellTime + (d2.getTime() - tLast.getDate().getTime());
					}

				}
			}

		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
			dwellTime = 0;
		}

		return (int) (dwellTime / 1000);
	}

	/**
	 * Fetch this.id
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	// Saving vists to phone internal memory.
	public String saveData(Context context) {
		String returnVal;
		try {
			// Serialize
			String filename = id + FILE_EXTENSION;
			// MODE_PRIVATE replaces any existing file of the same name.
			FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				ObjectOutput out = new ObjectOutputStream(fout);
				// Every BeaconTimings and Timing in the list must be Serializable, or this throws and
				// "error" is returned.
				out.writeObject(this);
				out.flush();
			} finally {
				fout.close();
			}

			returnVal = id;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage(), e);
			// Callers can tell failure from success only by this literal string.
			returnVal = "error";
		}
		return returnVal;
	}


	/**
	 * Any failure deletes the file and returns null, so a bad file is never read twice.
	 */
	public static TimingsMetrics loadData(String outputFile, Context context) {
		try {
			FileInputStream fis = context.openFileInput(outputFile);
			try {
				ObjectInput in = new ObjectInputStream(fis);
				TimingsMetrics t = (TimingsMetrics) in.readObject();
				in.close();

				Log.v("Analytics", "Success. Loaded analytics data from file " + outputFile);

				return t;
			} finally {
				// Also closed when reading fails, before the file is deleted below.
				fis.close();
			}
		} catch (EOFException e) {
			deleteVisitFile(outputFile, context);
			Log.e("Exception", "Failed. Analytics load from file " + outputFile + " failed. It will be deleted.", e);
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			deleteVisitFile(outputFile, context);
			Log.e("Exception", "Failed. Analytics load from file " + outputFile + " failed. It will be deleted.", e);
		} catch (Exception e) {
			deleteVisitFile(outputFile, context);
			Log.e("Exception", "Failed. Analytics load from file " + outputFile + " failed. It will be deleted.", e);
			e.printStackTrace();
		}

		return null;
	}

	private static boolean deleteVisitFile(String filenameWithExtension, Context context) {
		return context.deleteFile(filenameWithExtension);
	}

	public String getUuid() {
		return uuid;
	}
}
