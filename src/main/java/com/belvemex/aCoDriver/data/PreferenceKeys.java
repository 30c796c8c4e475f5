/*
 * Holds the string names under which settings and app state are stored in shared preferences, so
 * every reader and writer of an entry uses one constant instead of repeating a literal. In the
 * shown code, SpeedManager reads SPEED_WARN_TIME, SPEED_UNIT, MAX_OVER_SPEED,
 * OVERSPEED_WARN_FREQUENCY and PLAY_OVERSPEED_SOUND from the default shared preferences.
 */
package com.belvemex.aCoDriver.data;

public class PreferenceKeys
{        
    public static final String LAST_RUN_DATE = "lastRunDate";
    public static final String LAST_TIP_ID = "lastTipId";
    public static final String FEATURES = "features";
    
    public static final String SHOW_DISTANCE_IN_METERS = "showDistanceInMeters";
    public static final String SHOW_SELF_TEST_MESSAGES = "showSelfTestMessages";
    /**
     * The stored name lacks the "show" prefix that the constant has; changing the string value
     * would leave values already saved under the old name unread.
     */
    public static final String SHOW_ORIENTATION_MESSAGE = "orientationMessage";
    public static final String SHOW_NO_COMMERCIAL_UPGRADES = "showCommercialUpgradesMessage";
    /**
     * The stored name carries a numeric suffix the constant name does not; changing the string
     * value starts every user from the default again.
     */
    public static final String SHOW_TIPS_ON_STARTUP = "showTipsOnStartup320";
    public static final String HAS_RATED_APP = "hasRatedApp";
    public static final String REMAINING_SECONDS_FOR_TODAY = "remainingSecondsForToday";
    
    public static final String SETTINGS = "settings";
    public static final String CHALLENGE_KEY = "challengeKey";
    public static final String USER_NAME = "username";
    public static final String USER_PASSWORD = "userpassword";
    /**
     * Stored as "vehicleDetectionMode", not under the constant's name, so a search for the stored
     * string will not find this constant by name.
     */
    public static final String CAR_MODE = "vehicleDetectionMode";
    public static final String AUDIO_MODE = "audioMode";
    public static final String DISPLAY_DIM = "displayDim";
    public static final String DISPLAY_DIMMED_INTENSITY = "displayIntensity";
    public static final String CAMERA_ZOOM = "cameraZoom";
    public static final String DISTANCE_CORRECTION = "distanceCorrection";
    /**
     * Stored name and constant name differ here, as they do for DO_CENTER_DETECTION and WARNING
     * below.
     */
    public static final String AUTO_RESET = "autoResetTime";
    public static final String USE_VIBRATION = "useVibration";
    /**
     * SpeedManager compares this string with "kmh" and treats any other value as mph.
     */
    public static final String SPEED_UNIT = "speedUnit";
    /**
     * Read as an int in the chosen speed unit with a default of 10, then converted to m/s by
     * SpeedManager.
     */
    public static final String MAX_OVER_SPEED = "maxOverSpeed";
    public static final String AUTO_ADJUST_FRAMERATE = "autoFrameRate";
    /**
     * Stored as a string and parsed as an int number of milliseconds, with a default of "100000".
     */
    public static final String OVERSPEED_WARN_FREQUENCY = "overspeedWarnFrequency";
    public static final String SAVE_ROAD_IMAGES = "saveRoadImages"; 
    public static final String DO_ROAD_DETECTION = "doRoadDetection"; 
    public static final String DO_SIGN_DETECTION = "doSignDetection"; 
    public static final String DO_CAR_DETECTION = "doCarDetection";
    public static final String DO_CENTER_DETECTION = "detectDigitalSigns";    
    public static final String DO_SERVER_DETECTION = "doServerDetection"; 
    public static final String DO_SERVER_CONNECTION = "doServerConnection"; 
    public static final String SERVER_CONNECTION_CLIENT_ID = "serverConnectionClientId"; 
    public static final String SAFETY_DISTANCE_PERCENT = "safetyDistancePercent"; 
    public static final String SHOW_SIGNS = "showSigns"; 
    public static final String SHOW_HAZARDS = "showHazards"; 
    public static final String WARNING = "dispatchWarning";    
    public static final String HAZARD_WARNING_DISTANCE = "hazardWarningDistance"; 
    public static final String LAST_MESSAGE_ID = "lastMessageId";
    public static final String PLAY_OVERSPEED_SOUND = "playOverspeedSound";
    /**
     * Read as an int number of seconds with a default of 90.
     */
    public static final String SPEED_WARN_TIME = "speedWarnTime";

    public static final String FPS_TO_SPEED_RATIO = "fpsToSpeedRatio";
    public static final String CAMERA_PREVIEW_SIZE = "cameraPreviewSize";
    public static final String FAKE_CAMERA_PREVIEW_SIZE = "FAKEcameraPreviewSize";
    public static final String MAX_FPS = "maxFPS";
    public static final String TIME_EXTENSION_COUNT = "timeExtensionCount";
    
    public static final String CAMERA_ISO = "cameraIso";
    public static final String CAMERA_EXPOSURE_COMPENSATION = "cameraExposureCompensation";
    public static final String CAMERA_METERING = "cameraMetering";
    public static final String CAMERA_FOCUS = "cameraFocus";
    public static final String DO_PREVIEW_BUG_WORKAROUND = "previewBugWorkaround";
}
