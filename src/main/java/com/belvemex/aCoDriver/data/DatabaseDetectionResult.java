/*
 * An immutable known sign as DatabaseManager builds it from the server's messages, with easting
 * and northing taken from LocationManager.toUtm of its latitude and longitude.
 */
package com.belvemex.aCoDriver.data;

import android.location.Location;

import java.util.UUID;

/**
 * A known sign from the server that lies ahead.
 */
public class DatabaseDetectionResult {
    public final UUID signId;
    public final int typeId;
    public final Location location;
    public final float easting;
    public final float northing;
    public final String boxid;
    /**
     * Taken when the object is built, so the copy DatabaseManager makes when it announces a sign
     * carries the time of the announcement.
     */
    public final long timeStampUTC1970 = System.currentTimeMillis();

    public DatabaseDetectionResult(UUID signId, int typeId, Location location, float easting, float northing, String boxid) {
        this.signId = signId;
        this.typeId = typeId;
        this.location = location;
        this.easting = easting;
        this.northing = northing;
        this.boxid = boxid;
    }
}
