/*
 * Holds one sign detection for reporting: the crop image, the projected position, the detected
 * type and constraints, and the GPS fix id it was seen at. Every field is final and set once by
 * the constructor.
 */
package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.List;

/**
 * A sign the detector saw: its crop image and where the car was projected to be.
 */
public class OpticalDetectionResult {
    public final byte[] image;
    public final LocationEventArgs position;
    public final int typeId;
    public final int detectionFieldCode;
    public final long gpsFixId;
    public final List<Constraint> constraints;
    /**
     * Device clock time, in milliseconds since 1970 UTC, at which the object was built.
     */
    public final long timeStampUTC1970 = System.currentTimeMillis();

    public OpticalDetectionResult(byte[] image, LocationEventArgs position, int typeId, int detectionFieldCode, long gpsFixId, List<Constraint> constraints) {
        this.image = image;
        this.position = position;
        this.typeId = typeId;
        this.detectionFieldCode = detectionFieldCode;
        this.gpsFixId = gpsFixId;
        this.constraints = constraints;
    }
}
