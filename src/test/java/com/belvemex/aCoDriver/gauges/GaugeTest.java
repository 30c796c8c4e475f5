/*
 * Robolectric tests for the gauges. The DISPLAYED_GAUGES preference lists gauge names separated by
 * "#"; at launch it decides which gauges appear in the container and in what order, and `stop()`
 * writes the list back. Values from fixes and events reach the gauges through the event thread, so
 * `await` polls each gauge's content description while advancing the main looper. A long click
 * opens a settings dialog whose changes take effect at once and are undone on cancel. A gauge that
 * is removed and added again keeps its look.
 */
package com.belvemex.aCoDriver.gauges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.event.ChallengeEventArgs;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.TargetFPSEventArgs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {
    private ActivityController<ACoDriverActivity> controller;

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private GaugeManager launch(String gauges) {
        preferences().edit().putString(GaugeManager.DISPLAYED_GAUGES, gauges).commit();
        controller = Start.launch();
        return DataExchanger.gaugeManager;
    }

    private static void idle(int ms) {
        // Advances the paused main looper's clock by `ms` and runs the tasks that fall due; this
        // is how the tests move time forward for the gauges.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the gauge to show the texts (the event thread hands them over). */
    private static void await(Gauge gauge, String texts) throws InterruptedException {
        // This polls up to 50 times, each round sleeping 100 ms for the event thread and idling
        // 300 ms on the main looper.
        for (int i = 0; i < 50 && !texts.equals(gauge.getContentDescription()); i++) {
            Thread.sleep(100);
            idle(300);
        }
        assertEquals(texts, gauge.getContentDescription());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void displayedGaugesShowTheirValuesAndAreWrittenBack() throws Exception {
        GaugeManager manager = launch("Speed#Altitude");
        ViewGroup container = controller.get().findViewById(R.id.gauge_container);
        // "Speed#Altitude" gives two children, in the listed order.
        assertEquals(2, container.getChildCount());
        assertSame(manager.getGauge(GaugeType.Speed), container.getChildAt(0));
        assertSame(manager.getGauge(GaugeType.Altitude), container.getChildAt(1));
        Start.drive(48.1, 11.5, 10, 0, 5, 520);
        // 10 m/s is shown as 36 km/h; the fix's altitude of 520 shows as 520m.
        await(manager.getGauge(GaugeType.Speed), "km/h 36");
        await(manager.getGauge(GaugeType.Altitude), "Altitude 520m");
        assertTrue(container.getChildAt(0).getHeight() > 0);
        // The preference is removed first, so the value read back can only come from
        // `manager.stop()` writing it.
        preferences().edit().remove(GaugeManager.DISPLAYED_GAUGES).commit();
        manager.stop();
        assertEquals("Speed#Altitude", preferences().getString(GaugeManager.DISPLAYED_GAUGES, null));
    }

    @Test
    public void eventsReachTheirGauges() throws Exception {
        GaugeManager manager = launch("FPS#BatteryTemperature#TargetFPS#Score");
        DataExchanger.eventSink.dispatchEvent(new TargetFPSEventArgs(this, 12));
        DataExchanger.eventSink.dispatchEvent(new ChallengeEventArgs(this, 10));
        DataExchanger.eventSink.dispatchEvent(new ChallengeEventArgs(this, 5));
        // The battery temperature extra of 347 is shown as 34°C.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 347));
        await(manager.getGauge(GaugeType.TargetFPS), "TFPS 12");
        await(manager.getGauge(GaugeType.BatteryTemperature), "Battery 34°C");
        await(manager.getGauge(GaugeType.Score), "Score 15"); // back to back, both count

        // The rate is taken over the last 20 intervals: 19 of 100 ms and one of 300 ms give 9.1.
        Gauge fps = manager.getGauge(GaugeType.FPS);
        // 21 events 100 ms apart, then one more after 300 ms, since 100 + 200 ms is idled before
        // it. Of the 21 intervals, the last 20 span 19 × 100 + 300 = 2200 ms, and 20 / 2.2 s gives
        // 9.09, shown as 9.1.
        DetectionEventArgs detection = new DetectionEventArgs(this, null, 0, null, new int[4], true, false, false, false);
        for (int i = 0; i < 21; i++) {
            fps.onEvent(detection);
            idle(100);
        }
        idle(200);
        fps.onEvent(detection);
        await(fps, "FPS 9.1");
    }

    @Test
    public void settingsDialogAppliesAtOnceAndCancelRestores() {
        Gauge gauge = launch("Speed").getGauge(GaugeType.Speed);
        int height = gauge.getHeight();
        assertTrue(gauge.performLongClick());
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Spinner) settings.findViewById(R.id.gauge_size_spinner)).setSelection(Gauge.TextSize.Large.ordinal());
        settings.findViewById(R.id.gauge_settings_checkbox_gradient).performClick();
        idle(0);
        assertEquals(Gauge.TextSize.Large, gauge.GetTextSize());
        assertTrue(gauge.getHeight() > height);
        assertFalse(gauge.GetHasGradient());

        settings.findViewById(R.id.gauge_settings_button_text_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) shadowOf(picker).getView()).getChildAt(4)).setProgress(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Color.CYAN, gauge.GetTextColor());

        // Cancel restores every setting: white text, Medium size, the original height and the
        // gradient.
        settings.findViewById(R.id.gauge_settings_button_cancel).performClick();
        idle(0);
        assertEquals(Color.WHITE, gauge.GetTextColor());
        assertEquals(Gauge.TextSize.Medium, gauge.GetTextSize());
        assertEquals(height, gauge.getHeight());
        assertTrue(gauge.GetHasGradient());
    }

    @Test
    public void lookSurvivesRemoveAndAdd() {
        GaugeManager manager = launch("Location");
        Gauge gauge = manager.getGauge(GaugeType.Location);
        gauge.SetTextSize(Gauge.TextSize.Small);
        gauge.SetTextColor(Color.RED);
        gauge.SetBackgroundColor(Color.BLUE);
        gauge.SetHasGradient(false);
        // Removing and adding the gauge creates a new object, which is expected to take over the
        // size, colours and gradient of the removed one.
        manager.removeGauge(GaugeType.Location);
        manager.addGauge(GaugeType.Location);
        Gauge again = manager.getGauge(GaugeType.Location);
        assertNotSame(gauge, again);
        assertEquals(Gauge.TextSize.Small, again.GetTextSize());
        assertEquals(Color.RED, again.GetTextColor());
        assertEquals(Color.BLUE, again.GetBackgroundColor());
        assertFalse(again.GetHasGradient());
    }
}
