/*
 * Base for the Robolectric tests. Before each test it takes the application, clears Utility's
 * cached preferences and starts AdServerStub on port 80 with files from the stubs directory. After
 * each test it stops the server and resets the job library's statics. Its helpers bind
 * FonAdService the way the system would, store the required details, register a user and wait for
 * the campaigns and their images, and run the main looper while waiting for a condition.
 */
package com.lorvavo.fonad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.lorvavo.fonad.service.CampaignWorkflowManager;
import com.lorvavo.fonad.service.FonAdService;
import com.lorvavo.fonad.service.Campaign;
import com.lorvavo.fonad.storage.FileCache;
import com.lorvavo.fonad.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;

/**
 * Runs each test with the ad server stand-in on 127.0.0.1:80 and clears the statics that
 * Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FonAdTestCase {

    protected Application app;
    protected AdServerStub server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset so that Utility doesn't keep the preferences object from the previous test's
        // application.
        ReflectionHelpers.setStaticField(Utility.class, "multiProcessSharedPreferences", null);
        server = new AdServerStub(new File("stubs"), 80);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the JobManager instance and each JobApi's cached proxy lets the next test's
        // application build fresh ones, so AppStartTest counts only its own job request.
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
    }

    /** Hands FonAdService's binder to bindService, as the phone does. */
    protected IBinder bindFonAdService() {
        FonAdService service = Robolectric.setupService(FonAdService.class);
        // onBind is called directly, and the shadow is told to return this binder to any
        // bindService for FonAdService.
        IBinder binder = service.onBind(new Intent(app, FonAdService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FonAdService.class), binder);
        return binder;
    }

    /** Stores the required details: gender, age group and phone number. */
    protected void storeDetails(String phoneNumber) {
        Utility.storeField(app, Utility.PREF_SEX_GROUP, "F");
        Utility.storeField(app, Utility.PREF_AGE_GROUP, "3");
        Utility.storeField(app, Utility.PREF_KEY_PHONE_NUMBER, phoneNumber);
    }

    /** Registers a user with the server, which answers with its campaigns and their images. */
    protected CampaignWorkflowManager registerWithCampaigns() {
        storeDetails("0241234567");
        CampaignWorkflowManager manager = new CampaignWorkflowManager(app);
        manager.registerUser();
        // Waits until the stored payload, read back through Utility, holds two campaigns.
        waitFor(() -> Utility.getStoredPayload(app).getCampaigns().size() == 2);
        for (Campaign campaign : Utility.getStoredPayload(app).getCampaigns()) {
            File cached = new FileCache(app).getFile(campaign.getUrl());
            File served = new File("stubs/images/ad-" + campaign.getId() + ".png");
            // An image counts as downloaded once its cached file is as long as the matching file
            // in stubs/images.
            waitFor(() -> cached.length() == served.length());
        }
        // A new manager, so it loads the payload just stored rather than the one the registering
        // manager started with.
        return new CampaignWorkflowManager(app);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // The main looper is idled each round because send() posts the requests there; the 20
            // ms sleep gives the HTTP answers time to arrive. After 10000 ms the wait fails with
            // an AssertionError.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
