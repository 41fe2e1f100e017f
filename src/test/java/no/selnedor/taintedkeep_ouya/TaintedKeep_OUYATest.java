/*
 * Checks that TaintedKeep_OUYA, started under Robolectric, fills shaderpak_mem with the shader
 * asset and datapak_mem with ouya.pak, comparing each buffer byte for byte with the asset as read
 * through the asset manager.
 */
package no.selnedor.taintedkeep_ouya;

import static no.selnedor.cardboard.ExampleTest.asset;
import static no.selnedor.cardboard.ExampleTest.bytes;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaintedKeep_OUYATest {
    @Test
    public void startMapsShaderAndOuyaPacksIntoItsOwnBuffers() throws Exception {
        TaintedKeep_OUYA activity = Robolectric.buildActivity(TaintedKeep_OUYA.class).setup().get();
        assertArrayEquals(asset("shaders.jet"), bytes(activity.shaderpak_mem));
        assertArrayEquals(asset("ouya.pak"), bytes(activity.datapak_mem));
    }
}
