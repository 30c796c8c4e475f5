package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the button used for functions towards the lower end of
 * the Main UI.
 * 
 * Buttons of this class can have the following states indicated visually:
 * Online, Active, Failed, OFF, Disabled, Night
 * 
 */
public class MainUiButton extends LinearLayout implements OnTouchListener {

	/**
	 * Debug output identifier
	 */
	private final String TAG = this.getClass().getSimpleName();
    /**
	 * The possible statuses the button can have.
	 */
	enum Status {ONLINE, ACTIVE, FAILED, OFF, DISABLED, NIGHT};
	
	/**
	 * Store the key for the preferences value, that is set to either true or
	 * false depending on the on/off status of the button.
	 */
	private String preferenceKey = "";
	
	/**
	 * Store the status of the button (true for pushed, false for not pushed)
	 */
	private boolean preferenceStatus = false;
	
	/**
	 * Stores whether this button is currently press down or not.
	 */
	private boolean isDown = false;
	
	/**
	 * The time span, a "long press of the button is considered to be
	 */
	private static final int LONG_PRESSED_MS = 500;
	
	/**
	 * Stores the time, the user pushed the button.
	 * Used to decide if the push was long enough to qualify for turning the button off
	 */
	private long timeDownClick = 0;
		
	/**
	 * Hold the current status of the button
	 */
	private Status status = Status.OFF;

    /**
     * Holds the currently active short click timer. 
     */
    private Timer shortClickTimer;

    /**
     * The default shared preferences
     */
    private SharedPreferences defaultSharedPreferences;
	
	/**
	 * Constructor
	 * @param context given by view
	 * @param attrs given by view
	 */
	public MainUiButton(Context context, AttributeSet attrs) {
		// Status starts as OFF, so the first paint uses the grey gradient background before any
		// preference key is set.
		super(context, attrs);
		
		// Capture any touch on the button for dispatching with xml setup
		setOnTouchListener(this);
		
		// Initialize the button status
		setStatus(status, false);
        // Preferences are fetched after setStatus because the initial paint is posted and does not
        // read them.
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	}
	
	/**
	 * Constructor without attributes
	 * @param context given by view
	 */
	public MainUiButton(Context context) {
		this(context, null);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending auto-reset timer is cancelled here, which also flips the stored preference
        // back before the reference is dropped below.
        tryResetTimer();
        // Cleared after the timer reset, since tryResetTimer writes through this reference; a
        // touch or timer after detach would fail on null.
        defaultSharedPreferences = null;
    }

