package com.lorvavo.fonad;

import android.app.Application;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.lorvavo.fonad.receiver.NetworkConnectionReceiver;
import com.lorvavo.fonad.receiver.ScreenLockReceiver;
import com.lorvavo.fonad.util.ServiceJobCreator;

/**
 * Application class that is invoked whenever a user launches the app
 */
public class FonAdApplication extends Application {

    /**
     * Registers the job creator with the JobManager, schedules the network change job
     * and registers the screen lock receiver.
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        Log.i("FonAdApplication", "Create application called");

        // The JobManager must be created and given the job creator before any job is scheduled
        // below. Scheduling goes through that manager, and the creator builds the jobs it runs.
        super.onCreate();
        //Initialisation of the JobManager and registration of the job creator
        JobManager.create(this).addJobCreator(new ServiceJobCreator(getApplicationContext()));

        //Scheduling of the network change job
        NetworkConnectionReceiver.scheduleNetworkChangeJob();

        //Registering screen lock receiver for handling screen lock and screen unlock events
        ScreenLockReceiver.registerReceiver(getApplicationContext());
    }
}
