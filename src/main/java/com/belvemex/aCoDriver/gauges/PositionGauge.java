/*
 * Shows the latest location as two numbers: latitude as the main value with a label underneath,
 * and longitude as the description with a label on top. Location events that the base
 * Gauge.onEvent does not claim are copied onto the UI thread through post.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.Locale;

public class PositionGauge extends Gauge
{
	public PositionGauge(Context context)
	{
		super(context);
	}
	
	public PositionGauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onEvent(final EventArgs e)
	{
		// The update is posted only when the base returns false, and the result is then whether
		// post queued it.
		return super.onEvent(e) || post(new Runnable()
				{
					public void run()
					{
						Location location = ((LocationEventArgs) e).location;
						SetBottomValue(getContext().getString(R.string.gauge_text_lat));
						// Five decimals in Locale.US, so 48.1234567 shows as "48.12346" with a dot
						// whatever the device locale.
						SetValue(String.format(Locale.US, "%1.5f", location.getLatitude()));
						SetDescription(String.format(Locale.US, "%1.5f", location.getLongitude()));
						SetTopText(getContext().getString(R.string.gauge_text_long));
					}
				});
	}

	@Override
	public void SetTextSize(TextSize textSize)
	{
		// Small, Medium and Large map to 11, 14 and 18; any other size leaves the text unchanged.
		switch (textSize)
		{
		case Small:
			SetTextSize(textSize, 11);
			break;
		case Medium:
			SetTextSize(textSize, 14);
			break;
		case Large:
			SetTextSize(textSize, 18);
			break;
		default:
			break;
		}
	}

	@Override
	protected void Init()
	{
		eventType = LocationEventArgs.class;
		type = GaugeType.Location;
		SetBottomValue(getContext().getString(R.string.gauge_text_lat), true);
		SetValue("-", true);
		SetTopText(getContext().getString(R.string.gauge_text_long), true);
		SetDescription("-", true);
	}

}
