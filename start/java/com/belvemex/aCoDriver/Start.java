package com.belvemex.aCoDriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.signserver.SignServer;
import com.belvemex.aCoDriver.view.MainUiButton;
import com.belvemex.aCoDriver.view.MarkingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host. This class does the host's part: it grants the
 * permissions, gives the preview surface a size, hands the GPS each fix of a drive file and the
 * camera one preview frame per fix, one second apart, then prints what the screen shows and writes a
 * picture of it.
 * <p>
 * mvn test -Dtest=Start -Ddrive=start/sample/drive.txt [-Dgauges=Speed#Location] [-Dscene=start/sample/scene.txt] [-Dstatistics=true] [-Dpng=target/screen.png]
 * [-Dserver=PORT,SIGNSFILE,USER:PASSWORD]
 * <p>
 * A drive line: latitude longitude speed(m/s) bearing accuracy altitude; a line "scene TEXT" makes
 * TEXT the scene from there on. The scene file goes to the detector stand-in (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
    public static final int FIX_INTERVAL_MS = 1000;
    /**
     * This size reaches the app through the surfaceChanged that launch emits.
     */
    private static final int SURFACE_WIDTH = 800, SURFACE_HEIGHT = 480;
    private static int toastsPrinted;

    /** Starts the main activity with its permissions and a sized preview surface. */
    public static ActivityController<ACoDriverActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // the device's process, whose /proc files the statistics read
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ActivityController<ACoDriverActivity> controller = Robolectric.buildActivity(ACoDriverActivity.class).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.camera_preview);
        ((ShadowPreviewSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, SURFACE_WIDTH, SURFACE_HEIGHT);
        settle(0);
        return controller;
    }

    /** Writes the scene that the detector stand-in replays. */
    public static void scene(String lines) throws Exception {
        // The file is replaced whole, so a scene line in a drive ends the scene before it.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scene.txt").toPath(), lines.getBytes());
    }

    /** Hands one GPS fix and one preview frame over, then lets a fix interval pass. */
    public static void drive(double latitude, double longitude, float speed, float bearing, float accuracy, double altitude) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        // The fix is delivered to the location listeners before the frame is handed over.
        shadowOf(Looper.getMainLooper()).idle();
        frame();
        settle(FIX_INTERVAL_MS);
    }

    /** Hands the camera one grey NV21 preview frame of its preview size. */
    public static void frame() {
        ShadowPreviewCamera camera = ShadowPreviewCamera.previewing;
        if (camera != null) {
            Camera.Size size = camera.camera.getParameters().getPreviewSize();
            // NV21 takes 12 bits per pixel: a full Y plane and a half-size interleaved VU plane.
            // For 640x480 that is 307200 * 3 / 2 = 460800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // 0x80 is mid grey in Y and neutral in V and U.
            Arrays.fill(frame, (byte) 0x80);
            camera.invokePreviewCallback(frame);
        }
    }

    /** Gives the app's threads time to work, then moves the main looper's clock on and runs what was posted. */
    public static void settle(int milliseconds) {
        try {
            // The app's own threads run in real time, not on the looper's clock, so every settle
            // costs 300 ms of wall time even at 0 ms.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The looper's clock moves only by the given time, so settle(0) runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(milliseconds, TimeUnit.MILLISECONDS);
        // Only the latest toast's text is printed. When two toasts come between settles, the first
        // is not printed.
        int count = ShadowToast.shownToastCount();
        if (count > toastsPrinted) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            toastsPrinted = count;
        }
    }

    @Test
    public void run() throws Exception {
        // These are set before launch, so the activity reads them as it starts.
        ACoDriverActivity.CREATE_STATISTICS = Boolean.getBoolean("statistics");
        if (System.getProperty("gauges") != null) {
            // the user's choice of gauges, as the gauge selection screen stores it
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(GaugeManager.DISPLAYED_GAUGES, System.getProperty("gauges")).commit();
        }
        if (System.getProperty("scene") != null) {
            scene(new String(Files.readAllBytes(Paths.get(System.getProperty("scene")))));
        }
        // -Dserver=PORT,SIGNSFILE,USER:PASSWORD: the sign server stand-in, logged in to with that account
        SignServer server = null;
        if (System.getProperty("server") != null) {
            String[] serverArgs = System.getProperty("server").split(",");
            server = new SignServer(Integer.parseInt(serverArgs[0]), new File(serverArgs[1]), serverArgs[2]);
            // The login is stored before launch, so the app uses it from its start. USER:PASSWORD
            // must hold a colon, or the split fails here.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverAddress", "http://localhost:" + serverArgs[0])
                    .putString("username", serverArgs[2].split(":")[0]).putString("userpassword", serverArgs[2].split(":")[1]).commit();
        }
        ActivityController<ACoDriverActivity> controller = launch();
        ACoDriverActivity activity = controller.get();

        if (System.getProperty("drive") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("drive")))) {
                // A scene line is taken before the field count is checked, so its text may have
                // any number of words.
                String[] fields = line.trim().split("\\s+");
                if (line.startsWith("scene")) {
                    scene(line.substring(5).trim());
                    continue;
                }
                // Comment lines and lines with fewer than six fields are skipped.
                if (fields.length < 6 || line.startsWith("#")) {
                    continue;
                }
                drive(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3]), Float.parseFloat(fields[4]), Double.parseDouble(fields[5]));
            }
        }
        // One more interval passes after the last fix, so its frame is handled before the screen
        // is read.
        settle(FIX_INTERVAL_MS);
        // the reports go out once no sign was seen for 5 s, checked every 10 s
        for (int i = 0; server != null && i < 40; i++) {
            settle(FIX_INTERVAL_MS);
        }

        ViewGroup gauges = activity.findViewById(R.id.gauge_container);
        for (int i = 0; i < gauges.getChildCount(); i++) {
            View gauge = gauges.getChildAt(i);
            System.out.println("Gauge " + gauge.getClass().getSimpleName() + ": " + gauge.getContentDescription());
        }
        MarkingsView markings = activity.findViewById(R.id.markings_view);
        System.out.println("Sign: " + markings.getContentDescription());
        // The buttons are the children of main_ui_buttons' first child, and each is taken as a
        // MainUiButton.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_ui_buttons)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            MainUiButton button = (MainUiButton) buttons.getChildAt(i);
            System.out.println(String.format(Locale.US, "Button %s: %s", activity.getResources().getResourceEntryName(button.getId()), button.getStatus()));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                System.out.println("Dialog: " + shadow.getTitle() + ": " + shadow.getMessage());
            }
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup, so its size is the screen's.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);

        controller.pause().stop().destroy();
        if (server != null) {
            server.stop();
        }
    }
}
