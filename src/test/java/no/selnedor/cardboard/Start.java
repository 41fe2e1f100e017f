package no.selnedor.cardboard;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start under Robolectric: launches the activity named by -Dstart (Example by default) as
 * the launcher would and prints its log. Run by name only (see README); it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String name = System.getProperty("start", Example.class.getName());
        Class<? extends Example> activity = Class.forName(name).asSubclass(Example.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activity));
        Robolectric.buildActivity(activity, intent).setup();
    }
}
