/*
 * Drives the app's exchange with the ad server and the Payload it keeps between runs. start()
 * first sends the activity reports queued while offline, then, by the action Utility chooses,
 * registers the user, sends changed details, or refreshes campaigns once the stored refresh time
 * is old enough. Registration and update both end in a campaign request. Each request goes through
 * send(), which records it and posts it to the main looper, and each failure goes through
 * failed(), which schedules one start() after RETRY_TIMEOUT. The campaign refresh and the report
 * queue lock the payload while they change and store it.
 */
package com.lorvavo.fonad.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvavo.fonad.http.HttpServerMessaging;
import com.lorvavo.fonad.preferences.UserPreferences;
import com.lorvavo.fonad.receiver.NetworkConnectionReceiver;
import com.lorvavo.fonad.storage.FileCache;
import com.lorvavo.fonad.storage.ImageLoader;
import com.lorvavo.fonad.util.Utility;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers the user with the ad server, sends updated details and activity reports, and keeps
 * the campaigns and their images, in the stored payload and the file cache.
 */
public class CampaignWorkflowManager {

    private static final String TAG = "CampaignWorkflow";
    /**
     * The three endpoints share Utility.API_BASE_URL; updateUserPreferences appends "/" and the
     * system id to USERS_URL.
     */
    private static final String USERS_URL = Utility.API_BASE_URL + "/users";
    private static final String CAMPAIGNS_URL = Utility.API_BASE_URL + "/campaigns";
    private static final String ACTIVITIES_URL = Utility.API_BASE_URL + "/activities";
    /**
     * Stored under PREF_KEY_UPDATE_BUG_FIX once the server holds the current details.
     */
    private static final String UPDATE_VERSION = "1";

    private final Context context;
    /**
     * Loaded in the constructor and written back through Utility.storePayload. storeLandingUrl and
     * updateCurrentIndex change it without storing it, so those changes reach storage only when a
     * later step of this manager stores the payload.
     */
    private final Payload payload;
    private final FileCache fileCache;
    /**
     * Built from the image urls of the campaigns loaded at construction; requestForCampaign hands
     * it the new list after each refresh.
     */
    private final ImageLoader imageLoader;
    /**
     * Bound to the main looper, so the requests posted by send() and the retry run there whatever
     * thread calls this manager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable, so failed() can remove the pending retry before posting it again,
     * and at most one retry is queued per manager.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    public CampaignWorkflowManager(Context context) {
        this.context = context;
        // Must come before the ImageLoader line, which reads the payload's image urls.
        this.payload = Utility.getStoredPayload(context);
        this.fileCache = new FileCache(context);
        this.imageLoader = new ImageLoader(context, payload.getImageUrls());
    }

    /**
     * Sends the reports kept while offline, then registers or updates the user as
     * checkCurrenctAction says, or else refreshes campaigns older than DEFAULT_INTERVAL_TO_REFRESH
     * minutes. Offline, nothing is sent and everything stays kept.
     */
    public void start() {
        // Checked first, so the pending reports stay in the payload instead of being taken out and
        // failing.
        if (!NetworkConnectionReceiver.isOnline(context)) {
            Log.i(TAG, "Device is offline, nothing sent.");
            return;
        }
        // Called before the user action, so the report requests are posted to the main looper
        // ahead of the register, update or campaign request.
        sendPendingActivities();
        switch (Utility.checkCurrenctAction(context)) {
            case REGISTER:
                registerUser();
                break;
            case UPDATE:
                updateUserPreferences();
                break;
            // DO_NOTHING lands here. A fresh payload has lastRefreshTime 0, so its age is the
            // whole clock value and it always refreshes. With an interval of 20, a refresh made
            // 1,000,000 ms ago waits, since 20 minutes is 1,200,000 ms.
            default:
                long age = System.currentTimeMillis() - payload.getLastRefreshTime();
                if (age >= TimeUnit.MINUTES.toMillis(Utility.DEFAULT_INTERVAL_TO_REFRESH)) {
                    requestForCampaign();
                }
        }
    }

