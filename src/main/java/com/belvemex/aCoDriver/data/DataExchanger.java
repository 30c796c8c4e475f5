/*
 * Holds static references to the app's managers and three shared lists of detection results, each
 * list guarded by its own lock. PostFrame counts camera frames, wakes a thread waiting on the
 * frame lock and reports the preview frame rate once a second. Optical and database detections are
 * de-duplicated as they arrive. GetDetectionResults waits for a pause in arrivals, pairs the two
 * kinds through consolidateDetections and hands out the consolidated results whose location trace
 * is ready. start, stop and shutdown drive the managers' lifecycle in a fixed order.
 */
package com.belvemex.aCoDriver.data;

import android.location.Location;
import android.os.SystemClock;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.EventSink;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.PreviewFPSEventArgs;
import com.belvemex.aCoDriver.detector.CameraManager;
import com.belvemex.aCoDriver.detector.ImageProcessor;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.view.MarkingsView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * mediator for data structures which are shared between separate threads
 * <p/>
 * TODO: the synchronized block should be avoided where possible and instead basically all access to the member should be done using a one process queue
 *
 */

public abstract class DataExchanger {

    /**
     * Degrees; an optical and a database detection are paired only if their bearings differ by
     * less than this.
     */
    private static final int MAX_BEARING_DIFF = 60;
    /**
     * Lower bound for the same-sign radius; the radius is otherwise the sum of the two locations'
     * accuracies.
     */
    private static final int MIN_SIGN_DISTANCE = 50;
    private static final int MAX_DETECTION_TIME_EXTENSIONS = 10; // 10 times EXTRA_WAIT_TIME would be 100 seconds
    /**
     * Milliseconds, compared against SystemClock.uptimeMillis like the other time values here.
     */
    private static final int EXTRA_WAIT_TIME = 10000;
    /**
     * GetDetectionResults keeps waiting while the last detection was added less than this many
     * milliseconds ago.
     */
    private static final int MIN_TIME_SINCE_LAST_DETECTION = 5000;
    /**
     * Each list is checked against this cap before an add; results that arrive beyond it are
     * dropped.
     */
    private static final int MAX_RESULTS = 100;


    /**
     * Assigned from outside; start and stop call them without null checks, so each must be set
     * before start runs.
     */
    public static ImageProcessor           imageProcessor;
    public static CameraManager            cameraManager;
    public static DatabaseManager          databaseManager;
    public static ServerManager            serverManager;
    public static LocationManager          locationManager;
    public static GaugeManager             gaugeManager;
    public static SoundManager             soundManager;
    public static EventSink                eventSink;
    public static MarkingsView             markingsView;
    public static SpeedManager             speedManager;
    public static StatisticManager         statisticManager;
    public static TrafficManager           trafficManager;
    public static LaneManager              laneManager;
    public static AccelerationManager accelerationHandler;
    public static DisplayDimManager        displayDimManager;
    public static FeatureManager           featureManager;

    /**
     * Incremented under frameLock in PostFrame and reset in start.
     */
    public static long frameId = 0;
    /**
     * Frames posted since previewFramesSince; only PostFrame and start touch these two counters.
     */
    private static int previewFrames = 0;
    private static long previewFramesSince = 0;


    /**
     * Volatile because detection adders write it and the thread in GetDetectionResults reads it
     * without a lock.
     */
    private static volatile long lastDetectionAddedAt;

    private static final String TAG = DataExchanger.class.getSimpleName();

    /**
     * One lock per shared list, plus the frame lock used for wait/notify.
     */
    private static final Object frameLock = new Object();
    private static final Object opticalDetectionResultLock = new Object();
    private static final Object databaseDetectionResultLock = new Object();
    private static final Object consolidatedDetectionLock = new Object();

    private static final ArrayList<OpticalDetectionResult> opticalDetectionResults = new ArrayList<OpticalDetectionResult>();
    private static final ArrayList<DatabaseDetectionResult> databaseDetectionResults = new ArrayList<DatabaseDetectionResult>();
    private static final ArrayList<ConsolidatedDetectionResult> consolidatedDetectionResults = new ArrayList<ConsolidatedDetectionResult>();

    static {
        // Created in the static initializer, so these two exist before any outside assignment.
        eventSink = new EventSink();
        laneManager = new LaneManager();

    }

    // FRAME PROCESSOR INTERFACE METHODS

