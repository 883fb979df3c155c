/*
 * Checks that a packet holds exactly 20 ms at 24 or 48 kHz, then writes 480 samples as
 * little-endian 16-bit bytes.
 */
package com.dratara.app;

/** Converts playback packets to 24 kHz mono 16-bit little-endian. */
final class PlaybackPcmConverter {
    static byte[] packet(short[] input, int captureRate) {
        if ((captureRate != 24_000 && captureRate != 48_000)
                || input == null
                || input.length != captureRate / 50) {
            throw new IllegalArgumentException("Unsupported playback packet");
        }
        int stride = captureRate / 24_000;
        byte[] output = new byte[PlaybackAudioCapture.SAMPLES * Short.BYTES];
        for (int index = 0; index < PlaybackAudioCapture.SAMPLES; index++) {
            int sample = input[index * stride];
            if (stride == 2) {
                // At 48 kHz each adjacent pair is averaged with truncating division, so 100 and
                // 201 give 150, and -3 and -2 give -2.
                sample = (sample + input[index * stride + 1]) / 2;
            }
            output[index * 2] = (byte) sample;
            output[index * 2 + 1] = (byte) (sample >> 8);
        }
        return output;
    }
}
