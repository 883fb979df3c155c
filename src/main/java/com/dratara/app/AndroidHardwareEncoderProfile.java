/*
 * Chooses an encoder size, frame rate and bitrate from a mode and the native screen size. plan
 * scales the native size down, never up, then rounds each side down to a power-of-two alignment,
 * and the Plan constructor rejects any result outside its limits.
 */
package com.dratara.app;

/** Pure capture-scale, frame-rate and bitrate policy; every granted mode fits the 1080p pixel envelope. */
final class AndroidHardwareEncoderProfile {
    static final int AVC_BASELINE = 1;
    static final int MAX_PIXELS = 1920 * 1080;
    enum Mode { BALANCED, PERFORMANCE, CLARITY }

    record Plan(int width, int height, int framesPerSecond, int bitsPerSecond) {
        Plan {
            if (width < 2 || height < 2 || width > 1920 || height > 1920
                || (long) width * height > MAX_PIXELS
                || framesPerSecond != 30 && framesPerSecond != 60
                || bitsPerSecond < 4_000_000 || bitsPerSecond > 8_000_000) {
                throw new IllegalArgumentException("Unsupported encoder plan");
            }
        }
    }

    static Plan plan(Mode mode, int nativeWidth, int nativeHeight,
            int widthAlignment, int heightAlignment) {
        if (mode == null || nativeWidth < 2 || nativeHeight < 2 || !alignment(widthAlignment)
            || !alignment(heightAlignment)) {
            throw new IllegalArgumentException("Encoder dimensions unavailable");
        }
        int maxLonger = mode == Mode.CLARITY ? 1920 : 1280;
        // Scale is the smallest of 1, the longer-side ratio and the pixel-count ratio; CLARITY on
        // 2560x1440 gives 0.75, so 1920x1080, and height alignment 16 trims 1080 to 1072.
        double scale = Math.min(1d, Math.min(maxLonger / (double) Math.max(nativeWidth, nativeHeight),
            Math.sqrt(MAX_PIXELS / ((double) nativeWidth * nativeHeight))));
        int width = (int) Math.floor(nativeWidth * scale);
        int height = (int) Math.floor(nativeHeight * scale);
        width -= width % widthAlignment;
        height -= height % heightAlignment;
        if (width < 2 || height < 2) throw new IllegalArgumentException("Encoder alignment unavailable");
        return new Plan(width, height,
            mode == Mode.PERFORMANCE ? 60 : 30,
            mode == Mode.CLARITY ? 8_000_000 : mode == Mode.PERFORMANCE ? 6_000_000 : 4_000_000);
    }

    private static boolean alignment(int value) {
        // Accepts powers of two from 1 to 64; value - 1 binds before &.
        return value >= 1 && value <= 64 && (value & value - 1) == 0;
    }
}
