/*
 * Launches the Example activity under Robolectric and checks what start-up and the lifecycle leave
 * behind. These are the pack buffers mapped from assets, the paths taken from intent extras, the
 * stick size derived from the screen, the immersive flags it restores, and the audio and
 * keep-screen-on state that follow pause, resume, stop and restart. The static helpers asset and
 * bytes are shared with the other activities' tests, which compare their own buffers the same way.
 */
package no.selnedor.cardboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
    /**
     * The full set of system UI flags the activity is expected to restore; the tests compare for
     * equality, so an extra or a missing flag fails them.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /** The bytes of an asset, read through the asset manager. */
    public static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** The bytes that a mapped buffer holds. */
    public static byte[] bytes(ByteBuffer buffer) {
        // Sized by remaining, so only the bytes from the buffer's current position to its limit
        // are copied.
        byte[] out = new byte[buffer.remaining()];
        // duplicate shares the content but has its own position, so reading does not move the
        // caller's buffer.
        buffer.duplicate().get(out);
        return out;
    }

    static ActivityController<Example> launch(Intent intent) {
        return Robolectric.buildActivity(Example.class, intent).setup();
    }

    static boolean keepsScreenOn(Example activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static boolean audioPlaying(Example activity) {
        // The audio device and its track are read by reflection; a null track counts as not
        // playing.
        Object device = ReflectionHelpers.getField(activity, "mFMODAudioDevice");
        AudioTrack track = ReflectionHelpers.getField(device, "track");
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    @Test
    public void startMapsPacksReadsExtrasAndSizesSticks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Example.class)
                .putExtra("MainPakFile", "/data/main.pak").putExtra("PatchPakFile", "/data/patch.pak");
        Example activity = launch(intent).get();

        assertArrayEquals(asset("shaders.jet"), bytes(activity.shaderpak_mem));
        assertArrayEquals(asset("androidpatch.jet"), bytes(activity.androidpatch_mem));
        assertEquals("/data/main.pak", activity.FullPakFilePath);
        assertEquals("/data/patch.pak", activity.FullPakFilePath2);
        // BenchmarkTargetPath is expected to be the external storage root.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                activity.BenchmarkTargetPath);
        assertTrue(keepsScreenOn(activity));
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The expected size is 0.28 divided by the screen width in inches; a screen 1080 pixels
        // wide at 480 dpi is 2.25 inches, giving about 0.124.
        assertEquals(0.28f / (dm.widthPixels / dm.xdpi), activity.SizeOfVirtualSticks, 1e-6f);
    }

    @Test
    public void missingExtrasBecomeEmptyPaths() {
        // Without extras, both paths come back as empty strings rather than null.
        Example activity = launch(new Intent(RuntimeEnvironment.getApplication(), Example.class)).get();
        assertEquals("", activity.FullPakFilePath);
        assertEquals("", activity.FullPakFilePath2);
    }

    @Test
    public void immersiveModeReturnsOnFocusAndWhenBarsShow() {
        ActivityController<Example> controller = launch(null);
        View decor = controller.get().getWindow().getDecorView();
        // Clearing the flags first means the assertion below passes only if regaining focus put
        // them back.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // While the fullscreen flag is reported the activity leaves the flags as they are; only a
        // report of 0, bars showing, restores them.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0, decor.getSystemUiVisibility());
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void lifecycleDrivesAudioAndKeepScreenOn() {
        ActivityController<Example> controller = launch(null);
        Example activity = controller.get();
        assertTrue(audioPlaying(activity));

        // Pause turns off both keep-screen-on and audio, and resume turns both back on.
        controller.pause();
        assertFalse(keepsScreenOn(activity));
        assertFalse(audioPlaying(activity));
        controller.resume();
        assertTrue(keepsScreenOn(activity));
        assertTrue(audioPlaying(activity));

        // After a full pause, stop and restart, audio is playing again, and a stop on its own
        // halts it.
        controller.pause().stop().restart();
        assertTrue(audioPlaying(activity));
        controller.stop();
        assertFalse(audioPlaying(activity));
    }

    @Test
    public void engineCallsOpenHomePageAndGiveApiLevel() {
        Example activity = launch(null).get();
        // The browser start is recorded by the shadow rather than launched, so it can be read back
        // below.
        activity.gotoHomePage();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.studio-homepage.example"), browser.getData());
        // getApiLevel is expected to report the SDK level this test run uses, 35.
        assertEquals(35, activity.getApiLevel());
    }
}
