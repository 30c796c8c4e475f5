/*
 * Shows the settings defined in the preferences XML resource through the framework's
 * PreferenceActivity.
 */
package com.belvemex.aCoDriver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen.
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
