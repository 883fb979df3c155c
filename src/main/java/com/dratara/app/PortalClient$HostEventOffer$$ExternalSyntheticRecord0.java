/*
 * Hashes a boolean, a long and an object in order, multiplying the running value by 31 between
 * terms.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$HostEventOffer$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(boolean flag, long number, Object value) {
        return ((Boolean.hashCode(flag) * 31) + Long.hashCode(number)) * 31 + Objects.hashCode(value);
    }
}
