/*
 * Broadcast receiver that, for any broadcast it gets, ignores the intent beyond logging and
 * schedules the wake-up job, then the periodic network job.
 */
package com.lorvavo.fonad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvavo.fonad.util.WakeUpJob;

public class WakeUpServiceReceiver extends BroadcastReceiver {

    public WakeUpServiceReceiver(){
        Log.i("WakeUpServiceReceiver", "Receiver instance created.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("WakeUpServiceReceiver", "Wakeup service receiver message received: " + intent);

        WakeUpJob.scheduleWakeUpJob();

        NetworkConnectionReceiver.scheduleNetworkChangeJob();
    }
}
