/*
 * Combines a long and four objects into one hash by repeatedly multiplying by 31 and adding; a
 * null object contributes zero.
 */
package com.dratara.app;

import java.util.Objects;

public final class AndroidManualPreauthWire63$Offer$$ExternalSyntheticRecord0 {
    public static int m(long expiresAt, Object first, Object second, Object third, Object fourth) {
        return (((((((Long.hashCode(expiresAt) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
