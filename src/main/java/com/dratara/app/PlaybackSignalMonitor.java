/*
 * Marks a packet as signal when any sample lies outside ±8. observe returns SILENT after 3 s
 * without signal, counted from construction if none has come yet; otherwise it returns CAPTURING
 * once signal has been seen, and STARTING before that.
 */
package com.dratara.app;

import com.dratara.p2p.AudioStreamStatus;

/**
 * Derives the viewer-visible status from whether recent playback packets
 * carried any audible signal.
 */
final class PlaybackSignalMonitor {
    private static final long SILENCE_NANOS = 3_000_000_000L;

    private long lastSignal;
    private boolean signalSeen;

    PlaybackSignalMonitor(long now) {
        lastSignal = now;
    }

    AudioStreamStatus observe(short[] packet, long now) {
        for (short sample : packet) {
            if (sample > 8 || sample < -8) {
                lastSignal = now;
                signalSeen = true;
                break;
            }
        }
        if (now - lastSignal >= SILENCE_NANOS) {
            return AudioStreamStatus.SILENT;
        }
        return signalSeen ? AudioStreamStatus.CAPTURING : AudioStreamStatus.STARTING;
    }
}
