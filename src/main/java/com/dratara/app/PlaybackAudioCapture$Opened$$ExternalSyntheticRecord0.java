/*
 * Returns 31 times the int plus the object's hash, where a null object hashes to zero.
 */
package com.dratara.app;

import java.util.Objects;

public final class PlaybackAudioCapture$Opened$$ExternalSyntheticRecord0 {
    public static int m(int sampleRate, Object input) {
        return 31 * sampleRate + Objects.hashCode(input);
    }
}
