package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;

/**
 * Judges the lane from the detected lane lines and reports a change of state: GOOD with both lines
 * found, CROSS while a line's lower end lies in the middle fifth of the picture, else BAD.
 */
public class LaneManager implements IService, IEventHandler {
    /**
     * 0 until the first preview size event. The middle range is then empty, so CROSS is never
     * reported.
     */
    private volatile int previewWidth;
    /**
     * null means nothing has been reported yet, so the next result is always sent.
     */
    private SystemEventTypes state;

    @Override
    public void start() {
        // Reset on every start, so the lane state is reported again after a resume.
        state = null;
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
        if (e.getClass() == SystemEventArgs.class && ((SystemEventArgs) e).systemEventType == SystemEventTypes.PREVIEW_CAMERA_SIZE_CHANGED) {
            // The event's value is an int array with the width first.
            previewWidth = ((int[]) ((SystemEventArgs) e).value)[0];
        } else if (e.getClass() == DetectionEventArgs.class && ((DetectionEventArgs) e).doRoadDetection) {
            // road[0..3] is the left line, road[4..7] the right one, each x1 y1 x2 y2; all 0: not found
            int[] road = ((DetectionEventArgs) e).road;
            SystemEventTypes newState;
            // CROSS is tested first: a line in the middle wins even when both lines are found.
            if (isInMiddle(road, 0) || isInMiddle(road, 4)) {
                newState = SystemEventTypes.ROAD_DETECTION_STATE_CROSS;
            } else if (isFound(road, 0) && isFound(road, 4)) {
                newState = SystemEventTypes.ROAD_DETECTION_STATE_GOOD;
            } else {
                newState = SystemEventTypes.ROAD_DETECTION_STATE_BAD;
            }
            if (newState != state) {
                state = newState;
                DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, newState));
            }
            return true;
        } else if (e.getClass() == DetectionEventArgs.class) {
            // road detection is off: its state is forgotten, so it is reported anew once it is back on
            state = null;
        }
        return false;
    }

    private static boolean isFound(int[] road, int start) {
        return road[start] != 0 || road[start + 1] != 0 || road[start + 2] != 0 || road[start + 3] != 0;
    }

    private boolean isInMiddle(int[] road, int start) {
        // The lower end is the endpoint with the larger y, since y grows downward.
        int lowerX = road[start + 1] > road[start + 3] ? road[start] : road[start + 2];
        // Integer division: at width 640 the middle is 256 < x < 384, with both bounds excluded.
        return isFound(road, start) && lowerX > previewWidth * 2 / 5 && lowerX < previewWidth * 3 / 5;
    }
}
