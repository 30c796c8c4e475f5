/*
 * Shows the current speed from location events, in km/h or mph as chosen by the shared speed
 * manager.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.Locale;

public class SpeedGauge extends Gauge
{
	/**
	 * Read once in Init, so the unit shown stays fixed for the life of this gauge.
	 */
	private SpeedManager.SpeedUnit speedUnit;

	public SpeedGauge(Context context)
	{
		super(context);
	}

	public SpeedGauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onEvent(final EventArgs e)
	{
		return super.onEvent(e) || post(new Runnable()
		{
			public void run()
			{
				Location location = ((LocationEventArgs) e).location;
				// Android reports speed in metres per second; 10 m/s shows "36" in km/h, or 22.3
				// rounded to "22" in mph.
				SetValue(String.format(Locale.US, "%.0f", location.getSpeed() * (speedUnit == SpeedManager.SpeedUnit.kmh ? 3.6f : 2.23f)));
			}
		});
	}

	@Override
	protected void Init()
	{
		eventType = LocationEventArgs.class;
		type = GaugeType.Speed;
		speedUnit = DataExchanger.speedManager.getSpeedUnit();
		// The label follows the same unit choice as the multiplier in onEvent.
		SetDescription(speedUnit == SpeedManager.SpeedUnit.kmh ? getContext().getString(R.string.gauge_text_km_h) : getContext().getString(R.string.gauge_text_mp_h));
	}
}
