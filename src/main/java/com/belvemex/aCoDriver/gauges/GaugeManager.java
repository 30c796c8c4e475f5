/*
 * Keeps the set of gauge views shown in one container in step with a saved preference list. start
 * reads the "#"-joined list of gauge type names, adds each listed gauge that is missing and
 * removes each shown gauge that is not listed. stop writes the list back and saves each gauge's
 * own settings. addGauge and removeGauge tie a view's presence in the container to its
 * registration on the shared event sink, and every lookup goes through getGauge, so at most one
 * gauge per type is held.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GaugeManager implements IService
{
	public final static String DISPLAYED_GAUGES = "DISPLAYED_GAUGES";

	/**
	 * Held in the order the gauges were added, which is the order stop writes them back.
	 */
	private Vector<Gauge> gauges;
	private ViewGroup controlView;
	private Context context;
	private SharedPreferences preferences;

	public GaugeManager(Context context, ViewGroup controlView)
	{
		gauges = new Vector<Gauge>();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.controlView = controlView;
		this.context = context;
	}

	/**
	 * Linear scan that returns the first held gauge of the given type, or null when none is shown.
	 */
	public synchronized Gauge getGauge(GaugeType gaugeType)
	{
		Gauge ret = null;

		for(Gauge gauge : gauges)
		{
			if(gauge.getType() == gaugeType)
			{
				ret = gauge;
				break;
			}
		}

		return ret;
	}

	public synchronized boolean IsGaugeVisible(GaugeType gaugeType)
	{
		return getGauge(gaugeType) != null;
	}

	/**
	 * Builds a new gauge for the type without registering or attaching it; a type with no case
	 * here yields null.
	 */
	public Gauge getNewGaugeByType(Context context, GaugeType gaugeType)
	{
		Gauge gauge = null;

		switch(gaugeType)
		{
		case Speed:
			gauge = new SpeedGauge(context);
			break;
		case FPS:
			gauge = new FPSGauge(context);
			break;
		case Location:
			gauge = new PositionGauge(context);
			break;
		case Accuracy:
			gauge = new AccuracyGauge(context);
			break;
		case Altitude:
			gauge = new AltitudeGauge(context);
			break;
		case BatteryTemperature:
			gauge = new BatteryTemperatureGauge(context);
			break;
		case PreviewFPS:
			gauge = new PreviewFpsGauge(context);
			break;
		case TargetFPS:
			gauge = new TargetFpsGauge(context);
			break;
		case Bearing:
			gauge = new BearingGauge(this.context);
			break;
		case Score:
			gauge = new ScoreGauge(this.context);
			break;
		default:
			break;
		}

		return gauge;
	}

	public synchronized void addGauge(GaugeType gaugeType)
	{
		// A type that is already shown is ignored, so repeated calls for one type leave a single
		// gauge.
		if(getGauge(gaugeType) == null)
		{
			Gauge gauge = getNewGaugeByType(context, gaugeType);
			DataExchanger.eventSink.registerEventHandler(gauge);
			gauges.add(gauge);
			controlView.addView(gauge);
			// Settings are loaded only after the view has been attached to the container.
			gauge.LoadPreferences(preferences);
		}
	}

	public synchronized void removeGauge(GaugeType gaugeType)
	{
		Gauge gauge = getGauge(gaugeType);

		if(gauge != null)
		{
			DataExchanger.eventSink.unRegisterEventHandler(gauge);
			gauges.remove(gauge);
			// The gauge's settings are saved as it is removed, so adding the same type later
			// restores them through LoadPreferences.
			SharedPreferences.Editor editor = preferences.edit();
			gauge.SavePreferences(editor);
			editor.apply();
			controlView.removeView(gauge);
		}
	}

	@Override
	public void shutdown()
	{
		// The shown list is saved before the list is cleared; clearing first would persist an
		// empty list.
		stop();

		gauges.clear();
	}

	@Override
	public void start()
	{
		// An unset preference reads as an empty string, and the split entries are compared with
		// each type's toString.
		List<String> displayed = Arrays.asList(preferences.getString(DISPLAYED_GAUGES, "").split("#"));

		for( GaugeType gaugeType : GaugeType.values())
		{
			if(displayed.contains(gaugeType.toString()) && getGauge(gaugeType) == null)
			{
				addGauge(gaugeType);
			}
			if(displayed.contains(gaugeType.toString()) == false && getGauge(gaugeType) != null)
			{
				removeGauge(gaugeType);
			}
		}

	}

	@Override
	public void stop()
	{
		String displayedGauges = "";
		SharedPreferences.Editor editor = preferences.edit();

		for(Gauge gauge : gauges)
		{
			// A "#" goes before every name but the first, so gauges of types A and B give "A#B".
			displayedGauges += (displayedGauges.length() == 0 ? "" : "#");
			displayedGauges += gauge.getGaugeType().toString();
			gauge.SavePreferences(editor);
		}

		editor.putString(DISPLAYED_GAUGES, displayedGauges);
		editor.apply();
	}
}
