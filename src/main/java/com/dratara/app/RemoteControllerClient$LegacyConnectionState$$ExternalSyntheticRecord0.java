/*
 * Folds eight objects, in argument order, into one hash code: the running total is multiplied by
 * 31 before each next hash is added.
 */
package com.dratara.app;

import java.util.Objects;

public final class RemoteControllerClient$LegacyConnectionState$$ExternalSyntheticRecord0 {
    public static int m(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
        // A null argument hashes to zero, and int overflow simply wraps around.
        return (((((((((((((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth)) * 31) + Objects.hashCode(seventh)) * 31) + Objects.hashCode(eighth);
    }
}
