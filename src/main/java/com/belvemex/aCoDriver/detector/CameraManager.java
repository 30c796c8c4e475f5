/*
 * Drives the legacy Android camera for a preview surface: it opens the camera, picks a preview
 * size, applies preference-driven metering, exposure, ISO, frame rate, zoom and focus, then starts
 * a buffered preview. Setup needs both an open camera and a non-zero surface size, so start() and
 * surfaceChanged() each try it and the one that comes second succeeds. Frames rotate through four
 * byte buffers that onPreviewFrame and getFrameForProcessing share under one lock. Status and
 * errors go out as system events through the shared event sink, which setup unlocks.
 */
package com.belvemex.aCoDriver.detector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;

import java.util.List;

public class CameraManager implements Camera.PreviewCallback, SurfaceHolder.Callback, IService {
    /**
     * A best size narrower or shorter than this aborts setup, and no preview starts.
     */
    public static final int MINIMUM_PREVIEW_WIDTH = 640;
    public static final int MINIMUM_PREVIEW_HEIGHT = 480;
    // desired preview size: if possible a minimum resolution of 720
    public static final int OPTIMAL_PREVIEW_WIDTH = 1280;
    public static final int OPTIMAL_PREVIEW_HEIGHT = 720;

    /**
     * Separates width from height in the "cameraPreviewSize" preference, as in "1280x720".
     */
    public static final String PREVIEW_SIZE_DELIMITER = "x";
    /**
     * Setup maps these preference values to the "metering" and "meter-mode" parameters; any other
     * value, such as the default "auto", leaves both untouched.
     */
    private static final String METERING_AVERAGE = "average";
    private static final String METERING_CENTER = "center";
    private static final String METERING_SPOT = "spot";
    private final String TAG = this.getClass().getSimpleName();

    private Camera camera;
    /**
     * Set only after startPreview succeeds and cleared first in stop(). surfaceChanged uses it to
     * choose between a restart and a first setup.
     */
    private volatile boolean inPreview = false;
    private volatile boolean isCameraOpen = false;

    private int previewSurfaceWidth = 0;
    private int previewSurfaceHeight = 0;
    private int exposureCompensation;
    private int previewZoomInPercent = 0;

    /**
     * Cached frame-rate band: the range chosen last stays in place while a requested fps lies
     * above the lower and at or below the upper bound. Zero for both forces a new choice.
     */
    private int frameRateLowerBound = 0;
    private int frameRateUpperBound = 0;

    private SharedPreferences defaultSharedPreferences;

    private String metering;
    private String iso;
    private String previewSizeString;
    private Context context;
    private Display display;
    private SurfaceHolder previewHolder;

    // buffered preview if not yet processed
    private byte[][] previewImageBuffer = null;
    /**
     * lastFrame is the newest finished frame and currentlyProcessedFrame is the one handed to the
     * consumer; both are swapped only under previewBufferLock.
     */
    private byte[] lastFrame;
    private byte[] currentlyProcessedFrame;
    private final Object previewBufferLock = new Object();

    /**
     * -1 matches no display rotation, so after stop() the next VerifyRotation always restarts the
     * camera.
     */
    private int currentRotation = -1;
    private final Object waitLock = new Object();

