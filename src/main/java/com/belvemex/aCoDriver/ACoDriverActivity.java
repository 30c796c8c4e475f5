/*
 * The app's main screen lifecycle. onCreate builds every manager and view into DataExchanger's
 * static fields, registers this activity with the event sink and asks for camera and location
 * permission if either is missing. onResume starts DataExchanger and listens for battery changes;
 * onPause undoes both in reverse order, and onDestroy shuts DataExchanger down. Battery
 * temperature goes out through the event sink as BatteryEventArgs, and the system events for
 * camera errors, incompatible devices and bad orientation come back through onEvent as dialogs or
 * a toast.
 */
package com.belvemex.aCoDriver;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DatabaseManager;
import com.belvemex.aCoDriver.data.DisplayDimManager;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.LocationManager;
import com.belvemex.aCoDriver.data.ServerManager;
import com.belvemex.aCoDriver.data.SoundManager;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.StatisticManager;
import com.belvemex.aCoDriver.data.TrafficManager;
import com.belvemex.aCoDriver.data.event.BatteryEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.detector.CameraManager;
import com.belvemex.aCoDriver.detector.ImageProcessor;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.view.MarkingsView;

/**
 * The main screen: the camera preview with the markings over it, the gauges and the button row.
 * It creates the managers that DataExchanger holds and runs them while it is in the foreground.
 */
public class ACoDriverActivity extends Activity implements IEventHandler {
    public static boolean DEBUG = false;
    /**
     * Read only in onCreate, so setting it later has no effect until the activity is created
     * again; when false, DataExchanger.statisticManager is left unset.
     */
    public static boolean CREATE_STATISTICS = false;

    /**
     * Both permissions are requested together whenever either one is missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Public so that other classes holding this activity as their Context, such as FeatureManager,
     * can reach it by casting.
     */
    public DialogHelper dialogHelper;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED carries the temperature in tenths of a degree Celsius; 0 is
            // passed when the extra is absent.
            DataExchanger.eventSink.dispatchEvent(new BatteryEventArgs(ACoDriverActivity.this, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        dialogHelper = new DialogHelper(this);

        // Each manager is given to DataExchanger before any lifecycle call, so DataExchanger.start
        // in onResume finds them all set.
        DataExchanger.displayDimManager = new DisplayDimManager(this);
        DataExchanger.featureManager = new FeatureManager(this);
        DataExchanger.soundManager = new SoundManager(this);
        DataExchanger.speedManager = new SpeedManager(this);
        DataExchanger.locationManager = new LocationManager(this);
        DataExchanger.trafficManager = new TrafficManager();
        DataExchanger.databaseManager = new DatabaseManager(this);
        DataExchanger.serverManager = new ServerManager(this);
        DataExchanger.markingsView = (MarkingsView) findViewById(R.id.markings_view);
        DataExchanger.gaugeManager = new GaugeManager(this, (ViewGroup) findViewById(R.id.gauge_container));
        DataExchanger.imageProcessor = new ImageProcessor(this);
        // The camera gets the preview surface's holder and the default display, and this activity
        // as its context.
        DataExchanger.cameraManager = new CameraManager(((SurfaceView) findViewById(R.id.camera_preview)).getHolder(), getWindowManager().getDefaultDisplay(), this);
        if (CREATE_STATISTICS) {
            DataExchanger.statisticManager = new StatisticManager(this);
        }

        // Any touch on the root view reaches the dim manager.
        findViewById(R.id.main_root).setOnTouchListener(DataExchanger.displayDimManager);
        DataExchanger.eventSink.registerEventHandler(this);

        // The loop stops at the first missing permission and requests the whole array once, with
        // request code 1.
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, 1);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera and GPS could not start without their permissions: start them again
        DataExchanger.locationManager.start();
        // Stopping before starting makes the camera open again now that permission may have been
        // granted.
        DataExchanger.cameraManager.stop();
        DataExchanger.cameraManager.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataExchanger.start();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        // The receiver is removed first, so no battery event is dispatched while DataExchanger is
        // stopping; this reverses onResume's order.
        unregisterReceiver(batteryReceiver);
        DataExchanger.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DataExchanger.shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the event dispatcher thread; the dialog helper moves the UI work to the UI thread.
     */
    @Override
    public boolean onEvent(EventArgs e) {
        // Compares the exact class, so subclasses of SystemEventArgs are not handled here.
        if (e.getClass() != SystemEventArgs.class) {
            return false;
        }
        SystemEventArgs args = (SystemEventArgs) e;
        switch (args.systemEventType) {
            case CAMERA_ERROR:
                // The event's value becomes the message text through String.valueOf (a null value
                // shows as "null"); the dialog cannot be cancelled and has no click listener.
                dialogHelper.ShowOkDialog(getString(R.string.camera_error), String.valueOf(args.value), false, null, R.drawable.symbol_exclamation);
                return true;
            case INCOMPATIBLE_DEVICE:
                dialogHelper.ShowOkDialog(getString(R.string.incompatible_device), String.valueOf(args.value), false, null, R.drawable.symbol_exclamation);
                return true;
            case BAD_ORIENTATION:
                dialogHelper.showToast(getString(R.string.bad_orientation));
                return true;
            // Other system event types are not handled here.
            default:
                return false;
        }
    }
}
