/*
 * Drives the settings screen through Robolectric and checks that what its preferences accept and
 * store is what Utility then reads back, and that the name and phone validators accept and reject
 * the expected shapes. The first test runs one activity through a sequence whose order matters:
 * each invalid input must raise an alert whose title is checked, valid text is stored afterwards,
 * the valid phone number comes before the promotions check, and promotions are turned off before
 * the interest list is checked.
 */
package com.lorvavo.fonad.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.lorvavo.fonad.FonAdTestCase;
import com.lorvavo.fonad.activity.UserDetailsFragment;
import com.lorvavo.fonad.util.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends FonAdTestCase {

    /**
     * Each call follows an action expected to open a dialog, since the title is always read from
     * the latest dialog Robolectric recorded.
     */
    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsSaveWhatUtilityReads() {
        PreferencesAndSettings settings = Robolectric.setupActivity(PreferencesAndSettings.class);
        FullNameEditPreference name = (FullNameEditPreference) settings.findPreference("pref_key_name");
        PhoneNumberEditPreference phone = (PhoneNumberEditPreference) settings.findPreference(Utility.PREF_KEY_PHONE_NUMBER);
        AdvertCheckBoxPreference promotions = (AdvertCheckBoxPreference) settings.findPreference(Utility.PREF_KEY_ENABLE_ADVERTS);

        // Calling the change listener directly exercises only validation and its dialog; the value
        // is stored separately with setText.
        name.onPreferenceChange(name, "X");
        assertEquals("Invalid Full Name", latestDialogTitle());
        // A name that fails validation can still be stored by setText, and the test expects it not
        // to count as a completed sign-up.
        name.setText("X");
        assertFalse(Utility.hasUserSuccessfullySignedUp(app));
        name.setText("Ama Mensah");
        phone.onPreferenceChange(phone, "12");
        assertEquals("Invalid Phone Number", latestDialogTitle());
        // The default number gets its own dialog title, although nameAndPhoneChecks shows that
        // isValid accepts it.
        phone.onPreferenceChange(phone, PhoneNumberEditPreference.DEFAULT_PHONE_NUMBER);
        assertEquals("No phone number.", latestDialogTitle());
        phone.setText("0241234567");
        // With a valid name and phone stored, adverts are expected to be on by default.
        assertTrue(Utility.showAdvert(app));
        assertEquals("0241234567", Utility.getCurrentUserPreferences(app).getPhoneNumber());

        assertTrue(promotions.isChecked());
        // onClick is invoked through reflection as a click would be, and it must leave the box
        // checked until the dialog's positive button is pressed.
        ReflectionHelpers.callInstanceMethod(promotions, "onClick");
        assertEquals("Disable promotions?", latestDialogTitle());
        assertTrue(promotions.isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button's handler run before the stored
        // setting is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.showAdvert(app));
        assertEquals(0, Utility.getCurrentUserPreferences(app).getShowPromo());

        // Before any interest box is set, the expected list holds thirteen ids; after two boxes
        // are checked it holds only those two, so checked boxes are expected to replace the full
        // list.
        assertEquals("11,12,13,14,15,17,18,19,20,21,22,23,24", Utility.getCurrentUserPreferences(app).getCommaDelimitedTargetInterestIds());
        ((CheckBoxPreference) settings.findPreference("pref_key_news_interest")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_key_other_interest")).setChecked(true);
        assertEquals("13,24", Utility.getCurrentUserPreferences(app).getCommaDelimitedTargetInterestIds());
    }

    @Test
    public void nameAndPhoneChecks() {
        // The cases show that a full name needs at least two words, that dots and hyphens are
        // allowed, and that a digit inside a word is rejected.
        assertTrue(FullNameEditPreference.isValid("John Doe"));
        assertTrue(FullNameEditPreference.isValid("Kofi A. Mensah-Bonsu"));
        assertFalse(FullNameEditPreference.isValid("John"));
        assertFalse(FullNameEditPreference.isValid("John D0e"));

        // Surrounding spaces are tolerated, while dashes and a nine-digit number are not.
        assertTrue(PhoneNumberEditPreference.isValid(" 0241234567 ", app));
        assertTrue(PhoneNumberEditPreference.isValid(PhoneNumberEditPreference.DEFAULT_PHONE_NUMBER, app));
        assertFalse(PhoneNumberEditPreference.isValid("024-123-4567", app));
        assertFalse(PhoneNumberEditPreference.isValid("024123456", app));

        // UserDetailsFragment has its own check, which rejects its default number and null.
        assertFalse(UserDetailsFragment.isValid(UserDetailsFragment.DEFAULT_PHONE_NUMBER));
        assertFalse(UserDetailsFragment.isValid(null));
        assertTrue(UserDetailsFragment.isValid(" 0241234567 "));
    }
}
