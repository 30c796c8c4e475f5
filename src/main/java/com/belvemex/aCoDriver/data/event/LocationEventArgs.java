package com.belvemex.aCoDriver.data.event;

import android.location.Location;

/**
 * A GPS fix with its UTM position and the id of its 1 km grid box.
 */
public class LocationEventArgs extends EventArgs {
    public final Location location;
    /**
     * UTM metres stored as float; near a northing of 5,800,000 a float steps by 0.5 m.
     */
    public final float easting;
    public final float northing;
    public final String boxid;

    public LocationEventArgs(Object source, Location location, float easting, float northing, String boxid) {
        super(source);
        this.location = location;
        this.easting = easting;
        this.northing = northing;
        this.boxid = boxid;
    }
}
