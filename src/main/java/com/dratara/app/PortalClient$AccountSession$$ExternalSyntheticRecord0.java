/*
 * Combines a boolean and three object hashes into one int, multiplying by 31 before each addition,
 * with nulls adding zero.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$AccountSession$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(boolean flag, Object first, Object second, Object third) {
        return (((Boolean.hashCode(flag) * 31) + Objects.hashCode(first)) * 31 + Objects.hashCode(second)) * 31
                + Objects.hashCode(third);
    }
}
