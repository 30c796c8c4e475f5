package com.belvemex.aCoDriver.data.event;

/**
 * The battery temperature in tenths of a degree Celsius.
 */
public class BatteryEventArgs extends EventArgs {
    /**
     * Example: 315 means 31.5 degrees Celsius.
     */
    public final int temperature;

    public BatteryEventArgs(Object source, int temperature) {
        super(source);
        this.temperature = temperature;
    }
}
