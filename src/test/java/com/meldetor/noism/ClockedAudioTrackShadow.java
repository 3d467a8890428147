package com.meldetor.noism;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test-only audio device: Robolectric's AudioTrack shadow counts written frames as played at once;
 * this one plays them at the track's sample rate by Robolectric's clock, so a track takes its
 * length to reach its end.
 */
@Implements(AudioTrack.class)
public class ClockedAudioTrackShadow extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long startedAtMs = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (startedAtMs < 0) {
            startedAtMs = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void native_pause() {
        playedMs = elapsedMs();
        startedAtMs = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (startedAtMs >= 0) {
            startedAtMs = SystemClock.uptimeMillis();
        }
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long frames = elapsedMs() * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), frames);
    }

    private long elapsedMs() {
        return playedMs + (startedAtMs < 0 ? 0 : SystemClock.uptimeMillis() - startedAtMs);
    }
}
