package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;

/**
 * A gauge draws two rows on its background: the top text and the description in a small font, then
 * the bottom value in a small font and the value in a large one. Subclasses set eventType and type in
 * Init() and show their event's data through the text setters.
 * <p>
 * The text setters may be called from any thread: they only keep the text and redraw with
 * postInvalidate(). The look (text size, colours, gradient) is set on the UI thread.
 */
public abstract class Gauge extends View implements IEventHandler
{
	public enum TextSize {Small, Medium, Large}

	protected final String TAG = getClass().getSimpleName();
	protected Class<? extends EventArgs> eventType;
	protected GaugeType type;
	protected long minimumTimeBetweenUpdates = 250;
	/** When the last event was let through; it starts far enough back for the first one to pass. */
	protected long last = -minimumTimeBetweenUpdates;
	protected TextSize textSize = TextSize.Medium;

	/**
	 * Volatile so onDraw on the UI thread sees texts set on other threads. They must not be null:
	 * all four are measured and drawn.
	 */
	private volatile String value = "", description = "", topText = "", bottomValue = "";
	private int textColor = Color.WHITE;
	/**
	 * Alpha 0xC0 leaves about 75 % opacity over a dark grey.
	 */
	private int backgroundColor = 0xC0303030;
	private boolean hasGradient = true;
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF backgroundRect = new RectF();
	private int padding;

	/** Grows the gauge on the UI thread when a new text no longer fits. */
	private final Runnable fit = new Runnable()
	{
		@Override
		public void run()
		{
			// A shorter text keeps the current width; only growth asks for a new layout.
			if (getDesiredWidth() > getWidth())
			{
				requestLayout();
			}
		}
	};

	public Gauge(Context context)
	{
		this(context, null);
	}

