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
}
