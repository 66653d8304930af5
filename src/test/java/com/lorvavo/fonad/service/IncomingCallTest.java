/*
 * Simulates incoming calls through Robolectric's telephony, window and keyguard shadows and checks
 * the ad overlay the app shows while a call rings: what the overlay displays, which campaign it
 * carries, what is reported to the server and when the landing page opens. Before each test a
 * contacts provider that knows one number is registered and registerWithCampaigns, inherited from
 * the base class, is called. The helpers drive a call in a fixed order: the call state is set
 * first, then the phone-state broadcast is sent, and the overlay is looked for only after three
 * seconds of main-looper time.
 */
package com.lorvavo.fonad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvavo.fonad.FonAdTestCase;
import com.lorvavo.fonad.R;
import com.lorvavo.fonad.storage.FileCache;
import com.lorvavo.fonad.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IncomingCallTest extends FonAdTestCase {

    /** The phone's contacts: one entry. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // The looked-up number is the uri's last path segment, and only the display name
            // column is filled; any other number gets an empty cursor, which the tests use for
            // unknown callers.
            if ("0241112222".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Kwame Mensah"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The write-side and type methods do nothing and return null or zero, so the provider can
         * only be queried.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void registeredUserWithCampaigns() {
        // Registering under the contacts authority makes lookups through ContactsContract reach
        // Contacts above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        registerWithCampaigns();
    }

    /**
     * The shadow passes the new state to listeners registered with the TelephonyManager, and
     * idling the main looper lets their callbacks run before the caller asserts.
     */
    private void callState(int state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startRinging(String number) {
        callState(TelephonyManager.CALL_STATE_RINGING, number);
        // The broadcast carries the same number as the state change, and both are delivered before
        // the overlay check.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // No overlay may appear at once; one is expected only after the delay that ring waits out.
        assertTrue(overlays().isEmpty());
    }

    /** Rings as the phone does, and returns the overlay shown once the delay is over, or null. */
    private View ring(String number) {
        startRinging(number);
        // Three seconds of looper time are taken to cover the overlay delay;
        // aCallAnsweredBeforeTheDelayShowsNoAd uses the same span to show that answering cancels
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return overlays().isEmpty() ? null : overlays().get(0);
    }

    /**
     * The views added to the WindowManager, as recorded by Robolectric's shadow, count as
     * overlays, and ring takes the first one as the ad.
     */
    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * A hidden field gives null, so assertNull on this means that the view is not visible, not
     * that its text is empty.
     */
    private static String text(View ad, int id) {
        TextView view = ad.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void adShowsOverARingingCallAndIsReportedOnceAfterIt() throws Exception {
        View ad = ring("0241112222");
        assertEquals("Kwame Mensah", text(ad, R.id.txtContactName));
        assertEquals("0241112222", text(ad, R.id.txtContactNumber));
        // The ad image's tag holds the Campaign shown, and the first call is expected to show the
        // first campaign, 101.
        assertEquals("101", ((Campaign) ad.findViewById(R.id.imageView).getTag()).getId());

        // Answering removes the overlay and sends one activity report. waitFor is needed because
        // the report reaches the server on another thread.
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "0241112222");
        assertTrue(overlays().isEmpty());
        waitFor(() -> server.activities.size() == 1);
        Map<String, String> report = server.activities.get(0);
        assertEquals("101", report.get("CampaignId"));
        assertEquals("7", report.get("TimeSlotId"));
        assertEquals("false", report.get("AdPageLaunched"));
        assertEquals(Utility.getUserSystemId(app), report.get("systemId"));
        assertEquals("0241234567", report.get("phoneNumber"));

        // After hanging up, the test sleeps and idles again to show that no second report follows,
        // that the stored index moved on by one, and that no landing page opened because Yes was
        // never pressed.
        callState(TelephonyManager.CALL_STATE_IDLE, "0241112222");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.activities.size());
        assertEquals(1, Utility.getStoredPayload(app).getCurrentIndex());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCallAnsweredBeforeTheDelayShowsNoAd() {
        startRinging("0241112222");
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "0241112222");
        // Answering inside the delay must cancel the pending overlay, so none exists once the
        // delay has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void yesOpensTheLandingPageOnceTheCallIsAnswered() {
        View ad = ring("0209999999");
        // 0209999999 is not in Contacts, so the name field is hidden.
        assertNull(text(ad, R.id.txtContactName));
        // Pressing Yes removes the overlay and reports AdPageLaunched true at once, but the
        // browser opens only when the call goes off-hook.
        ad.findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        waitFor(() -> server.activities.size() == 1);
        assertEquals("true", server.activities.get(0).get("AdPageLaunched"));
        assertNull(shadowOf(app).getNextStartedActivity());

        callState(TelephonyManager.CALL_STATE_OFFHOOK, "0209999999");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/offers/101", browser.getDataString());
        // Ending the call opens no second page and sends no second report.
        callState(TelephonyManager.CALL_STATE_IDLE, "0209999999");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, server.activities.size());
    }

    @Test
    public void eachCallShowsTheNextCampaignWrappingAround() {
        // With two campaigns, three calls show 101, 102 and then 101 again. No dismisses each
        // overlay before its call ends.
        for (String expected : new String[]{"101", "102", "101"}) {
            View ad = ring("0241112222");
            assertEquals(expected, ((Campaign) ad.findViewById(R.id.imageView).getTag()).getId());
            ad.findViewById(R.id.btnNo).performClick();
            callState(TelephonyManager.CALL_STATE_IDLE, "0241112222");
        }
        waitFor(() -> server.activities.size() == 3);
        // Each dismissal with No is reported, and the third report carries AdPageLaunched false.
        assertEquals("false", server.activities.get(2).get("AdPageLaunched"));
    }

    @Test
    public void privateNumberHasNoNameAndNothingShowsWithoutPromotionsOrACachedImage() {
        // A null incoming number is shown as Private Number and the name field is hidden.
        View ad = ring(null);
        assertEquals("Private Number", text(ad, R.id.txtContactNumber));
        assertNull(text(ad, R.id.txtContactName));
        callState(TelephonyManager.CALL_STATE_IDLE, null);

        // Committing the preference directly turns adverts off without the settings screen, and
        // then no overlay is expected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Utility.PREF_KEY_ENABLE_ADVERTS, false).commit();
        assertNull(ring("0241112222"));
        callState(TelephonyManager.CALL_STATE_IDLE, null);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Utility.PREF_KEY_ENABLE_ADVERTS, true).commit();
        // With adverts back on, the file cache is cleared with an empty set and again no overlay
        // is expected, so the ad depends on its cached image.
        new FileCache(app).clear(Collections.emptySet());
        assertNull(ring("0241112222"));
    }

    @Test
    public void landingPageKeptWhileLockedOpensOnUnlock() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard reports locked, neither Yes nor the end of the call opens the page.
        shadowOf(keyguard).setKeyguardLocked(true);
        ring("0241112222").findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        callState(TelephonyManager.CALL_STATE_IDLE, "0241112222");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Screen-on alone is not enough: the page opens only after the keyguard is unlocked and
        // ACTION_USER_PRESENT is broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://shop.example/offers/101", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
