/*
 * Carries a camera preview frame rate as a whole number.
 */
package com.belvemex.aCoDriver.data.event;

public class PreviewFPSEventArgs extends EventArgs {
    public final int frameRate;

    public PreviewFPSEventArgs(Object source, int frameRate) {
        super(source);
        this.frameRate = frameRate;
    }
}
