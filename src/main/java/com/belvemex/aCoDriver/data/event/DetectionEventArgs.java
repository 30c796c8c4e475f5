package com.belvemex.aCoDriver.data.event;

import android.graphics.Rect;

/**
 * What the detector found in one frame: sign boxes (four floats each), the lane lines and the car
 * box with its distance.
 */
public class DetectionEventArgs extends EventArgs {
    public final float[] results;
    public final int detectedRegionsCount;
    public final int[] road;
    public final int[] cars;
    /**
     * Built once from cars; later changes to the array do not move it.
     */
    public final Rect car;
    public final boolean doSignDetection;
    public final boolean doRoadDetection;
    public final boolean doCarDetection;
    public final boolean carDetectionRan;

    public DetectionEventArgs(Object source, float[] results, int count, int[] road, int[] cars, boolean doSign,
                              boolean doRoad, boolean doCar, boolean carDetectionRan) {
        super(source);
        this.results = results;
        this.detectedRegionsCount = count;
        this.road = road;
        this.cars = cars;
        // cars[0..3] hold x, y, width and height
        this.car = new Rect(cars[0], cars[1], cars[0] + cars[2], cars[1] + cars[3]);
        this.doSignDetection = doSign;
        this.doRoadDetection = doRoad;
        this.doCarDetection = doCar;
        this.carDetectionRan = carDetectionRan;
    }
}
