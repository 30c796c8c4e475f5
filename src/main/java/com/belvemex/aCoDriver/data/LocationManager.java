/*
 * Takes GPS fixes from the Android GPS provider, projects each to UTM on the WGS84 ellipsoid,
 * names its 1 km grid box and dispatches it on DataExchanger.eventSink. Each fix gets the next
 * currentGpsFixId and joins a 100-entry history; the id, the history, the fix time and the static
 * lastPosition all change together under the history lock. getTrace reads back from that window by
 * fix id, getProjectedPosition dead-reckons the last fix forward, and isInFront tests a UTM point
 * against the last bearing.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives the GPS fixes, numbers them, projects them to UTM (WGS84), names their 1 km grid box,
 * keeps the latest ones and dispatches each as LocationEventArgs.
 */
public class LocationManager implements IService, LocationListener {
    /**
     * Oldest fix is dropped once this many are held, so getTrace reaches at most this far back.
     */
    private static final int HISTORY_SIZE = 100;
    /**
     * Fixes that must follow a requested id before getTrace answers.
     */
    private static final int TRACE_FIXES = 10;
    /**
     * WGS84 semi-major axis in metres, flattening, first and second eccentricity squared, and the
     * UTM scale factor on the central meridian.
     */
    private static final double A = 6378137, F = 1 / 298.257223563, E2 = F * (2 - F), EP2 = E2 / (1 - E2), K0 = 0.9996;

    private final String TAG = getClass().getSimpleName();
    /**
     * Static so getLastPosition needs no instance; volatile so readers outside the lock see the
     * newest fix.
     */
    private static volatile LocationEventArgs lastPosition;
    private final android.location.LocationManager systemLocationManager;
    /** The newest fix last; the fix ids are sequential, so the last one has currentGpsFixId. */
    private final ArrayList<LocationEventArgs> history = new ArrayList<>();
    /**
     * Starts at -1 so the first fix gets id 0.
     */
    private long currentGpsFixId = -1;
    private long lastFixUptime;

    public LocationManager(Context context) {
        systemLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The field is static, so a new instance must not report a fix from an earlier one.
        lastPosition = null;
    }

    @Override
    public void start() {
        try {
            // Minimum time and distance of 0 deliver every fix; callbacks come on the calling
            // thread's Looper.
            systemLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            // Without permission no fixes or events come, and getLastPosition stays null.
            Log.w(TAG, "No location permission", e);
        }
    }