    /**
     * Cancels the retry that a failed request left pending.
     */
    public void stop() {
        // A null token removes every callback and message of this handler, so sends that are
        // posted but have not yet run are dropped as well as the retry.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts the current details, or, when an earlier post failed, asks for the system id of this
     * user's unique id with a GET. A failure switches between the two for the next try.
     */
    public void registerUser() {
        // Read once, before the request. The success handler stores these same details with the
        // new system id.
        final UserPreferences userPreferences = Utility.getCurrentUserPreferences(context);
        final boolean useGetRequest = Utility.useGetRequestForSystemId(context);
        HttpServerMessaging.HttpServerMessageListener listener = new HttpServerMessaging.HttpServerMessageListener() {
            @Override
            public void onEntityRetrieved(String url, String entity) {
                try {
                    // getString throws JSONException when SystemId is missing, so such a response
                    // is handled like a network failure.
                    String systemId = new JSONObject(entity).getString("SystemId");
                    Utility.setUserSystemId(context, systemId);
                    // After a success, the next registration starts with a POST again.
                    Utility.setIsGetRequestForUserSystemId(context, false);
                    userPreferences.setSystemId(systemId);
                    storeRegistered(userPreferences);
                    // Can go ahead because the system id was stored just above; without it,
                    // requestForCampaign returns at once.
                    requestForCampaign();
                } catch (JSONException e) {
                    onErrorOccurred(url, e);
                }
            }

            @Override
            public void onErrorOccurred(String url, Throwable error) {
                // Flips the method for the next attempt. A failed POST makes the next try a GET,
                // and a failed GET makes it a POST, so the tries alternate POST, GET, POST.
                Utility.setIsGetRequestForUserSystemId(context, !useGetRequest);
                failed(url, error);
            }
        };
        if (useGetRequest) {
            // The GET carries only the unique id as a parameter, not the other details.
            send("GET", USERS_URL, new RequestParams(UserPreferences.UNIQUE_ID, userPreferences.getUniqueID()), listener);
        } else {
            send("POST", USERS_URL, userPreferences.getRequestparams(), listener);
        }
    }

    /**
     * PUTs the current details to the user's path. On success they are stored as registered and
     * campaigns are fetched; on failure a start() retry is scheduled.
     */
    public void updateUserPreferences() {
        final UserPreferences userPreferences = Utility.getCurrentUserPreferences(context);
        send("PUT", USERS_URL + "/" + userPreferences.getSystemId(), userPreferences.getRequestparams(), new HttpServerMessaging.HttpServerMessageListener() {
            @Override
            public void onEntityRetrieved(String url, String entity) {
                storeRegistered(userPreferences);
                requestForCampaign();
            }

            @Override
            public void onErrorOccurred(String url, Throwable error) {
                failed(url, error);
            }
        });
    }

    /**
     * Fetches the registered user's campaigns into the payload, removes the images of campaigns
     * no longer served and downloads the new ones.
     */
    public void requestForCampaign() {
        String systemId = Utility.getUserSystemId(context);
        // Without a stored system id, no request is made and no retry is scheduled.
        if (systemId == null) {
            Log.i(TAG, "User is not registered, hence no campaigns requested.");
            return;
        }
        send("GET", CAMPAIGNS_URL, new RequestParams("systemId", systemId), new HttpServerMessaging.HttpServerMessageListener() {
            @Override
            public void onEntityRetrieved(String url, String entity) {
                try {
                    // The whole response is parsed before the payload is touched, so a malformed
                    // entry raises JSONException and leaves the stored campaigns unchanged.
                    JSONArray jsonCampaigns = new JSONArray(entity);
                    List<Campaign> campaigns = new ArrayList<>();
                    for (int i = 0; i < jsonCampaigns.length(); i++) {
                        campaigns.add(new Campaign(jsonCampaigns.getJSONObject(i)));
                    }
                    synchronized (payload) {
                        payload.setCampaigns(campaigns);
                        // Keeps the rotation index in range. Index 3 with a new list of 2
                        // campaigns restarts at 0, and an empty list also gives 0.
                        if (payload.getCurrentIndex() >= campaigns.size()) {
                            payload.setCurrentIndex(0);
                        }
                        // Set only after a successful parse, so a failed refresh leaves the
                        // payload due for refresh on the next start().
                        payload.setLastRefreshTime(System.currentTimeMillis());
                        Utility.storePayload(context, payload);
                    }
                    // Read after the lock is released; these are the new campaigns' image urls, in
                    // campaign order.
                    List<String> imageUrls = payload.getImageUrls();
                    fileCache.clear(new HashSet<>(imageUrls));
                    imageLoader.downloadNewImages(imageUrls);
                } catch (JSONException e) {
                    onErrorOccurred(url, e);
                }
            }

            @Override
            public void onErrorOccurred(String url, Throwable error) {
                failed(url, error);
            }
        });
    }

    /**
     * Reports an ad seen. A report that can't be sent now is kept in the payload and sent by a
     * later start().
     */
    public void logNewActivity(RequestParams requestParams) {
        // Online state is checked once. A send that then fails is queued by sendActivity's error
        // handler, so the report is kept either way until it goes through.
        if (NetworkConnectionReceiver.isOnline(context)) {
            sendActivity(requestParams);
        } else {
            keepActivity(requestParams);
        }
    }

    public void storeLandingUrl(String landingPageUrl) {
        // Not stored here. The url reaches storage the next time this manager stores the payload,
        // for example in showLandingPages or when a report is queued.
        payload.getLandingUrls().add(landingPageUrl);
    }

    /**
     * Opens the kept landing pages in the browser; while the phone is locked they stay kept, for
     * the unlock.
     */
    public void showLandingPages() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns while the phone is locked, so the urls stay queued for ScreenLockReceiver's call
        // on ACTION_USER_PRESENT. A null KeyguardManager counts as unlocked.
        if (payload.getLandingUrls().isEmpty() || (keyguardManager != null && keyguardManager.isKeyguardLocked())) {
            return;
        }
        for (String landingUrl : payload.getLandingUrls()) {
            // Trimmed before parsing, so surrounding spaces don't end up in the Uri.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl.trim()));
            // Needed because the context may be a service or receiver rather than an activity, and
            // Android requires NEW_TASK to start an activity from such a context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A page that no app can open is logged and skipped, so the remaining pages still
            // open.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Could not open landing page " + landingUrl, e);
            }
        }
        // Cleared after the loop, including the urls that failed, and stored so they don't open
        // again on the next unlock.
        payload.getLandingUrls().clear();
        Utility.storePayload(context, payload);
    }

    public Payload getPayload() {
        return payload;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public int getCurrentCampaignIndex() {
        return payload.getCurrentIndex();
    }

    public void updateCurrentIndex(int index) {
        payload.setCurrentIndex(index);
    }

    public int getCampaignsSize() {
        return payload.getCampaigns().size();
    }

    public Campaign getCampaign(int index) {
        List<Campaign> campaigns = payload.getCampaigns();
        // An out-of-range index gives null instead of throwing; for example, index 2 of a
        // 2-campaign list gives null.
        return (index >= 0 && index < campaigns.size()) ? campaigns.get(index) : null;
    }

    /**
     * Seconds between the phone starting to ring and the ad showing.
     */
    public int getDelayBeforeFlying() {
        // The same constant for every campaign.
        return Utility.DEFAULT_DELAY;
    }

    private void sendPendingActivities() {
        List<RequestParams> pending;
        // The queue is copied, cleared and stored under the lock before anything is sent. A
        // concurrent keepActivity is therefore not lost, and each queued report is sent once per
        // call.
        synchronized (payload) {
            pending = new ArrayList<>(payload.getPendingActivities());
            // An empty queue returns without writing storage.
            if (pending.isEmpty()) {
                return;
            }
            payload.getPendingActivities().clear();
            Utility.storePayload(context, payload);
        }
        for (RequestParams requestParams : pending) {
            sendActivity(requestParams);
        }
    }

    private void sendActivity(final RequestParams requestParams) {
        send("POST", ACTIVITIES_URL, requestParams, new HttpServerMessaging.HttpServerMessageListener() {
            @Override
            public void onEntityRetrieved(String url, String entity) {
                Log.i(TAG, "Activity logged: " + requestParams);
            }

            @Override
            public void onErrorOccurred(String url, Throwable error) {
                // Requeued before the retry is scheduled, so the retry's start() sends it again.
                keepActivity(requestParams);
                failed(url, error);
            }
        });
    }

    private void keepActivity(RequestParams requestParams) {
        synchronized (payload) {
            payload.getPendingActivities().add(requestParams);
            Utility.storePayload(context, payload);
        }
    }

    private void storeRegistered(UserPreferences userPreferences) {
        Utility.storeRegisteredUserPreferences(context, userPreferences);
        Utility.storeField(context, Utility.PREF_KEY_UPDATE_BUG_FIX, UPDATE_VERSION);
    }

    /**
     * Records the request for the error report and makes it on the main thread: AsyncHttpClient
     * answers on the looper of the thread that asks, and the job's and the binder's threads have
     * none.
     */
    private void send(final String method, final String url, final RequestParams params,
                      final HttpServerMessaging.HttpServerMessageListener listener) {
        // Recorded before posting, so it names the latest attempt even if that request never runs.
        // The text is the method, the url, then "?" and the params' string form.
        Utility.storeLastUrlMessage(context, method + " " + url + "?" + params);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any method other than GET and PUT is sent as POST.
                if ("GET".equals(method)) {
                    HttpServerMessaging.makeGetRequest(url, params, listener);
                } else if ("PUT".equals(method)) {
                    HttpServerMessaging.makePutRequest(url, params, listener);
                } else {
                    HttpServerMessaging.makePostRequest(url, params, listener);
                }
            }
        });
    }

    private void failed(String url, Throwable error) {
        Log.e(TAG, "Request failed: " + url, error);
        // Kept as the last error message, with the url as a prefix.
        Utility.storeField(context, Utility.PREF_LAST_ERROR_MESSAGE, url + ": " + error.getMessage());
        // Removing first keeps a single pending retry: two failures within RETRY_TIMEOUT give one
        // start(), timed from the later failure.
        handler.removeCallbacks(retry);
        handler.postDelayed(retry, Utility.RETRY_TIMEOUT);
    }
}
