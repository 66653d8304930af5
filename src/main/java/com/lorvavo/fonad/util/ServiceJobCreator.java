/*
 * Maps job tags from the job library to job instances, handing each new job the context given at
 * construction; the library calls create whenever it needs a job for a given tag.
 */
package com.lorvavo.fonad.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.lorvavo.fonad.receiver.NetworkConnectionReceiver;

/**
 * Service Job Creator
 */
public class ServiceJobCreator implements JobCreator{

    private final Context context;

    public ServiceJobCreator(Context context){
        this.context = context;
    }

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        Log.d("ServiceJobCreator", "Received create message for tag: " + tag);
        switch (tag) {
            case WakeUpJob.WAKE_UP_JOB:
                return new WakeUpJob(context);
            case NetworkConnectionReceiver.NETWORK_CONNECTION_RECEIVER:
                return new NetworkConnectionReceiver(context);
            // An unknown tag yields null, so no job is created for that tag.
            default:
                return null;
        }
    }
}
