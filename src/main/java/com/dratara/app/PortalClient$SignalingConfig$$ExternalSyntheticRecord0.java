/*
 * Folds five ints and then one object's hash into an int, multiplying the running total by 31
 * before adding each term.
 */
package com.dratara.app;

import java.util.Objects;

public final /* synthetic */ class PortalClient$SignalingConfig$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(int first, int second, int third, int fourth, int fifth, Object value) {
        return (((((((((first * 31) + second) * 31) + third) * 31) + fourth) * 31) + fifth) * 31) + Objects.hashCode(value);
    }
}
