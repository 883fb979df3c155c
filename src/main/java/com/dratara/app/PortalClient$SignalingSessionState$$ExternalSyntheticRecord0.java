/*
 * Folds a long and then six object hashes, in order, into one int, multiplying by 31 before each
 * addition; the long contributes Long.hashCode, which XORs its high and low halves.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$SignalingSessionState$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(long number, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return (((((((((((Long.hashCode(number) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth);
    }
}
