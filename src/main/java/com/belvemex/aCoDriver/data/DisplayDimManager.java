/*
 * Dims the activity's window while the app runs and restores the brightness the window had at
 * construction. start reads the dim preference and level. A touch restores the brightness and
 * schedules a re-dim 30 s later. adjustScreenBrightness counts Normal against Dimmed requests so
 * the screen stays bright while any Normal request is outstanding.
 */
package com.belvemex.aCoDriver.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayDimManager implements IService, View.OnTouchListener {

    public enum DisplayIntensities{Dimmed, Normal}

    /**
     * Normal requests increment it and Dimmed requests decrement it; the touch timer re-dims only
     * when it is zero.
     */
    private int adjustCallCount = 0;
    private boolean autoDimDisplay;
    private Activity context;

    private final String TAG = this.getClass().getSimpleName();
    private Timer displayTimer;
    /**
     * Captured once in the constructor; stop restores this value.
     */
    private float displayIntensityAtAppStart;
    private float dimmedDisplayIntensity;

    /**
     * Reads the window brightness right away, so appContext must not be null.
     */
    public DisplayDimManager(Activity appContext){
        this.context = appContext;
        displayIntensityAtAppStart = getScreenBrightness();
        Log.d(TAG,String.format(Locale.US,"Dimming current intensity %f", displayIntensityAtAppStart));

    }



    public void start() {
		if(context != null)
        {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.autoDimDisplay = sharedPreferences.getBoolean("displayDim", false);

            // Stored as a percentage: the default 25 becomes 0.25.
            int intensity = sharedPreferences.getInt("displayIntensity", 25);

            this.dimmedDisplayIntensity = ((float)intensity/(float)100);
            Log.d(TAG,String.format(Locale.US,"Dimming dimmed intensity %f", dimmedDisplayIntensity));

            // With auto-dim off, start leaves the brightness unchanged.
            if(autoDimDisplay)
            {
                setScreenBrightness(this.dimmedDisplayIntensity);
            }

            }
        }


    public void stop() {
        // Cancels any pending re-dim before restoring the start brightness.
        if (displayTimer!=null){
            this.displayTimer.cancel();
        }
        setScreenBrightness(displayIntensityAtAppStart);
    }


    public void shutdown() {
        this.stop();
        // With context null, setScreenBrightness and the timer callback do nothing.
        context = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(this.autoDimDisplay){
            Log.d(TAG,"Dimming Touch Event");

            // Each touch cancels the earlier countdown, so only the last touch's 30 s counts.
            if (displayTimer != null) {

                displayTimer.cancel();
            }

            setScreenBrightness(displayIntensityAtAppStart);

            displayTimer = new Timer("DisplayTimer");

            Log.d(TAG,String.format(Locale.US,"Dimming Start display timer adjustmentCount %d",adjustCallCount));
            displayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (context != null) {
                        // The timer runs on its own thread; the window change is posted to the UI
                        // thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG,String.format(Locale.US,"DisplayTimer: Dimming adjustmentCount %d",adjustCallCount));
                               // Auto-dim and the counter are rechecked here because either may
                               // have changed during the 30 s.
                               if(autoDimDisplay && adjustCallCount == 0){
                                   setScreenBrightness(dimmedDisplayIntensity);
                               }
                            }
                        });
                    }
                }
            }, 30000);
        }

        // Returns false, so the touch is not consumed.
        return false;
    }

    public void adjustScreenBrightness(DisplayIntensities displayIntensitiy) {
        // Example: Normal, Normal, Dimmed gives 1, 2, 1.
        adjustCallCount = (displayIntensitiy.equals(DisplayIntensities.Dimmed)) ? --adjustCallCount : ++adjustCallCount;

        Assert.assertTrue(adjustCallCount>=0);
        Log.d(TAG,String.format(Locale.US,"Event %s adjustmentCount: %d" ,displayIntensitiy.toString(), adjustCallCount));
        // Brightness changes only on edges: the first Normal (count reaches 1) restores it, and
        // the last Dimmed (count reaches 0) dims it if auto-dim is on.
        if( (autoDimDisplay && displayIntensitiy.equals(DisplayIntensities.Dimmed) && adjustCallCount==0)
            || (displayIntensitiy.equals(DisplayIntensities.Normal) && adjustCallCount==1))
        {
            setScreenBrightness((displayIntensitiy.equals(DisplayIntensities.Normal)) ? displayIntensityAtAppStart : dimmedDisplayIntensity );
        }

    }
	
	
	    private void setScreenBrightness(float newScreenBrightness) {
            if (context != null) {
                Log.d(TAG,String.format(Locale.US,"Dimming set screenbrightness %f", newScreenBrightness));

                Window window = context.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.screenBrightness = newScreenBrightness;
                window.setAttributes(attributes);
            }
        }

    private float getScreenBrightness() {
            return context.getWindow().getAttributes().screenBrightness;
    }

}
