package com.belvemex.aCoDriver.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.GaugeSelectActivity;
import com.belvemex.aCoDriver.PreferencesActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;

/**
 * This class holds the row of ui buttons used for functions towards the lower
 * end of the Main UI.
 */
public class MainUiButtonView extends RelativeLayout implements IEventHandler, OnTouchListener {

    /**
	 * Holds the preferences for this activity
	 */
    private SharedPreferences defaultSharedPreferences;

	/**
	 * Debug output identifier
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Status field image that show the current detected cars
	 */
	private MainUiButton carsField;

	/**
	 * Status field image that show the sign server connection
	 */
	private MainUiButton serverConnectionField;

	/**
	 * Status field image that show detected signs
	 */
	private MainUiButton signField;

	/**
	 * Status field image that show the current status of road detection
	 */
	private MainUiButton roadField;

	/**
	 * Status field image to access settings
	 */
	private MainUiButton settingsField;

	/**
	 * Status field image to indicate the current status of the car mode
	 */
	private MainUiButton carModeField;

	/**
	 * Image showing truck or car mode status
	 */
	private ImageView carModeImageView;

	/**
	 * Status field image to indicate the current status of the audio mode
	 */
	private MainUiButton audioField;

	/**
	 * Status field image to indicate the current status of the camera
	 */
	private MainUiButton cameraField;

	/**
	 * Status field image to dispatch a hazard warning
	 */
	private MainUiButton warningField;
	
