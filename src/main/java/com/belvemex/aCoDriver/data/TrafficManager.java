package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

/**
 * Estimates the distance to a vehicle ahead from its width in preview pixels by the pinhole rule:
 * distance = real width x focal length / pixel width.
 */
public class TrafficManager implements IService, IEventHandler {
    private static final float CAR_WIDTH_M = 1.8f;
    private static final float TRUCK_WIDTH_M = 2.5f;
    private static final double VIEW_ANGLE_DEGREES = 60;

    /** In preview pixels, from the preview width, the zoom and the view angle. */
    private volatile double focalLength;

    @Override
    public void start() {
        DataExchanger.eventSink.registerEventHandler(this);
    }

    @Override
    public void stop() {
        DataExchanger.eventSink.unRegisterEventHandler(this);
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public boolean onEvent(EventArgs e) {
        if (e.getClass() == SystemEventArgs.class && ((SystemEventArgs) e).systemEventType == SystemEventValue.SystemEventTypes.PREVIEW_CAMERA_SIZE_CHANGED) {
            // width, height and zoom in percent
            int[] previewSize = (int[]) ((SystemEventArgs) e).value;
            // Half the width over tan(30 degrees), scaled by the zoom: 1280 px wide gives 1108.5,
            // and zoom 50 gives 1662.8.
            focalLength = previewSize[0] / 2.0 / Math.tan(Math.toRadians(VIEW_ANGLE_DEGREES / 2)) * (1 + previewSize[2] / 100.0);
            return true;
        }
        return false;
    }

    public int getCarDistance(int widthPx) {
        return getDistance(CAR_WIDTH_M, widthPx);
    }

    public int getTruckDistance(int widthPx) {
        return getDistance(TRUCK_WIDTH_M, widthPx);
    }

    private int getDistance(float widthM, int widthPx) {
        // Non-positive widths give -1; before any preview size event focalLength is 0 and every
        // distance 0. Car, 1108.5, 100 px: 1.8 x 1108.5 / 100 is 20 m.
        return widthPx <= 0 ? -1 : (int) Math.round(widthM * focalLength / widthPx);
    }
}
