/*
 * Folds six object hashes, in argument order, into one int, multiplying the running value by 31
 * before each addition; null arguments add zero and int overflow wraps.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$ReceivedInvitation$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return (((((((((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth);
    }
}