	/**
	 * Constructor
	 * @param context given by view
	 * @param attrs given by view 
	 */
	public MainUiButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflate the button layout from external resources
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Never attach to root, always done after in code
		View mainUiButtonsLayout = inflater.inflate(R.layout.main_ui_buttons_layout, (ViewGroup)this.getParent());
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Set up the status bar fields with the indicating images
        carsField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_cars);
		serverConnectionField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_satellite);
		signField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_signs);
        roadField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_road);
        settingsField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_settings);
        carModeField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_car_mode);
        carModeImageView = (ImageView) mainUiButtonsLayout.findViewById(R.id.status_bar_field_car_mode_image);
        audioField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_audio_control);
        cameraField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_camera_control);
		warningField = (MainUiButton) mainUiButtonsLayout.findViewById(R.id.status_bar_field_warning);

		// Add the inflated layout to this view
		addView(mainUiButtonsLayout);
		
		// The server connection button is only forced visible in debug builds; otherwise its
		// visibility comes from the layout.
		if (ACoDriverActivity.DEBUG) {
			serverConnectionField.setVisibility(View.VISIBLE);
		}
		// The layout editor has no preferences or data exchanger, so key setup is skipped there.
		if (!isInEditMode()) {
			// Set custom status for this buttons
            setCameraStatus();
            setCarModeStatus();
            setAudioModeStatus();
            setWarningStatus();

			// Set Preference keys for the buttons

			// 1. Road detection
			roadField.setPreferenceKey("doRoadDetection", true);
			// 2. Sign detection
			signField.setPreferenceKey("doSignDetection", true);
			// 3. Car detection
			carsField.setPreferenceKey("doCarDetection", true);
			// 4. Server connection
			serverConnectionField.setPreferenceKey("doServerConnection", true);

			// 5. Settings
			// If clicked a selection between preferences and gauges is shown.
			this.settingsField.setPreferenceKey("settings");
			settingsField.setStatus(MainUiButton.Status.ONLINE);

			// 6. Car mode, truck or car and has a special icon
			carModeField.setPreferenceKey("vehicleDetectionMode", true);
			
			// 7. Audio mode
			audioField.setPreferenceKey("audioMode", true);
			
			// 8. Saving road images
			cameraField.setPreferenceKey("saveRoadImages", false);

            // 9. Hazard warning
            warningField.setPreferenceKey("dispatchWarning");
			
			// Capture any touch on the buttons for dispatching with code
            this.setOnTouchListener(this);
		}
	}
		
	/**
	 * Constructor without attributes
	 * @param context given by view
	 */
	public MainUiButtonView(Context context) {
		this(context, null);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Register us to get notified about any event fired
		DataExchanger.eventSink.registerEventHandler(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Make sure, we no longer receive events, since the layout got destroyed
        DataExchanger.eventSink.unRegisterEventHandler(this);
        defaultSharedPreferences = null;
    }

    /**
	 * Handle events dispatched to use from the event sink, then handles them accordingly
	 * @param	e	The data provided by the event
	 * @return true if a detection event was handled, false otherwise.
	 */
	@Override
	public boolean onEvent(final EventArgs e) {
		// Only detection events are reported as handled
        boolean handled = false;
		// Only system and detection events are of interest here
		if (e.getClass() == SystemEventArgs.class || e.getClass() == DetectionEventArgs.class) {
            if (e.getClass() == DetectionEventArgs.class) {
                final DetectionEventArgs args = (DetectionEventArgs) e;
				// Update the detection buttons from the current detection state
				if (args.doSignDetection) {
					if (args.detectedRegionsCount > 0) {
						signField.setStatus(MainUiButton.Status.ACTIVE);
					} else {
						signField.setStatus(MainUiButton.Status.ONLINE);
					}
				} else {
					// Guarded so repeated detection events do not keep reapplying OFF.
					if (signField.getStatus() != MainUiButton.Status.OFF) {
						signField.setStatus(MainUiButton.Status.OFF);
					}
				}
				if (args.doCarDetection) {
					// A top coordinate above zero is treated as a detected car.
					if (args.car.top > 0) {
						carsField.setStatus(MainUiButton.Status.ACTIVE);
					} else {
						carsField.setStatus(MainUiButton.Status.ONLINE);
					}
				} else {
					if (carsField.getStatus() != MainUiButton.Status.OFF) {
						carsField.setStatus(MainUiButton.Status.OFF);
					}
				}
				// Road detection is only set to OFF here; its on states come from the road
				// detection system events.
				if (!args.doRoadDetection) {
					if (roadField.getStatus() != MainUiButton.Status.OFF) {
						roadField.setStatus(MainUiButton.Status.OFF);
					}
				}
                handled = true;
            } else if (e.getClass() == SystemEventArgs.class) {
                final SystemEventArgs args = (SystemEventArgs) e;
				switch(args.systemEventType) {
					// Road detection state handling
					case ROAD_DETECTION_STATE_BAD:
						roadField.setStatus(MainUiButton.Status.FAILED);
						break;
					case ROAD_DETECTION_STATE_CROSS:
						roadField.setStatus(MainUiButton.Status.ACTIVE);
						break;
					case ROAD_DETECTION_STATE_GOOD:
						roadField.setStatus(MainUiButton.Status.ONLINE);
						break;
					// Server connection state handling
					case SERVER_CONNECTION_STOPPED:
						serverConnectionField.setStatus(MainUiButton.Status.OFF);
						break;
					case SM_LOGGED_IN:
						serverConnectionField.setStatus(MainUiButton.Status.ONLINE);
						break;
					case SM_NOT_LOGGED_IN:
					case SM_NO_ENCRYPTION:
					case SM_INCOMPATIBLE:
					case SM_CONNECTION_FAILED:
						serverConnectionField.setStatus(MainUiButton.Status.FAILED);
                        // In case we got errors, show them in the UI as a toast
						if (args.value != null) {
							// Toasts need the UI thread, and events may come from other threads.
							post(new Runnable() {
								@Override
								public void run() {
                                    Toast.makeText(MainUiButtonView.this.getContext(), args.value.toString(), Toast.LENGTH_LONG).show();
								}
							});
						}
						break;
					case PREFERENCE_CHANGED:
						// Make sure local reference to specific preferences are kept up to date
						post(new Runnable() {
							@Override
							public void run() {
                                // The event value must be a String key for this cast to hold.
                                sharedPreferenceChanged((String) args.value);
							}
						});
						break;
				}
			}
		}
		return handled;
	}
	
	/**
	 * Make sure we always know about the current setting of our preferences we care for
	 * @param key
	 */
	private void sharedPreferenceChanged(String key) {
        switch (key) {
            case "settings":
				// Let the user choose between preferences and gauge selection
				startGaugeSelectActivity();
                break;
            case "vehicleDetectionMode":
                setCarModeStatus();
                break;
            case "audioMode":
                setAudioModeStatus();
                break;
            case "saveRoadImages": {
                setCameraStatus();
                break;
            }
            case "dispatchWarning": {
                // Restores ACTIVE because the button set itself DISABLED after the press.
                setWarningStatus();

                // Create a manual detection result at the current position for this warning
                LocationEventArgs projectedPosition = DataExchanger.locationManager.getProjectedPosition();
                // Without a projected position no hazard is recorded, though the press is still
                // acknowledged.
                if (projectedPosition != null) {
                    int currentLimit = DataExchanger.speedManager.getCurrentLimit();
                    ConsolidatedDetectionResult result = new ConsolidatedDetectionResult(null,
                            currentLimit + 2000,
                            projectedPosition.location,
                            projectedPosition.easting,
                            projectedPosition.northing,
                            projectedPosition.boxid,
                            // Indicate the sign got set manually
                            ConsolidatedDetectionResult.SignStatus.MANUAL,
                            // Indicate the detection time
                            System.currentTimeMillis()
                    );
                    // Register the manual hazard
                    DataExchanger.AddHazard(result);
                }
                break;
            }
        }
	}

	/**
	 * Read the current value of the shared preference and update the record in this class
	 */
	private void setAudioModeStatus() {
		// Null after detach, so late posted preference events are ignored.
		if (defaultSharedPreferences != null) {
			boolean audioMode = defaultSharedPreferences.getBoolean("audioMode", true);
			audioField.setStatus(audioMode ? MainUiButton.Status.ONLINE : MainUiButton.Status.OFF);
		}
	}
	
	/**
	 * Read the current value of the shared preference and update the record in this class
	 */
	private void setCameraStatus() {
		if (defaultSharedPreferences != null) {
			boolean cameraMode = defaultSharedPreferences.getBoolean("saveRoadImages", false);
			cameraField.setStatus(cameraMode ? MainUiButton.Status.ONLINE : MainUiButton.Status.OFF);
		}
	}

    private void setWarningStatus() {
        warningField.setStatus(MainUiButton.Status.ACTIVE);
    }

    /**
	 * Read the current value of the shared preference and update the record in this class and also do the appropriate icon setting
	 */
	private void setCarModeStatus() {
		if (defaultSharedPreferences != null) {
			boolean carmode = defaultSharedPreferences.getBoolean("vehicleDetectionMode", true);
			carModeImageView.setImageResource(carmode ? R.drawable.car : R.drawable.truck);
			// The field is always ONLINE; car or truck mode is shown only by the icon.
			carModeField.setStatus(MainUiButton.Status.ONLINE);
		}
	}

	/**
	 * Start the gauge select activity. Asks the user first, if he wants to configure his gauges or open the
	 * settings page.
	 */
	private void startGaugeSelectActivity() {
		// Ask user what to show: Settings or Gauge select menu
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button is labelled settings in the dialog call below, so it opens
				// the preferences.
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					// Users likes to configure the app, open the settings activity
					MainUiButtonView.this.getContext().startActivity(new Intent(MainUiButtonView.this.getContext(), PreferencesActivity.class));
				} else {
					// Users likes to configure his gauges, open the appropriate activity
					MainUiButtonView.this.getContext().startActivity(new Intent(MainUiButtonView.this.getContext(), GaugeSelectActivity.class));
				}
			}
		};
        ((ACoDriverActivity) getContext()).dialogHelper.ShowDialog(
				getContext().getString(R.string.settings),
				getContext().getString(R.string.settings_or_gauges),
				false,
				getContext().getString(R.string.gauges),
				getContext().getString(R.string.settings),
				dialogClickListener,
				null,
				false,
				true,
				R.drawable.symbol_help
		);
		// Re-enables the settings button, which set itself DISABLED after the press.
		settingsField.setStatus(MainUiButton.Status.ONLINE);
	}
	
	/**
	 * Handle the onTouch event on this view.
	 *
	 * Only forwards the touch to the display dim manager.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		DataExchanger.displayDimManager.onTouch(v, event);
		// Consumes every touch on the container after waking the display.
		return true;
	}

}
