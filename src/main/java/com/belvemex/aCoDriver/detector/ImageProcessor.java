/*
 * Runs a background thread that waits for camera frames published through DataExchanger, passes
 * each one to SignDetector, and dispatches a DetectionEventArgs with the results. When automatic
 * frame rate is on, it drops frames and sets the preview frame rate to a target derived from the
 * last reported speed, except within a short window after a detection. Location events feed
 * lastSpeed from the event side. start waits on currentProcessorThreadLock until any earlier
 * thread has finished. The thread ends when stop clears processorThread or interrupts it, and
 * threadShutdown then stops the detector and wakes a waiting start.
 */
package com.belvemex.aCoDriver.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.TargetFPSEventArgs;

import java.util.LinkedList;
import java.util.Queue;

public class ImageProcessor implements Runnable, IService, IEventHandler
{
    private final String TAG = this.getClass().getSimpleName();
    private static final String PROCESSOR_THREAD_NAME = "ProcessorThread";
    private final int MIN_FRAME_RATE = 4;
    /**
     * Milliseconds that must pass before road, car and road-image work is requested again.
     */
    private final int TIME_BETWEEN_ROAD_DETECTIONS = 300;
    /**
     * Milliseconds after a frame with detections during which no frames are dropped for
     * throttling.
     */
    private final int FULL_FPS_SINCE_LAST_DETECTION_TIME = 500;
    private static final int EXECUTIONTIME_QUEUE_SIZE = 20;
    /**
     * Bounds every per-detection array; results holds four floats per detection slot.
     */
    public static final int MAX_NUMBER_SIGN_RESULTS = 10;

    /**
     * The thread that is meant to run; clearing it makes the loop in run exit at its next check.
     */
    private volatile Thread processorThread;
    /**
     * Stays set until the running thread has passed through threadShutdown, so start and shutdown
     * can tell whether a thread is still alive.
     */
    private volatile Thread currentProcessorThread;
    final Object currentProcessorThreadLock = new Object();
    private volatile boolean isShutDown = false;

    private float[] results = new float[MAX_NUMBER_SIGN_RESULTS * 4];
    private int[] detectionClasses = new int[MAX_NUMBER_SIGN_RESULTS];
    /**
     * Zero means no frame handled yet, so the loop always waits for a notify before taking its
     * first frame.
     */
    private long frameId = 0;
    private long lastRoadDetection = 0;
    /**
     * Uptime until which throttling is suspended; it is moved forward on each frame with
     * detections.
     */
    private long throttleFramerateTime = 0;

    private boolean autoAdjustFrameRate;
    private int fpsToSpeedRatioPerCent;

    private Context context;

    /**
     * Uptimes, cast to int, of recently finished detections, oldest at the head; used to measure
     * the achieved rate.
     */
    private final Queue<Integer> executions = new LinkedList<>();
    private SignDetector signDetector;
    /**
     * Written on the event thread and read on the processing thread, hence volatile.
     */
    private volatile int lastSpeed;

    public ImageProcessor(Context context)
    {
        signDetector = new SignDetector(context);
        this.context = context;
    }

    @Override
    public void shutdown()
    {
        this.context = null;
        isShutDown = true;
        // Stopping first clears processorThread, so a running loop ends and releases the detector
        // itself.
        stop();

        // With no processing thread left to release the detector, it is released here.
        synchronized (currentProcessorThreadLock)
        {
            if (currentProcessorThread == null)
                threadShutdown();
        }
    }

    @Override
    public void start()
    {
        // Blocks until the previous thread calls threadShutdown, which notifies this lock; if
        // interrupted, no new thread is started.
        synchronized(currentProcessorThreadLock)
        {
            if (currentProcessorThread != null)
            {
                try
                {
                    currentProcessorThreadLock.wait();
                } catch (InterruptedException e)
                {
                    return;
                }
            }
        }

        // Forces the new thread to wait for a fresh frame notification instead of reusing an old
        // frame.
        frameId = 0;

        // After shutdown the context is null, so start only waits and starts nothing.
        if (context != null)
        {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            autoAdjustFrameRate = defaultSharedPreferences.getBoolean("autoFrameRate", true);
            // Percentage used to turn speed into a target rate, as in targetFPS = speed * ratio /
            // 100.
            fpsToSpeedRatioPerCent = defaultSharedPreferences.getInt("fpsToSpeedRatio", 30);

            DataExchanger.eventSink.registerEventHandler(this);

            processorThread = new Thread(this, PROCESSOR_THREAD_NAME);
            // Set before the thread starts, so a start racing with this one waits for it.
            currentProcessorThread = processorThread;
            processorThread.start();
        }
    }

    @Override
    public void stop()
    {
        // Interrupting wakes the thread if it is waiting on the frame lock; clearing the field
        // ends the loop otherwise.
        DataExchanger.eventSink.unRegisterEventHandler(this);

        if (processorThread != null)
            processorThread.interrupt();

        processorThread = null;
    }

