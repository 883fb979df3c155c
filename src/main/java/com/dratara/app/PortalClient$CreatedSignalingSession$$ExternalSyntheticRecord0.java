/*
 * Folds two longs and then four objects, in argument order, into one int hash, multiplying the
 * running value by 31 before each addition; null objects add zero.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$CreatedSignalingSession$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(long firstNumber, long secondNumber, Object first, Object second, Object third, Object fourth) {
        return (((((((((Long.hashCode(firstNumber) * 31) + Long.hashCode(secondNumber)) * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
