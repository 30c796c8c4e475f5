/*
 * Shows the travel bearing of each location event in whole degrees. Init selects the location
 * event class and label, and onEvent posts the formatted bearing to the UI thread when the base
 * class returns false.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.Locale;

public class BearingGauge extends Gauge {
	
	public BearingGauge(Context context) {
		super(context);
    }
	
	public BearingGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

	@Override
	protected void Init() {
		eventType = LocationEventArgs.class;
		type = GaugeType.Bearing;
		SetDescription(getContext().getString(R.string.gauge_text_bearing));
	}
	
	@Override
	public boolean onEvent(final EventArgs e) {
		return super.onEvent(e) || post(new Runnable() {
			@Override
			public void run() {
				Location location = ((LocationEventArgs) e).location;
				// %2.0f pads to at least two characters, so 7.4 gives " 7°" and 183.6 gives
				// "184°".
				SetValue(String.format(Locale.US, "%2.0f°", location.getBearing()));
			}
		});
	}

}
