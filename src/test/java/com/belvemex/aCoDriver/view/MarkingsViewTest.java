/*
 * Drives the running app with GPS fixes, sign detections, detector results and taps, then checks
 * the markings view through its content description text, which each test reads as the summary of
 * what the view shows. Each test launches a fresh activity with a speed warn time of 5 and an
 * overspeed warn frequency of "0", and destroys it afterwards. Because the app works on its own
 * threads and the main looper only runs when Start.settle advances it, every check goes through
 * shows, which polls until the text matches.
 */
package com.belvemex.aCoDriver.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.System.Rect;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.LocationManager;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MarkingsViewTest {
    private ActivityController<ACoDriverActivity> controller;

    @Before
    public void launch() {
        // Written before launch, so the values are in place when the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PreferenceKeys.SPEED_WARN_TIME, 5).putString(PreferenceKeys.OVERSPEED_WARN_FREQUENCY, "0").commit();
        controller = Start.launch();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Polls at most 40 times; each settle(0) sleeps 300 ms and runs the main looper's due work
     * without moving its clock. It then asserts with the current text as the failure message and
     * returns that text.
     */
    private static String shows(Predicate<String> expected) {
        for (int i = 0; i < 40 && !expected.test(text()); i++) {
            Start.settle(0);
        }
        assertTrue(text(), expected.test(text()));
        return text();
    }

    private static String text() {
        return DataExchanger.markingsView.getContentDescription().toString();
    }

    private static void sign(int detectionClass, Constraint... constraints) {
        // The detection is placed at the last known position, with the constraints in the order
        // they were given.
        DataExchanger.eventSink.dispatchEvent(new SignDetectionEventArgs(DataExchanger.class, detectionClass, Arrays.asList(constraints), LocationManager.getLastPosition(), 1f));
    }

    private static void drive(float speed) {
        // Speed is in m/s. Each call also hands the camera one frame and moves the main looper's
        // clock on by one fix interval.
        Start.drive(48.137154, 11.576124, speed, 0, 5, 520);
    }

    @Test
    public void speedSignWarnsWhileOverspeedingAndGoesAfterWarnTime() {
        // 20 m/s is 72 km/h, which the text reports as overspeed against the 50 sign.
        drive(20);
        sign(50);
        shows(t -> t.startsWith("50 overspeed 72 km/h "));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // 10 m/s is 36 km/h, under 50, so the warning goes while the sign stays. The last poll
        // waits for the sign itself to go.
        drive(10);
        shows(t -> t.startsWith("50 ") && !t.contains("overspeed"));
        shows(String::isEmpty);
    }

    @Test
    public void secondarySignShowsItsConstraints() {
        // The text shows "6-22", not "TIME:6-22", after the class.
        sign(230, new Constraint("TIME:6-22"), new Constraint("trucks"));
        shows("secondary 230 6-22 trucks"::equals);
    }

    @Test
    public void hazardClassesAreFrom1000To2999() {
        drive(10);
        // 999 lies below the hazard range and shows as secondary. 3000 lies above it and leaves
        // "secondary 0". 1000 shows as hazard 0 and 2999 as hazard 999, which is the class minus
        // 1000.
        sign(999);
        shows("secondary 999"::equals);
        sign(3000);
        shows("secondary 0"::equals);
        sign(1000);
        shows("hazard 0 0 m secondary 0"::equals);
        sign(2999);
        shows("hazard 999 0 m secondary 0"::equals);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void tapOnTheSignTakesItAwayAndATapWithoutBringsItBack() {
        sign(50);
        shows("50"::equals);
        MarkingsView view = DataExchanger.markingsView;
        // The tap falls at the horizontal centre, a tenth of the shorter side down. The first
        // round's tap empties the text and the second's brings "50" back.
        float x = view.getWidth() / 2f, y = Math.min(view.getWidth(), view.getHeight()) / 10f;
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            shows((i == 0 ? "" : "50")::equals);
        }
    }

    @Test
    public void areasBoxesAndCarAreDrawnScaledFromThePreview() {
        // After the camera's 640x480 and the detector's areas for it: the view's own areas
        DataExchanger.eventSink.dispatchEvent(new DetectionEventArgs(this, new float[0], 0, new int[16], new int[]{0, 0, 0, 0, 1, 99}, true, false, true, true));
        shows("car 99 m"::equals);
        // Areas are x, y, width, height in 640x480 preview pixels; for example, 20,48,220,240
        // spans 20..240 by 48..288.
        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.SIGN_DETECTION_AREA_CHANGE, new Rect[]{new Rect(20, 48, 220, 240), new Rect(400, 48, 220, 240)}));
        DataExchanger.eventSink.dispatchEvent(new DetectionEventArgs(this, new float[]{450, 100, 40, 40, 0, 0}, 1, new int[16], new int[]{240, 260, 160, 120, 1, 25}, true, false, true, true));
        shows("car 25 m"::equals);
        MarkingsView view = DataExchanger.markingsView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Two areas, one sign box and one car box.
        assertEquals(4, drawn.getRectPaintHistoryCount());
        // With an 800-pixel-wide view, for example, sx is 800/640 = 1.25, so x = 20 is drawn at
        // 25.
        float sx = view.getWidth() / 640f, sy = view.getHeight() / 480f;
        float[][] expected = {{20, 48, 240, 288}, {400, 48, 620, 288}, {450, 100, 490, 140}, {240, 260, 400, 380}};
        for (int i = 0; i < 4; i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
            assertArrayEquals(new float[]{expected[i][0] * sx, expected[i][1] * sy, expected[i][2] * sx, expected[i][3] * sy},
                    new float[]{rect.left, rect.top, rect.right, rect.bottom}, 0.01f);
        }
        // -1 coordinates with a 0 flag take the car away, and with it all of the text.
        DataExchanger.eventSink.dispatchEvent(new DetectionEventArgs(this, new float[0], 0, new int[16], new int[]{-1, -1, -1, -1, 0, 0}, true, false, true, true));
        shows(String::isEmpty);
    }
}
