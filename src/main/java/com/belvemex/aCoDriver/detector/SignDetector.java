/*
 * Wraps a native detection library for signs, road and cars. Static setup loads the native
 * libraries and records any failure text. The constructor copies classifier and OCR data from the
 * app assets into a private directory. start hands those paths to the native side, reads
 * preferences and the feature level, and sends the detection rectangles. ImageProcessor then calls
 * detect once per frame: native code fills the result arrays, the car distance is added, and each
 * sign's OCR constraint string and JPEG crop are fetched and published. Events for preview size,
 * preference and feature changes update the settings and rectangles.
 */
package com.belvemex.aCoDriver.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.System.Rect;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.GetRemovableDevice;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.LocationManager;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignDetector implements IService, IEventHandler
{
    private final String TAG = this.getClass().getSimpleName();
    private static String ROAD_IMAGE_SAVE_DIRECTORY;

    /**
     * Null when every library loaded; otherwise start reports this text as INCOMPATIBLE_DEVICE and
     * skips all native calls.
     */
    private static String unsatisfiedLinkError = null;

    static
    {
        try
        {
            System.loadLibrary("caffe");
            System.loadLibrary("lept"); //leptonica
            System.loadLibrary("tess"); //tesseract

            System.loadLibrary("aCoDriver");
        } catch (UnsatisfiedLinkError e)
        {
            // The suffix "at 1" marks a failure while loading, as opposed to "at 2" for a failure
            // inside start.
            unsatisfiedLinkError = String.format(Locale.US, "%s at %d", e.getMessage(), 1);
        }
    }

    /**
     * Fills the passed arrays in place and returns the number of detections; each int flag is 1
     * for on and 0 for off.
     */
    private static native int nativeDetect(int rotate, int centerDetection, byte[] yuvFrame, float[] results, long[] detectionIds,
                                           int[] detectionClasses, float[] detectionConfidences, int[] detectionFields,
                                           int doSignDetection, int[] road, int doRoadDetection, int[] cars, int doCarDetection,
                                           String roadSaveDirName, int saveRoadImages);

    private static native void nativeSetImageParams(int previewWidth, int previewHeight, float previewFactor, int[] leftDetectionRect, int[] rightDetectionRect,
                                                    int[] centerDetectionRect);

    /**
     * Takes an id from the detectionIds array filled by the last nativeDetect call.
     */
    private static native String getConstraintsInLastDetectionImageAtIndex(long detectionId);

    private static native byte[] getLastDetectionImageAtIndex(long detectionId);

    private static native void nativeStart(String classifierTextFile1, String classifierTextFile2, String tessdataDir, String filesDir);

    private static native void nativeStop();

    private Context context;

    private static final String CLASSIFIER_TEXT_1_XML = "trained_classifierNM1.xml";
    private static final String CLASSIFIER_TEXT_2_XML = "trained_classifierNM2.xml";
    private static final String TEXT_DIR = "a";
    private static final String TRAIN_DATA_TEXT = "eng.traineddata";

    private final File classifierTextFile1;
    private final File classifierTextFile2;
    /**
     * Directory named tessdata holding eng.traineddata; its path is the third argument of
     * nativeStart.
     */
    private final File tessdata;

    ArrayList<Long> avgDetectionTime = new ArrayList<Long>();
    private int previewWidth;
    private int previewHeight;
    /**
     * Third value of the preview size event; used only when the preview workaround is on.
     */
    private int previewZoomInPercent;
    private boolean doPreviewBugWorkaround;
    private boolean doCenterDetection;
    private boolean carMode;
    private boolean doSignDetection;
    private boolean doRoadDetection;
    private boolean doCarDetection;

    private SharedPreferences defaultSharedPreferences;
    /**
     * Filled by nativeDetect. For cars, detect reads indexes 0, 2 and 4 and writes the distance
     * into index 5.
     */
    private int[] road = new int[16];
    private int[] cars = new int[16];
    /**
     * These arrays are indexed in parallel with detectionClasses, one slot per detection.
     */
    private int[] detectionFields = new int[ImageProcessor.MAX_NUMBER_SIGN_RESULTS];
    private float[] detectionConfidences = new float[ImageProcessor.MAX_NUMBER_SIGN_RESULTS];
    private long[] detectionIds = new long[ImageProcessor.MAX_NUMBER_SIGN_RESULTS];

    /**
     * Detection regions as fractions of the preview width and height; the vertical offset depends
     * on car or truck mode.
     */
    private static final float ROI_HEIGHT_PCT = 0.5f,  ROI_WIDTH_PCT = 0.355f;
    private static final float ROI_Y_OFFSET_CAR_PCT = 0.1f;
    private static final float ROI_Y_OFFSET_TRUCK_PCT = 0.2f;
    private static final float ROI_X_OFFSET_PCT = 0.03f;
    private String roadSaveDirName = "";
    private boolean saveRoadImages = false;
    /**
     * Set at the end of a full start; detect runs on the processing thread and reads it, hence
     * volatile.
     */
    private volatile boolean isSuccesfullyStarted = false;

    public int[] getRoad()
    {
        return road;
    }

    public int[] getCars()
    {
        return cars;
    }

    SignDetector(Context context)
    {
        this.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        String removableDevice = GetRemovableDevice.getDirectory();
        String storageDirectory = removableDevice != null ? removableDevice : Environment.getExternalStorageDirectory().getPath();
        // Static, so each construction replaces it; removable storage is used when it is present.
        ROAD_IMAGE_SAVE_DIRECTORY = new File(storageDirectory, "aCoDriverImages").getAbsolutePath();

        try
        {
            // copy classifier and OCR data files from the assets into a private directory
            File cacheDir = context.getDir(TEXT_DIR, Context.MODE_PRIVATE);

            // Each asset is copied again on every construction, and FileOutputStream overwrites
            // any existing file.
            InputStream is = context.getAssets().open(CLASSIFIER_TEXT_1_XML);
            this.classifierTextFile1 = new File(cacheDir, CLASSIFIER_TEXT_1_XML);
            copyFile(is, this.classifierTextFile1);

            is = context.getAssets().open(CLASSIFIER_TEXT_2_XML);
            this.classifierTextFile2 = new File(cacheDir, CLASSIFIER_TEXT_2_XML);
            copyFile(is, this.classifierTextFile2);

            is = context.getAssets().open(TRAIN_DATA_TEXT);
            this.tessdata = new File(cacheDir, "tessdata");
            this.tessdata.mkdirs();
            File trainedDataFile = new File(this.tessdata, TRAIN_DATA_TEXT);
            copyFile(is, trainedDataFile);
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
            // Rethrown unchecked, so construction fails instead of leaving the final file fields
            // unset.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies in 4 KB chunks until read returns -1, then closes both streams.
     */
    private void copyFile(InputStream is, File destination) throws IOException
    {
        FileOutputStream os = new FileOutputStream(destination);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1)
        {
            os.write(buffer, 0, bytesRead);
        }
        is.close();
        os.close();
    }

    @Override
    public void start()
    {
        try
        {
            // A load failure is reported here instead of calling into the missing native code.
            if (unsatisfiedLinkError != null)
                DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, unsatisfiedLinkError));
            else if (context != null)
            {
                DataExchanger.eventSink.registerEventHandler(this);
                nativeStart(classifierTextFile1.getAbsolutePath(), classifierTextFile2.getAbsolutePath(), tessdata.getAbsolutePath(),
                        context.getFilesDir().toString());

                // The feature flags must be set before the resets below, which depend on them.
                mainSystemFeaturesAndSettingsCheck();

                doPreviewBugWorkaround = defaultSharedPreferences.getBoolean("previewBugWorkaround", false);
                doCenterDetection = defaultSharedPreferences.getBoolean("detectDigitalSigns", false);

                tryResetRoad();
                tryResetCars();

                carMode = defaultSharedPreferences.getBoolean("vehicleDetectionMode", true);

                // Uses the last preview size received, which is zero before any size event; the
                // size event calls this again.
                setImageParameters();

                prepareSaveRoadImages();

                // Set only after every step succeeded; detect and stop check it.
                isSuccesfullyStarted = true;
            }
        }
        catch (final UnsatisfiedLinkError e)
        {
            // "at 2" marks a native failure that happened during start rather than while loading.
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, String.format(Locale.US, "%s at %d", e.getMessage(), 2)));
        }
    }

    private void prepareSaveRoadImages()
    {
        // Each enable creates a separate folder named by the current date and time and announces
        // it with a toast; the context must be an ACoDriverActivity.
        saveRoadImages = defaultSharedPreferences.getBoolean("saveRoadImages", false);
        if (saveRoadImages)
        {
            File baseDirectory = new File(ROAD_IMAGE_SAVE_DIRECTORY);
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss", Locale.US);
            final String formattedDateString = simpleDateFormat.format(new Date());
            final File completePath = new File(baseDirectory, formattedDateString);
            if (!completePath.exists())
                completePath.mkdirs();
            roadSaveDirName = completePath.getAbsolutePath();

            ((ACoDriverActivity) context).dialogHelper.showToast(String.format(context.getString(R.string.save_images_message), roadSaveDirName));
        }
    }

    private void mainSystemFeaturesAndSettingsCheck()
    {
        // An EXTENDED feature level turns off sign detection, and a MAIN level turns off road and
        // car detection, whatever the preferences say.
        doSignDetection = (defaultSharedPreferences.getBoolean("doSignDetection", true) && DataExchanger.featureManager.getFeatures() != FeatureManager.FeatureType.EXTENDED);
        doRoadDetection = (defaultSharedPreferences.getBoolean("doRoadDetection", true) && DataExchanger.featureManager.getFeatures() != FeatureManager.FeatureType.MAIN);
        doCarDetection = (defaultSharedPreferences.getBoolean("doCarDetection", true) && DataExchanger.featureManager.getFeatures() != FeatureManager.FeatureType.MAIN);
    }

    @Override
    public void stop()
    {
        // Guards native stop so it runs once for each native start.
        if (isSuccesfullyStarted)
        {
            isSuccesfullyStarted = false;
            DataExchanger.eventSink.unRegisterEventHandler(this);
            nativeStop();
        }
    }

    @Override
    public void shutdown()
    {
        // Acts only after a successful start; otherwise the context is kept.
        if (isSuccesfullyStarted)
        {
            stop();
            isSuccesfullyStarted = false;
            context = null;
        }
    }

    int detect(byte[] pixelYuv, float[] results, int[] detectionClasses, Boolean timeToDetectRoad)
    {
        int numberDetectionsResult = 0;

        // Before start or after stop it returns 0 and leaves every array untouched.
        if (!isSuccesfullyStarted)
            return numberDetectionsResult;

        int currentRotation = DataExchanger.cameraManager.VerifyRotation();

        // A rotation of 270 degrees asks the native side to rotate the frame.
        numberDetectionsResult = nativeDetect(currentRotation == Surface.ROTATION_270 ? 1 : 0,
                                              doCenterDetection ? 1 : 0,
                                              pixelYuv,
                                              results,
                                              detectionIds,
                                              detectionClasses,
                                              detectionConfidences,
                                              detectionFields,
                                              getDoSignDetection() ? 1 : 0,
                                              road,
                                              getDoRoadDetection() && timeToDetectRoad ? 1 : 0,
                                              cars,
                                              timeToDetectRoad && getDoCarDetection() ? 1 : 0,
                                              roadSaveDirName,
                                              saveRoadImages && timeToDetectRoad ? 1 : 0);

        // A negative cars[0], as tryResetCars leaves it, skips this step; cars[4] equal to 1 picks
        // the car distance, else the truck distance, both from cars[2].
        if (cars[0] >= 0)
            cars[5] = cars[4] == 1 ? DataExchanger.trafficManager.getCarDistance(cars[2]) : DataExchanger.trafficManager.getTruckDistance(cars[2]);

        Log.v(TAG, String.format(Locale.US, "%d detections", numberDetectionsResult));

        for (int i = 0; i < numberDetectionsResult; i++)
        {
            Log.d(TAG, String.format(Locale.US, "detection %d:%d with confidence %f", i, detectionClasses[i], detectionConfidences[i]));
            // Detections with a negative class get no OCR, stored image or event.
            if (detectionClasses[i] >= 0)
            {
                String constraintsString = getConstraintsInLastDetectionImageAtIndex(detectionIds[i]);
                Log.d(TAG, String.format("OCR string: %s", constraintsString));
                // Empty pieces, as between two adjacent semicolons, are skipped below, so only
                // non-empty constraints are built.
                String[] singleConstraintStrings = constraintsString.split(";");

                List<Constraint> signConstraints = new ArrayList<>(singleConstraintStrings.length);
                for (String singleConstraintString : singleConstraintStrings)
                {
                    if (singleConstraintString.length() != 0)
                    {
                        signConstraints.add(new Constraint(singleConstraintString));
                    }
                }

                byte[] lastDetectionJpg = getLastDetectionImageAtIndex(detectionIds[i]);
                // A sign is stored and announced only when its crop image exists and has bytes.
                if (lastDetectionJpg != null && lastDetectionJpg.length != 0)
                {
                    DataExchanger.AddDetectionImage(lastDetectionJpg, detectionClasses[i], detectionFields[i], signConstraints);
                    DataExchanger.eventSink.dispatchEvent(new SignDetectionEventArgs(this, detectionClasses[i], signConstraints, LocationManager.getLastPosition(), detectionConfidences[i]));
                }
            }
        }

        return numberDetectionsResult;
    }

    @Override
    public boolean onEvent(EventArgs e)
    {
        boolean Result = false;
        int[] cameraPreviewSize;

        // The class must match exactly, so subclasses of SystemEventArgs are ignored.
        if (e.getClass() == SystemEventArgs.class)
        {
            SystemEventArgs args = (SystemEventArgs) e;

            switch (args.systemEventType)
            {
                case PREVIEW_CAMERA_SIZE_CHANGED:
                    // The value is an int array holding width, height and zoom percent, in that
                    // order.
                    cameraPreviewSize = (int[]) args.value;
                    Log.v(TAG, "Setting native params");
                    this.previewWidth = cameraPreviewSize[0];
                    this.previewHeight = cameraPreviewSize[1];
                    this.previewZoomInPercent = cameraPreviewSize[2];
                    setImageParameters();
                    break;
                case PREFERENCE_CHANGED:
                    String preferenceName = (String) args.value;
                    // sharedPreferenceChanged returns false for every name, so onEvent returns
                    // false for every event.
                    Result = sharedPreferenceChanged(preferenceName);
                    break;
                case FEATURES_CHANGED:
                    mainSystemFeaturesAndSettingsCheck();
                    break;
            }
        }

        return Result;
    }

    public boolean getDoSignDetection()
    {
        return this.doSignDetection;
    }

    public boolean getDoRoadDetection()
    {
        return this.doRoadDetection;
    }

    public boolean getDoCarDetection()
    {
        return this.doCarDetection;
    }

    private void tryResetCars()
    {
        // Marks no car by setting the first four entries to -1; the rest keep their values.
        if (!doCarDetection)
            for (int i = 0; i < 4; i++)
                cars[i] = -1;
    }

    private void tryResetRoad()
    {
        // Zeroes the first 14 entries only; the last two keep their values.
        if (!doRoadDetection)
            for (int i = 0; i < 14; i++)
                road[i] = 0;
    }

    /**
     * Example: 1280x720 in car mode gives width 454, x offset 38, height 360, y offset 72, and
     * right x 1280 - 454 - 38 = 788. The centre rectangle is 537, 0, 204, 302. With the workaround
     * on and zoom 20, the factor passed is 1.2.
     */
    private void setImageParameters()
    {
        int roiwidth = (int) (previewWidth * ROI_WIDTH_PCT);
        int xOffset = (int) (previewWidth * ROI_X_OFFSET_PCT);
        int roiheight = (int) (previewHeight * ROI_HEIGHT_PCT);
        int yOffset = (int) (carMode ? previewHeight * ROI_Y_OFFSET_CAR_PCT : previewHeight * ROI_Y_OFFSET_TRUCK_PCT);
        int xroiright = (previewWidth - roiwidth) - xOffset;

        Rect leftDetectionRect = new Rect(xOffset, yOffset, roiwidth, roiheight);
        Rect rightDetectionRect = new Rect(xroiright, yOffset, roiwidth, roiheight);
        Rect centerDetectionRect = new Rect(previewWidth * 42 / 100, 0, previewWidth * 16 / 100, previewHeight * 42 / 100);

        nativeSetImageParams(previewWidth,
                previewHeight,
                doPreviewBugWorkaround ? 1 + (float) previewZoomInPercent / 100 : 1,
                new int[]{leftDetectionRect.x, leftDetectionRect.y, leftDetectionRect.width, leftDetectionRect.height},
                new int[]{rightDetectionRect.x, rightDetectionRect.y, rightDetectionRect.width, rightDetectionRect.height},
                new int[]{centerDetectionRect.x, centerDetectionRect.y, centerDetectionRect.width, centerDetectionRect.height});
        // Only the left and right rectangles are published; the centre one goes only to the native
        // side.
        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.SIGN_DETECTION_AREA_CHANGE, new Rect[]{leftDetectionRect, rightDetectionRect}));
    }

    private boolean sharedPreferenceChanged(final String sharedPreferenceName)
    {
        boolean Result = false;

        switch (sharedPreferenceName)
        {
            case "vehicleDetectionMode":
                carMode = defaultSharedPreferences.getBoolean("vehicleDetectionMode", true);
                // Only the vehicle mode changes the regions, so only this case sends them again.
                setImageParameters();
                break;
            case "doSignDetection":
                doSignDetection = defaultSharedPreferences.getBoolean("doSignDetection", true);
                break;
            case "doRoadDetection":
                doRoadDetection = defaultSharedPreferences.getBoolean("doRoadDetection", true);
                tryResetRoad();
                break;
            case "doCarDetection":
                doCarDetection = defaultSharedPreferences.getBoolean("doCarDetection", true);
                tryResetCars();
                break;
            case "saveRoadImages":
                // Reads the preference again; when it is on, a new dated folder is created and
                // used from then on.
                prepareSaveRoadImages();
                break;
        }

        return Result;
    }
}
