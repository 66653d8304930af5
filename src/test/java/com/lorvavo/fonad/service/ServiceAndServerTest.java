/*
 * Exercises the background side of the app against the server whose users and activities maps the
 * assertions read: registering and updating the user through the bound service, fetching campaigns
 * and caching their images, the scheduled jobs, retrying a rejected registration, and keeping
 * activity reports that could not be sent. Most of these steps finish on other threads, so their
 * results are polled with waitFor rather than asserted at once. It also checks Utility's rule for
 * choosing the next user action and its bounded log of request messages.
 */
package com.lorvavo.fonad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.lorvavo.fonad.FonAdTestCase;
import com.lorvavo.fonad.receiver.NetworkConnectionReceiver;
import com.lorvavo.fonad.receiver.WakeUpServiceReceiver;
import com.lorvavo.fonad.storage.FileCache;
import com.lorvavo.fonad.storage.ImageLoader;
import com.lorvavo.fonad.util.Utility;
import com.lorvavo.fonad.util.WakeUpJob;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServiceAndServerTest extends FonAdTestCase {

    /**
     * Runs the first request scheduled under the tag through the job library's JobProxy.Common,
     * with a PlatformJobService set up by Robolectric, so the job runs without waiting for the
     * system scheduler. If no request with that tag exists, iterator().next() throws
     * NoSuchElementException.
     */
    private void runJob(String tag) {
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        PlatformJobService platformService = Robolectric.setupService(PlatformJobService.class);
        JobProxy.Common common = new JobProxy.Common(platformService, new JobCat("test"), request.getJobId());
        common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void boundServiceRegistersThenUpdatesTheUser() throws Exception {
        storeDetails("0241234567");
        // The service's binder is wrapped by the Stub so that the calls below go through the
        // LocalServiceBinder interface.
        LocalServiceBinder binder = LocalServiceBinder.Stub.asInterface(bindFonAdService());
        binder.registerUser();
        waitFor(() -> Utility.getUserSystemId(app) != null);
        String systemId = Utility.getUserSystemId(app);
        assertEquals("0241234567", server.users.get(systemId).get("phoneNumber"));
        // Right after registering, no further action is expected.
        assertEquals(UserPreferencesManager.Action.DO_NOTHING, Utility.checkCurrenctAction(app));

        // Changing only the stored phone number is enough to make an update due. The test then
        // waits for the server's copy to change and for the action to settle back.
        Utility.storeField(app, Utility.PREF_KEY_PHONE_NUMBER, "0551234567");
        assertEquals(UserPreferencesManager.Action.UPDATE, Utility.checkCurrenctAction(app));
        binder.updateUserPreferences();
        waitFor(() -> "0551234567".equals(server.users.get(systemId).get("phoneNumber")));
        waitFor(() -> Utility.checkCurrenctAction(app) == UserPreferencesManager.Action.DO_NOTHING);
        // The request log is expected to hold the update's /users/ url with this system id.
        assertTrue(Utility.getField(app, Utility.PREF_LAST_REQUEST_MESSAGE).contains("/users/" + systemId));
    }

    @Test
    public void campaignsAndTheirImagesAreKept() throws Exception {
        CampaignWorkflowManager manager = registerWithCampaigns();
        // Two campaigns are expected, both of their images should be in the file cache, and
        // getCampaign past the end gives null rather than throwing.
        assertEquals(2, manager.getCampaignsSize());
        Campaign first = manager.getCampaign(0);
        assertEquals("101", first.getId());
        assertEquals("http://shop.example/offers/101", first.getLandingPageUrl());
        ImageLoader imageLoader = manager.getImageLoader();
        assertNotNull(imageLoader.getFromFileCache(first.getUrl()));
        assertNotNull(imageLoader.getFromFileCache(manager.getCampaign(1).getUrl()));
        assertNull(manager.getCampaign(2));

        // A file for an url that no campaign uses, plus an old modification time on a kept image,
        // lets the next request show that stale images are deleted while kept ones are not
        // rewritten.
        File kept = new FileCache(app).getFile(first.getUrl());
        File stale = new FileCache(app).getFile("http://media-host.example/CampaignAds/old.png");
        assertTrue(stale.createNewFile() && kept.setLastModified(1000000L));
        manager.requestForCampaign();
        waitFor(() -> !stale.exists());
        assertEquals(1000000L, kept.lastModified());
    }

    @Test
    public void anImageCutOffMidwayIsNotKept() throws Exception {
        // A second server on a free port sends 300 bytes of a body with no declared length, waits
        // for the download to catch up, and then fails the exchange so that the body is never
        // completed.
        HttpServer cutting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + cutting.getAddress().getPort() + "/cut.png";
        File file = new FileCache(app).getFile(url);
        CountDownLatch cut = new CountDownLatch(1);
        cutting.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[300]);
            exchange.getResponseBody().flush();
            // The loop waits up to 500 times 10 ms, five seconds, for the file to reach 300 bytes,
            // so a real partial file exists before the cut.
            for (int i = 0; i < 500 && file.length() < 300; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            cut.countDown();
            // Throwing from the handler ends the exchange mid-body, and countDown comes first so
            // that the test's await does not depend on the throw.
            throw new IOException("Connection lost");
        });
        cutting.start();
        new ImageLoader(app, Collections.emptyList()).downloadImage(url);
        assertTrue(cut.await(10, TimeUnit.SECONDS));
        // The partly written file is expected to be deleted.
        waitFor(() -> !file.exists());
        cutting.stop(0);
    }

    @Test
    public void periodicJobRunsTheWorkflow() {
        storeDetails("0241234567");
        // A request under this tag must already be scheduled, or runJob fails. Running it is
        // expected to register one user and store both campaigns.
        runJob(NetworkConnectionReceiver.NETWORK_CONNECTION_RECEIVER);
        waitFor(() -> Utility.getStoredPayload(app).getCampaigns().size() == 2);
        assertEquals(1, server.users.size());
    }

    @Test
    public void wakeUpJobStartsTheServiceInTheForeground() {
        // The boot broadcast is expected to schedule the periodic job as well as the wake-up job
        // that runs below.
        new WakeUpServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(JobManager.instance().getAllJobRequestsForTag(NetworkConnectionReceiver.NETWORK_CONNECTION_RECEIVER).isEmpty());
        runJob(WakeUpJob.WAKE_UP_JOB);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FonAdService.class.getName(), started.getComponent().getClassName());
        // Starting the service with the intent that the job sent is expected to put it in the
        // foreground with a notification.
        FonAdService service = Robolectric.buildService(FonAdService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aServiceDestroyedAtOnceAsksForNoCampaigns() {
        storeDetails("0241234567");
        Utility.setUserSystemId(app, "1000");
        // Destroying the service right after creating it, then letting three seconds of looper
        // time pass, checks that no delayed campaigns request survives the destroy.
        Robolectric.buildService(FonAdService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(Utility.getField(app, Utility.PREF_LAST_REQUEST_MESSAGE).contains("/campaigns"));
    }

    @Test
    public void checkCurrentActionFollowsTheDetails() {
        // The cases show the rule: an invalid name gives DO_NOTHING, a valid name with no system
        // id gives REGISTER, and a system id gives UPDATE. UPDATE stays even when the registered
        // details equal the current ones, until the flag stored below is set to 1.
        Utility.storeField(app, "pref_key_name", "X");
        assertEquals(UserPreferencesManager.Action.DO_NOTHING, Utility.checkCurrenctAction(app));
        Utility.storeField(app, "pref_key_name", "Ama Mensah");
        assertEquals(UserPreferencesManager.Action.REGISTER, Utility.checkCurrenctAction(app));
        Utility.setUserSystemId(app, "7");
        assertEquals(UserPreferencesManager.Action.UPDATE, Utility.checkCurrenctAction(app));
        Utility.storeRegisteredUserPreferences(app, Utility.getCurrentUserPreferences(app));
        assertEquals(UserPreferencesManager.Action.UPDATE, Utility.checkCurrenctAction(app));
        Utility.storeField(app, Utility.PREF_KEY_UPDATE_BUG_FIX, "1");
        assertEquals(UserPreferencesManager.Action.DO_NOTHING, Utility.checkCurrenctAction(app));
    }

    @Test
    public void aRejectedRegistrationIsRetriedWithAGet() {
        storeDetails("0241234567");
        // A user with the same uniqueID is already stored under 555, so registering is expected to
        // be refused. The manager then switches to a GET, records the error and stores no system
        // id.
        server.users.put("555", Map.of("uniqueID", Utility.getCurrentUserPreferences(app).getUniqueID()));
        CampaignWorkflowManager manager = new CampaignWorkflowManager(app);
        manager.registerUser();
        waitFor(() -> Utility.useGetRequestForSystemId(app));
        assertNull(Utility.getUserSystemId(app));
        assertTrue(Utility.getField(app, Utility.PREF_LAST_ERROR_MESSAGE).contains("/users"));

        // The second attempt, made with the GET, is expected to store 555 and clear the switch.
        manager.registerUser();
        waitFor(() -> "555".equals(Utility.getUserSystemId(app)));
        assertFalse(Utility.useGetRequestForSystemId(app));
        manager.stop();
    }

    @Test
    public void activityReportsAreKeptWhileOfflineOrRefused() {
        CampaignWorkflowManager manager = registerWithCampaigns();
        // A report whose systemId the server has no user for is expected to be refused and kept as
        // pending.
        RequestParams refused = new RequestParams("systemId", "unknown");
        manager.logNewActivity(refused);
        waitFor(() -> Utility.getStoredPayload(app).getPendingActivities().size() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, start sends nothing, and the new report joins the refused one to
        // make two pending.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RequestParams offline = Utility.getRegisteredUserPreferences(app).getRequestparams();
        offline.put("CampaignId", "101");
        manager.logNewActivity(offline);
        manager.start();
        assertEquals(2, Utility.getStoredPayload(app).getPendingActivities().size());
        assertTrue(server.activities.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, a fresh manager sends the pending reports. Only the valid one
        // arrives, and the refused one stays pending.
        new CampaignWorkflowManager(app).start();
        waitFor(() -> server.activities.size() == 1);
        assertEquals("101", server.activities.get(0).get("CampaignId"));
        waitFor(() -> Utility.getStoredPayload(app).getPendingActivities().size() == 1);
        manager.stop();
    }

    @Test
    public void requestLogKeepsTheNewestFifty() {
        // Fifty-one messages are stored, so the oldest, url0, must be dropped while url1 through
        // url50 remain. The quotes in the checks keep url1 from also matching url10 to url19.
        for (int i = 0; i < 51; i++) {
            Utility.storeLastUrlMessage(app, "url" + i);
        }
        String messages = Utility.getField(app, Utility.PREF_LAST_REQUEST_MESSAGE);
        assertFalse(messages.contains("\"url0\""));
        assertTrue(messages.contains("\"url1\"") && messages.contains("\"url50\""));
    }
}