    @Override
    public void stop() {
        systemLocationManager.removeUpdates(this);
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        double[] utm = toUtm(location.getLatitude(), location.getLongitude());
        LocationEventArgs args = new LocationEventArgs(this, location, (float) utm[0], (float) utm[1], boxId(utm));
        synchronized (history) {
            // Incremented with the add in one lock, so the newest history entry always has
            // currentGpsFixId, which getTrace's index arithmetic needs.
            currentGpsFixId++;
            if (history.size() >= HISTORY_SIZE) {
                history.remove(0);
            }
            history.add(args);
            lastFixUptime = SystemClock.uptimeMillis();
            lastPosition = args;
        }
        // Dispatched after the lock is released, so handlers never run while it is held.
        DataExchanger.eventSink.dispatchEvent(args);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public static LocationEventArgs getLastPosition() {
        return lastPosition;
    }

    public long getCurrentGpsFixId() {
        return currentGpsFixId;
    }

    /**
     * The last fix moved ahead along its bearing by the distance its speed covered since it came in.
     */
    public LocationEventArgs getProjectedPosition() {
        LocationEventArgs last;
        long age;
        synchronized (history) {
            // Read together under the lock so the age belongs to this very fix.
            last = lastPosition;
            age = SystemClock.uptimeMillis() - lastFixUptime;
        }
        if (last == null) {
            return null;
        }
        // Speed in m/s times age in ms over 1000 gives metres: 20 m/s for 500 ms is 10 m.
        double distance = last.location.getSpeed() * age / 1000.0;
        double bearing = Math.toRadians(last.location.getBearing());
        Location projected = new Location(last.location);
        // Flat-earth step of 111320 m per degree of latitude; bearing is clockwise from north, so
        // cos gives the north part.
        projected.setLatitude(last.location.getLatitude() + distance * Math.cos(bearing) / 111320.0);
        // A degree of longitude shrinks by cos(latitude): about 55660 m at 60 degrees.
        projected.setLongitude(last.location.getLongitude() + distance * Math.sin(bearing) / (111320.0 * Math.cos(Math.toRadians(last.location.getLatitude()))));
        // The zone comes from the last fix, so a projection across a zone edge keeps the old zone.
        double[] utm = {last.easting + distance * Math.sin(bearing), last.northing + distance * Math.cos(bearing), utmZone(last.location.getLongitude())};
        return new LocationEventArgs(this, projected, (float) utm[0], (float) utm[1], boxId(utm));
    }

    /**
     * @return the fixes from gpsFixId on, once ten more fixes have arrived after it; null before
     */
    public List<LocationEventArgs> getTrace(long gpsFixId) {
        synchronized (history) {
            // For id 5 the trace is ready at current id 15, the tenth fix after it.
            if (currentGpsFixId < gpsFixId + TRACE_FIXES) {
                return null;
            }
            // Counts back from the newest entry: size 100, current 250, id 200 gives index 49; an
            // id already dropped clamps to 0.
            int first = (int) Math.max(0, history.size() - 1 - (currentGpsFixId - gpsFixId));
            // A copy, so callers can use it while new fixes shift history.
            return new ArrayList<>(history.subList(first, history.size()));
        }
    }

    /**
     * Takes both eastings, then both northings; squares are in double, and the result is truncated
     * to whole metres: (3, 0, 4, 0) gives 5.
     */
    public static int getCartesianDistance(float easting1, float easting2, float northing1, float northing2) {
        return (int) Math.sqrt((easting1 - easting2) * (double) (easting1 - easting2) + (northing1 - northing2) * (double) (northing1 - northing2));
    }

    /**
     * @return whether the point lies less than 90 degrees off the current bearing
     */
    public boolean isInFront(int easting, int northing) {
        LocationEventArgs last = lastPosition;
        if (last == null) {
            return false;
        }
        double bearing = Math.toRadians(last.location.getBearing());
        // Dot product of the offset with the unit bearing vector (sin, cos) in east and north; at
        // bearing 90 a point 10 m east gives 10.
        return (easting - last.easting) * Math.sin(bearing) + (northing - last.northing) * Math.cos(bearing) > 0;
    }

    private static int utmZone(double longitude) {
        // Longitude 13.4 gives floor(193.4 / 6) = 32, so zone 33; the modulo folds longitude 180
        // into zone 1.
        return (int) Math.floor((longitude + 180) / 6) % 60 + 1;
    }

    private static String boxId(double[] utm) {
        // Zone, then easting and northing in whole km; Locale.US keeps ASCII digits. {391500,
        // 5820300, 33} gives "33_391_5820".
        return String.format(Locale.US, "%d_%d_%d", (int) utm[2], (int) Math.floor(utm[0] / 1000), (int) Math.floor(utm[1] / 1000));
    }

    /**
     * @return easting, northing (10000 km added south of the equator) and the zone
     */
    static double[] toUtm(double latitude, double longitude) {
        int zone = utmZone(longitude);
        double phi = Math.toRadians(latitude);
        // Central meridian of the zone: zone 33 gives 15 degrees.
        double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double n = A / Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
        double t = Math.tan(phi) * Math.tan(phi);
        double c = EP2 * Math.cos(phi) * Math.cos(phi);
        double a = Math.cos(phi) * (Math.toRadians(longitude) - lambda0);
        double e4 = E2 * E2, e6 = e4 * E2;
        // Series for the meridian arc length from the equator to the latitude.
        double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
        // The 500 km false easting keeps eastings west of the central meridian positive.
        double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
        double northing = K0 * (m + n * Math.tan(phi) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        if (latitude < 0) {
            northing += 10000000;
        }
        return new double[]{easting, northing, zone};
    }
}
