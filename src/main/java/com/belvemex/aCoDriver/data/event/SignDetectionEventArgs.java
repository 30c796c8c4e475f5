package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.Constraint;

import java.util.List;

/**
 * A sign seen by the detector or known from the database (isRealSign), or a replay of the last
 * limit (not real: no position, constraints or confidence).
 */
public class SignDetectionEventArgs extends EventArgs {
    public final int detectionClass;
    public final List<Constraint> constraints;
    public final LocationEventArgs location;
    public final float confidence;
    public final boolean isRealSign;

    /**
     * A replay: constraints and location are null, so handlers check isRealSign before using them.
     */
    public SignDetectionEventArgs(Object source, int detectionClass) {
        super(source);
        this.detectionClass = detectionClass;
        this.constraints = null;
        this.location = null;
        this.confidence = 0;
        this.isRealSign = false;
    }

    /**
     * Every sign made here counts as real, database ones included.
     */
    public SignDetectionEventArgs(Object source, int detectionClass, List<Constraint> constraints, LocationEventArgs location, float confidence) {
        super(source);
        this.detectionClass = detectionClass;
        this.constraints = constraints;
        this.location = location;
        this.confidence = confidence;
        this.isRealSign = true;
    }
}