    public static byte[] getFrame() {
        // Delegates to the camera manager.
        return cameraManager.getFrameForProcessing();
    }

    public static void PostFrame() {
        // The increment and notify happen under the same monitor, so a thread waiting on
        // getFrameLock() wakes to a new frameId.
        synchronized (DataExchanger.getFrameLock()) {
            frameId++;
            DataExchanger.getFrameLock().notify();
        }

        // the preview frame rate: frames posted since the last dispatch, dispatched once a second
        previewFrames++;
        long now = SystemClock.uptimeMillis();
        if (now - previewFramesSince >= 1000) {
            // 1000L keeps the multiplication in long; for example, 45 frames over 1500 ms gives
            // 45*1000/1500 = 30 fps.
            eventSink.dispatchEvent(new PreviewFPSEventArgs(cameraManager, (int) (previewFrames * 1000L / (now - previewFramesSince))));
            previewFrames = 0;
            previewFramesSince = now;
        }
    }

    /**
     * Consumers wait on this object for PostFrame's notify.
     */
    public static Object getFrameLock() {
        return frameLock;
    }


    /**
     * adds a consolidated detection result to the list as it has been calculated for an appropriate sign update
     * e.g. as more precise position due to a geographic calculation or similar
     *
     * @param result .
     */
    public static void AddHazard(ConsolidatedDetectionResult result) {
        // Stores a result that bypasses consolidation; GetDetectionResults hands it out with the
        // others.
        if (consolidatedDetectionResults.size() <= MAX_RESULTS) {
            synchronized (consolidatedDetectionLock) {
                consolidatedDetectionResults.add(result);
            }
        }
    }

    /**
     * Tags the image with the projected position and the current GPS fix id. If no projected
     * position exists, the image is discarded.
     */
    public static void AddDetectionImage(final byte[] img, final int detectionClass, final int detectionFieldCode, final List<Constraint> constraints) {
        LocationEventArgs projectedLocation = locationManager.getProjectedPosition();
        if (projectedLocation != null) {
            final OpticalDetectionResult result = new OpticalDetectionResult(img, projectedLocation, detectionClass, detectionFieldCode, locationManager.getCurrentGpsFixId(), constraints);

            // drop earlier detections of the same type that are close enough to be the same sign
            synchronized (opticalDetectionResultLock) {
                // Walks backwards so remove(i) does not skip the element that shifts into slot i.
                for (int i = opticalDetectionResults.size() - 1; i >= 0; i--) {
                    OpticalDetectionResult odr = opticalDetectionResults.get(i);

                    // Same-sign radius is max(sum of accuracies, 50): accuracies 20 and 15 give
                    // 35, so the radius is 50; 40 and 30 give 70.
                    int accuracy = ((int) odr.position.location.getAccuracy() + (int) result.position.location.getAccuracy());
                    final int minSignDistance = (accuracy < MIN_SIGN_DISTANCE) ? MIN_SIGN_DISTANCE : accuracy;
                    final int sameInstanceCheckAt = LocationManager.getCartesianDistance(odr.position.easting, result.position.easting, odr.position.northing, result.position.northing);

                    // Only earlier detections of the same type inside the radius are dropped, so
                    // the newest sighting replaces them.
                    if (odr.typeId == result.typeId && sameInstanceCheckAt < minSignDistance) {
                        opticalDetectionResults.remove(i);
                    }
                }
            }

            // Called after the lock is released; the add takes the lock again.
            AddOpticalDetectionResult(result);
        }
    }

    /**
     * Records lastDetectionAddedAt so a waiting GetDetectionResults call keeps waiting for more
     * results.
     */
    private static void AddOpticalDetectionResult(OpticalDetectionResult result) {
        if (opticalDetectionResults.size() <= MAX_RESULTS) {
            // Uses equals via contains, so the same result must not be added twice.
            Assert.assertFalse(opticalDetectionResults.contains(result));
            synchronized (opticalDetectionResultLock) {
                opticalDetectionResults.add(result);
            }
            lastDetectionAddedAt = SystemClock.uptimeMillis();
        }
    }

