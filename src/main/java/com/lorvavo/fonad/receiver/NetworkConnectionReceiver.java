/*
 * Background job under a fixed tag that starts the campaign workflow whenever the scheduler runs
 * it; a static helper schedules it to repeat every 20 minutes and another reports whether a
 * network is active. Scheduling errors are logged and swallowed.
 */
package com.lorvavo.fonad.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.lorvavo.fonad.service.CampaignWorkflowManager;

import java.util.concurrent.TimeUnit;

public class NetworkConnectionReceiver extends Job {
    public static final String NETWORK_CONNECTION_RECEIVER = "NetworkConnectionReceiver";

    /**
     * Kept from construction so each run can build a CampaignWorkflowManager.
     */
    private final Context context;

    public NetworkConnectionReceiver(Context context) {
        this.context = context;
        Log.d("NetworkReceiver", "Creating network receiver job.");

    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A connection still being set up counts as online; no manager or no active network
            // gives false.
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        }
        return false;
    }

    public static void scheduleNetworkChangeJob() {
        try {
            Log.i("NetworkReceiver", "About to schedule job");
            // With updateCurrent false, this request does not cancel jobs already scheduled under
            // the same tag.
            JobRequest jobRequest = new JobRequest.Builder(NETWORK_CONNECTION_RECEIVER)
                    .setUpdateCurrent(false)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(20))
                    .setRequirementsEnforced(true)
                    .build();

            // schedule() is called inside the log message, so this line is what actually schedules
            // the job; removing the log would stop scheduling.
            Log.i("NetworkReceiver", "Returning job request of " + jobRequest.getIntervalMs() + " " + jobRequest + " id: " + jobRequest.schedule());
        } catch (Exception e) {
            Log.e("NetworkReceiver", "Error occurred scheduling job", e);
        }
    }


    @NonNull
    @Override

    protected Result onRunJob(@NonNull Params params) {
        Log.i("NetworkReceiver", "About to run job: " + params.getId());
        try {
            new CampaignWorkflowManager(context).start();
        } catch (Exception e) {
            Log.e("NetworkReceiver", "Error occurred: " + params.getId(), e);
        } finally {
            // The job always reports success, whatever happened above.
            return Result.SUCCESS;
        }
    }


}
