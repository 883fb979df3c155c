/*
 * Hashes one long and two objects, in that order, into one int by the same multiply-by-31 scheme.
 */
package com.dratara.app;

import java.util.Objects;

public final class RemoteControllerClient$LegacyWriteContext$$ExternalSyntheticRecord0 {
    public static int m(long first, Object second, Object third) {
        return (((Long.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