    /**
	 * Handle the onTouch event from the button. Changes the preferences value
     * if the button is pressed for at least LONG_PRESSED_MS milliseconds, else shows a toast. 
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Check if the status is manually settable before doing anything.
        if (!status.equals(Status.DISABLED)) {
            Log.d(TAG, String.format(Locale.US, "OnTouchEvent %d", event.getActionMasked()));

            // Every touch is forwarded to the dim manager before any button handling, so even
            // touches on non-toggle keys wake the display.
            DataExchanger.displayDimManager.onTouch(v, event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Set pressed status while button is pushed down
                    setStatus(this.status, true);

                    // Add haptic feedback
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    isDown = true;
                    // Uptime is used rather than wall-clock time so the press length is not
                    // affected by clock changes.
                    timeDownClick = SystemClock.uptimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    isDown = false;
                    // Reset status to original
                    setStatus(this.status, false);

                    // Handle features that are not available with the current license
                    if ((preferenceKey.equals("doRoadDetection") || preferenceKey.equals("doCarDetection")) && DataExchanger.featureManager.getFeatures() == FeatureManager.FeatureType.MAIN) {
                        // On the MAIN feature set, road and car detection never toggle; the press
                        // length only chooses between a toast and the purchase options.
                        showToastOrOptions(R.string.main_ui_button_upgrade_to_pro);
                    } else if (preferenceKey.equals("doSignDetection") && DataExchanger.featureManager.getFeatures() == FeatureManager.FeatureType.EXTENDED) {
                        showToastOrOptions(R.string.you_need_the_basic_features_to_enable_speed_sign_detection);
                    } else {
                        // Check, if this was only a short press on the button
                        if (SystemClock.uptimeMillis() - timeDownClick < LONG_PRESSED_MS) {
                            if ((this.preferenceKey.equals("audioMode") || this.preferenceKey.equals("saveRoadImages"))) {
                                if (shortClickTimer != null) {
                                    // A second short click while the timer is pending cancels it
                                    // and restores the previous value; the break skips the toggle
                                    // below.
                                    tryResetTimer();
                                    break;
                                }
                                int autoResetTimeMinutes = defaultSharedPreferences.getInt("autoResetTime", 5);
                                // Minutes are converted to milliseconds, e.g. the default 5 gives
                                // 300000 ms before the value is restored.
                                int autoResetTime = autoResetTimeMinutes * 1000 * 60;
                                shortClickTimer = new Timer();
                                shortClickTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Handed to the UI thread, where the touches also reset
                                        // the timer, so the value is flipped back once; the reset
                                        // clears the timer, so the warning check sees no pending
                                        // timer.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tryResetTimer();
                                                tryShowWarning();
                                            }
                                        });
                                    }
                                    // Give time in milliseconds
                                }, autoResetTime);
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format(getContext().getString(R.string.short_click_message), autoResetTimeMinutes));
                            } else if (this.preferenceKey.equals("dispatchWarning")) {
                                Toast.makeText(this.getContext(), getContext().getResources().getString(R.string.main_ui_button_hazard_short_click), Toast.LENGTH_LONG).show();
                                // A short click on the hazard button only explains itself;
                                // dispatching requires a long press.
                                break;
                            } else {
                                Toast.makeText(this.getContext(), getContext().getResources().getString(R.string.main_ui_button_keep_pressed), Toast.LENGTH_LONG).show();
                                break;
                            }
                        } else {
                            // A long press makes any pending temporary toggle permanent by first
                            // restoring the old value, after which the toggle below flips it
                            // again.
                            tryResetTimer();
                        }
                        // Disabled until a status update arrives, so onTouch ignores further
                        // presses in the meantime.
                        setStatus(Status.DISABLED, false);

                        // Add second haptic feedback
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        // The numeric sound id is passed to the sound manager as is.
                        DataExchanger.soundManager.playSound(167922);

                        //Set preferences and make sure other parts of the application know of the new value
                        this.setPreferencesValue(this.preferenceKey, !this.preferenceStatus);

                        // preferenceStatus already holds the new value here, so the toasts report
                        // the state just set.
                        switch (preferenceKey) {
                            case "vehicleDetectionMode":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(this.preferenceStatus ? getContext().getString(R.string.main_ui_button_car_mode) : getContext().getString(R.string.main_ui_button_truck_mode));
                                break;
                            case "doCarDetection":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_vehicle_detection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
                                break;
                            case "doSignDetection":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_sign_detection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
                                break;
                            case "doRoadDetection":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_road_detection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
                                break;
                            case "doServerConnection":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_server_connection), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
                                break;
                            case "audioMode":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_audio_mode), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
                                break;
                            case "saveRoadImages":
                                // The warning appears only when image saving is now on and not
                                // under a pending temporary timer.
                                tryShowWarning();
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(String.format("%s %s", getContext().getString(R.string.main_ui_button_camera_mode), this.preferenceStatus ? getContext().getString(R.string.main_ui_button_on) : getContext().getString(R.string.main_ui_button_off)));
                                break;
                            case "dispatchWarning":
                                ((ACoDriverActivity) getContext()).dialogHelper.showToast(getContext().getString(R.string.main_ui_button_warning));
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
	    return true;
	}

    private void tryShowWarning() {
        // Also called from the timer after it clears shortClickTimer, so a temporary activation
        // that expires with saving on shows the warning then.
        if (preferenceKey.equals("saveRoadImages") && preferenceStatus && shortClickTimer == null) {
            ((ACoDriverActivity) getContext()).dialogHelper.ShowOkDialog(
                    getContext().getString(R.string.warning),
                    getContext().getString(R.string.save_images_warning),
                    false,
                    null,
                    R.drawable.symbol_exclamation
            );
        }
    }

    private void tryResetTimer() {
        if (shortClickTimer != null) {
            shortClickTimer.cancel();
            shortClickTimer = null;
            // Flips the stored value, which undoes the temporary toggle; calling it with no timer
            // pending changes nothing.
            setPreferencesValue(this.preferenceKey, !this.preferenceStatus);
        }
    }

    /**
     * Displays the given text as a toast on a short press, or shows the purchase options on a long press
     * @param stringRessourceId The text to display in the toast
     */
    private void showToastOrOptions(int stringRessourceId) {
        // Uses the same 500 ms threshold as onTouch, measured from the same press start.
        if (SystemClock.uptimeMillis() - timeDownClick < LONG_PRESSED_MS) {
            Toast.makeText(getContext(), stringRessourceId, Toast.LENGTH_LONG).show();
        } else {
            DataExchanger.featureManager.showPurchaseOptionUserClick();
        }
    }

    /**
	 * Only get accessor for the internal sensor status, used to compare statuses when fresh status arrived
	 * @return Status The current status of the button
	 */
	public Status getStatus() {
		return this.status;
	}
	
	/**
	 * Set the button status to one of the defined values.
	 * @param status
	 */
	public void setStatus(Status status) {
		// Equal statuses are skipped to avoid reposting a repaint on every detection event.
		if (!status.equals(this.status)) {
			setStatus(status, false);
		}
	}

