/*
 * Event pairing a detection class with its constraints for a secondary speed limit, without a
 * position or confidence as in SignDetectionEventArgs.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.Constraint;

import java.util.List;

public class SecondarySpeedLimitEventArgs extends EventArgs {
    public final int detectionClass;
    public final List<Constraint> constraints;

    public SecondarySpeedLimitEventArgs(Object source, int detectionClass, List<Constraint> constraints) {
        super(source);
        this.detectionClass = detectionClass;
        this.constraints = constraints;
    }
}
