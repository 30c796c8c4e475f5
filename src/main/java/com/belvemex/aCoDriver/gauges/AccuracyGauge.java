/*
 * Shows the horizontal accuracy of each location event as whole metres. Init sets the accepted
 * event class, gauge type and label, and onEvent asks the base class first, then posts the text
 * update onto the view's UI thread.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.Locale;

public class AccuracyGauge extends Gauge {
	
	public AccuracyGauge(Context context) {
        super(context);
    }

    public AccuracyGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public boolean onEvent(final EventArgs e) {
		// The runnable is queued only when super.onEvent returns false, and the result is then
		// whether post queued it.
		return super.onEvent(e) || this.post(new Runnable() {
			@Override
			public void run() {
				Location location = ((LocationEventArgs) e).location;
				// %.0f rounds to whole metres, so an accuracy of 4.6 shows as "5m".
				SetValue(String.format(Locale.US, "%.0fm", location.getAccuracy()));
			}
		});
	}
	
	@Override
	protected void Init() {
		eventType = LocationEventArgs.class;
		type = GaugeType.Accuracy;
		SetDescription(getContext().getString(R.string.gauge_text_acc));
	}

}