	/**
	 * Set the button status to one of the defined values.
     * Paints the plain background while pressed, otherwise the gradient version.
	 * @param status
	 */
	private void setStatus(Status status, final boolean paintDown) {
		this.status = status;
		// Don't repaint while the button is held down, unless the pressed state is painted
		if (paintDown || !isDown) {
			// Posted so callers on non-UI threads, such as event dispatch, can change the status.
			post(new Runnable(){
				@Override
				public void run() {
					// Change the background status
					if (paintDown) {
                        // The pressed look uses the plain backgrounds; NIGHT and DISABLED share
                        // the blue one.
                        switch (status) {
                            case ACTIVE:
                                setBackgroundResource(R.drawable.status_field_background_yellow);
                                Log.d(TAG, "1. ACTIVE");
								break;
                            case ONLINE:
                                setBackgroundResource(R.drawable.status_field_background_green);
								Log.d(TAG, "1. ONLINE");
								break;
                            case FAILED:
                                setBackgroundResource(R.drawable.status_field_background_red);
								Log.d(TAG, "1. FAILED");
								break;
                            case OFF:
                                setBackgroundResource(R.drawable.status_field_background_grey);
								Log.d(TAG, "OFF");
								break;
                            case DISABLED:
                                setBackgroundResource(R.drawable.status_field_background_blue);
								Log.d(TAG, "1. DISABLED");
								break;
                            case NIGHT:
                                setBackgroundResource(R.drawable.status_field_background_blue);
								Log.d(TAG, "1. NIGHT");
								break;
						}
					} else {
                        switch (status) {
                            case ACTIVE:
                                setBackgroundResource(R.drawable.status_field_background_yellow_gradient);
								Log.d(TAG, "2. ACTIVE");
								break;
                            case ONLINE:
                                setBackgroundResource(R.drawable.status_field_background_green_gradient);
								Log.d(TAG, "2. ONLINE");
								break;
                            case FAILED:
                                setBackgroundResource(R.drawable.status_field_background_red_gradient);
								Log.d(TAG, "2. FAILED");
								break;
                            case OFF:
                                setBackgroundResource(R.drawable.status_field_background_grey_gradient);
								Log.d(TAG, "2. OFF");
								break;
                            case DISABLED:
                                setBackgroundResource(R.drawable.status_field_background_blue_gradient);
								Log.d(TAG, "2. DISABLED");
								break;
                            case NIGHT:
                                setBackgroundResource(R.drawable.status_field_background_blue_gradient);
								Log.d(TAG, "2. NIGHT");
								break;
						}
					}
					// Make sure the radius of the displayed gradient is always half the size of the button in height and width
					GradientDrawable gd = (GradientDrawable)MainUiButton.this.getBackground();
					// Integer division: a 101 px wide button gets radius 50.0.
					float radius = (MainUiButton.this.getWidth()) / 2;
					// Eight values set the x and y radius for each of the four corners.
					gd.setCornerRadii(new float[] {radius, radius, radius, radius, radius, radius, radius, radius});	            
				}
			});
		}
	}
	
	/**
	 * Store the given value for the preference key and notify the rest of the application.
	 * @param preferenceKeyValue
	 * @param value
	 */
	private void setPreferencesValue(String preferenceKeyValue, boolean value) {
		// Make sure the local preferenceStatus is updated
		this.setPreferenceStatus(value);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		editor.putBoolean(preferenceKeyValue, value);
		// apply writes asynchronously; the event below can arrive before the value is on disk but
		// after the in-memory preferences hold it.
		editor.apply();
		
		// Do notify that the value just changed
		DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.PREFERENCE_CHANGED, preferenceKeyValue));
	}
	
	/**
	 * Set the preferences Key for which the button is responsible for. Assume the default value to be true
	 * @param preferenceKey
	 */
	public void setPreferenceKey(String preferenceKey) {
		setPreferenceKey(preferenceKey, true);
	}

    /**
     * Set the preferences Key for which the button is responsible for, using the given default value
     *
     * @param preferenceKey The key that is used to store the preferences value
     * @param defaultValue  The default value for this preference to look for
     */
    public void setPreferenceKey(String preferenceKey, boolean defaultValue) {
        this.preferenceKey = preferenceKey;
        // Reads the stored value, falling back to the given default when the key has never been
        // written.
        setPreferenceStatus(defaultSharedPreferences.getBoolean(this.preferenceKey, defaultValue));
    }
	    
	/**
	 * Set the preference status internally
	 * @param preferenceStatus
	 */
	private void setPreferenceStatus(boolean preferenceStatus) {
		this.preferenceStatus = preferenceStatus;
	}
	
}
