package com.belvemex.aCoDriver.data;

/**
 * Place holder for acceleration handling; DataExchanger only shuts it down when one was set.
 */
public class AccelerationManager {
    /**
     * Holds nothing to release, so calling it again has no effect.
     */
    public void shutdown() {
    }
}