	public Gauge(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				new GaugeSettingsDialog(getContext(), Gauge.this).show();
				return true;
			}
		});
		SetTextSize(textSize);
		// Subclass fields set in Init must have no initialisers, or those run afterwards and
		// overwrite them.
		Init();
	}

	/**
	 * Sets eventType, type and the first texts. It runs from the Gauge constructor, before the
	 * subclass's field initialisers.
	 */
	protected abstract void Init();

	/**
	 * Returns true when there is nothing for the subclass to do: the event is of another class or
	 * comes within minimumTimeBetweenUpdates of the last one shown.
	 */
	@Override
	public boolean onEvent(EventArgs e)
	{
		// An exact class match: subclasses of eventType are let through too.
		if (e.getClass() != eventType)
		{
			return true;
		}
		long current = SystemClock.uptimeMillis();
		// The first event passes because last starts at -250: an uptime of 100 gives 350.
		if (current - last < minimumTimeBetweenUpdates)
		{
			return true;
		}
		// last moves only when an event passes, so events every 100 ms show once every 300 ms.
		last = current;
		return false;
	}

	/** A gauge takes its touches for its long press: hand them on as the main view would get them. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Forwarded first so the dim manager sees touches on a gauge just as it would on the main
		// view.
		DataExchanger.displayDimManager.onTouch(this, event);
		return super.onTouchEvent(event);
	}

	public void SetValue(String text)
	{
		SetValue(text, false);
	}

	public void SetValue(String text, boolean skipRedraw)
	{
		value = text;
		redraw(skipRedraw);
	}

	public void SetDescription(String text)
	{
		SetDescription(text, false);
	}

	public void SetDescription(String text, boolean skipRedraw)
	{
		description = text;
		redraw(skipRedraw);
	}

	public void SetTopText(String text)
	{
		SetTopText(text, false);
	}

	public void SetTopText(String text, boolean skipRedraw)
	{
		topText = text;
		redraw(skipRedraw);
	}

	public void SetBottomValue(String text)
	{
		SetBottomValue(text, false);
	}

	public void SetBottomValue(String text, boolean skipRedraw)
	{
		bottomValue = text;
		redraw(skipRedraw);
	}

	private void redraw(boolean skipRedraw)
	{
		// With skipRedraw, several texts can change and the last setter's call redraws once.
		if (!skipRedraw)
		{
			postInvalidate();
			// Posted, so the width check runs on the UI thread after the texts change.
			post(fit);
		}
	}

	/** The texts in the order they are drawn, as a screen reader would say them. */
	@Override
	public CharSequence getContentDescription()
	{
		StringBuilder texts = new StringBuilder();
		for (String text : new String[]{topText, description, bottomValue, value})
		{
			if (text != null && text.length() > 0)
			{
				// Empty texts are skipped; single spaces go between the others.
				texts.append(texts.length() == 0 ? "" : " ").append(text);
			}
		}
		return texts.toString();
	}

	/** Small, Medium and Large are 14, 18 and 24 points; subclasses may choose other points. */
	public void SetTextSize(TextSize textSize)
	{
		switch (textSize)
		{
			case Small:
				SetTextSize(textSize, 14);
				break;
			case Medium:
				SetTextSize(textSize, 18);
				break;
			case Large:
				SetTextSize(textSize, 24);
				break;
			default:
				break;
		}
	}

	/** The value is drawn at the given points, the other texts at 60 % of them. */
	public void SetTextSize(TextSize textSize, int points)
	{
		this.textSize = textSize;
		// Points are 1/72 inch: at 320 dpi, 18 pt is 80 px, the small texts 48 px and the padding
		// 20 px.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, points, getResources().getDisplayMetrics());
		valuePaint.setTextSize(size);
		smallPaint.setTextSize(size * 0.6f);
		padding = (int) (size / 4);
		requestLayout();
		invalidate();
	}

	public TextSize GetTextSize()
	{
		return textSize;
	}

	public int GetTextColor()
	{
		return textColor;
	}

	public void SetTextColor(int color)
	{
		textColor = color;
		invalidate();
	}

	public int GetBackgroundColor()
	{
		return backgroundColor;
	}

	public void SetBackgroundColor(int color)
	{
		backgroundColor = color;
		invalidate();
	}

	public boolean GetHasGradient()
	{
		return hasGradient;
	}

	public void SetHasGradient(boolean hasGradient)
	{
		this.hasGradient = hasGradient;
		invalidate();
	}

	public GaugeType getType()
	{
		return type;
	}

	public GaugeType getGaugeType()
	{
		return type;
	}

	/** Applies the look saved under this gauge's type; what was never saved stays as it is. */
	public void LoadPreferences(SharedPreferences preferences)
	{
		// Keys start with the type's string form, so each gauge type keeps its own look. A saved
		// name that is not a TextSize makes valueOf throw.
		SetTextSize(TextSize.valueOf(preferences.getString(type + "_TextSize", textSize.name())));
		SetTextColor(preferences.getInt(type + "_TextColor", textColor));
		SetBackgroundColor(preferences.getInt(type + "_BackgroundColor", backgroundColor));
		SetHasGradient(preferences.getBoolean(type + "_HasGradient", hasGradient));
	}

	public void SavePreferences(SharedPreferences.Editor editor)
	{
		// Keys must match those LoadPreferences reads.
		editor.putString(type + "_TextSize", textSize.name());
		editor.putInt(type + "_TextColor", textColor);
		editor.putInt(type + "_BackgroundColor", backgroundColor);
		editor.putBoolean(type + "_HasGradient", hasGradient);
	}

	private int getDesiredWidth()
	{
		float top = smallPaint.measureText(topText) + smallPaint.measureText(" ") + smallPaint.measureText(description);
		float bottom = smallPaint.measureText(bottomValue) + smallPaint.measureText(" ") + valuePaint.measureText(value);
		// Wide enough for a few digits, so that most values fit without a new layout.
		return (int) Math.ceil(Math.max(Math.max(top, bottom), valuePaint.measureText("0000"))) + 2 * padding;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// One small line plus one value line, with padding above and below.
		int height = (int) Math.ceil(smallPaint.getFontSpacing() + valuePaint.getFontSpacing()) + 2 * padding;
		setMeasuredDimension(resolveSize(getDesiredWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		backgroundRect.set(0, 0, getWidth(), getHeight());
		// The default 0xC0303030 darkens to 0xC0101010 at the bottom; alpha stays.
		backgroundPaint.setColor(backgroundColor);
		// The gradient runs from the background colour at the top to a darker shade of it.
		backgroundPaint.setShader(hasGradient ? new LinearGradient(0, 0, 0, getHeight(), backgroundColor,
				Color.argb(Color.alpha(backgroundColor), Color.red(backgroundColor) / 3, Color.green(backgroundColor) / 3, Color.blue(backgroundColor) / 3),
				Shader.TileMode.CLAMP) : null);
		canvas.drawRoundRect(backgroundRect, padding, padding, backgroundPaint);

		valuePaint.setColor(textColor);
		smallPaint.setColor(textColor);
		float right = getWidth() - padding;
		// Ascent is negative, so the top of the small text sits at padding.
		float topBaseline = padding - smallPaint.ascent();
		// The bottom row starts one small line below the top row.
		float bottomBaseline = padding + smallPaint.getFontSpacing() - valuePaint.ascent();
		canvas.drawText(topText, padding, topBaseline, smallPaint);
		// Right-aligned by subtracting its own width from the right edge.
		canvas.drawText(description, right - smallPaint.measureText(description), topBaseline, smallPaint);
		canvas.drawText(bottomValue, padding, bottomBaseline, smallPaint);
		canvas.drawText(value, right - valuePaint.measureText(value), bottomBaseline, valuePaint);
	}
}
