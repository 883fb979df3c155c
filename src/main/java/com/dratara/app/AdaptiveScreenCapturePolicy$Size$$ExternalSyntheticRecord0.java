package com.dratara.app;

public final class AdaptiveScreenCapturePolicy$Size$$ExternalSyntheticRecord0 {
    /* synthetic */ public static int hash(int i, int i2) {
        // Combines two ints order-sensitively, with overflow wrapping. Example: (1, 2) gives 33.
        return (i * 31) + i2;
    }
}
