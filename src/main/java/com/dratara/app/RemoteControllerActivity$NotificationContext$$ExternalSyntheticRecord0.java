/*
 * Combines two longs and three objects, in argument order, into one hash code by the
 * multiply-by-31 scheme, with null objects counting zero.
 */
package com.dratara.app;

import java.util.Objects;

public final class RemoteControllerActivity$NotificationContext$$ExternalSyntheticRecord0 {
    public static int m(long first, long second, Object third, Object fourth, Object fifth) {
        return (((((((Long.hashCode(first) * 31) + Long.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }
}
