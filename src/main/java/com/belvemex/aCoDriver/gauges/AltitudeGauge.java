/*
 * Shows the altitude of each location event in whole metres. Init picks the location event class,
 * gauge type and label, and onEvent defers to the base class before posting the new text onto the
 * UI thread.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.Locale;

public class AltitudeGauge extends Gauge {
	
	public AltitudeGauge(Context context) {
        super(context);
    }

    public AltitudeGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public boolean onEvent(final EventArgs e) {
		// Short-circuit evaluation means post runs only when the base class returns false.
		return super.onEvent(e) || this.post(new Runnable() {
			@Override
			public void run() {
				Location location = ((LocationEventArgs) e).location;
				// Rounds to whole metres with no decimals, so 231.5 becomes "232m" under Locale.US
				// formatting.
				SetValue(String.format(Locale.US, "%.0fm", location.getAltitude()));
			}
		});
	}
	
	@Override
	protected void Init() {
		eventType = LocationEventArgs.class;
		type = GaugeType.Altitude;
		SetDescription(getContext().getString(R.string.gauge_text_alt));
	}

}
