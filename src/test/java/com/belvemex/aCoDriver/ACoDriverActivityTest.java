/*
 * Drives the main activity through its lifecycle under Robolectric and checks what it sets up:
 * every manager held in DataExchanger exists after launch, the camera preview stops on pause and
 * comes back on resume, gauges picked in GaugeSelectActivity appear after resume, display dimming
 * reacts to touches and counted brightness requests, and statistics sampling writes its file. Each
 * test stores its ActivityController in the controller field, and tearDown pauses, stops and
 * destroys it. tearDown also clears the static CREATE_STATISTICS flag, so a test that sets it
 * doesn't carry it into later tests.
 */
package com.belvemex.aCoDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DisplayDimManager;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.gauges.GaugeType;
import com.belvemex.aCoDriver.gauges.SpeedGauge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ACoDriverActivityTest {
    private ActivityController<ACoDriverActivity> controller;

    @After
    public void tearDown() {
        // Every test must assign controller before it ends, or this line throws a
        // NullPointerException; pausing a controller that was already paused and resumed, as in
        // selectedGaugesShowAfterResume, is expected here.
        controller.pause().stop().destroy();
        ACoDriverActivity.CREATE_STATISTICS = false;
    }

    @Test
    public void startsEveryManagerAndStopsThemOnPause() {
        controller = Start.launch();
        // Thirteen references are checked in one loop, so a failure shows only that one of them
        // was null, not which.
        for (Object manager : new Object[]{DataExchanger.imageProcessor, DataExchanger.cameraManager, DataExchanger.databaseManager,
                DataExchanger.serverManager, DataExchanger.locationManager, DataExchanger.gaugeManager, DataExchanger.soundManager,
                DataExchanger.markingsView, DataExchanger.speedManager, DataExchanger.trafficManager, DataExchanger.laneManager,
                DataExchanger.displayDimManager, DataExchanger.featureManager}) {
            assertNotNull(manager);
        }
        assertNotNull("the camera previews", ShadowPreviewCamera.previewing);
        // The drive's speed argument, 20, must come out as the speed manager's last speed while
        // the activity runs.
        Start.drive(48.1, 11.5, 20, 0, 5, 500);
        assertEquals(20f, DataExchanger.speedManager.getLastSpeed(), 0);

        controller.pause();
        assertNull("the camera stopped", ShadowPreviewCamera.previewing);
        // While paused, a drive at 10 must leave the last speed at 20, so location input no longer
        // reaches the speed manager.
        Start.drive(48.1, 11.5, 10, 0, 5, 500);
        assertEquals(20f, DataExchanger.speedManager.getLastSpeed(), 0);
        // the camera is busy at the first try when the app comes back
        ShadowPreviewCamera.busy = 1;
        controller.resume();
        // The camera reported busy once, so resume has to get past that first failed try for
        // previewing to be set again.
        assertNotNull("the camera previews again", ShadowPreviewCamera.previewing);
    }

    @Test
    public void selectedGaugesShowAfterResume() {
        controller = Start.launch();
        controller.pause();
        // setup() runs the selection activity to its resumed state, so its check boxes react to
        // clicks while the main activity is paused.
        GaugeSelectActivity select = Robolectric.buildActivity(GaugeSelectActivity.class).setup().get();
        // The lookup relies on the first child of the content view holding one box per GaugeType,
        // in ordinal order.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        boxes.getChildAt(GaugeType.Speed.ordinal()).performClick();
        assertTrue(((CheckBox) boxes.getChildAt(GaugeType.Speed.ordinal())).isChecked());
        // The selection only shows once the main activity resumes: the container then holds
        // exactly one child, a SpeedGauge.
        controller.resume();
        ViewGroup gauges = controller.get().findViewById(R.id.gauge_container);
        assertEquals(1, gauges.getChildCount());
        assertTrue(gauges.getChildAt(0) instanceof SpeedGauge);
    }

    @Test
    public void dimmedDisplayWakesOnTouchAndStaysNormalWhileCountedRequestsHoldIt() {
        // Dimming on and only the Speed gauge displayed, committed before launch, so the activity
        // starts at the dimmed brightness of 0.25.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("displayDim", true)
                .putString(GaugeManager.DISPLAYED_GAUGES, "Speed").commit();
        controller = Start.launch();
        ACoDriverActivity activity = controller.get();
        assertEquals(0.25f, brightness(), 0.001f);

        long now = SystemClock.uptimeMillis();
        // A touch down on the root wakes the display; whatever brightness results is kept as
        // normal for the later checks.
        activity.findViewById(R.id.main_root).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        float normal = brightness();
        assertTrue(normal != 0.25f);

        activity.dialogHelper.ShowOkDialog("t", "m", true, null, R.drawable.symbol_help);
        Start.settle(0);
        // The open dialog and this Normal request make two holds on normal brightness; dismissing
        // the dialog drops only one.
        DataExchanger.displayDimManager.adjustScreenBrightness(DisplayDimManager.DisplayIntensities.Normal);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Start.settle(0);
        assertEquals("one request still holds", normal, brightness(), 0.001f);
        // Dimmed releases the last hold, so the brightness returns to 0.25.
        DataExchanger.displayDimManager.adjustScreenBrightness(DisplayDimManager.DisplayIntensities.Dimmed);
        assertEquals(0.25f, brightness(), 0.001f);

        // a gauge takes its touches for its long press, and wakes the display as well
        DataExchanger.gaugeManager.getGauge(GaugeType.Speed).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(normal, brightness(), 0.001f);
    }

    private float brightness() {
        // The dim manager's level shows in the window's screenBrightness attribute.
        return controller.get().getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void statisticsWriteTheHeaderAndOneLinePerLaterSample() throws Exception {
        // Set before launch so the activity starts statistics sampling.
        ACoDriverActivity.CREATE_STATISTICS = true;
        controller = Start.launch();
        File file = new File(controller.get().getExternalFilesDir(null), "statistics.txt");
        List<String> lines = Files.readAllLines(file.toPath());
        // Polls up to 150 times at 100 ms, about 15 s, for the second line, since sampling runs on
        // its own thread.
        for (int i = 0; i < 150 && lines.size() < 2; i++) {
            Thread.sleep(100);
            lines = Files.readAllLines(file.toPath());
        }
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("[PERFORMANCE] MemTotal (kB)"));
        // A sample line, with its prefix removed, holds 11 comma-separated values.
        assertEquals(11, lines.get(1).replace("[PERFORMANCE_V] ", "").split(",").length);

        // no such process, so its stat file can't be read: that sample is skipped, the sampling goes on
        controller.pause().stop().destroy();
        ShadowProcess.setPid(Integer.MAX_VALUE);
        // The rebuilt controller replaces the destroyed one, so tearDown ends this second
        // activity.
        controller = Robolectric.buildActivity(ACoDriverActivity.class).setup();
        Thread.sleep(500);
        // getAllStackTraces lists only live threads, so a thread named StatisticManager still
        // found after 500 ms means sampling went on past the failed read.
        assertTrue("it samples on", Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("StatisticManager")));
    }
}
