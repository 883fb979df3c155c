package com.dratara.app;

// Combines the Plan record's four fields into a hash code.
public final class AndroidHardwareEncoderProfile$Plan$$ExternalSyntheticRecord0 {

    /**
     * Int arithmetic wraps on overflow; equal fields always give equal hashes.
     */
    public static int m(int accumulator, int field, int framesPerSecond, int bitsPerSecond) {
        return ((accumulator * 31 + field) * 31 + framesPerSecond) * 31 + bitsPerSecond;
    }
}
