/*
 * Shows the target frame rate from TargetFPSEventArgs, starting at "-" under the label "TFPS".
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.TargetFPSEventArgs;

import java.util.Locale;

public class TargetFpsGauge extends Gauge
{

	public TargetFpsGauge(Context context)
	{
		this(context, null);
	}

	public TargetFpsGauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	@Override
	public boolean onEvent(EventArgs e)
	{
		// When the base claims the event, the shown value is left as it is.
		boolean handled = super.onEvent(e);

		if (handled == false)
		{
			// The value is set directly on the calling thread rather than posted as the location
			// gauges do.
			TargetFPSEventArgs args = (TargetFPSEventArgs) e;
			SetValue(String.format(Locale.US, "%d", args.frameRate));
		}

		return handled == true;
	}

	@Override
	protected void Init()
	{
		type = GaugeType.TargetFPS;
		eventType = TargetFPSEventArgs.class;
		SetDescription("TFPS");

		SetValue("-");
	}
}
