/*
 * Robolectric test for location handling. One fix is driven and caught as a LocationEventArgs on
 * the event sink, and its UTM easting, northing and box id are checked. Ten more fixes are then
 * driven, each 0.00018 degrees of latitude (about 20 m) further north. The fix's trace is expected
 * to stay null until the tenth of these has arrived.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.*;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    @Test
    public void fixIsDispatchedInUtmAndTracedOnceTenMoreArrived() {
        ActivityController<ACoDriverActivity> controller = Start.launch();
        List<LocationEventArgs> dispatched = new CopyOnWriteArrayList<>();
        // The handler adds only location events; for any other event it returns false.
        IEventHandler handler = e -> e instanceof LocationEventArgs && dispatched.add((LocationEventArgs) e);
        DataExchanger.eventSink.registerEventHandler(handler);
        Start.drive(48.137154, 11.576124, 20, 0, 5, 520);
        // Dispatch is asynchronous, so the test settles up to 20 times until the first fix shows
        // up.
        for (int i = 0; i < 20 && dispatched.isEmpty(); i++) {
            Start.settle(0);
        }
        LocationEventArgs fix = dispatched.get(0);
        // PROJ 9.1: echo "48.137154 11.576124" | cs2cs EPSG:4326 EPSG:32632 gives 691650.367 5334754.247
        assertEquals(691650.367, fix.easting, 1);
        assertEquals(5334754.247, fix.northing, 1);
        // The box id matches zone 32 and the easting and northing truncated to kilometres: 691650
        // gives 691 and 5334754 gives 5334.
        assertEquals("32_691_5334", fix.boxid);

        long fixId = DataExchanger.locationManager.getCurrentGpsFixId();
        for (int i = 1; i <= 10; i++) {
            // The trace is checked before each new fix, so it is null after each of the first nine
            // later fixes.
            assertNull(DataExchanger.locationManager.getTrace(fixId));
            Start.drive(48.137154 + i * 0.00018, 11.576124, 20, 0, 5, 520);
        }
        List<LocationEventArgs> trace = DataExchanger.locationManager.getTrace(fixId);
        assertEquals(11, trace.size());
        // The trace starts with the dispatched event object itself.
        assertSame(fix, trace.get(0));
        DataExchanger.eventSink.unRegisterEventHandler(handler);
        controller.pause().stop().destroy();
    }
}
