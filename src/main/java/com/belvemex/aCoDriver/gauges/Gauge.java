package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;

/**
 * SKELETON: the gauge base (issue 6).
 */
public abstract class Gauge extends View implements IEventHandler {
    public enum TextSize {Small, Medium, Large}

    protected final String TAG = getClass().getSimpleName();
    protected Class<? extends EventArgs> eventType;
    protected GaugeType type;
    protected long last;
    protected long minimumTimeBetweenUpdates = 250;
    protected TextSize textSize = TextSize.Medium;

    public Gauge(Context context) {
        this(context, null);
    }

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    protected abstract void Init();

    @Override
    public boolean onEvent(EventArgs e) {
        return true;
    }

    public void SetValue(String text) { }
    public void SetValue(String text, boolean skipRedraw) { }
    public void SetDescription(String text) { }
    public void SetDescription(String text, boolean skipRedraw) { }
    public void SetTopText(String text) { }
    public void SetTopText(String text, boolean skipRedraw) { }
    public void SetBottomValue(String text) { }
    public void SetBottomValue(String text, boolean skipRedraw) { }
    public void SetTextSize(TextSize textSize) { }
    public void SetTextSize(TextSize textSize, int points) { }
    public TextSize GetTextSize() { return textSize; }
    public int GetTextColor() { return 0; }
    public void SetTextColor(int color) { }
    public int GetBackgroundColor() { return 0; }
    public void SetBackgroundColor(int color) { }
    public boolean GetHasGradient() { return false; }
    public void SetHasGradient(boolean hasGradient) { }
    public GaugeType getType() { return type; }
    public GaugeType getGaugeType() { return type; }
    public void LoadPreferences(SharedPreferences preferences) { }
    public void SavePreferences(SharedPreferences.Editor editor) { }
}
