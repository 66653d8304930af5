/*
 * Text preference for a phone number that accepts the placeholder text or exactly ten digits,
 * showing one alert when a new value fails and another when the placeholder itself is saved. The
 * listener returns true on every path, so the alerts inform but never block storing.
 */
package com.lorvavo.fonad.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class PhoneNumberEditPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {
    public static final String DEFAULT_PHONE_NUMBER = "Enter your phone number";

    public PhoneNumberEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(this);
        getEditText().setSelectAllOnFocus(true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String newPhoneNumberValue = (String) newValue;
        if(!isValid(newPhoneNumberValue, getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Enter a valid phone number. Phone number must contain numbers and be 10 digits long ")
                    .setPositiveButton("OK", null)
                    .setTitle("Invalid Phone Number");
            AlertDialog dialog = builder.create();
            dialog.show();
            // Returning here skips the placeholder alert, but the invalid value is still accepted.
            return true;
        }

        // Reached only for valid values, and since isValid accepts the placeholder, this branch
        // fires when the user keeps or re-enters it.
        if (DEFAULT_PHONE_NUMBER.equals(newPhoneNumberValue)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Without a valid phone number you will not receive your free data and other freebies. Enter a valid MTN phone number")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setTitle("No phone number.");
            AlertDialog dialog = builder.create();

            dialog.show();

        }

        return true;

    }

    // The placeholder text counts as valid so the field can be left unset.
    public static boolean isValid(final String value, final Context context){
        // Trimming applies only to the check, so " 0123456789 " passes while the stored value
        // keeps its spaces; a null value throws on trim because the placeholder test fails first.
        return DEFAULT_PHONE_NUMBER.equals(value) || isValidMTNNumber(value.trim());
    }

    private static boolean isValidMTNNumber(String value){
        // Exactly ten ASCII digits with no signs, spaces or separators: "0123456789" passes,
        // "012-345-6789" fails.
        return value.matches("^\\d{10}$");
    }
}
