/*
 * Event announcing a speed limit with its overspeed and hazard flags and the status of the sign it
 * came from.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult.SignStatus;

public class SpeedLimitEventArgs extends EventArgs {
    public final int limit;
    public final boolean isOverspeed;
    public final boolean isHazard;
    public final SignStatus signStatus;

    public SpeedLimitEventArgs(Object source, int limit, boolean isHazard, SignStatus signStatus) {
        // Delegates with isOverspeed false, so only the five-argument form can flag an overspeed.
        this(source, limit, false, isHazard, signStatus);
    }

    public SpeedLimitEventArgs(Object source, int limit, boolean isOverspeed, boolean isHazard, SignStatus signStatus) {
        super(source);
        this.limit = limit;
        this.isOverspeed = isOverspeed;
        this.isHazard = isHazard;
        this.signStatus = signStatus;
    }
}
