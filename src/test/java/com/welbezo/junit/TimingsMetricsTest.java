/*
 * Unit tests for TimingsMetrics, which groups proximity readings per beacon and turns them into
 * dwell seconds. Each test builds a TimingsMetrics for one region identifier and stubs the major,
 * minor and proximity of the beacon mocks. It feeds Timing records in through addTimingForBeacon,
 * then checks either how the timings are grouped or the dwell seconds returned for a start date.
 * The dwell tests all share five readings, taken 13, 10, 7, 5 and 3 seconds before the test's own
 * now, with proximities 3, 2, 1, 2, 3; they differ only in the start date and the proximity asked
 * for. Their expected values fit a rule where each reading lasts until the next reading or until
 * now, and only readings at or after the start date count.
 */
package com.welbezo.junit;

import android.content.Context;

import com.welbezo.service.model.analytics.Timing;
import com.welbezo.service.model.analytics.TimingsMetrics;
import com.syvibex.IBeacon;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class TimingsMetricsTest {

    // Time offsets in milliseconds
    private static final long MT3Sec = 3000L;
    /**
     * Each offset is the number of seconds in its name times 1000; dwell results are asserted in
     * whole seconds, so a 3000 ms gap between readings shows up as 3.
     */
    private static final long MT5Sec = 5000L;
    /**
     * Start offset that falls between the readings at 7 and 5 seconds back, used to cut off
     * everything older than the -5 s reading.
     */
    private static final long MT6Sec = 6000L;
    private static final long MT7Sec = 7000L;
    /**
     * Start offset that falls between the readings at 10 and 7 seconds back.
     */
    private static final long MT8Sec = 8000L;
    private static final long MT10Sec = 10000L;
    private static final long MT13Sec = 13000L;
    /**
     * Start offsets 16, 17 and 18 seconds back are all earlier than the oldest reading at 13
     * seconds, so every reading counts; the three values are interchangeable in that role.
     */
    private static final long MT16Sec = 16000L;
    private static final long MT17Sec = 17000L;
    private static final long MT18Sec = 18000L;

    /**
     * Passed to every TimingsMetrics constructor but never stubbed, so any call made on it gets
     * Mockito's default return values.
     */
    @Mock
    Context mMockContext;
    /**
     * Beacon mock stubbed per test with major 53 and minor 37592; the same pair is used to look
     * its timings up again.
     */
    @Mock
    IBeacon mBeacon53_37592;
    /**
     * Second beacon mock, stubbed with major 105, minor 1803 and proximity 3, and used only in the
     * two-beacon test.
     */
    @Mock
    IBeacon mBeacon105_1803;

    /**
     * One reading for one beacon must give exactly one entry in getBeaconTimings; later tests show
     * the entries are per beacon, not per reading.
     */
    @Test
    public void addOneTimingForABeacon_OneRegionalTiming() {
        // Region identifier shared by every test; none of the counts or durations asserted depend
        // on its value.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        // The Timing takes its proximity from the stubbed beacon, so it carries 2.
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        assertThat(tm.getBeaconTimings().size(), is(1));
    }

    /**
     * A second reading of the same beacon must not add a second entry, so the beacon count stays
     * at 1.
     */
    @Test
    public void addTwoTimingsForABeaconWithSameProximity_OneRegionalTiming() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        // Same beacon, same proximity 2, only a fresh Date.
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        assertEquals(tm.getBeaconTimings().size(), 1);
    }

    /**
     * Looks inside the beacon's own entry: two readings in a row with equal proximity must
     * collapse to a single Timing, so only changes of proximity are stored.
     */
    @Test
    public void addTwoTimingsForABeaconWithSameProximity_OneTimingForBeacon() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        // The entry is fetched by major 53 and minor 37592, read through the same stubs that
        // identified the beacon when it was added.
        assertEquals(tm.getBeaconTimingsForBeacon(mBeacon53_37592.getMajor(), mBeacon53_37592.getMinor()).getTimings().size(), 1);
    }

    /**
     * Counterpart of the previous test: a change from proximity 2 to 1 must be kept as a second
     * Timing in the same entry.
     */
    @Test
    public void addTwoTimingsForABeaconWithDifferentProximity_TwoTimingsForBeacon() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        // Proximity 1 is passed directly, since getProximity on the mock stays stubbed to 2.
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, new Date()));
        assertEquals(tm.getBeaconTimingsForBeacon(mBeacon53_37592.getMajor(), mBeacon53_37592.getMinor()).getTimings().size(), 2);
    }

    /**
     * Three readings over two beacons give two entries: both readings of beacon 53/37592 share
     * one, and beacon 105/1803 adds the other.
     */
    @Test
    public void addTwoTimingsForTwoBeacons_TwoRegionalTimings() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        when(mBeacon105_1803.getMajor()).thenReturn(105);
        when(mBeacon105_1803.getMinor()).thenReturn(1803);
        // This 3 becomes the proximity of the third reading below.
        when(mBeacon105_1803.getProximity()).thenReturn(3);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(mBeacon53_37592.getProximity(), new Date()));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, new Date()));
        tm.addTimingForBeacon(mBeacon105_1803, new Timing(mBeacon105_1803.getProximity(), new Date()));
        assertEquals(tm.getBeaconTimings().size(), 2);
    }

    //computeTotalDwellTimeForBeacon
    @Test
    public void computeTotalDwellTime_StartDateBeforeVisit() {
        // Start 17 seconds back precedes every reading, so all of them count and the visit runs
        // from the oldest reading at -13 s to now: 13 seconds.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        // All readings and the start date are offsets from this single now, which keeps their gaps
        // exact.
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT17Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        // Readings go in oldest first; each proximity differs from the one before it, so all five
        // are kept as separate Timings.
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        // Returns an int, and the expected values show it counts whole seconds.
        int dwellTime = tm.computeTotalDwellTimeForBeacon(mBeacon53_37592, startDate);
        assertEquals(dwellTime, 13);
    }

    @Test
    public void computeTotalDwellTime_StartDateDuringVisit() {
        // Start 8 seconds back falls between the readings at -10 s and -7 s. The expected 7, not
        // 8, shows the earlier readings are dropped rather than clipped to the start: counting
        // begins at the -7 s reading and runs to now.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        // Same value as MT8Sec, written as a literal.
        Date startDate = new Date(now.getTime() - 8000L);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int dwellTime = tm.computeTotalDwellTimeForBeacon(mBeacon53_37592, startDate);
        assertEquals(dwellTime, 7);
    }

    @Test
    public void computeTotalDwellTime_StartDateAfterVisit() {
        // A start date 8 seconds in the future leaves no reading at or after it, so the dwell is
        // 0.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() + 8000L);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int dwellTime = tm.computeTotalDwellTimeForBeacon(mBeacon53_37592, startDate);
        assertEquals(dwellTime, 0);
    }

    //computeFarDwellTime
    @Test
    public void computeFarDwellTime_StartDateBeforeVisit() {
        // Proximity 3 holds in two spans, from -13 s to the change at -10 s (3 s) and from -3 s to
        // now (3 s), which adds up to 6.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT18Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        // The middle argument picks which proximity to sum; this group names 3 far.
        int farDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 3, startDate);
        assertEquals(farDwellTime, 6);
    }

    @Test
    public void computeFarDwellTime_StartDateDuringVisit() {
        // With the start 6 seconds back only the readings at -5 s and -3 s count, and only the -3
        // s one has proximity 3, lasting 3 seconds until now.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT6Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int farDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 3, startDate);
        assertEquals(farDwellTime, 3);
    }

    @Test
    public void computeFarDwellTime_StartDateAfterVisit() {
        // Start 6 seconds in the future: no reading qualifies, so the far dwell is 0.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() + MT6Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int farDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 3, startDate);
        assertEquals(farDwellTime, 0);
    }

    //computeNearDwellTime
    @Test
    public void computeNearDwellTime_StartDateBeforeVisit() {
        // Proximity 2 holds from -10 s to -7 s (3 s) and from -5 s to -3 s (2 s), so 5; the -3 s
        // reading ends the second span, and its own proximity-3 time is not added.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT16Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        // Proximity 2 is the value this group names near.
        int nearDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 2, startDate);
        assertEquals(nearDwellTime, 5);
    }

    @Test
    public void computeNearDwellTime_StartDateDuringVisit() {
        // The start at -8 s drops the -10 s reading, so only the -5 s to -3 s span remains in
        // proximity 2: 2 rather than 5.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT8Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int nearDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 2, startDate);
        assertEquals(nearDwellTime, 2);
    }

    @Test
    public void computeNearDwellTime_StartDateAfterVisit() {
        // Start 8 seconds in the future: nothing counts, 0.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() + MT8Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int nearDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 2, startDate);
        assertEquals(nearDwellTime, 0);
    }

    //computeImmDwellTime
    @Test
    public void computeImmDwellTime_StartDateBeforeVisit() {
        // Proximity 1 appears only in the reading at -7 s and lasts until the change at -5 s,
        // giving 2 seconds.
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT18Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int immDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 1, startDate);
        assertEquals(immDwellTime, 2);
    }

    /**
     * The only proximity 1 reading, at -7 s, is older than the start at -6 s, so it is dropped and
     * the result is 0. That holds even though the beacon was still in proximity 1 at the start
     * date, because older readings are not clipped.
     */
    @Test
    public void computeImmDwellTime_StartDateDuringVisit() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() - MT6Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int immDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 1, startDate);
        assertEquals(immDwellTime, 0);
    }

    /**
     * Start 6 seconds in the future: no reading qualifies, so the immediate dwell is 0.
     */
    @Test
    public void computeImmDwellTime_StartDateAfterVisit() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        when(mBeacon53_37592.getMajor()).thenReturn(53);
        when(mBeacon53_37592.getMinor()).thenReturn(37592);
        when(mBeacon53_37592.getProximity()).thenReturn(2);
        Date now = new Date();
        Date nowMinus13 = new Date(now.getTime() - MT13Sec);
        Date nowMinus10 = new Date(now.getTime() - MT10Sec);
        Date nowMinus7 = new Date(now.getTime() - MT7Sec);
        Date nowMinus5 = new Date(now.getTime() - MT5Sec);
        Date nowMinus3 = new Date(now.getTime() - MT3Sec);
        Date startDate = new Date(now.getTime() + MT6Sec);
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus13));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus10));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(1, nowMinus7));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(2, nowMinus5));
        tm.addTimingForBeacon(mBeacon53_37592, new Timing(3, nowMinus3));
        int immDwellTime = tm.computeDwellTimeForBeaconInProximity(mBeacon53_37592, 1, startDate);
        assertEquals(immDwellTime, 0);
    }

    /**
     * getUuid must return a string equal to the identifier given to the constructor; no beacons or
     * timings are needed for this.
     */
    @Test
    public void testUuid_GetUuid() {
        String UUID = "20CAE8A0-A9CF-11E3-A5E2-0800200C9A66";
        TimingsMetrics tm = new TimingsMetrics(UUID, mMockContext);
        assertEquals(tm.getUuid(), UUID);
    }
}
