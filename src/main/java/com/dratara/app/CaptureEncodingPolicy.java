package com.dratara.app;

/** Pairs a capture policy with a matching JPEG quality setting. */
final class CaptureEncodingPolicy {
    final AdaptiveScreenCapturePolicy capturePolicy;
    final ScreenJpegQuality screenJpegQuality;

    CaptureEncodingPolicy() {
        this(false);
    }

    /**
     * Both parts get the same flag, so capture and JPEG quality always agree on preserving detail.
     */
    private CaptureEncodingPolicy(boolean preserveDetail) {
        capturePolicy = new AdaptiveScreenCapturePolicy(preserveDetail);
        screenJpegQuality = new ScreenJpegQuality(preserveDetail);
    }

    /** Policy that preserves screen detail. */
    static CaptureEncodingPolicy forScreenDetail() {
        return new CaptureEncodingPolicy(true);
    }
}
