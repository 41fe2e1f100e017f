/*
 * Receives the downloader alarm broadcast and asks the expansion downloader library to restart
 * DownloadHandler when a download is still required.
 */
package no.selnedor.cardboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                intent, DownloadHandler.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package name is only logged, and the broadcast then ends without starting
            // anything.
            e.printStackTrace();
        }
    }
}
