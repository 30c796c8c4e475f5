/*
 * A colour picker dialog built in code: a vertical layout, padded 16 dp on every side but the
 * bottom, holds a 48 dp high swatch and then a label and a slider for each of alpha, red, green
 * and blue. Every slider's change listener repaints the swatch from getColor, which packs the four
 * slider positions into one ARGB int, so the swatch always matches what getColor returns.
 */
package com.belvemex.aCoDriver.ColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvemex.aCoDriver.R;

/**
 * Picks a colour with one slider (0 to 255) each for alpha, red, green and blue over a swatch of the
 * colour. The alpha slider is hidden until setAlphaSliderVisible(true); the caller adds the buttons
 * and reads getColor().
 */
public class ColorPickerDialog extends AlertDialog {
    private final View swatch;
    private final SeekBar alpha, red, green, blue;
    private final TextView alphaLabel;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels: at density 2 the padding is 32 px and the swatch 96 px high.
        float density = context.getResources().getDisplayMetrics().density;
        layout.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), 0);
        swatch = new View(context);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
        // Only the alpha label is kept, because setAlphaSliderVisible hides and shows it along
        // with its slider.
        alphaLabel = addLabel(layout, R.string.color_picker_alpha);
        alpha = addSlider(layout, Color.alpha(color));
        addLabel(layout, R.string.color_picker_red);
        red = addSlider(layout, Color.red(color));
        addLabel(layout, R.string.color_picker_green);
        green = addSlider(layout, Color.green(color));
        addLabel(layout, R.string.color_picker_blue);
        blue = addSlider(layout, Color.blue(color));
        // Hiding the slider keeps its value, so getColor still returns the starting colour's
        // alpha.
        setAlphaSliderVisible(false);
        swatch.setBackgroundColor(color);
        setView(layout);
    }

    private TextView addLabel(LinearLayout layout, int text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        layout.addView(label);
        return label;
    }

    private SeekBar addSlider(LinearLayout layout, int value) {
        SeekBar slider = new SeekBar(getContext());
        // A range of 0 to 255 makes each slider position equal to an 8-bit channel value.
        slider.setMax(255);
        // The progress is set before the listener is attached, so building a slider does not call
        // getColor while later sliders are still null.
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                swatch.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(slider);
        return slider;
    }

    public void setAlphaSliderVisible(boolean visible) {
        // GONE also frees the space the label took in the layout.
        alphaLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        alpha.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        // For example, slider positions 128, 255, 0 and 0 give 0x80FF0000.
        return Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress());
    }
}
