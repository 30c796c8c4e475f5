/*
 * Tests the server connection and the known signs against a SignServer started on a free local
 * port. The server stores its signs in a temporary `signs.json` and accepts the credentials
 * driver:secret. `launch` writes the server address and credentials into the preferences and
 * registers an event collector before starting the activity, so events from startup are captured
 * too. The helpers `seen`, `scores` and `serverButton` read the collected events and the satellite
 * status field. `waitFor` polls them while the simulated clock advances.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.Start;
import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult.SignStatus;
import com.belvemex.aCoDriver.data.event.ChallengeEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;
import com.belvemex.aCoDriver.signserver.SignServer;
import com.belvemex.aCoDriver.view.MainUiButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The server connection and the known signs, against the sign server stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {
    /** A sign 50 m into the box north of 32_691_5334, heading north. */
    private static final double SIGN_LAT = 48.139815, LON = 11.576124;
    /**
     * The same id is written into the signs file. After confirmation, the test expects exactly one
     * `signId` in that file.
     */
    private static final String SIGN_ID = "6f1c2a34-0d5e-4b7a-9c21-3e8f5a6b7c8d";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<EventArgs> events = new CopyOnWriteArrayList<>();
    private SignServer server;
    private ActivityController<ACoDriverActivity> controller;

    private void launch(String password) throws Exception {
        // Port 0 lets the server choose a free port, which `getPort()` then returns for the
        // address preference.
        server = new SignServer(0, signsFile(), "driver:secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverAddress", "http://localhost:" + server.getPort())
                .putString("username", "driver").putString("userpassword", password).commit();
        DataExchanger.eventSink.registerEventHandler(e -> {
            events.add(e);
            return false;
        });
        controller = Start.launch();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    private File signsFile() {
        return new File(folder.getRoot(), "signs.json");
    }

    private String serverButton() {
        // The status of the satellite status-bar field, such as ONLINE, OFF or FAILED, compared as
        // its string form.
        return String.valueOf(((MainUiButton) controller.get().findViewById(R.id.status_bar_field_satellite)).getStatus());
    }

    private boolean seen(SystemEventTypes type) {
        for (EventArgs e : events) {
            if (e instanceof SystemEventArgs && ((SystemEventArgs) e).systemEventType == type) {
                return true;
            }
        }
        return false;
    }

    private List<Integer> scores() {
        List<Integer> scores = new ArrayList<>();
        for (EventArgs e : events) {
            if (e instanceof ChallengeEventArgs) {
                scores.add(((ChallengeEventArgs) e).Score);
            }
        }
        return scores;
    }

    /** Up to about 25 s real time (reports wait for 5 s without detections, checked every 10 s). */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            Start.settle(1000);
        }
        // The check at the end makes a timeout fail the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private void switchServerConnection(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("doServerConnection", on).commit();
        // Committing alone is not enough: the PREFERENCE_CHANGED event with the key is what makes
        // the running app react.
        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.PREFERENCE_CHANGED, "doServerConnection"));
    }

    /** A fix heading north at 40 m/s, metres before (negative) or after the sign. */
    private static void drive(int metres) {
        // Dividing by 111320 turns metres into degrees of latitude; for example, -1000 moves the
        // fix about 0.00898 degrees south of the sign.
        Start.drive(SIGN_LAT + metres / 111320.0, LON, 40, 0, 5, 500);
    }

    @Test
    public void loginTurnsTheServerButtonOnlineAndTheButtonStopsIt() throws Exception {
        launch("secret");
        waitFor(() -> seen(SystemEventTypes.SM_LOGGED_IN) && serverButton().equals("ONLINE"));

        switchServerConnection(false);
        waitFor(() -> seen(SystemEventTypes.SERVER_CONNECTION_STOPPED) && serverButton().equals("OFF"));
    }

    @Test
    public void aRefusedLoginAndAMissingServerFail() throws Exception {
        launch("wrong");
        // A wrong password is refused, giving SM_NOT_LOGGED_IN and a FAILED field.
        waitFor(() -> seen(SystemEventTypes.SM_NOT_LOGGED_IN) && serverButton().equals("FAILED"));
        assertFalse(seen(SystemEventTypes.SM_LOGGED_IN));

        server.stop();
        switchServerConnection(false);
        // With the server stopped, switching the connection off and on again forces a new attempt,
        // and that attempt fails to connect.
        switchServerConnection(true);
        waitFor(() -> seen(SystemEventTypes.SM_CONNECTION_FAILED) && serverButton().equals("FAILED"));
    }

    @Test
    public void anOpticalDetectionIsReportedAndScored() throws Exception {
        launch("secret");
        drive(-1000);
        // The type-50 image is added after the first fix, 1000 m before the sign, far from any
        // known sign.
        DataExchanger.AddDetectionImage(new byte[]{1}, 50, 1, new ArrayList<>());
        // Eleven fixes 40 m apart, up to -560 m, give the detection the later fixes its trace
        // needs before it is reported.
        for (int i = 1; i <= 11; i++) {
            drive(-1000 + 40 * i);
        }
        waitFor(() -> scores().size() > 0);
        // A newly reported optical sign scores 10, and the server stores it with type 50.
        assertEquals("[10]", scores().toString());
        assertTrue(new String(Files.readAllBytes(signsFile().toPath())).contains("\"typeId\":50"));
    }

    @Test
    public void aKnownSignOfTheNextBoxIsAnnouncedAndConfirmedById() throws Exception {
        // The known sign is stored in box 32_691_5335, one box north of where the drive starts,
        // with type 80 and accuracy 70.
        Files.write(signsFile().toPath(), ("[{\"signId\":\"" + SIGN_ID + "\",\"typeId\":80,\"latitude\":" + SIGN_LAT + ",\"longitude\":" + LON
                + ",\"bearing\":0,\"accuracy\":70,\"boxId\":\"32_691_5335\"}]").getBytes());
        // The warning distance is set to 90 m before launch, so a sign 60 m ahead is close enough
        // to be announced.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("hazardWarningDistance", 90).commit();
        launch("secret");
        waitFor(() -> seen(SystemEventTypes.SM_LOGGED_IN));
        // Starting in box 32_691_5334; announced at 60 m before the sign (closer than 90 m)
        for (int metres = -220; metres <= 20; metres += 40) {
            // Fixes at -220, -180, -140, -100, -60, -20 and 20 m relative to the sign.
            drive(metres);
        }
        // No settling here: the car's projected position moves on with the clock
        boolean announced = false;
        for (EventArgs e : events) {
            // The announcement is a speed-limit event of 80 carrying DATABASE status.
            announced |= e instanceof SpeedLimitEventArgs && ((SpeedLimitEventArgs) e).limit == 80 && ((SpeedLimitEventArgs) e).signStatus == SignStatus.DATABASE;
        }
        assertTrue(announced);
        // Seen 60 m past the stored sign, where only its id (status BOTH) makes it that sign for the server
        DataExchanger.AddDetectionImage(new byte[]{1}, 80, 1, new ArrayList<>());
        for (int i = 1; i <= 11; i++) {
            // Fixes from 60 to 460 m past the sign supply the trace for this detection.
            drive(20 + 40 * i);
        }
        waitFor(() -> scores().size() > 0);
        // Confirming a known sign scores 1, unlike the 10 for a new sign.
        assertEquals("[1]", scores().toString());
        int announcements = 0;
        for (EventArgs e : events) {
            // Only sign detection events sent by DatabaseManager are counted as announcements.
            announcements += e instanceof SignDetectionEventArgs && e.getSource() instanceof DatabaseManager ? 1 : 0;
        }
        assertEquals("once for this pass", 1, announcements);
        String signs = new String(Files.readAllBytes(signsFile().toPath()));
        // One confirmation and a single `signId` in the file show that the server updated the
        // stored sign instead of adding a second one.
        assertTrue(signs, signs.contains("\"confirmations\":1") && signs.indexOf("signId") == signs.lastIndexOf("signId"));
    }
}
