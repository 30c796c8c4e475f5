package com.belvemex.aCoDriver.gauges;

/**
 * The kinds of gauge; the names are stored in GaugeManager.DISPLAYED_GAUGES.
 */
public enum GaugeType
{
	/**
	 * Reordering changes the ordinals, and the gauge selection test finds its check box by
	 * ordinal.
	 */
	Speed, FPS, Location, Accuracy, Altitude, BatteryTemperature, PreviewFPS, TargetFPS, Bearing, Score
}