    @Override
    public void run()
    {
        this.signDetector.start();

        long now;
        byte[] image;
        int numberDetectionsResult;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

        Log.i(TAG, "Starting processing thread");

        while (processorThread == Thread.currentThread())
        {
            synchronized (DataExchanger.getFrameLock())
            {
                try
                {
                    // Waits only when the frame has not changed since the last pass, or on the
                    // first pass; an unseen frame is taken at once.
                    if (DataExchanger.frameId == frameId || frameId == 0)
                        DataExchanger.getFrameLock().wait();
                } catch (InterruptedException ex)
                {
                    // An interrupt from stop arrives here, so the detector is released before
                    // returning.
                    threadShutdown();
                    return;
                }

                image = DataExchanger.getFrame();
                frameId = DataExchanger.frameId;
            }

            now = SystemClock.uptimeMillis();
            // Throttling applies only once the post-detection window has ended.
            if (autoAdjustFrameRate && throttleFramerateTime - now < 0)
            {
                // Example: lastSpeed 20 and ratio 30 give 600 / 100 = 6 fps; lastSpeed 10 gives 3,
                // which is raised to MIN_FRAME_RATE, so 4.
                int targetFPS = lastSpeed * fpsToSpeedRatioPerCent / 100;
                if (targetFPS < MIN_FRAME_RATE)
                    targetFPS = MIN_FRAME_RATE;

                long currentTime = SystemClock.uptimeMillis();
                // With an empty queue the span runs from uptime zero, so the measured rate is near
                // zero and no frame is dropped.
                long executionBegin = executions.size() > 0 ? executions.peek() : 0;
                int timeSpan = (int) (currentTime - executionBegin);

                // Example: 21 entries with the oldest 3000 ms ago give 1000 * 21 / 3000 = 7 fps,
                // above a target of 6.
                long currentFPS = timeSpan == 0 ? 0 : 1000L * executions.size() / timeSpan;
                // Drops this frame without detection or any event when already faster than the
                // target.
                if (currentFPS > targetFPS)
                    continue;

                DataExchanger.cameraManager.adjustPreviewFrameRate(targetFPS);
                DataExchanger.eventSink.dispatchEvent(new TargetFPSEventArgs(this, targetFPS));
            }

            now = SystemClock.uptimeMillis();
            // Road, car and road-image work is requested at most about every 300 ms.
            boolean detectRoad = (now - lastRoadDetection) > TIME_BETWEEN_ROAD_DETECTIONS;
            numberDetectionsResult = signDetector.detect(image, results, detectionClasses, detectRoad);
            now = SystemClock.uptimeMillis();

            // Any detection keeps full frame rate for the next 500 ms.
            if (numberDetectionsResult > 0)
                throttleFramerateTime = now + FULL_FPS_SINCE_LAST_DETECTION_TIME;

            DataExchanger.eventSink.dispatchEvent(new DetectionEventArgs(this, results, numberDetectionsResult, signDetector.getRoad(),
                    signDetector.getCars(), signDetector.getDoSignDetection(), signDetector.getDoRoadDetection(), signDetector.getDoCarDetection(), detectRoad && signDetector.getDoCarDetection()));

            if (detectRoad)
            {
                this.lastRoadDetection = now;
            }

            if (autoAdjustFrameRate)
            {
                // Polling before the offer keeps the queue at most 21 entries long.
                if (executions.size() > EXECUTIONTIME_QUEUE_SIZE)
                {
                    executions.poll();
                }
                executions.offer((int) now);
            }
        }

        // Reached when stop cleared processorThread without an interrupt landing in the wait.
        threadShutdown();

        Log.i(TAG, "Stopping processing thread");
    }

    /**
     * Runs on the processing thread when it ends, or on the caller of shutdown when no thread is
     * alive. It always stops the detector; after shutdown it also shuts it down and drops the
     * detector and result buffer, so a later start cannot run detection.
     */
    private void threadShutdown()
    {
        executions.clear();

        if(signDetector != null)
            signDetector.stop();

        if(isShutDown)
        {
            if(signDetector != null)
                signDetector.shutdown();

            results = null;
            signDetector = null;
        }

        synchronized (currentProcessorThreadLock)
        {
            // Wakes one start blocked on this lock so it can launch its thread.
            currentProcessorThreadLock.notify();
            currentProcessorThread = null;
        }
    }

    @Override
    public boolean onEvent(EventArgs e)
    {
        boolean Result = false;

        if((e.getClass() == LocationEventArgs.class))
        {
            LocationEventArgs args = (LocationEventArgs) e;
            // The speed is truncated to a whole number before it is used for the target rate.
            this.lastSpeed = (int)args.location.getSpeed();
            Result = true;
        }

        return Result;
    }

    /**
     * Averages 640/width and 360/height in fixed point where 256 means 1.0. Example: 1280x720
     * gives (128 + 128) >> 1 = 128, that is 0.5. A zero width or height throws
     * ArithmeticException.
     */
    public static int getImageScaleFactor(int imageWidth, int imageHeigth)
    {
        return (640 * 256 / imageWidth + 360 * 256 / imageHeigth) >> 1;
    }
}
