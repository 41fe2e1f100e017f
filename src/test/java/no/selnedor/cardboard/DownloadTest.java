/*
 * Checks the expansion download path under Robolectric. alarmRings sends the broadcast that
 * AlarmHandler receives, and whatever service start follows is built and run as a DownloadHandler.
 * Before each test, shared storage is mounted and the main expansion file deleted, so every test
 * begins with the file missing. The tests then vary the file and the network, and check the
 * service start, the rescheduled alarm, the self-stop and the log.
 */
package no.selnedor.cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Before
    public void mountSharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mainExpansionFile().delete(); // shared storage outlives a test
    }

    File mainExpansionFile() {
        // The 1 is the version code, so this name matches the one the download start looks for
        // only while the app's version code is 1.
        return new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
    }

    /** Sends the retry alarm's broadcast and gives the service start it led to, or null. */
    Intent alarmRings() {
        app.sendBroadcast(new Intent().setClassName(app, AlarmHandler.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the start off the shadow's list, so each call sees only
        // starts made since the previous one.
        return shadowOf(app).getNextStartedService();
    }

    DownloadHandler runService(Intent start) {
        // create then startCommand with flags 0 and start id 1 runs onStartCommand once, as the
        // system would for a first start.
        return Robolectric.buildService(DownloadHandler.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void alarmStartsDownloadHandlerOnlyWhileExpansionFileIsMissing() throws Exception {
        Intent start = alarmRings();
        assertEquals(DownloadHandler.class.getName(), start.getComponent().getClassName());

        assertTrue(mainExpansionFile().createNewFile());
        // Once the file exists, the same broadcast starts no service.
        assertNull(alarmRings());
    }

    @Test
    public void withoutNetworkServiceSchedulesAlarmForAlarmHandlerAndStops() {
        // A null active network is the no-network case.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DownloadHandler service = runService(alarmRings());

        // The retry is a broadcast aimed back at AlarmHandler, closing the loop that alarmRings
        // began.
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(operation).isBroadcast());
        assertEquals(AlarmHandler.class.getName(),
                shadowOf(operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withNetworkLicenceServerRefusesAndNothingIsDownloaded() {
        // Robolectric's default active network is connected, so this run takes the licence branch.
        DownloadHandler service = runService(alarmRings());

        assertTrue(shadowOf(service).isStoppedBySelf());
        // No alarm means a refusal is not retried.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(mainExpansionFile().exists());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                l -> l.type == Log.WARN && l.msg.startsWith("Not licensed")));
    }
}
