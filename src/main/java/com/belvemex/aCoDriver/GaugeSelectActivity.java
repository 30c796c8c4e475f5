/*
 * Edits the list of gauges the main screen shows. The list is stored under
 * GaugeManager.DISPLAYED_GAUGES as the names of GaugeType values joined with '#'. The activity
 * reads the list once and shows one check box per GaugeType value. Every tick or untick rewrites
 * the whole list.
 */
package com.belvemex.aCoDriver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.gauges.GaugeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One check box per gauge type; the ticked ones are written to GaugeManager.DISPLAYED_GAUGES, which
 * the main screen shows when it resumes.
 */
public class GaugeSelectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Splitting an empty string yields one empty element, which the next line removes, so an
        // unset preference means no gauges are shown.
        final List<String> displayed = new ArrayList<>(Arrays.asList(preferences.getString(GaugeManager.DISPLAYED_GAUGES, "").split("#")));
        displayed.remove("");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final GaugeType gaugeType : GaugeType.values()) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(gaugeType.toString());
            checkBox.setChecked(displayed.contains(gaugeType.toString()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Removing before adding keeps a name from being listed twice; the stored
                    // order follows the order in which boxes were ticked, for example "A#B".
                    displayed.remove(gaugeType.toString());
                    if (isChecked) {
                        displayed.add(gaugeType.toString());
                    }
                    // apply writes the preference in the background, so the change is saved
                    // without blocking the UI thread.
                    preferences.edit().putString(GaugeManager.DISPLAYED_GAUGES, String.join("#", displayed)).apply();
                }
            });
            layout.addView(checkBox);
        }
        setContentView(layout);
    }
}
