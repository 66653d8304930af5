/*
 * Tests the details form and the landing screen against AdServerStub. Submitting stores each
 * filled field, lists what is still missing, and registers the user once all three fields are
 * given. The spinners start on the stored value or on their hint. While the landing fragment is
 * unbound, a changed detail is held back until the service connects. A stored name changes the
 * landing buttons. The missing-details list numbers only the gaps, in a fixed order.
 */
package com.lorvavo.fonad.activity;

import static com.lorvavo.fonad.activity.MainActivityTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvavo.fonad.FonAdTestCase;
import com.lorvavo.fonad.R;
import com.lorvavo.fonad.preferences.UserPreferences;
import com.lorvavo.fonad.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class UserDetailsAndLandingTest extends FonAdTestCase {

    private IBinder binder;

    @Before
    public void bind() {
        ShadowSettings.setCanDrawOverlays(true);
        binder = bindFonAdService();
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void submitStoresTheDetailsListsWhatIsMissingThenRegistersTheUser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Spinner gender = activity.findViewById(R.id.genderSpinner);
        Spinner ageGroup = activity.findViewById(R.id.ageGroupSpinner);
        EditText phone = activity.findViewById(R.id.txtPhoneNumber);
        assertEquals(2, gender.getAdapter().getCount());
        // With nothing stored, both spinners start on their hint position: 2 for gender, one past
        // its two counted items, and 5 for age group.
        assertEquals(2, gender.getSelectedItemPosition());
        assertEquals(5, ageGroup.getSelectedItemPosition());

        phone.setText("02412");
        // A five-digit number is flagged on the field at once, before any submit.
        assertNotNull(phone.getError());
        gender.setSelection(1);
        activity.findViewById(R.id.btnSubmit).performClick();
        // Submitting with only gender chosen still stores gender, and the dialog lists the two
        // fields still missing in order.
        assertEquals("F", Utility.getField(app, Utility.PREF_SEX_GROUP));
        assertTrue(latestDialogMessage().endsWith("\n\n1).    Phone number\n2).    Age Group"));

        phone.setText("0241234567");
        ageGroup.setSelection(2);
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("3", Utility.getField(app, Utility.PREF_AGE_GROUP));
        assertEquals("0241234567", Utility.getField(app, Utility.PREF_KEY_PHONE_NUMBER));
        // Once all three are given, they are stored and the success message shows.
        assertEquals("Details registered successfully.", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shownFragment(activity) instanceof SignUpFragment);
        // Confirming shows SignUpFragment, and registration reaches the server: the wait ends when
        // a system id exists and the server's record for it has the phone number.
        waitFor(() -> Utility.getUserSystemId(app) != null
                && "0241234567".equals(server.users.get(Utility.getUserSystemId(app)).get("phoneNumber")));
    }

    @Test
    public void spinnersStartOnTheStoredValueOrElseOnTheHint() {
        Utility.storeField(app, Utility.PREF_SEX_GROUP, "F");
        Utility.storeField(app, Utility.PREF_AGE_GROUP, "9");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // "F" selects position 1, while age group "9" matches no item, so age stays on the hint
        // position 5.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.genderSpinner)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) activity.findViewById(R.id.ageGroupSpinner)).getSelectedItemPosition());
    }

    @Test
    public void landingSignalsReachTheServiceAndARequestBeforeBindingIsSentOnConnection() throws Exception {
        storeDetails("0241234567");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SignUpFragment landing = (SignUpFragment) shownFragment(activity);
        assertEquals("Invite a friend", ((Button) activity.findViewById(R.id.btnSignUp)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSignupLater).getVisibility());
        waitFor(() -> Utility.getUserSystemId(app) != null);
        String systemId = Utility.getUserSystemId(app);

        // Marked unbound, so updateScreen holds back the changed phone number: after 300 ms and a
        // looper idle, the server still has the old one.
        landing.setIsBound(false);
        Utility.storeField(app, Utility.PREF_KEY_PHONE_NUMBER, "0551234567");
        landing.updateScreen();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("0551234567".equals(server.users.get(systemId).get("phoneNumber")));
        // Connecting the service sends the held update, and the server record takes the new
        // number.
        landing.getServiceConnection().onServiceConnected(new ComponentName(app, "FonAdService"), binder);
        waitFor(() -> "0551234567".equals(server.users.get(systemId).get("phoneNumber")));

        activity.findViewById(R.id.btnSignUp).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void userWhoHasNotSignedUpIsOfferedSignUpLater() {
        storeDetails("0241234567");
        // With pref_key_name stored as "X", the button reads "Sign up", and the later button is
        // shown and finishes the activity.
        Utility.storeField(app, "pref_key_name", "X");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shownFragment(activity);
        assertEquals("Sign up", ((Button) activity.findViewById(R.id.btnSignUp)).getText().toString());
        View later = activity.findViewById(R.id.btnSignupLater);
        assertEquals(View.VISIBLE, later.getVisibility());
        later.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingDetailsAreListedInOrderAndNumberedWithoutGaps() {
        UserPreferences preferences = new UserPreferences();
        assertEquals("1).    Phone number\n2).    Age Group\n3).    Gender", preferences.getDetailsThatHaveNotBeenRegistered());
        // Surrounding spaces don't matter: the padded number counts as given, while a blank age
        // group counts as missing.
        preferences.setPhoneNumber(" 0241234567 ");
        preferences.setGender("M");
        assertEquals("1).    Age Group", preferences.getDetailsThatHaveNotBeenRegistered());
        preferences.setAgeGroupId(" ");
        assertFalse(preferences.isUserUpdatedAllRequiredFields());
        preferences.setAgeGroupId("2");
        // With nothing missing, the list is the empty string.
        assertEquals("", preferences.getDetailsThatHaveNotBeenRegistered());
        assertTrue(preferences.isUserUpdatedAllRequiredFields());
    }
}
