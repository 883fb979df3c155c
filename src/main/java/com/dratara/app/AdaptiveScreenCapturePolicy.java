package com.dratara.app;

/**
 * Keeps screen capture output within size limits. The aspect ratio is kept;
 * resolution alone adapts.
 */
final class AdaptiveScreenCapturePolicy {
    static final int CAPTURE_CEILING = 1920;
    static final int MAX_ENCODED_BYTES = 4 * 1024 * 1024;
    static final long MAX_CAPTURE_PIXELS = 2_560_000L;
    private static final int[] EDGES = {960, 1280, 1920};

    private final boolean preserveDetail;
    /**
     * Index into EDGES. It starts at the largest edge, 1920.
     */
    private int level = EDGES.length - 1;
    private int inexpensiveFrames;

    AdaptiveScreenCapturePolicy(boolean preserveDetail) {
        this.preserveDetail = preserveDetail;
    }

    AdaptiveScreenCapturePolicy() {
        this(false);
    }

    record Size(int width, int height) {}

    /** Fits the capture within the ceiling and rejects unusable dimensions. */
    static Size captureSize(int width, int height) {
        return fit(width, height, CAPTURE_CEILING);
    }

    /**
     * Quality outside 50 to 82 forces 960 and resets adaptation. Without preserveDetail, quality
     * 60 or below drops to 960, and below 76 caps the edge at 1280.
     */
    synchronized Size outputSize(int sourceWidth, int sourceHeight, int quality) {
        if (quality < 50 || quality > 82) {
            level = 0;
            inexpensiveFrames = 0;
            return fit(sourceWidth, sourceHeight, EDGES[0]);
        }
        if (!preserveDetail && quality <= 60) {
            level = 0;
            inexpensiveFrames = 0;
        }
        int edge = EDGES[level];
        // Low quality remains smaller even when raw capture is currently inexpensive.
        if (!preserveDetail && quality < 76) edge = Math.min(edge, EDGES[1]);
        return fit(sourceWidth, sourceHeight, edge);
    }

    /**
     * Steps down one level on an oversized, slow (over 80ms) or low-quality frame. Steps up one
     * only after 30 consecutive frames under 40ms at quality 76 or above. Non-positive sizes and
     * negative times are ignored.
     */
    synchronized void converted(int imageBytes, long elapsedNanos, int quality) {
        if (imageBytes <= 0 || elapsedNanos < 0) return;
        boolean oversized = imageBytes > MAX_ENCODED_BYTES;
        boolean slow = elapsedNanos > 80_000_000L
                || (!preserveDetail && quality <= 60);
        if (quality < 50 || quality > 82 || oversized || slow) {
            level = Math.max(0, level - 1);
            inexpensiveFrames = 0;
            return;
        }
        boolean inexpensive = elapsedNanos < 40_000_000L && quality >= 76;
        if (!inexpensive) {
            inexpensiveFrames = 0;
            return;
        }
        if (++inexpensiveFrames >= 30) {
            level = Math.min(EDGES.length - 1, level + 1);
            inexpensiveFrames = 0;
        }
    }

    synchronized void reset() {
        level = EDGES.length - 1;
        inexpensiveFrames = 0;
    }

    /** Final size gate before a frame is published. */
    static boolean mayPublish(int encodedBytes) {
        return encodedBytes > 0 && encodedBytes <= MAX_ENCODED_BYTES;
    }

    /**
     * Example: 3000x2000 at edge 1920 gives scale 0.64. The pixel cap allows 0.653, so the result
     * is 1920x1280. Both sides end even and at least 2.
     */
    private static Size fit(int sourceWidth, int sourceHeight, int maximumEdge) {
        if (sourceWidth < 2 || sourceHeight < 2) {
            throw new IllegalArgumentException("Capture dimensions unavailable");
        }
        double scale = Math.min(
                1.0, maximumEdge / (double) Math.max(sourceWidth, sourceHeight));
        scale = Math.min(scale, Math.sqrt(MAX_CAPTURE_PIXELS
                / ((double) sourceWidth * (double) sourceHeight)));
        int width = Math.max(2, (int) Math.floor(sourceWidth * scale));
        int height = Math.max(2, (int) Math.floor(sourceHeight * scale));
        return new Size(width - (width % 2), height - (height % 2));
    }

}