    /**
     * Replaces any stored entry with the same sign id at any distance, or with the same type
     * inside the same-sign radius. The new entry is then added inside the same lock.
     */
    public static void AddDatabaseDetectionResult(DatabaseDetectionResult databaseDetectionResult) {
        if (databaseDetectionResults.size() <= MAX_RESULTS) {
            // TODO: Hier sollte nochmal ein deep compare eingebaut werden
            Assert.assertFalse(databaseDetectionResults.contains(databaseDetectionResult));

            // Speichert den Zeitpunkt der letzten Detektion. Wird nur von GetDetectionResults benötigt
            lastDetectionAddedAt = SystemClock.uptimeMillis();

            synchronized (databaseDetectionResultLock) {
                for (int i = databaseDetectionResults.size() - 1; i >= 0; i--) {
                    DatabaseDetectionResult dbr = databaseDetectionResults.get(i);
                    // Same radius rule as for optical detections: max(sum of both accuracies,
                    // MIN_SIGN_DISTANCE).
                    final int minSignDistance = (((int) dbr.location.getAccuracy() + (int) databaseDetectionResult.location.getAccuracy()) < MIN_SIGN_DISTANCE) ? MIN_SIGN_DISTANCE : (int) dbr.location.getAccuracy() + (int) databaseDetectionResult.location.getAccuracy();
                    final int sameInstanceCheckAt = LocationManager.getCartesianDistance(dbr.easting, databaseDetectionResult.easting, dbr.northing, databaseDetectionResult.northing);

                    if (dbr.signId.equals(databaseDetectionResult.signId) || (dbr.typeId == databaseDetectionResult.typeId && sameInstanceCheckAt < minSignDistance)) {
                        databaseDetectionResults.remove(i);
                    }
                }

                databaseDetectionResults.add(databaseDetectionResult);
            }
        }

    }


    /**
     * consolidates the different databaseDetectionResult lists before returning
     * the consolidated list
     * while data is constantly being received by the databaseDetection threads
     * the thread calling this method waits until there it is assumed no new data
     * is being added to the lists (i.e. when no detection was added for at least 5 seconds).
     * Only then the consolidation is executed, so that detections arriving due to network latency
     * are guaranteed to be included
     *
     * @return the consolidated list of detection results
     *         or an empty list
     */
    static List<ConsolidatedDetectionResult> GetDetectionResults() {
        // Sleeps 10 s per pass while fewer than 5 s have passed since the last addition. After 10
        // sleeps it stops waiting. Example: last detection 2 s ago, so it sleeps 10 s; if nothing
        // arrived meanwhile, 12 s ≥ 5 s and the loop ends.
        int i = 0;
        while (SystemClock.uptimeMillis() - DataExchanger.lastDetectionAddedAt < MIN_TIME_SINCE_LAST_DETECTION) {
            if (i++ < MAX_DETECTION_TIME_EXTENSIONS)
                try {
                    Thread.sleep(EXTRA_WAIT_TIME);
                } catch (InterruptedException e) {
                    // if an exception happens here then we just return and move on with
                    // empty result lists
                    return new ArrayList<ConsolidatedDetectionResult>();
                }
            else break;
        }
        // Empties both input lists and returns their pairing.
        final ArrayList<ConsolidatedDetectionResult> retlist = consolidateDetections();

        synchronized (consolidatedDetectionLock) {
            // New results join stored ones, such as those from AddHazard. If the list already
            // holds MAX_RESULTS, the clear below drops this batch.
            if (consolidatedDetectionResults.size() < MAX_RESULTS) {
                consolidatedDetectionResults.addAll(retlist);
            }

            // retlist is reused as the output list from here on.
            retlist.clear();

            for (int j = consolidatedDetectionResults.size() - 1; j >= 0; j--) {
                final ConsolidatedDetectionResult cdr = consolidatedDetectionResults.get(j);
                // Database and manual results carry gpsFixId -1; optical and paired results carry
                // a real fix id.
                Assert.assertTrue(
                        (cdr.signStatus == ConsolidatedDetectionResult.SignStatus.DATABASE || cdr.signStatus == ConsolidatedDetectionResult.SignStatus.MANUAL) && cdr.gpsFixId == -1
                                ||
                                (cdr.signStatus == ConsolidatedDetectionResult.SignStatus.OPTICAL || cdr.signStatus == ConsolidatedDetectionResult.SignStatus.BOTH) && cdr.gpsFixId >= 0);

                // Results with a fix id are returned only once the location manager has a trace
                // for that fix. Otherwise they stay for a later call.
                if (cdr.gpsFixId >= 0) {
                    final List<LocationEventArgs> trace = locationManager.getTrace(cdr.gpsFixId);
                    if (trace == null) {
                        continue;
                    }
                    cdr.loationTrace = trace;
                }

                // Handed out results are removed, so each result is returned at most once.
                consolidatedDetectionResults.remove(j);
                retlist.add(cdr);
            }
        }


        return retlist;
    }

