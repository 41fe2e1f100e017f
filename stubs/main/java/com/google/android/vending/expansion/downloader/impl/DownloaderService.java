/*
 * Stand-in for the expansion downloader library's DownloaderService, which no registry serves.
 * Without a network it schedules a retry alarm for the app's receiver and stops. With one it asks
 * the licence server for the download; that server is a stand-in that always refuses, so nothing
 * is downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    /** How long the service waits for a network before it tries again. */
    private static final long RETRY_DELAY_MILLIS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /** The receiver that the retry alarm is sent to. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.d(TAG, "No network; retrying by alarm");
            scheduleAlarm();
        } else if (!isLicensed(getPublicKey(), getSALT())) {
            Log.w(TAG, "Not licensed: the licence server refused the download");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void scheduleAlarm() {
        Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
        PendingIntent operation = PendingIntent.getBroadcast(this, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MILLIS, operation);
    }

    /** Stand-in for the licence server: it always refuses. */
    private boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
