/*
 * Lists the kinds of system notification carried by SystemEventArgs.
 */
package com.belvemex.aCoDriver.data.event;

public class SystemEventValue {
    public enum SystemEventTypes {
        PREVIEW_SURFACE_SIZE_CHANGED,
        PREVIEW_CAMERA_SIZE_CHANGED,
        CAMERA_ERROR,
        BAD_ORIENTATION,
        INCOMPATIBLE_DEVICE,
        SIGN_DETECTION_AREA_CHANGE,
        PREFERENCE_CHANGED,
        FEATURES_CHANGED,
        ROAD_DETECTION_STATE_BAD,
        ROAD_DETECTION_STATE_CROSS,
        ROAD_DETECTION_STATE_GOOD,
        /**
         * Sent once by disconnect when a running worker is stopped; the SM_ entries that follow
         * carry login and connection results.
         */
        SERVER_CONNECTION_STOPPED,
        SM_LOGGED_IN,
        SM_NOT_LOGGED_IN,
        SM_NO_ENCRYPTION,
        SM_INCOMPATIBLE,
        SM_CONNECTION_FAILED
    }
}
