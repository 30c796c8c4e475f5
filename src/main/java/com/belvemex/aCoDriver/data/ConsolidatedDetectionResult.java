/*
 * The record of one sign for reporting, as built from an optical detection, a database match,
 * both, or a manual entry. The long constructor fills every field apart from loationTrace and
 * processed. The short one is for results without a GPS fix and sets detectionFieldCode to 0,
 * gpsFixId to -1 and both image and constraints to null.
 */
package com.belvemex.aCoDriver.data;

import android.location.Location;

import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.List;
import java.util.UUID;

/**
 * A sign ready to be reported: seen, known from the database, both, or set by hand.
 */
public class ConsolidatedDetectionResult {
    // The ordinal is sent to the server: keep the order.
    public enum SignStatus {INVALID, OPTICAL, DATABASE, BOTH, MANUAL}

    public UUID signId;
    public int typeId;
    public int detectionFieldCode;
    public Location location;
    /**
     * -1 means the result has no GPS fix.
     */
    public long gpsFixId;
    public float easting;
    public float northing;
    public String boxid;
    public SignStatus signStatus;
    public byte[] image;
    public List<Constraint> constraints;
    public long timeStampUTC1970;
    /**
     * No constructor sets this field, so it stays null until it is assigned.
     */
    public List<LocationEventArgs> loationTrace;
    /**
     * Volatile, so a change made on one thread is seen by the others without locking.
     */
    public volatile boolean processed;

    public ConsolidatedDetectionResult(UUID signId, int typeId, int detectionFieldCode, Location location, long gpsFixId, float easting, float northing,
                                       String boxid, SignStatus signStatus, byte[] image, List<Constraint> constraints, long timeStampUTC1970) {
        this.signId = signId;
        this.typeId = typeId;
        this.detectionFieldCode = detectionFieldCode;
        this.location = location;
        this.gpsFixId = gpsFixId;
        this.easting = easting;
        this.northing = northing;
        this.boxid = boxid;
        this.signStatus = signStatus;
        this.image = image;
        this.constraints = constraints;
        this.timeStampUTC1970 = timeStampUTC1970;
    }

    /**
     * For database and manual results, which carry no GPS fix.
     */
    public ConsolidatedDetectionResult(UUID signId, int typeId, Location location, float easting, float northing, String boxid, SignStatus signStatus, long timeStampUTC1970) {
        // detectionFieldCode 0 and gpsFixId -1 mark the missing detection field and fix; no image
        // or constraints are kept.
        this(signId, typeId, 0, location, -1, easting, northing, boxid, signStatus, null, null, timeStampUTC1970);
    }
}
