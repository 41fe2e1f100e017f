/*
 * Stand-in for the expansion downloader library's DownloaderClientMarshaller, which no registry
 * serves: only the member that the project calls, written from its callers.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller {
    /** The extra that carries the caller's intent on to the download service. */
    public static final String EXTRA_CLIENT_INTENT = "client_intent";

    /**
     * Starts serviceClass when the main expansion file of this version,
     * main.&lt;versionCode&gt;.&lt;packageName&gt;.obb in the OBB directory, is missing.
     */
    public static void startDownloadServiceIfRequired(Context context, Intent intent,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File obbDir = context.getObbDir(); // null while shared storage is not mounted
        if (obbDir != null && new File(obbDir, "main." + versionCode + "." + packageName + ".obb").isFile()) {
            return;
        }
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_CLIENT_INTENT, intent);
        context.startService(service);
    }
}