    /**
     * consolidates both detection result lists to one list, so both lists will be empty after doing this method call
     */
    private static ArrayList<ConsolidatedDetectionResult> consolidateDetections() {
        // Pairs each optical detection with at most one database detection of the same type, close
        // enough and with a similar bearing. Leftovers of both kinds become results of their own.
        final ArrayList<ConsolidatedDetectionResult> retlist = new ArrayList<ConsolidatedDetectionResult>();

        int maxDistance, i;
        OpticalDetectionResult odr;
        DatabaseDetectionResult dbr;

        // Both lists stay locked during pairing so neither changes mid-scan; the database lock
        // also covers the leftover pass below.
        synchronized (DataExchanger.databaseDetectionResultLock) {
            synchronized (DataExchanger.opticalDetectionResultLock) {

                for (i = DataExchanger.opticalDetectionResults.size() - 1; i >= 0; i--) {
                    odr = DataExchanger.opticalDetectionResults.get(i);

                    ConsolidatedDetectionResult.SignStatus newSignStatus = ConsolidatedDetectionResult.SignStatus.OPTICAL;
                    UUID newSignId = null;
                    Location newLocation = odr.position.location;

                    float easting = odr.position.easting;
                    float northing = odr.position.northing;
                    String boxid = odr.position.boxid;

                    for (int j = DataExchanger.databaseDetectionResults.size() - 1; j >= 0; j--) {
                        dbr = DataExchanger.databaseDetectionResults.get(j);

                        // Folds the difference into 0..180: bearings 350 and 10 give 340, which
                        // becomes 20.
                        int bearingDiff = Math.abs((int) odr.position.location.getBearing() - (int) dbr.location.getBearing());
                        if (bearingDiff > 180) {
                            bearingDiff = 360 - bearingDiff;
                        }

                        int distance = LocationManager.getCartesianDistance(odr.position.easting, dbr.easting, odr.position.northing, dbr.northing);
                        int accuracy1 = (int) odr.position.location.getAccuracy();
                        int accuracy2 = (int) dbr.location.getAccuracy();

                        // max(sum of accuracies, 50), the same radius as on insert.
                        maxDistance = ((accuracy1 + accuracy2) > MIN_SIGN_DISTANCE) ? (accuracy1 + accuracy2) : MIN_SIGN_DISTANCE;

                        // The first match found while scanning from the end wins, and the scan
                        // stops.
                        if (bearingDiff < MAX_BEARING_DIFF && distance < maxDistance && dbr.typeId == odr.typeId) {
                            newSignStatus = ConsolidatedDetectionResult.SignStatus.BOTH;
                            newSignId = dbr.signId;
                            // The more accurate source supplies location, grid coordinates and box
                            // id; on equal accuracy the database entry is used.
                            newLocation = (accuracy1 < accuracy2) ? odr.position.location : dbr.location;
                            northing = (accuracy1 < accuracy2) ? odr.position.northing : dbr.northing;
                            easting = (accuracy1 < accuracy2) ? odr.position.easting : dbr.easting;
                            boxid = (accuracy1 < accuracy2) ? odr.position.boxid : dbr.boxid;

                            //removing dbr, so it doesn't interfere with the next consolidation detection result
                            DataExchanger.databaseDetectionResults.remove(j);
                            break;
                        }

                    }

                    // The optical side always supplies type, field code, fix id, image,
                    // constraints and timestamp, whether or not a match was found.
                    retlist.add(new ConsolidatedDetectionResult(newSignId, odr.typeId, odr.detectionFieldCode, newLocation, odr.gpsFixId, easting, northing, boxid, newSignStatus, odr.image, odr.constraints, odr.timeStampUTC1970));
                    // removing odr, so it doesn't interfere with the next consolidation detection result
                    DataExchanger.opticalDetectionResults.remove(i);
                }

                Assert.assertTrue(DataExchanger.opticalDetectionResults.size() == 0);
            }

            // all remaining database results go directly to the consolidated lists
            for (i = DataExchanger.databaseDetectionResults.size() - 1; i >= 0; i--) {
                dbr = DataExchanger.databaseDetectionResults.get(i);
                retlist.add(new ConsolidatedDetectionResult(dbr.signId, dbr.typeId, dbr.location, dbr.easting, dbr.northing, dbr.boxid, ConsolidatedDetectionResult.SignStatus.DATABASE, dbr.timeStampUTC1970));
                DataExchanger.databaseDetectionResults.remove(i);
            }
            Assert.assertTrue(DataExchanger.databaseDetectionResults.size() == 0);
        }

        return retlist;
    }

