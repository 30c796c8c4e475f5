/*
 * Shows the battery temperature in whole degrees Celsius from battery events, starting at "-"
 * until the first event. Unlike the location gauges, it sets the value directly inside onEvent.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.BatteryEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;

import java.util.Locale;

public class BatteryTemperatureGauge extends Gauge {

	public BatteryTemperatureGauge(Context context) {
        this(context, null);
    }

    public BatteryTemperatureGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors reach Init, because the one-argument constructor chains here through
        // this(context, null).
        Init();
    }

	@Override
	public boolean onEvent(final EventArgs e) {
		if(super.onEvent(e))
			return true;
				
		final BatteryEventArgs bee = (BatteryEventArgs)e;
		// The value is divided by 10 and printed with %d, so a reading of 315 shows as "31°C",
		// with the remainder dropped.
		SetValue(String.format(Locale.US, "%d°C", bee.temperature / 10));

		// Returns false even after a successful update.
		return false;
	}

	@Override
	protected void Init() {
		type = GaugeType.BatteryTemperature;
		eventType = BatteryEventArgs.class;
		SetDescription(getContext().getString(R.string.gauge_text_temp));
		SetValue("-");
	}
}
