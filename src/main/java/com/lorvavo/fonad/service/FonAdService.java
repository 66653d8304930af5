/*
 * Android service that hosts an IncomingCallListener for as long as the service lives. The
 * listener is created and started in onCreate and stopped in onDestroy, and its binder is what
 * binding clients receive. When the service is started, and not only bound, it moves to the
 * foreground on Android O and later with a low-importance notification. START_STICKY asks the
 * system to recreate it after it is killed.
 */
package com.lorvavo.fonad.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Keeps the incoming call listener alive: started by WakeUpJob (in the foreground from Android O
 * on) or bound by MainActivity, to which it hands the listener's binder.
 */
public class FonAdService extends Service {

    private static final String CHANNEL_ID = "fonad_service";
    private static final int NOTIFICATION_ID = 1;

    private IncomingCallListener incomingCallListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("FonAdService", "Service created");
        incomingCallListener = new IncomingCallListener(this);
        incomingCallListener.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below O, no notification is posted and the service runs in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel on every start command doesn't duplicate it, because the same
            // id is reused.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "FonAd", NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle("FonAd")
                    .setContentText("Ready to show promotions on incoming calls")
                    .build());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the listener and its binder already exist here.
        return incomingCallListener.getServiceBinder();
    }

    @Override
    public void onDestroy() {
        incomingCallListener.stop();
        super.onDestroy();
    }
}
