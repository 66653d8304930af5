package com.lorvavo.fonad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lorvavo.fonad.service.CampaignWorkflowManager;

/**
 * Follows screen off, screen on and unlock. On unlock the landing pages kept while the phone was
 * locked are opened.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(new ScreenLockReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ScreenLockReceiver", "Screen state message received: " + intent.getAction());
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            new CampaignWorkflowManager(context).showLandingPages();
        }
    }
}
