/*
 * Generates noise samples in software and streams them to an Android AudioTrack on its own thread.
 * The constructor turns a colour name, optionally ending in "-stereo", into a colour and a channel
 * count. play builds a new streaming track and starts a loop that fills one shared short buffer
 * and writes it to the track, over and over. Each filter keeps per-channel state in two-element
 * arrays, so left and right evolve separately. pause and release stop the loop before releasing
 * the track, and the volatile running flag tells the loop when to end.
 */
package com.meldetor.noism;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Locale;
import java.util.Random;

final class GeneratedNoisePlayer {
    private static final int SAMPLE_RATE = 44_100;
    private static final int BUFFER_FRAMES = 2_048;
    /**
     * Applied to every generated sample before clamping and 16-bit conversion.
     */
    private static final float NOISE_GAIN = 0.35f;

    private final Random random = new Random();
    private final short[] buffer;
    /**
     * Each filter array holds one state value per channel: index 0 is mono or left, and index 1 is
     * right.
     */
    private final double[] pink0 = new double[2];
    private final double[] pink1 = new double[2];
    private final double[] pink2 = new double[2];
    private final double[] pink3 = new double[2];
    private final double[] pink4 = new double[2];
    private final double[] pink5 = new double[2];
    private final double[] pink6 = new double[2];
    private final double[] brown = new double[2];
    private final double[] soft = new double[2];
    private final String color;
    private final boolean stereo;
    private final int channelCount;

    private AudioTrack audioTrack;
    private Thread audioThread;
    private volatile boolean running;
    private volatile float volume;

    GeneratedNoisePlayer(String color, float volume) {
        // Null defaults to white, and lowercasing with a fixed locale keeps matching independent
        // of device language. For example, "Pink-Stereo" becomes "pink-stereo", giving stereo true
        // and color "pink". Unknown names fall through to white in nextSample.
        String requestedColor = color == null ? "white" : color.toLowerCase(Locale.US);
        stereo = requestedColor.endsWith("-stereo");
        this.color = stereo ? requestedColor.substring(0, requestedColor.length() - "-stereo".length()) : requestedColor;
        channelCount = stereo ? 2 : 1;
        // The buffer holds interleaved frames: 2048 samples for mono or 4096 for stereo.
        buffer = new short[BUFFER_FRAMES * channelCount];
        this.volume = volume;
    }

    void play() {
        // A second play while the loop runs returns early, so a second writer thread is never
        // started.
        if (running) {
            return;
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        int channelMask = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferBytes = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // The track buffer is at least one full write. Stereo needs 4096 × 2 = 8192 bytes, which
        // is used when the platform minimum is smaller.
        int bufferBytes = Math.max(minBufferBytes, buffer.length * Short.BYTES);

        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(channelMask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(bufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        audioTrack.setVolume(volume);

        // running is set before the thread starts, so the loop condition holds on its first check.
        running = true;
        audioTrack.play();
        audioThread = new Thread(
                this::writeNoiseLoop,
                "Noism-" + color + (stereo ? "-stereo" : "") + "-noise"
        );
        audioThread.start();
    }

    void pause() {
        stopThread();
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    void release() {
        stopThread();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    void setVolume(float value) {
        volume = value;
        if (audioTrack != null) {
            audioTrack.setVolume(value);
        }
    }

    boolean isPlaying() {
        return running;
    }

    private void stopThread() {
        // Clearing running lets the loop exit after its current write. The interrupt and the 200
        // ms join wait for the thread only for a bounded time, and an interrupt received while
        // waiting is restored on the caller.
        running = false;
        Thread thread = audioThread;
        audioThread = null;
        if (thread == null) {
            return;
        }

        thread.interrupt();
        try {
            thread.join(200);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private void writeNoiseLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        while (running && audioTrack != null) {
            fillBuffer();
            // Stream-mode writes block until the data fits in the track buffer, which paces the
            // loop to playback. A negative result is an error code, which stops the loop and makes
            // isPlaying report false.
            int written = audioTrack.write(buffer, 0, buffer.length);
            if (written < 0) {
                running = false;
                return;
            }
        }
    }

    private void fillBuffer() {
        for (int frame = 0; frame < BUFFER_FRAMES; frame++) {
            for (int channel = 0; channel < channelCount; channel++) {
                double sample = nextSample(channel) * NOISE_GAIN;
                // Clamping to [-1, 1] keeps boosted filter outputs within 16-bit range. For
                // example, 1.2 becomes 1.0 and is written as 32767.
                sample = Math.max(-1.0, Math.min(1.0, sample));
                // In stereo, frame 3 channel 1 lands at index 3 × 2 + 1 = 7.
                buffer[frame * channelCount + channel] = (short) Math.round(sample * Short.MAX_VALUE);
            }
        }
    }

    private double nextSample(int channel) {
        // Uniform value in [-1, 1).
        double white = random.nextDouble() * 2.0 - 1.0;
        switch (color) {
            case "neutral":
                // The pink and brown helpers update their state only when called, so only the
                // colours that use them advance it.
                return white * 0.45 + nextPinkSample(white, channel) * 0.55;
            case "pink":
                return nextPinkSample(white, channel);
            case "brown":
                return nextBrownSample(white, channel);
            case "mixed":
                return white * 0.34 + nextPinkSample(white, channel) * 0.33 + nextBrownSample(white, channel) * 0.33;
            case "soft":
                // One-pole low-pass over white noise.
                soft[channel] = soft[channel] * 0.94 + white * 0.06;
                // Scales the smoothed output back up after the low-pass reduces its level.
                return soft[channel] * 2.2;
            case "white":
            default:
                return white;
        }
    }

    // Leaky integration of white noise.
    private double nextBrownSample(double white, int channel) {
        // Dividing by 1.02 makes the integrator leak toward zero, so it stays bounded instead of
        // drifting like a pure random walk.
        brown[channel] = (brown[channel] + 0.02 * white) / 1.02;
        return brown[channel] * 3.5;
    }

    // Pink noise as the sum of a bank of first-order filters fed with white noise.
    private double nextPinkSample(double white, int channel) {
        pink0[channel] = 0.99886 * pink0[channel] + white * 0.0555179;
        pink1[channel] = 0.99332 * pink1[channel] + white * 0.0750759;
        pink2[channel] = 0.96900 * pink2[channel] + white * 0.1538520;
        pink3[channel] = 0.86650 * pink3[channel] + white * 0.3104856;
        pink4[channel] = 0.55000 * pink4[channel] + white * 0.5329522;
        pink5[channel] = -0.7616 * pink5[channel] - white * 0.0168980;
        double pink = pink0[channel] + pink1[channel] + pink2[channel] + pink3[channel]
                + pink4[channel] + pink5[channel] + pink6[channel] + white * 0.5362;
        // pink6 is assigned after the sum is taken, so it adds the previous sample's white term: a
        // one-sample delayed contribution.
        pink6[channel] = white * 0.115926;
        // Scales the summed bank down before it is returned.
        return pink * 0.11;
    }
}
