/*
 * Presses the main screen's status bar buttons with real touch events and checks their effects: a
 * short press on the sign button only shows a hint while a long one flips its preference, a short
 * press on the audio button switches audio mode, a long press on settings offers preferences or
 * gauge selection, and a long press on the warning button records a manual hazard. setUp launches
 * the activity and registers a handler that collects the value of each PREFERENCE_CHANGED system
 * event into changed. That list is a CopyOnWriteArrayList because the handler may add to it off
 * the test thread while assertions read it.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.GaugeSelectActivity;
import com.belvemex.aCoDriver.PreferencesActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ButtonRowTest {
    private ActivityController<ACoDriverActivity> controller;
    private ACoDriverActivity activity;
    private SharedPreferences preferences;
    private final List<Object> changed = new CopyOnWriteArrayList<>();

    /** A finger on the button for the given time. */
    public static void press(View button, int milliseconds) {
        // The down time is shared by both events; the up event's time is read after the looper
        // clock has moved on, so the view sees how long the finger was held.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling the main looper for the held time runs any callbacks due in that span, such as a
        // long-press timer, before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(milliseconds, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Start.settle(0);
    }

    @Before
    public void setUp() {
        controller = Start.launch();
        activity = controller.get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        DataExchanger.eventSink.registerEventHandler(new IEventHandler() {
            @Override
            public boolean onEvent(EventArgs e) {
                // Only PREFERENCE_CHANGED system events are kept, and their value is recorded as
                // sent.
                if (e instanceof SystemEventArgs && ((SystemEventArgs) e).systemEventType == SystemEventValue.SystemEventTypes.PREFERENCE_CHANGED) {
                    changed.add(((SystemEventArgs) e).value);
                }
                // Returns false for every event, as MarkingsView does for events it leaves alone,
                // so the handler only watches.
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void longPressFlipsThePreferenceAndShortPressOnlyExplains() {
        View signs = activity.findViewById(R.id.status_bar_field_signs);
        // 100 ms counts as a short press: doSignDetection keeps its default of true and the toast
        // asks to keep the button pressed.
        press(signs, 100);
        assertTrue(preferences.getBoolean("doSignDetection", true));
        assertEquals(activity.getString(R.string.main_ui_button_keep_pressed), ShadowToast.getTextOfLatestToast());

        // 600 ms counts as a long press. changed holding only doSignDetection shows that the short
        // press before it sent no preference change.
        press(signs, 600);
        assertFalse(preferences.getBoolean("doSignDetection", true));
        assertEquals(List.of("doSignDetection"), changed);
        assertEquals("Sign detection off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortPressOnAudioSwitchesItForAutoResetTimeAndASecondOneTakesItBack() {
        View audio = activity.findViewById(R.id.status_bar_field_audio_control);
        // A short press flips audioMode to false, and the toast's message is formatted with 5.
        press(audio, 100);
        assertFalse(preferences.getBoolean("audioMode", true));
        assertTrue(ShadowToast.showedToast(String.format(activity.getString(R.string.short_click_message), 5)));
        // A second short press sets audioMode back to true.
        press(audio, 100);
        assertTrue(preferences.getBoolean("audioMode", false));
    }

    @Test
    public void longPressOnSettingsOffersSettingsOrGauges() {
        // Each pass long-presses settings again, since clicking a dialog button closes that
        // dialog; negative must open PreferencesActivity, positive GaugeSelectActivity.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            press(activity.findViewById(R.id.status_bar_field_settings), 600);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.settings_or_gauges), shadowOf(dialog).getMessage());
            dialog.getButton(which).performClick();
            Start.settle(0);
            Class<?> opened = which == DialogInterface.BUTTON_NEGATIVE ? PreferencesActivity.class : GaugeSelectActivity.class;
            // getNextStartedActivity takes the intent off Robolectric's queue, so the second pass
            // sees only the activity its own click started.
            assertEquals(opened.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void hazardButtonAddsAManualHazardAtTheProjectedPosition() throws Exception {
        // an earlier test's detection time is of another run of Robolectric's clock
        Field lastDetectionAddedAt = DataExchanger.class.getDeclaredField("lastDetectionAddedAt");
        lastDetectionAddedAt.setAccessible(true);
        // The field is static, so setLong takes null as its target.
        lastDetectionAddedAt.setLong(null, 0);
        Start.drive(48.1, 11.5, 20, 90, 5, 500);
        // The projected position is read before the press, so the check below compares against
        // where the app projected the car while driving.
        LocationEventArgs projected = DataExchanger.locationManager.getProjectedPosition();
        press(activity.findViewById(R.id.status_bar_field_warning), 600);
        // Six seconds of main looper time pass before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);

        List<ConsolidatedDetectionResult> results = DataExchanger.GetDetectionResults();
        // Exactly one result must exist, manual, with type 2000.
        assertEquals(1, results.size());
        assertEquals(ConsolidatedDetectionResult.SignStatus.MANUAL, results.get(0).signStatus);
        assertEquals(2000, results.get(0).typeId);
        // 20 * 0.6 gives 12: the hazard's easting must lie 12 past the projected easting, within
        // 1.
        assertEquals(projected.easting + 20 * 0.6f, results.get(0).easting, 1f);
    }
}
