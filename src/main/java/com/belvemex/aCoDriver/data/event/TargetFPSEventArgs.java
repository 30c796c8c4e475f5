/*
 * Carries a target frame rate as a whole number.
 */
package com.belvemex.aCoDriver.data.event;

public class TargetFPSEventArgs extends EventArgs {
    public final int frameRate;

    public TargetFPSEventArgs(Object source, int frameRate) {
        super(source);
        this.frameRate = frameRate;
    }
}
