/*
 * Measures how often detection events arrive and shows the rate per second. Each event stores the
 * time since the previous event in a queue that holds at most 20 intervals. Display updates are
 * throttled by the inherited last and minimumTimeBetweenUpdates fields. They run on the UI thread,
 * where the stored intervals are averaged.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class FPSGauge extends Gauge {
	
	private long lastThreadExecution = 0;
	private LinkedBlockingQueue<Long> executions = new LinkedBlockingQueue<>(20); 
	
	public FPSGauge(Context context) {
        super(context);
    }
	
	public FPSGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

	@Override
	public boolean onEvent(final EventArgs e) {
		// Only an exact class match counts, so subclasses of eventType are turned away with false.
		if(e.getClass() != eventType)
			return false;
		final long current = SystemClock.uptimeMillis();
		// The first event only starts the first interval.
		if(lastThreadExecution == 0) {
			lastThreadExecution = current;
			return true;
		}
		// diff is measured from the last displayed update, while threadExecutionTimeMs is measured
		// from the previous event; only the second feeds the average.
		final long diff = current - last;
		final long threadExecutionTimeMs = current - lastThreadExecution;

		// Drops the oldest interval once all 20 slots are full, so add does not throw on the
		// bounded queue.
		if(executions.remainingCapacity() == 0)
			executions.poll();
		executions.add(threadExecutionTimeMs);
		
		lastThreadExecution = current;
		
		// Intervals are still recorded when the display update is skipped.
		if(diff < minimumTimeBetweenUpdates)
			return true;

		last = current;
		
		return post(new Runnable() {
			@Override
			public void run() {
				long sumExecution = 0;
				Iterator<Long> i = executions.iterator();
				while(i.hasNext())
					sumExecution += i.next();
				final long items = executions.size();
				// The average interval uses long division before the float division: intervals of
				// 40, 40 and 50 give 130 / 3 = 43, which shows as "23.3".
				SetValue(String.format(Locale.US, "%.1f", 1000f / (sumExecution / items)));
			}
		});
	}

	@Override
	protected void Init() {
		eventType = DetectionEventArgs.class;
		type = GaugeType.FPS;
		SetDescription(getContext().getString(R.string.gauge_text_fps));
	}

}