    // removes all consolidated detection results that have already been processed
    static void CleanUpDetectionResult() {
        synchronized (DataExchanger.consolidatedDetectionLock) {
            for (int i = DataExchanger.consolidatedDetectionResults.size() - 1; i >= 0; i--) {
                if (DataExchanger.consolidatedDetectionResults.get(i).processed) {
                    DataExchanger.consolidatedDetectionResults.remove(i);
                }
            }

        }
    }


    /**
     * Statistics are shut down only when CREATE_STATISTICS is set. Most managers are shut down
     * only inside the speedManager block, so they are skipped when speedManager is null.
     */
    public static void shutdown() {
        Log.d(TAG, "Shutdown");

        if (ACoDriverActivity.CREATE_STATISTICS) {

            statisticManager.shutdown();
        }
        if (markingsView != null) {
            markingsView.shutdown();
        }

        if (databaseManager != null) {

            databaseManager.shutdown();
        }

        // TODO: hier geht es weiter die declaration ersetzen durch private und teilweise static setzten
        // TODO: jede manager-instance mit if(instance!=null)instance.stop();; überprüfen lassen


        if (speedManager != null) {
            speedManager.shutdown();

            if (trafficManager != null) {
                trafficManager.shutdown();
            }

            if (laneManager != null) {
                laneManager.shutdown();
            }

            if (accelerationHandler != null) {
                accelerationHandler.shutdown();
            }

            if (imageProcessor != null) {
                imageProcessor.shutdown();
            }

            if (cameraManager != null) {
            cameraManager.shutdown();
            }

            if (gaugeManager != null) {
                gaugeManager.shutdown();
            }

            if (serverManager != null) {
                serverManager.shutdown();
            }

            if (locationManager != null) {
                locationManager.shutdown();
            }

            if ( eventSink != null) {
                eventSink.shutdown();
            }

            if (soundManager != null) {
                soundManager.shutdown();
            }
            if (displayDimManager != null) {
                displayDimManager.shutdown();
            }



            // TODO: shutdown FeatureManager
        }


    }


    /**
     * Resets the frame counters so the first fps report covers time since start. It then starts
     * each manager in a fixed order, with the image processor before the camera.
     */
    public static void start(){

        frameId = 0;
        previewFrames = 0;
        previewFramesSince = SystemClock.uptimeMillis();
        if (ACoDriverActivity.CREATE_STATISTICS) {
            statisticManager.start();
        }
        markingsView.start();
        soundManager.start();

        databaseManager.start();

        //initializer(s)
        speedManager.start();
        trafficManager.start();
        laneManager.start();


        gaugeManager.start();
        eventSink.start();
        serverManager.start();

        locationManager.start();


        imageProcessor.start();
        cameraManager.start();
        displayDimManager.start();
    }


    /**
     * Stops every manager, then clears all three result lists under their locks, so pending
     * detections are discarded.
     */
    public static void stop() {


        if (ACoDriverActivity.CREATE_STATISTICS) {
            statisticManager.stop();
        }
        markingsView.stop();
        databaseManager.stop();
        speedManager.stop();
        trafficManager.stop();
        laneManager.stop();
        imageProcessor.stop();
        cameraManager.stop();
        locationManager.stop();
        serverManager.stop();
        gaugeManager.stop();
        eventSink.stop();
        soundManager.stop();
        displayDimManager.stop();

        synchronized (DataExchanger.databaseDetectionResultLock) {
            DataExchanger.databaseDetectionResults.clear();
        }
        synchronized (DataExchanger.opticalDetectionResultLock) {
            DataExchanger.opticalDetectionResults.clear();
        }
        synchronized (DataExchanger.consolidatedDetectionLock) {
            DataExchanger.consolidatedDetectionResults.clear();
        }


    }

}
