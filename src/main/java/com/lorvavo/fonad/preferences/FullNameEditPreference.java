/*
 * Text preference for a full name that tests each new value against a pattern and shows an alert
 * when it fails, though the listener still accepts every value.
 */
package com.lorvavo.fonad.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class FullNameEditPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {
    public static final String DEFAULT_FULL_NAME = "Enter your full name";

    public FullNameEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(this);
        getEditText().setSelectAllOnFocus(true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String newFullNameValue = (String) newValue;
        if(!isValid(newFullNameValue)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Enter a valid full name, consisting of first and last names. ")
                    .setPositiveButton("OK", null)
                    .setTitle("Invalid Full Name");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Returning true lets the value be stored even after the invalid-name alert, so the alert
        // only warns.
        return true;

    }

    public static boolean isValid(final String value){
        // Needs a non-null value: two or more letters, spaces, dots or hyphens, then whitespace,
        // an optional dot and two or more such characters, plus at least three characters after
        // trimming; "Jo Smith" passes, "Jo" fails for lacking a space.
        return value.matches("^[A-Za-z\\s\\.\\-]{2,}[\\s]{1,}[\\.]{0,1}[A-Za-z\\s\\.\\-]{2,}$") && value.trim().length()>=3;
    }
}
