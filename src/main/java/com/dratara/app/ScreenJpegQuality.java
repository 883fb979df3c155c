package com.dratara.app;

/**
 * JPEG quality of captured screen frames; detail-preserving capture keeps the capture policy's
 * preserveDetail choice for quality too.
 */
final class ScreenJpegQuality {
    final boolean preserveDetail;

    ScreenJpegQuality(boolean preserveDetail) {
        this.preserveDetail = preserveDetail;
    }

    /**
     * The quality for the next frame under the controllers' limit: at most 82 when detail is
     * kept and 76 otherwise, and never below 50, the lowest the capture policy adapts to.
     */
    int quality(int limit) {
        return Math.max(50, Math.min(limit, preserveDetail ? 82 : 76));
    }
}
