package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.transport.ReportPositionMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The known-sign lookup: on a fix in a new box it asks the server for the signs of that box and
 * its eight neighbours; a known sign ahead, in about the direction of travel and closer than the
 * hazard warning distance, is announced once while the car approaches it.
 */
public class DatabaseManager implements IService, IEventHandler {
    /**
     * Maximum difference in degrees between the car's and the sign's bearing.
     */
    private static final int MAX_BEARING_DIFF = 60;

    private final SharedPreferences defaultSharedPreferences;
    /** The box whose signs were asked for; a failed lookup clears it, so the next fix asks again. */
    private volatile String lastBoxId;
    /**
     * The lookup thread builds a new list and swaps it in, so onEvent iterates either the old list
     * or the complete new one.
     */
    private volatile List<DatabaseDetectionResult> knownSigns = new ArrayList<>();
    /** The signs announced on this pass, forgotten once they are no longer ahead. */
    private final Set<UUID> announced = new HashSet<>();

    public DatabaseManager(Context context) {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void start() {
        DataExchanger.eventSink.registerEventHandler(this);
    }

    @Override
    public void stop() {
        DataExchanger.eventSink.unRegisterEventHandler(this);
        // Cleared so that the first fix after a resume looks the box up again.
        lastBoxId = null;
    }

    @Override
    public void shutdown() {
        stop();
    }

    /**
     * Runs on the event dispatcher thread: the server is asked on a thread of its own.
     */
    @Override
    public boolean onEvent(EventArgs e) {
        if (e.getClass() != LocationEventArgs.class) {
            return false;
        }
        final LocationEventArgs position = (LocationEventArgs) e;
        // lastBoxId is null at first, so the first fix always starts a lookup.
        if (!position.boxid.equals(lastBoxId)) {
            // Set before the thread starts, so further fixes in the same box start no second
            // lookup.
            lastBoxId = position.boxid;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    lookUp(position.boxid);
                }
            }, "SignLookup").start();
        }

        // Compared with the distance between UTM eastings and northings, so it is in metres.
        int hazardWarningDistance = defaultSharedPreferences.getInt(PreferenceKeys.HAZARD_WARNING_DISTANCE, 300);
        for (DatabaseDetectionResult sign : knownSigns) {
            // Bearings are truncated to whole degrees and wrap at 360. Car 350, sign 10:
            // difference 340, folded to 20, which is inside the limit.
            int bearingDiff = Math.abs((int) position.location.getBearing() - (int) sign.location.getBearing());
            if (bearingDiff > 180) {
                bearingDiff = 360 - bearingDiff;
            }
            if (bearingDiff < MAX_BEARING_DIFF
                    && LocationManager.getCartesianDistance(position.easting, sign.easting, position.northing, sign.northing) < hazardWarningDistance
                    && DataExchanger.locationManager.isInFront((int) sign.easting, (int) sign.northing)) {
                // add() is false for a sign already announced: one announcement per approach.
                if (announced.add(sign.signId)) {
                    // A fresh copy, so its timestamp is the moment of the announcement.
                    DataExchanger.AddDatabaseDetectionResult(new DatabaseDetectionResult(sign.signId, sign.typeId, sign.location, sign.easting, sign.northing, sign.boxid));
                    // No picture; confidence 1.
                    DataExchanger.eventSink.dispatchEvent(new SignDetectionEventArgs(this, sign.typeId, null,
                            new LocationEventArgs(this, sign.location, sign.easting, sign.northing, sign.boxid), 1f));
                }
            } else {
                // Out of range, off the bearing or behind the car: the next approach announces it
                // again.
                announced.remove(sign.signId);
            }
        }
        return true;
    }

    /**
     * Fetches the signs of the box and its neighbours, so that a sign of the next box is known
     * before the car gets there.
     */
    private void lookUp(String boxId) {
        // The box id is PREFIX_EAST_NORTH with whole-number indices. "Z_100_200" asks for east 99
        // to 101 and north 199 to 201. A part that is not a number throws NumberFormatException.
        String[] box = boxId.split("_");
        List<DatabaseDetectionResult> signs = new ArrayList<>();
        for (int east = -1; east <= 1; east++) {
            for (int north = -1; north <= 1; north++) {
                // Nine requests, one per box.
                List<ReportPositionMessage> found = DataExchanger.serverManager.getSigns(box[0] + "_" + (Integer.parseInt(box[1]) + east) + "_" + (Integer.parseInt(box[2]) + north));
                if (found == null) {
                    // Not connected (yet): the next fix asks again.
                    lastBoxId = null;
                    // The signs gathered so far are dropped, and knownSigns keeps its previous
                    // list.
                    return;
                }
                for (ReportPositionMessage message : found) {
                    Location location = new Location("database");
                    location.setLatitude(message.latitude);
                    location.setLongitude(message.longitude);
                    location.setBearing(message.bearing);
                    location.setAccuracy(message.accuracy);
                    double[] utm = LocationManager.toUtm(message.latitude, message.longitude);
                    // A malformed signId throws IllegalArgumentException and ends this lookup.
                    signs.add(new DatabaseDetectionResult(UUID.fromString(message.signId), message.typeId, location, (float) utm[0], (float) utm[1], message.boxId));
                }
            }
        }
        // Replaced in one assignment; see knownSigns.
        knownSigns = signs;
    }
}
