/*
 * Displays the preview frame rate carried by PreviewFPSEventArgs, starting at "-" under the label
 * "PFPS".
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.PreviewFPSEventArgs;

import java.util.Locale;

public class PreviewFpsGauge extends Gauge
{

	public PreviewFpsGauge(Context context)
	{
		// Init runs from the two-argument constructor, so both constructors set the type and
		// labels.
		this(context, null );
	}

	public PreviewFpsGauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	@Override
	public boolean onEvent(EventArgs e)
	{

		// Checks for the exact class without calling the base handler, then logs and shows the
		// rate on the calling thread.
		if (e.getClass() == PreviewFPSEventArgs.class)
		{
			PreviewFPSEventArgs args = (PreviewFPSEventArgs) e;
			Log.d(TAG, String.format(Locale.US, "Received Framerate: %d", args.frameRate));
			SetValue(String.format(Locale.US, "%d", args.frameRate));
		}

		// Always reports the event as not handled.
		return false;
	}

	@Override
	protected void Init()
	{
		type = GaugeType.PreviewFPS;
		eventType = PreviewFPSEventArgs.class;
		SetDescription("PFPS");

		SetValue("-");
	}
}
