/*
 * Stand-in for FMOD Ex's Java audio device (org.fmod.FMODAudioDevice), which no registry serves.
 * A plain device: start() opens an audio output that plays silence, stop() halts it. The real
 * device feeds it the native mixer's output; this one mixes nothing.
 */
package org.fmod;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class FMODAudioDevice {
    private static final int SAMPLE_RATE = 44100;

    private AudioTrack track;

    /** Begins audio output; a second start while running does nothing. */
    public synchronized void start() {
        if (track != null) {
            return;
        }
        int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        track = new AudioTrack(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build(),
                new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                size, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
        track.write(new byte[size], 0, size);
        track.setLoopPoints(0, size / 4, -1);
        track.play();
    }

    /** Halts audio output and releases it. */
    public synchronized void stop() {
        if (track == null) {
            return;
        }
        track.stop();
        track.release();
        track = null;
    }
}
