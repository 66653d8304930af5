/*
 * Defines the job that starts FonAdService, along with a helper that schedules it.
 * ServiceJobCreator builds this job for the WAKE_UP_JOB tag, and when the library runs it the job
 * starts the service with the intent from createServiceIntent.
 */
package com.lorvavo.fonad.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.lorvavo.fonad.service.FonAdService;

import java.util.concurrent.TimeUnit;

/**
 *  Wake up job that starts the service.
 */

public class WakeUpJob extends Job {

    public final static String WAKE_UP_JOB = "WakeUpJob";
    private final Context context;

    public WakeUpJob(Context context){
        this.context = context;
        Log.d("WakeUpJob", "Creating wake up job.");
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull  Params params) {

        Log.d("WakeUpJob", "Received run job with params: " + params );
        Intent serviceIntent = createServiceIntent(context);
        // From Android O, background starts must use startForegroundService, and the service must
        // then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        }
        else{
            context.startService(serviceIntent);
        }
        Log.d("WakeUpJob", "Finished creating job with params: "  + params );
        return Result.SUCCESS;
    }

    public static void scheduleWakeUpJob(){
        try{
            Log.i("WakeUpJob", "About to schedule job");
            // The job runs once, about 5 seconds from now; because setUpdateCurrent is false,
            // pending jobs with the same tag are not cancelled. Scheduling errors are logged and
            // then swallowed.
            new JobRequest.Builder(WAKE_UP_JOB)
                    .setExact(TimeUnit.SECONDS.toMillis(5))
                    .setUpdateCurrent(false)
                    .build()
                    .schedule();
        }
        catch (Exception ex){
            Log.e("WakeUpJob", "Error occurred scheduling job", ex);
        }
    }

    public static Intent createServiceIntent(Context context){
        Intent serviceIntent = new Intent(context, FonAdService.class);

        // setFlags replaces any flags already on the intent rather than adding to them.
        serviceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        return serviceIntent;
    }
}
