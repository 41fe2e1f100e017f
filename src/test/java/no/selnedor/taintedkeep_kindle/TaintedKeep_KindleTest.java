/*
 * Checks that TaintedKeep_Kindle, started under Robolectric, maps the kindle.pak asset into
 * datapak_mem and the patch asset into androidpatch_mem, comparing each buffer byte for byte with
 * the asset as read through the asset manager.
 */
package no.selnedor.taintedkeep_kindle;

import static no.selnedor.cardboard.ExampleTest.asset;
import static no.selnedor.cardboard.ExampleTest.bytes;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaintedKeep_KindleTest {
    @Test
    public void startMapsKindlePackBesideTheGamePacks() throws Exception {
        TaintedKeep_Kindle activity = Robolectric.buildActivity(TaintedKeep_Kindle.class).setup().get();
        assertArrayEquals(asset("kindle.pak"), bytes(activity.datapak_mem));
        assertArrayEquals(asset("androidpatch.jet"), bytes(activity.androidpatch_mem));
    }
}
