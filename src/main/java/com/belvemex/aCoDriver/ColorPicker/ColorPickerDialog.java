package com.belvemex.aCoDriver.ColorPicker;

import android.app.AlertDialog;
import android.content.Context;

/**
 * SKELETON: the colour picker (issue 6).
 */
public class ColorPickerDialog extends AlertDialog {
    private int color;

    public ColorPickerDialog(Context context, int color) {
        super(context);
        this.color = color;
    }

    public void setAlphaSliderVisible(boolean visible) {
    }

    public int getColor() {
        return color;
    }
}
