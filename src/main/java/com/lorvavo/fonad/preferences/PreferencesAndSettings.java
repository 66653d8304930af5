package com.lorvavo.fonad.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lorvavo.fonad.R;

/**
 * Settings screen: full name, phone number, promotions and interests, saved in the default
 * preferences that Utility reads.
 */
public class PreferencesAndSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