    public CameraManager(SurfaceHolder previewHolder, Display display, Context context) {
        this.display = display;
        this.previewHolder = previewHolder;
        this.previewHolder.addCallback(this);
        this.previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Stored so that a later start() can set up with the current surface size.
        previewSurfaceWidth = w;
        previewSurfaceHeight = h;
        DataExchanger.eventSink.dispatchEvent(
                new SystemEventArgs(
                        this,
                        SystemEventTypes.PREVIEW_SURFACE_SIZE_CHANGED,
                        new int[]
                                {
                                        previewSurfaceWidth,
                                        previewSurfaceHeight
                                }
                )
        );

        // Stopping and starting reopens the camera and rereads preferences, so the new surface
        // size and any changed settings take effect.
        if (inPreview) {
            stop();
            start();
        } else {
            trySetupCameraAndStartPreview(w, h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void shutdown() {
        // With the preferences cleared, any later start() returns at once.
        this.stop();
        previewImageBuffer = null;
        defaultSharedPreferences = null;
        context = null;
    }

    public void start() {
        if (defaultSharedPreferences == null) {
            return;
        }

        //read basic preferences
        previewZoomInPercent = defaultSharedPreferences.getInt("cameraZoom", 50);
        exposureCompensation = defaultSharedPreferences.getInt("cameraExposureCompensation", 0);
        metering = defaultSharedPreferences.getString("cameraMetering", "auto");
        iso = defaultSharedPreferences.getString("cameraIso", "auto");
        previewSizeString = defaultSharedPreferences.getString("cameraPreviewSize", "Auto");

        // Up to four attempts (0 to 3). The error event is sent only after the last one fails, and
        // a camera is still null at that point.
        for (int attempt = 0; attempt <= 3; attempt++) {
            try {
                this.camera = Camera.open();
                isCameraOpen = true;
                com.belvemex.aCoDriver.System.Log.i(TAG, String.format("Camera opened Id: %s", this.hashCode()));
            } catch (Exception ex) {
                com.belvemex.aCoDriver.System.Log.w(TAG, "Camera open failed with exception", ex);
                if (this.camera != null) {
                    this.camera.release();
                    this.isCameraOpen = false;
                }

                if (attempt == 3) {
                    DataExchanger.eventSink.dispatchEvent(
                            new SystemEventArgs(this, SystemEventTypes.CAMERA_ERROR, ex.getMessage()));
                }
            }

            if (this.camera != null) {
                break;
            }
        }

        // Uses the last known surface size. While it is still zero, setup returns early and waits
        // for surfaceChanged to retry.
        trySetupCameraAndStartPreview(previewSurfaceWidth, previewSurfaceHeight);
    }

    public void stop() {
        com.belvemex.aCoDriver.System.Log.d(TAG, "Stop called");
        this.currentRotation = -1;
        inPreview = false;
        if (camera != null) {
            try {
                // Each step's failure is swallowed so that release is still reached even on a
                // camera in a bad state.
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception ex) {
            }

            try {
                camera.stopPreview();
            } catch (Exception ex) {
            }

            // important: release the camera otherwise other apps may not be able to access it.
            camera.release();
            // A released camera is not kept, so the next start() opens a new one.
            camera = null;
            isCameraOpen = false;
            com.belvemex.aCoDriver.System.Log.i(TAG, String.format("Camera released Id:%s", this.hashCode()));
        }

        // Clearing the band makes the next setup choose a frame-rate range afresh.
        frameRateLowerBound = 0;
        frameRateUpperBound = 0;
        previewImageBuffer = null;
    }

    /**
     * Returns the supported size with the largest area that fits within both bounds, or null if
     * none fits or parameters is null. For example, with bounds 1280x720 and sizes 1920x1080,
     * 1280x720 and 640x480, the result is 1280x720.
     */
    public static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Size result = null;
        if (parameters != null) {
            List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) { // sanity check
                for (Size size : supportedPreviewSizes) {
                    if (size.width <= width && size.height <= height) {
                        if (result == null) {
                            result = size;
                        } else {
                            int resultArea = result.width * result.height;
                            int newArea = size.width * size.height;

                            if (newArea > resultArea) result = size;
                        }
                    }
                }
            }
        }
        return result;
    }

    private void trySetupCameraAndStartPreview(int width, int height) {
        com.belvemex.aCoDriver.System.Log.i(TAG, "setupCamera");

        // Setup returns early without unlocking the event sink until both the camera and a sized
        // surface exist.
        if (this.camera == null
                || isCameraOpen == false
                || previewHolder.getSurface() == null
                || width == 0
                || height == 0) {
            return;
        }

        try {
            // pick the largest supported preview size within the preferred or configured bounds
            Camera.Parameters cameraParameters = this.camera.getParameters();

            Size bestCameraPreviewSize;

            if (previewSizeString.equals("Auto")) {
                bestCameraPreviewSize = getBestPreviewSize(OPTIMAL_PREVIEW_WIDTH, OPTIMAL_PREVIEW_HEIGHT, cameraParameters);

            } else {
                // Splits the preference at the first "x"; "1024x576" gives width 1024 and height
                // 576.
                int width_ = Integer.parseInt(previewSizeString.substring(0, previewSizeString.indexOf(PREVIEW_SIZE_DELIMITER)));
                int height_ = Integer.parseInt(previewSizeString.substring(previewSizeString.indexOf(PREVIEW_SIZE_DELIMITER) + 1, previewSizeString.length()));

                bestCameraPreviewSize = getBestPreviewSize(width_, height_, cameraParameters);
            }

            if (bestCameraPreviewSize == null
                    || bestCameraPreviewSize.width < MINIMUM_PREVIEW_WIDTH
                    || bestCameraPreviewSize.height < MINIMUM_PREVIEW_HEIGHT) {
                // This return is inside the try block, so the finally block still unlocks the
                // event sink.
                return;
            }

            this.camera.setParameters(cameraParameters);
            cameraParameters.setPreviewSize(bestCameraPreviewSize.width, bestCameraPreviewSize.height);
            this.camera.setParameters(cameraParameters);

            setRotation();

            this.camera.setParameters(cameraParameters);
            cameraParameters = this.camera.getParameters();

            switch (metering) {
                case METERING_AVERAGE:
                    cameraParameters.set("metering", "matrix");
                    cameraParameters.set("meter-mode", "meter-average");
                    break;
                case METERING_CENTER:
                    cameraParameters.set("metering", "center");
                    cameraParameters.set("meter-mode", "meter-center");
                    break;
                case METERING_SPOT:
                    cameraParameters.set("metering", "spot");
                    cameraParameters.set("meter-mode", "meter-spot");
                    break;
            }

            // The preference is a signed percentage of the camera's own limit. For -50 with a
            // minimum of -12, the result is -12 * 50 / 100 = -6; integer division truncates toward
            // zero.
            int compensation = 0;
            if (exposureCompensation < 0) {
                compensation = cameraParameters.getMinExposureCompensation() * Math.abs(exposureCompensation) / 100;
            } else if (exposureCompensation > 0) {
                compensation = cameraParameters.getMaxExposureCompensation() * exposureCompensation / 100;
            }
            cameraParameters.setExposureCompensation(compensation);

            setDefaultPreviewFrameRate(cameraParameters);

            if (!iso.equals("auto"))
            {
                cameraParameters.set("iso", iso);
            }

            if (cameraParameters.isZoomSupported()) {
                List<Integer> arrayZoomRatios = cameraParameters.getZoomRatios();

                int iZoomRatio;
                // Zoom ratios are in hundredths, so 50 percent becomes 150; picks the first ratio
                // at least that large, or the largest if none is.
                int inputZoomRatio = previewZoomInPercent + 100;
                for (iZoomRatio = 0; iZoomRatio < arrayZoomRatios.size() - 1; iZoomRatio++) {
                    if (inputZoomRatio <= arrayZoomRatios.get(iZoomRatio)) {
                        break;
                    }
                }

                // setZoom takes an index into the ratio list, not the ratio itself. With ratios
                // [100, 150, 200] and 50 percent, the input is 150 and the index is 1.
                cameraParameters.setZoom(iZoomRatio);
            }

            // to set zoom
            this.camera.setParameters(cameraParameters);

            List<String> mSupportedFocusModes = cameraParameters.getSupportedFocusModes();

            // An explicit focus preference wins; otherwise the first preferred mode the camera
            // supports is used, and a null result keeps the camera default.
            String defaultFocusMode = defaultSharedPreferences.getString("cameraFocus", null);

            if (defaultFocusMode == null) {
                defaultFocusMode = getPreferedFocusMode(mSupportedFocusModes);
            }

            if (defaultFocusMode != null) {
                cameraParameters.setFocusMode(defaultFocusMode);
            }

            // finally set parameters
            this.camera.setParameters(cameraParameters);

            // Listeners get the chosen camera size and zoom percent, which can differ from the
            // surface size sent in surfaceChanged.
            DataExchanger.eventSink.dispatchEvent(
                    new SystemEventArgs(
                            this,
                            SystemEventTypes.PREVIEW_CAMERA_SIZE_CHANGED,
                            new int[]
                                    {
                                        bestCameraPreviewSize.width /*modified preview size*/,
                                        bestCameraPreviewSize.height /*modified preview size*/,
                                        previewZoomInPercent
                                    }
                    )
            );

            // Bytes for one frame; a 12-bit format at 1280x720 needs 1280 * 720 * 12 / 8 =
            // 1382400.
            int bufSize = bestCameraPreviewSize.width
                    * bestCameraPreviewSize.height
                    * android.graphics.ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8;

            // Two buffers are queued with the camera for filling, one holds the newest frame and
            // one belongs to the consumer.
            previewImageBuffer = new byte[4][bufSize];
            this.camera.addCallbackBuffer(previewImageBuffer[0]);
            this.camera.addCallbackBuffer(previewImageBuffer[1]);
            lastFrame = previewImageBuffer[2];
            currentlyProcessedFrame = previewImageBuffer[3];
            this.camera.setPreviewCallbackWithBuffer(this);

            this.camera.setPreviewDisplay(previewHolder);
            this.camera.startPreview();

            inPreview = true;

        } catch (Exception ex) {
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.CAMERA_ERROR, ex.getMessage()));
        }
        finally {
            // Runs after any setup that passed the first guard, whether it succeeded, returned
            // early or failed, so event delivery starts even without a preview.
            DataExchanger.eventSink.UnLock();
        }
    }

    /**
     * Checks infinity, then fixed, then continuous-video, returning the first one supported, or
     * null if none is.
     */
    public static String getPreferedFocusMode(List<String> supportedList) {
        if (supportedList.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            return Camera.Parameters.FOCUS_MODE_INFINITY;
        } else if (supportedList.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            return Camera.Parameters.FOCUS_MODE_FIXED;
        } else if (supportedList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }

        return null;
    }

    /**
     * set default framerate from the default preferences
     *
     * @param cameraParameters the camera parameters to set the framerate
     */
    private void setDefaultPreviewFrameRate(Camera.Parameters cameraParameters) {
        // The preference is stored as a string and parsed here; the default is 15.
        adjustPreviewFramerate(cameraParameters, Integer.parseInt(defaultSharedPreferences.getString("maxFPS", "15")));
    }

    /**
     * Picks the first supported range whose minimum is at least fps, in list order, or the last
     * range if none is. Returns true only when it changed the parameters. For ranges [7500,30000],
     * [15000,15000], [30000,30000] and fps 15, it picks index 1 and caches the band 7 to 15. A
     * later request for 15 then changes nothing.
     */
    private boolean adjustPreviewFramerate(Camera.Parameters cameraParameters, int fps) {
        boolean adjusted = false;

        if (fps <= frameRateLowerBound || fps > frameRateUpperBound) {
            List<int[]> arrayList = cameraParameters.getSupportedPreviewFpsRange();
            // With fps zero or negative, the loop is skipped and the first listed range is used.
            int[] mRange = arrayList.get(0); // default range

            int iFpsRange = 0;
            if (fps > 0) {
                for (int i = 0; i < arrayList.size(); i++) {
                    mRange = arrayList.get(i);
                    iFpsRange = i;
                    if (fps * 1000 <= mRange[0]) {
                        break;
                    }
                }
            }

            // The lower bound comes from the previous range's minimum, or 0 for the first range.
            // The upper bound is this range's minimum, or unbounded for the last range.
            frameRateLowerBound = iFpsRange == 0 ? 0 : arrayList.get(iFpsRange - 1)[0] / 1000;
            frameRateUpperBound = iFpsRange == arrayList.size() - 1 ? Integer.MAX_VALUE : arrayList.get(iFpsRange)[0] / 1000;

            cameraParameters.setPreviewFpsRange(mRange[0], mRange[1]);

            adjusted = true;
        }

        return adjusted;
    }

    /**
     * Posts the change to the UI thread, so the context must be an Activity. The change is ignored
     * when not previewing, and runtime errors are rethrown only in debug builds.
     */
    void adjustPreviewFrameRate (final int fps) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inPreview)
                {
                    try {
                        Camera.Parameters cameraParameters = camera.getParameters();
                        if(adjustPreviewFramerate(cameraParameters, fps)) {
                            camera.setParameters(cameraParameters);
                        }
                    } catch (RuntimeException ex)
                    {
                        if (ACoDriverActivity.DEBUG) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
        });
    }

    // restarts the camera on the UI thread when the display rotation changed and waits for it
    public int VerifyRotation()
    {
        // Fast path: no restart while the stored rotation still matches the display.
        if (this.currentRotation == display.getRotation()) {
            return this.currentRotation;
        }

        // The lock is held while the runnable is posted, and the runnable cannot enter its own
        // synchronized block until wait() releases the lock. This keeps notify from firing before
        // the wait begins.
        synchronized (waitLock) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (waitLock) {
                        stop();
                        start();

                        waitLock.notify();
                    }
                }
            });

            try {
                waitLock.wait();
            } catch (InterruptedException e) {
            }
        }

        return this.currentRotation;
    }

    @SuppressWarnings("deprecation")
    private void setRotation() {
        // 180 and 270 degree rotations flip the preview by 180 degrees and report BAD_ORIENTATION;
        // 0 and 90 leave the display orientation unchanged.
        this.currentRotation = display.getRotation();

        if (currentRotation == Surface.ROTATION_180
                || currentRotation == Surface.ROTATION_270) {
            this.camera.setDisplayOrientation(180); // degrees
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.BAD_ORIENTATION));
        }
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera c) {
        // Returns the previous newest buffer to the camera for refilling and keeps the new frame,
        // so the camera always has a free buffer and only the latest unread frame is kept.
        synchronized (previewBufferLock) {
            c.addCallbackBuffer(lastFrame);
            lastFrame = frame;

        }
        if (frame != null) {
            DataExchanger.PostFrame();
        }
    }

    /**
     * Swaps the newest frame into the consumer slot, and the buffer it replaces becomes lastFrame;
     * the next onPreviewFrame hands that buffer back to the camera.
     */
    public byte[] getFrameForProcessing() {
        com.belvemex.aCoDriver.System.Assert.assertTrue("Must be in Preview", inPreview);
        com.belvemex.aCoDriver.System.Assert.assertNotNull("PreviewBuffer must not be null", previewImageBuffer);

        synchronized (previewBufferLock) {
            byte[] temp = currentlyProcessedFrame;
            currentlyProcessedFrame = lastFrame; // last => current
            lastFrame = temp; // next free

            return currentlyProcessedFrame;
        }
    }
}
