/*
 * Edits one gauge's text size, text and background colors and gradient flag, applying each change
 * to the gauge as soon as it is made. The constructor records the four starting values before it
 * attaches any listener. OK dismisses and keeps the live edits, while Cancel writes the recorded
 * values back before dismissing. The color buttons open a picker seeded with the gauge's current
 * color, and the picker's OK sets the text or background color depending on which button opened
 * it.
 */
package com.belvemex.aCoDriver.gauges;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.belvemex.aCoDriver.ColorPicker.ColorPickerDialog;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Assert;

public class GaugeSettingsDialog extends AlertDialog
{
	/**
	 * Tells the color picker's OK handler which of the two gauge colors to set.
	 */
	private enum TextType
	{
		TextColor, BackgroundColor;
	}

	private final Gauge gauge;
	private Button okButton, cancelButton, backgroundButton, textButton;
	/**
	 * Values at the time the dialog opened, written back by the cancel button.
	 */
	private Gauge.TextSize previousTextSize;
	private int previousTextColor, previousBackGroundColor;
	private boolean previousHasGradient;
	private Context context;

	public GaugeSettingsDialog(Context context)
	{
		this(context, null);
	}

	public GaugeSettingsDialog(Context context, final Gauge gauge)
	{
		super(context);

		this.gauge = gauge;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.gauge_settings, null);

		setView(layout);

		this.context = context;

		setTitle(context.getString(R.string.gauge_text_gauge_settings));

		backgroundButton = (Button) layout.findViewById(R.id.gauge_settings_button_background_color);
		textButton = (Button) layout.findViewById(R.id.gauge_settings_button_text_color);
		okButton = (Button) layout.findViewById(R.id.gauge_settings_button_ok);
		cancelButton = (Button) layout.findViewById(R.id.gauge_settings_button_cancel);
		CheckBox checkBoxGradient = (CheckBox) layout.findViewById(R.id.gauge_settings_checkbox_gradient);

		Assert.assertNotNull(backgroundButton);
		Assert.assertNotNull(textButton);
		Assert.assertNotNull(okButton);
		Assert.assertNotNull(cancelButton);
		Assert.assertNotNull(checkBoxGradient);

		// Captured before any listener is attached, so they hold the state from before this dialog
		// changed anything.
		previousTextSize = gauge.textSize;
		previousTextColor = gauge.GetTextColor();
		previousBackGroundColor = gauge.GetBackgroundColor();
		previousHasGradient = gauge.GetHasGradient();

		checkBoxGradient.setChecked(this.gauge.GetHasGradient());

		checkBoxGradient.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				GaugeSettingsDialog.this.gauge.SetHasGradient(isChecked);
			}
		});



		getContext().getResources().getStringArray(R.array.GaugeSizeValues);

		final Spinner spinner = (Spinner)layout.findViewById(R.id.gauge_size_spinner);

		// The spinner entries must follow the order of Gauge.TextSize, because the selection is
		// the enum ordinal in both directions.
		spinner.setSelection(gauge.GetTextSize().ordinal());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The selected position is mapped back to TextSize by ordinal.
				gauge.SetTextSize( Gauge.TextSize.values()[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		backgroundButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The picker starts from the gauge's current color, which may already include
				// edits made in this dialog.
				startColorDialog(gauge.GetBackgroundColor(), TextType.BackgroundColor);
			}
		});

		textButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startColorDialog(gauge.GetTextColor(), TextType.TextColor);
			}
		});

		okButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Edits were already applied live, so OK only closes the dialog.
				dismiss();
			}
		});

		cancelButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Restores all four captured values, undoing every edit, including colors already
				// confirmed in the picker.
				GaugeSettingsDialog.this.gauge.SetTextColor(previousTextColor);
				GaugeSettingsDialog.this.gauge.SetBackgroundColor(previousBackGroundColor);
				GaugeSettingsDialog.this.gauge.SetTextSize(previousTextSize);
				GaugeSettingsDialog.this.gauge.SetHasGradient(previousHasGradient);
				dismiss();
			}
		});
	}

	private void startColorDialog(int color, final TextType type)
	{
		// The picker uses the context that was passed to this dialog's constructor.
		final ColorPickerDialog d = new ColorPickerDialog(context, color);

		// With the alpha slider shown, the picked color can carry transparency.
		d.setAlphaSliderVisible(true);

		d.setButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(type)
				{
				case TextColor:
					GaugeSettingsDialog.this.gauge.SetTextColor(d.getColor());
					break;
				case BackgroundColor:
					GaugeSettingsDialog.this.gauge.SetBackgroundColor(d.getColor());
					break;
				default:
					break;
				}
			}
		});
		// Cancelling the picker leaves the gauge's color unchanged.
		d.setButton2("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		d.show();
	}
}
