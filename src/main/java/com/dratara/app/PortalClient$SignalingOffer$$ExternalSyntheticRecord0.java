/*
 * Computes one int hash from two booleans, a long and nine objects, taken in argument order. Each
 * step multiplies the running value by 31 and adds the next term's hash. Boolean and long terms
 * use their wrapper hashes, null objects add zero, and int overflow wraps.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$SignalingOffer$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(boolean firstFlag, boolean secondFlag, long number, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth) {
        return (((((((((((((((((((((Boolean.hashCode(firstFlag) * 31) + Boolean.hashCode(secondFlag)) * 31) + Long.hashCode(number)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth)) * 31) + Objects.hashCode(seventh)) * 31) + Objects.hashCode(eighth)) * 31) + Objects.hashCode(ninth);
    }
}
