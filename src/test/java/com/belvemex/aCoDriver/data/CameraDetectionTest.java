/*
 * Launches the activity against a scripted scene and checks the camera setup and what becomes of
 * detections: camera parameters derived from preferences, which detections run with or without
 * purchases, preview frame rate events, a sign turned into a consolidated optical result, car
 * distances, road states and saved road images. setUp turns off the server connection, records
 * every event into events and sets an empty scene. Tests set a scene with Start.scene before or
 * after launch and then call await, which feeds frames until a condition on the recorded events or
 * the button statuses holds. tearDown takes back both purchases so a test that buys doesn't affect
 * later ones.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.ShadowPreviewCamera;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.billing.BillingService;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.PreviewFPSEventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;
import com.belvemex.aCoDriver.view.MainUiButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The camera, the detector (through its stand-in's scene file) and what the app makes of its results. */
@RunWith(RobolectricTestRunner.class)
public class CameraDetectionTest {
    /**
     * Every event seen during the test, in arrival order; a copy-on-write list lets the handler
     * add to it while streams in the test read it.
     */
    private final List<EventArgs> events = new CopyOnWriteArrayList<>();
    private ActivityController<ACoDriverActivity> controller;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // no server, so nothing else takes the detection results
        preferences.edit().putBoolean("doServerConnection", false).commit();
        DataExchanger.eventSink.registerEventHandler(events::add);
        // An empty scene, so nothing is in view until a test sets one.
        Start.scene("");
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before its launch, as cameraIsSetUpFromTheSettings
        // could while opening its camera.
        if (controller != null)
            controller.pause().stop().destroy();
        BillingService.setPurchased("main", false);
        BillingService.setPurchased("extended", false);
    }

    /**
     * Buys both products; without them car and road detection stay off, as
     * frameIsDetectedWithSignsOnlyWhenNothingIsBought shows.
     */
    private static void buyAll() {
        BillingService.setPurchased("main", true);
        BillingService.setPurchased("extended", true);
    }

    /** Feeds a frame every 400 ms of the main looper's clock (road detection is due) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // The condition is checked before each of at most 40 rounds, 16 s of looper time at 400 ms
        // each; the assertTrue after the loop fails the test if it never held.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Start.frame();
            Start.settle(400);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean seen(SystemEventTypes type) {
        return events.stream().anyMatch(e -> e instanceof SystemEventArgs && ((SystemEventArgs) e).systemEventType == type);
    }

    private DetectionEventArgs detection() {
        // Keeps the last DetectionEventArgs sent by the image processor and skips those from other
        // sources; null until one arrives.
        DetectionEventArgs last = null;
        for (EventArgs e : events)
            if (e instanceof DetectionEventArgs && e.getSource() == DataExchanger.imageProcessor)
                last = (DetectionEventArgs) e;
        return last;
    }

    private MainUiButton button(int id) {
        return controller.get().findViewById(id);
    }

    private String status(int id) {
        // String.valueOf turns the status into text, with null as "null", so it can be compared
        // with names such as OFF or ACTIVE.
        return String.valueOf(button(id).getStatus());
    }

    /** A long press, which toggles the button's setting. */
    private void press(int id) {
        MainUiButton button = button(id);
        long t = SystemClock.uptimeMillis();
        // Calls the button's onTouch directly instead of dispatching, with 600 ms of looper time
        // between down and up, the long press length the other tests use.
        button.onTouch(button, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        button.onTouch(button, MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void cameraIsSetUpFromTheSettings() {
        // a camera that zooms to 2x at most
        Camera camera = Camera.open();
        // These parameters are changed in place before launch; the later getZoom on this same
        // object shows that the activity's camera works on them.
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        // getZoom returns an index into this list, so 2 names the last of the three ratios.
        parameters.set("zoom-ratios", "100,150,200");
        camera.release();
        preferences.edit().putString("maxFPS", "30").putInt("cameraExposureCompensation", 50).putInt("cameraZoom", 150).commit();
        controller = Start.launch();
        assertEquals("a zoom past the largest takes the largest", 2, parameters.getZoom());
        parameters.remove("zoom-supported");
        parameters = ShadowPreviewCamera.previewing.camera.getParameters();
        // The preview is 640 by 480, and the upper bound of the frame rate range is in thousandths
        // of a frame per second: maxFPS 30 becomes 30000.
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        int[] range = new int[2];
        parameters.getPreviewFpsRange(range);
        assertEquals(30000, range[1]);
        // The exposure compensation preference of 50 must arrive as index 3.
        assertEquals(3, parameters.getExposureCompensation());
        controller.pause().stop().destroy();

        // below the minimum: no preview
        preferences.edit().putString("cameraPreviewSize", "320x240").commit();
        controller = Start.launch();
        assertNull(ShadowPreviewCamera.previewing);
    }

    @Test
    public void frameIsDetectedWithSignsOnlyWhenNothingIsBought() throws Exception {
        Start.scene("car 1 300 200 90 60\nroad 100 480 250 240 540 480 390 240\n");
        controller = Start.launch();
        // Without purchases the car and road buttons read OFF, and the detection asks for signs
        // only.
        await(() -> detection() != null && status(R.id.status_bar_field_cars).equals("OFF") && status(R.id.status_bar_field_road).equals("OFF"));
        assertTrue(detection().doSignDetection);
        assertFalse(detection().doRoadDetection || detection().doCarDetection);
        // cars[0] of -1 means no car was found, the value MarkingsView treats as no car, even
        // though the scene holds one.
        assertEquals(-1, detection().cars[0]);
    }

    @Test
    public void previewFrameRateIsDispatchedOnceASecond() {
        controller = Start.launch();
        // five frames a second for two seconds: the second rate counts whole seconds of them
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Start.frame();
        }
        // Waits until exactly two PreviewFPSEventArgs have arrived; the second must report 5, one
        // frame per 200 ms.
        await(() -> events.stream().filter(e -> e instanceof PreviewFPSEventArgs).count() == 2);
        assertEquals(5, events.stream().filter(e -> e instanceof PreviewFPSEventArgs).mapToInt(e -> ((PreviewFPSEventArgs) e).frameRate).toArray()[1]);
    }

    @Test
    public void signBecomesAnOpticalDetectionWithItsConstraints() throws Exception {
        Start.scene("sign 60 0.8 1 480 80 60 60 TIME:7-19\n");
        controller = Start.launch();
        // One drive step before waiting, so a detected sign can get a location.
        Start.drive(48.137154, 11.576124, 20, 0, 5, 520);
        // a sign seen after the fix
        await(() -> events.stream().anyMatch(e -> e instanceof SignDetectionEventArgs && ((SignDetectionEventArgs) e).location != null));
        // reduce keeps the last sign event, the one recorded once a location was known.
        SignDetectionEventArgs sign = (SignDetectionEventArgs) events.stream().filter(e -> e instanceof SignDetectionEventArgs).reduce((a, b) -> b).get();
        assertEquals(60, sign.detectionClass);
        assertEquals(Constraint.ConstraintType.TIME, sign.constraints.get(0).type);
        assertEquals("ACTIVE", status(R.id.status_bar_field_signs));

        // the sign is out of view; ten more fixes give its trace
        Start.scene("");
        // Ten more drive steps, each adding 0.00018 to the first coordinate, while nothing is in
        // view.
        for (int i = 1; i <= 10; i++)
            Start.drive(48.137154 + i * 0.00018, 11.576124, 20, 0, 5, 520);
        List<ConsolidatedDetectionResult> results = DataExchanger.GetDetectionResults();
        // Consolidation must give a single optical result of type 60 with field code 1, the TIME
        // constraint's value and an image of 60 * 60 = 3600 entries.
        assertEquals(1, results.size());
        ConsolidatedDetectionResult result = results.get(0);
        assertEquals(ConsolidatedDetectionResult.SignStatus.OPTICAL, result.signStatus);
        assertEquals(60, result.typeId);
        assertEquals(1, result.detectionFieldCode);
        assertEquals("7-19", result.constraints.get(0).value);
        assertEquals(60 * 60, result.image.length);
    }

    @Test
    public void carGivesItsDistance() throws Exception {
        // Car detection only runs once both products are bought.
        buyAll();
        Start.scene("car 1 300 200 90 60\n");
        controller = Start.launch();
        await(() -> status(R.id.status_bar_field_cars).equals("ACTIVE"));
        // 1.8 m at 90 of 640 pixels, 60 degrees, the zoom of 50 %
        await(() -> detection().cars[5] == 17);

        Start.scene("car 2 300 200 90 60\n");
        // Changing the scene mid-run must change the distance from 17 to 23; await keeps feeding
        // frames until the new value appears.
        await(() -> detection().cars[5] == 23);
    }

    @Test
    public void laneLinesGiveTheRoadState() throws Exception {
        buyAll();
        Start.scene("road 100 480 250 240 540 480 390 240\n");
        controller = Start.launch();
        // The first road scene must give GOOD with the road button ONLINE; the second must give
        // CROSS with the button ACTIVE.
        await(() -> seen(SystemEventTypes.ROAD_DETECTION_STATE_GOOD) && status(R.id.status_bar_field_road).equals("ONLINE"));

        Start.scene("road 320 480 300 240 540 480 390 240\n");
        await(() -> seen(SystemEventTypes.ROAD_DETECTION_STATE_CROSS) && status(R.id.status_bar_field_road).equals("ACTIVE"));

        // road detection off and on again: the state is shown again
        press(R.id.status_bar_field_road);
        await(() -> status(R.id.status_bar_field_road).equals("OFF"));
        // After the second long press the button reads ACTIVE again without a new scene, so the
        // last road state is shown again.
        press(R.id.status_bar_field_road);
        await(() -> status(R.id.status_bar_field_road).equals("ACTIVE"));
    }

    @Test
    public void roadImagesAreSaved() {
        // Saving road images is enabled before launch; images go under aCoDriverImages in external
        // storage.
        preferences.edit().putBoolean("saveRoadImages", true).commit();
        controller = Start.launch();
        File directory = new File(Environment.getExternalStorageDirectory(), "aCoDriverImages");
        await(() -> {
            try {
                // Only a file larger than 640 * 480 = 307200 bytes counts, more than one byte per
                // pixel of a 640 by 480 frame.
                return Files.walk(directory.toPath()).anyMatch(p -> p.toFile().isFile() && p.toFile().length() > 640 * 480);
            } catch (Exception e) {
                // Files.walk throws while the directory doesn't exist yet, which counts as not
                // saved yet.
                return false;
            }
        });
        // The toast shown on saving must name the image directory's path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(directory.getPath()));
    }
}
