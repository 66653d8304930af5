/*
 * Tests MainActivity under Robolectric with overlays allowed and FonAdService bound. The tests
 * cover which fragment shows with and without the required details, binding and unbinding of the
 * landing fragment, the order of the permission prompts, the screens each menu item opens, and the
 * error report that is shown and then sent by email.
 */
package com.lorvavo.fonad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.fonad.FonAdTestCase;
import com.lorvavo.fonad.R;
import com.lorvavo.fonad.preferences.PreferencesAndSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

public class MainActivityTest extends FonAdTestCase {

    @Before
    public void allowOverlays() {
        // Allowed by default so that every test gets past the overlay step; the permission test
        // turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
        bindFonAdService();
    }

    static Fragment shownFragment(MainActivity activity) {
        // Idles the main looper first, so pending fragment transactions are committed before
        // fragment_layout is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    @Test
    public void detailsScreenUntilTheRequiredFieldsAreThereThenLandingScreenBoundToTheService() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(first.getSupportActionBar());
        // With no details stored, the details fragment shows.
        assertTrue(shownFragment(first) instanceof UserDetailsFragment);

        storeDetails("0241234567");
        // A second activity, created after the details are stored, opens on SignUpFragment, which
        // binds to the service.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SignUpFragment landing = (SignUpFragment) shownFragment(controller.get());
        assertTrue(landing.isBound());
        // Stopping the activity unbinds the landing fragment.
        controller.stop();
        assertFalse(landing.isBound());
    }

    @Test
    public void overlayPermissionFirstThenRuntimePermissionsThenAppSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // While overlays are denied, the first thing the activity does is open the overlay
        // permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // pause and resume stand for coming back from settings; with overlays now allowed, both
        // runtime permissions are requested together.
        controller.pause().resume();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Takes the started activity off the queue, so the next read returns the settings intent
        // opened from the dialog.
        shadowOf(activity).getNextStartedActivity();

        // With only one of the two permissions granted, the next resume shows a dialog whose
        // positive button opens this package's app details settings.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lorvavo.fonad", settings.getData().toString());
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesAndSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_invite_friend);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must contain the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.lorvavo.fonad.app"));

        shadowOf(activity).clickMenuItem(R.id.action_faq);
        assertEquals("http://www.app-site.example/faq.html", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_home);
        // Home shows SignUpFragment and, with no details stored, a dialog listing all three
        // missing details in order.
        assertTrue(shownFragment(activity) instanceof SignUpFragment);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("1).    Phone number\n2).    Age Group\n3).    Gender"));

        shadowOf(activity).clickMenuItem(R.id.action_user);
        assertTrue(shownFragment(activity) instanceof UserDetailsFragment);
    }

    @Test
    public void errorReportShowsTheSnapshotAndSendsItByEmail() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_error_report);
        assertTrue(shownFragment(activity) instanceof ErrorReportingFragment);
        TextView report = activity.findViewById(R.id.txtSystemMessages);
        // The report shows the current action, here DO_NOTHING.
        assertTrue(report.getText().toString().contains("Current status: DO_NOTHING"));

        ((EditText) activity.findViewById(R.id.txtUserMessage)).setText("No ad on my calls");
        // The typed text is appended to the report while it is being typed, as its last line.
        assertTrue(report.getText().toString().endsWith("User data: No ad on my calls"));
        activity.findViewById(R.id.btnSendErrorReport).performClick();
        // Send opens a chooser that wraps an email intent. The email body holds the last error
        // line and ends with the user's text.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app-mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Last error message: ")
                && email.getStringExtra(Intent.EXTRA_TEXT).endsWith("No ad on my calls"));
    }
}
