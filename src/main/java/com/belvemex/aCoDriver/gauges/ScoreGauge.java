/*
 * Adds up the Score of every ChallengeEventArgs it receives and shows the running total.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.ChallengeEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;

import java.util.Locale;

public class ScoreGauge extends Gauge
{
	/**
	 * Changed only inside the posted runnable, so the additions happen one at a time on the UI
	 * thread.
	 */
	private int score;

	public ScoreGauge(Context context)
	{
		super(context);

		score = 0;
	}

	public ScoreGauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		score = 0;
	}

	@Override
	protected void Init()
	{
		eventType = ChallengeEventArgs.class;
		type = GaugeType.Score;
		// Every score counts toward the total, however close together they come.
		minimumTimeBetweenUpdates = 0;
		SetDescription(getContext().getString(R.string.score));
	}

	@Override
	public boolean onEvent(final EventArgs e)
	{
		// Each event the base does not claim adds its score once the runnable runs; scores 10 then
		// 5 show "10" and then "15".
		return super.onEvent(e) || post(new Runnable()
		{
			public void run()
			{
				ChallengeEventArgs args = (ChallengeEventArgs) e;
				score += args.Score;

				SetValue(String.format(Locale.US, "%d", score));
			}
		});
	}
}
