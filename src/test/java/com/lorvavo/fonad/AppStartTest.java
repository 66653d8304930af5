/*
 * Checks what creating the application sets up: exactly one periodic job under the
 * NetworkConnectionReceiver tag with a 20-minute interval, and a ScreenLockReceiver that receives
 * screen off, screen on and unlock.
 */
package com.lorvavo.fonad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.lorvavo.fonad.receiver.NetworkConnectionReceiver;
import com.lorvavo.fonad.receiver.ScreenLockReceiver;

import org.junit.Test;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppStartTest extends FonAdTestCase {

    @Test
    public void appStartSchedulesThePeriodicJobAndRegistersTheScreenLockReceiver() {
        assertTrue(app instanceof FonAdApplication);
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(NetworkConnectionReceiver.NETWORK_CONNECTION_RECEIVER);
        // Exactly one request, so scheduling the job twice on start would fail here.
        assertEquals(1, requests.size());
        assertEquals(TimeUnit.MINUTES.toMillis(20), requests.iterator().next().getIntervalMs());
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            // Each action is checked on its own, matching the three actions in
            // ScreenLockReceiver.registerReceiver's filter.
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent(action)).stream()
                    .anyMatch(receiver -> receiver instanceof ScreenLockReceiver));
        }
    }
}
