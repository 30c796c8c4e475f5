/*
 * Robolectric tests for how optical detections, known database signs and a manual entry are merged
 * into consolidated results with a sign status. Each test first drives one fix, so `known` can
 * place database signs relative to `LocationManager.getLastPosition()`. It then adds detection
 * images and known signs. Finally it reads `DataExchanger.GetDetectionResults()`, either directly
 * or through `results()`, which indexes the results by type and status. A merged result counts as
 * BOTH; an unmatched one keeps OPTICAL or DATABASE.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.*;

import android.location.Location;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DetectionResultsTest {
    private ActivityController<ACoDriverActivity> controller;

    @Before
    public void launch() {
        // The preferences are committed before `Start.launch()`, so the activity starts with
        // server connection and server detection already off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PreferenceKeys.DO_SERVER_CONNECTION, false).putBoolean(PreferenceKeys.DO_SERVER_DETECTION, false).commit();
        controller = Start.launch();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private static void drive(float bearing, float accuracy) {
        // Every fix uses the same position at speed 0 and altitude 520; only bearing and accuracy
        // vary between calls.
        Start.drive(48.137154, 11.576124, 0, bearing, accuracy, 520);
    }

    /** A known sign metres ahead (north) of the last fix. */
    private static DatabaseDetectionResult known(int typeId, float bearing, float metres, float accuracy) {
        LocationEventArgs fix = LocationManager.getLastPosition();
        Location location = new Location("database");
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        // The sign is placed `metres` further north than the last fix and in the same box; for
        // example, `metres` 30 turns a northing N into N + 30.
        DatabaseDetectionResult result = new DatabaseDetectionResult(UUID.randomUUID(), typeId, location, fix.easting, fix.northing + metres, fix.boxid);
        DataExchanger.AddDatabaseDetectionResult(result);
        return result;
    }

    /** After the quiet time and ten more fixes, so that every optical result has its trace. */
    private static Map<String, ConsolidatedDetectionResult> results() {
        // The 6000 ms settle comes first; the ten northbound fixes with accuracy 5 follow it.
        Start.settle(6000);
        for (int i = 0; i < 10; i++) {
            drive(0, 5);
        }
        Map<String, ConsolidatedDetectionResult> byTypeAndStatus = new TreeMap<>();
        for (ConsolidatedDetectionResult result : DataExchanger.GetDetectionResults()) {
            // The key joins type and status, such as "50 BOTH". The TreeMap sorts keys as strings,
            // and a later result with the same key replaces an earlier one.
            byTypeAndStatus.put(result.typeId + " " + result.signStatus, result);
        }
        return byTypeAndStatus;
    }

    @Test
    public void opticalAndDatabaseOfOneSignComeBackAsBothBesideDatabaseAndManual() {
        drive(0, 5);
        LocationEventArgs fix = LocationManager.getLastPosition();
        DataExchanger.AddDetectionImage(new byte[]{1}, 50, 0, null);
        // A type-50 sign 30 m ahead with bearing 0 matches the optical type-50 image, so the two
        // are expected to merge into "50 BOTH".
        DatabaseDetectionResult same = known(50, 0, 30, 20);
        // A type-70 sign 500 m ahead stays unmatched and is expected as "70 DATABASE".
        known(70, 0, 500, 5);
        // After this PREFERENCE_CHANGED event for WARNING, the untraced list is expected to also
        // hold a MANUAL result of type 2000.
        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.PREFERENCE_CHANGED, PreferenceKeys.WARNING));
        Start.settle(6000);
        List<ConsolidatedDetectionResult> untraced = DataExchanger.GetDetectionResults();
        // Before the extra fixes, only the DATABASE and MANUAL results come back; the merged
        // optical result appears only in `results()`.
        assertEquals(2, untraced.size());

        ConsolidatedDetectionResult both = results().get("50 BOTH");
        assertEquals(same.signId, both.signId);
        // The merged result keeps the optical fix's northing, not the database sign's northing +
        // 30.
        assertEquals(fix.northing, both.northing, 0);
        // Eleven entries: the detection's own fix plus the ten driven in `results()`.
        assertEquals(11, both.loationTrace.size());
        assertEquals("[2000 MANUAL, 70 DATABASE]", untraced.stream().map(r -> r.typeId + " " + r.signStatus).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void sameSignNeedsTheRadiusTheTypeAndABearingWithin60DegreesAcross360() {
        drive(350, 10);
        for (int type = 50; type <= 80; type += 10) {
            DataExchanger.AddDetectionImage(new byte[]{1}, type, 0, null);
        }
        // The fix bearing is 350 and this sign's bearing is 10, which is 20 degrees apart across
        // 360, so type 50 merges.
        known(50, 10, 45, 10);
        // At 55 m with accuracy 10, type 60 stays split into DATABASE and OPTICAL.
        known(60, 350, 55, 10);
        // This differs from type 60 only in accuracy 50, and type 70 merges, so the matching
        // radius grows with the sign's accuracy.
        known(70, 350, 55, 50);
        // Bearing 170 against 350 is 180 degrees apart, so type 80 stays split even at 0 m.
        known(80, 170, 0, 10);
        assertEquals("[50 BOTH, 60 DATABASE, 60 OPTICAL, 70 BOTH, 80 DATABASE, 80 OPTICAL]", results().keySet().toString());
    }
}
