/*
 * Tracks the current speed limit from sign-detection events and the vehicle speed from location
 * events, then dispatches limit, secondary-limit and overspeed events and plays warning sounds.
 * start() must run before events arrive, because it registers with the event sink and loads the
 * warn time, unit, tolerance, warn interval and sound flag. Each primary sign sets
 * currentLimitKmh, and it may start a Timer that restores UNLIMITED after speedWarnTime. Each
 * primary sign and each location update rechecks overspeed. stop() unregisters the handler and
 * cancels both timers.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult.SignStatus;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SecondarySpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SpeedLimitEventArgs;
import com.belvemex.aCoDriver.detector.SignDetector;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedManager implements IService, IEventHandler
{
	/**
	 * The tolerance above the limit, held in m/s after start() converts it.
	 */
	private int maxOverSpeed = 0;
    final String TAG = getClass().getSimpleName();
    /**
     * The value 0 lets the next overspeed warning sound at once, provided uptime already exceeds
     * warnFrequency.
     */
    private volatile long lastWarningTime = 0;
	private int currentLimitKmh = UNLIMITED;
	/**
	 * Whole m/s, truncated from the last location fix.
	 */
	private int lastSpeed;
	private LocationEventArgs lastSignPosition;
	private long timeLastSign;
	private int warnFrequency;
	private boolean playSound;
	private int speedWarnTime;
	/**
	 * 180000 ms. When speedWarnTime reaches this value, no reset timers are scheduled, so a limit
	 * holds until the next sign or until ResetSpeedLimit.
	 */
	public static final int UNLIMITED_SPEED_WARN_TIME = 3*60*1000;
	private Timer speedResetTimer;
	/**
	 * Together with lastConstraintSignDetection, this suppresses repeats of the same constraint
	 * sign at lower confidence within 5 s.
	 */
	private long lastConstraintSignDisplayed;
    SignDetectionEventArgs lastConstraintSignDetection;
    private Timer constraintResetTimer;
    private SharedPreferences defaultSharedPreferences;
    public enum SpeedUnit {kmh, mph};
    public static final int UNLIMITED = -1;

    private SpeedUnit speedUnit = SpeedUnit.kmh;

	
	private int lastDetectionClass = -1;
	private boolean isHazard=false;
	private SignStatus signStatus = SignStatus.INVALID;
	private boolean hasDbDetection=false;
	private boolean hasVisualDetection=false;

	
	public SpeedManager(Context context)
	{
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	}
	
	@Override
	public void shutdown()
	{
		stop();
	}

	@Override
	public void start()
	{
		DataExchanger.eventSink.registerEventHandler(this);
		
	    // Converts seconds to milliseconds; the default 90 becomes 90000.
	    speedWarnTime = defaultSharedPreferences.getInt(PreferenceKeys.SPEED_WARN_TIME, 90)*1000;
	    if (defaultSharedPreferences.getString(PreferenceKeys.SPEED_UNIT, "kmh").equals(SpeedUnit.kmh.toString()))
	    {		
	    	speedUnit = SpeedUnit.kmh;
	    }
	    else
	    {
	    	speedUnit = SpeedUnit.mph;
	    }
        // Converts the tolerance into m/s. For example, 10 km/h / 3.6 = 2.78 rounds to 3, and 10
        // mph / 2.23 = 4.48 rounds to 4.
        maxOverSpeed = (int) Math.round(((float)defaultSharedPreferences.getInt(PreferenceKeys.MAX_OVER_SPEED, 10))/(speedUnit.equals(SpeedUnit.kmh) ? 3.6 : 2.23));
        
        
        // A value that is not numeric makes parseInt throw NumberFormatException, and start() then
        // aborts before reading playSound.
        warnFrequency = Integer.parseInt(defaultSharedPreferences.getString(PreferenceKeys.OVERSPEED_WARN_FREQUENCY, "100000"));
        playSound = defaultSharedPreferences.getBoolean(PreferenceKeys.PLAY_OVERSPEED_SOUND, true);

	}

	@Override
	public void stop()
	{
		DataExchanger.eventSink.unRegisterEventHandler(this);
		if (speedResetTimer != null) speedResetTimer.cancel();		
		if (constraintResetTimer != null) constraintResetTimer.cancel();
	}
	
	/**
	 * Returns -1 when no sign position is known and 0 when there is no current fix. Otherwise it
	 * returns the planar distance between the easting/northing pairs.
	 */
	public int getDistanceToLastSign()
	{
		if (lastSignPosition==null)
		{
			return -1;
		}
		
		LocationEventArgs currentPosition = LocationManager.getLastPosition();
		if (currentPosition==null) return 0;
		
		return LocationManager.getCartesianDistance(lastSignPosition.easting, currentPosition.easting, lastSignPosition.northing, currentPosition.northing);
	}

	@Override
	public boolean onEvent(EventArgs e)
	{
		// Matching is on the exact class, so subclasses of these event types fall through to
		// return false.
		if (e.getClass()==SignDetectionEventArgs.class)
		{
			SignDetectionEventArgs evt = ((SignDetectionEventArgs)e);
			//filter invalid sign detections
			if (evt.detectionClass<=0 || evt.detectionClass>4000)
					return true;
			
			
			// Classes 1000 to 2999 are hazards.
			boolean isHzrd = evt.detectionClass>=1000 && evt.detectionClass<3000;

			
			//secondary speed limit
			if ((evt.constraints!=null && evt.constraints.size()>0) || 
					evt.detectionClass>=200 && !isHzrd)
			{
				boolean ignoreEvent = false;
				//check if the sign is already displayed
				if (constraintResetTimer!=null)
				{
					// A constraint sign is dropped only when it has the same class, lower
					// confidence and arrives within 5 s of the last display. Otherwise the pending
					// reset is cancelled so that a fresh countdown replaces it.
					if (evt.detectionClass==lastConstraintSignDetection.detectionClass && 
							evt.confidence<lastConstraintSignDetection.confidence &&
							SystemClock.uptimeMillis()-lastConstraintSignDisplayed< 5*1000)
					{
						ignoreEvent = true;
					}
					else
					{
						constraintResetTimer.cancel();
					}

				}
				
				if (!ignoreEvent)
				{
					if (speedWarnTime<UNLIMITED_SPEED_WARN_TIME)
					{
						// This runs on the Timer's own thread. Without this timer,
						// constraintResetTimer stays null and the duplicate check above never
						// applies.
						constraintResetTimer = new Timer("ConstraintResetTimer");
						constraintResetTimer.schedule(new TimerTask()
						{
							
							@Override
							public void run()
							{
								resetConstraintLimit();
							}
						}, speedWarnTime);
					}
					lastConstraintSignDetection = evt;
					lastConstraintSignDisplayed = SystemClock.uptimeMillis();
					
					//found secondary speed limit sign
					DataExchanger.eventSink.dispatchEvent(new SecondarySpeedLimitEventArgs(
							evt.getSource(), evt.detectionClass ,
							evt.constraints));
				}

			}
			else
			{
				// The limit is the class modulo 1000, so hazard 1080 gives 80 and plain 50 gives
				// 50.
				int kmh = evt.detectionClass%1000;
				// For events that are not real signs, the limit is still applied and announced,
				// but position, time, class, hazard flag and source status keep their earlier
				// values.
				if (evt.isRealSign)
				{
					// While a hazard sign is still ahead, a later non-hazard sign is dropped and
					// does not replace the hazard limit.
					if (isHazard && !isHzrd && isLastSignInFront())
					{
						return true;
					}
					
					//new primary speed limit sign
					if (lastSignPosition!=null && evt.location!=null && evt.detectionClass==lastDetectionClass && 
							LocationManager.getCartesianDistance(lastSignPosition.easting, evt.location.easting, lastSignPosition.northing, evt.location.northing)<50)
					{
						if (evt.getSource().getClass()==DatabaseManager.class)
						{
							hasDbDetection=true;
						}
						if (evt.getSource().getClass()==SignDetector.class)
						{
							hasVisualDetection=true;
						}
					}
					else
					{
						
						// A new or distant sign restarts the source flags from this event's source
						// alone.
						if (evt.getSource().getClass()==DatabaseManager.class)
						{
							hasVisualDetection=false;
							hasDbDetection=true;
						}
						else if (evt.getSource().getClass()==SignDetector.class)
						{
							hasVisualDetection=true;
							hasDbDetection=false;
						}
						else
						{
							hasVisualDetection=false;
							hasDbDetection=false;
						}
					}
					
					if (hasDbDetection && hasVisualDetection)
					{
						signStatus = SignStatus.BOTH;
					}
					else if (hasDbDetection)
					{
						signStatus = SignStatus.DATABASE;
					}
					else if (hasVisualDetection)
					{
						signStatus = SignStatus.OPTICAL;
					}
					else
					{
						signStatus = SignStatus.INVALID;
					}
						
					long now = SystemClock.uptimeMillis();
					
					// A change of class, or 5 s without a warning, clears lastWarningTime so that
					// the new sign can warn immediately.
					if (evt.detectionClass!=lastDetectionClass || now-lastWarningTime>=5*1000)
					{
						lastWarningTime = 0;
					}
					
					lastSignPosition = evt.location;
					timeLastSign = now;
					lastDetectionClass = evt.detectionClass;
					isHazard=isHzrd;
				}

				currentLimitKmh = kmh;
				
				// The previous countdown is cancelled so that each sign restarts the full
				// speedWarnTime.
				if (speedResetTimer!=null)
				{
					speedResetTimer.cancel();
				}
				
				// The hazard sound plays on every primary hazard event, independent of the warn
				// interval.
				if (isHzrd && playSound)
				{
					DataExchanger.soundManager.playSound(12002031);
				}

				if (speedWarnTime<UNLIMITED_SPEED_WARN_TIME)
				{
					speedResetTimer = new Timer("SpeedResetTimer");
					speedResetTimer.schedule(new TimerTask()
					{
						
						@Override
						public void run()
						{
							resetSpeedLimit();
						}
					}, speedWarnTime);
				}
				
				DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(
						evt.getSource(),
						currentLimitKmh,
						isHzrd,
						signStatus));		
				
				// Rechecks against the last known speed, so a lower limit can warn before the next
				// location fix.
				checkOverspeed(lastSpeed);
			}
		}
		else if (e.getClass()==LocationEventArgs.class)
		{
		    LocationEventArgs locationEvt = (LocationEventArgs)e;
		    // Location.getSpeed is in m/s, and the cast truncates, so 13.9 becomes 13.
		    lastSpeed = (int) locationEvt.location.getSpeed();
		    
		    checkOverspeed(lastSpeed);
			
		}
		else
		{
			return false;
		}

		
		return true;
	}
	

	
	private void checkOverspeed(int speedMs)
	{
		long now = SystemClock.uptimeMillis();

		// Integer division turns km/h into m/s: 50*10/36 = 13, and with a tolerance of 3, speeds
		// above 16 m/s warn. Limits below 5 never warn.
		if (currentLimitKmh>=5 && currentLimitKmh != UNLIMITED && speedMs>((currentLimitKmh*10)/36)+maxOverSpeed)
		{
			// The sound is rate-limited by warnFrequency, but the overspeed event below is
			// dispatched on every check.
			if (now-lastWarningTime>warnFrequency)
			{
				if (playSound)
				{
					// lastWarningTime only advances when a sound plays, so with sound off the
					// interval is never started.
					lastWarningTime = now;
					// The hazard sound is used while a hazard sign is still ahead; otherwise the
					// normal overspeed sound plays.
					DataExchanger.soundManager.playSound(isHazard && isLastSignInFront() ? 12002031 : 11460722);
				}
			}
			
			//overspeed
			DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(this, currentLimitKmh,true,false,signStatus));
		}
		else
		{
			//normal speed limit
			DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(this, currentLimitKmh,false,false,signStatus));
		}
	}
	
	public SpeedUnit getSpeedUnit()
	{
		return speedUnit;
	}
	
	public float getLastSpeed()
	{
		return lastSpeed;
	}
	
	
	/**
	 * Converts m/s to the chosen unit, rounded to no decimals: 13.9 m/s in km/h gives "50 km/h".
	 * This requires DataExchanger.speedManager to be set.
	 */
	public static String formatSpeed(float speedValue)
	{
		return String.format(Locale.US, "%.0f %s", 
				speedValue * (DataExchanger.speedManager.getSpeedUnit() == SpeedUnit.kmh ? 3.6f : 2.23f),
				DataExchanger.speedManager.getSpeedUnit() == SpeedUnit.kmh ? "km/h" : "mp/h");
	}
	
	public long getTimeLastSign()
	{
		return timeLastSign;
	}
	
	/**
	 * The full detection class is replayed, so a hazard keeps its hazard range.
	 */
	public void ShowLastSpeedLimit()
	{
		//trigger handling sequence for sign detection event
		onEvent(new SignDetectionEventArgs(this, lastDetectionClass));
	}

	public int getCurrentLimit()
	{
		// UNLIMITED is reported as 0.
		return currentLimitKmh==UNLIMITED ? 0 : currentLimitKmh;
	}
	
	public boolean isLastSignInFront()
	{
		
		// The position is cast to int before the in-front test.
		return lastSignPosition!=null && 
				DataExchanger.locationManager.isInFront((int)lastSignPosition.easting, (int)lastSignPosition.northing);
	}
	
	/**
	 * The pending timer is cancelled first so that it cannot fire a second reset later.
	 */
	public void ResetSpeedLimit()
	{
		if (speedResetTimer!=null)
		{
			speedResetTimer.cancel();
		}
		resetSpeedLimit();
	}

    /**
     * Leaves lastDetectionClass and signStatus intact, so ShowLastSpeedLimit can restore the limit.
     */
    private void resetSpeedLimit()
    {
        // This runs on the timer thread when called from the scheduled task.
        currentLimitKmh = UNLIMITED;
        isHazard=false;
        	
        DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(this, UNLIMITED,false,signStatus));
    }
    
    private void resetConstraintLimit()
    {
        // Dispatching UNLIMITED with null constraints clears the secondary limit.
        DataExchanger.eventSink.dispatchEvent(new SecondarySpeedLimitEventArgs(this, UNLIMITED,null));
    }
	

}
