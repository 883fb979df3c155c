/*
 * Combines two ints and two nullable objects into one polynomial hash; null objects contribute
 * zero.
 */
package com.dratara.app;

import java.util.Objects;

public final class SelectionHash
{
    public static int hash(final int first, final int second, final Object third, final Object fourth) {
        return 31 * ((first * 31 + second) * 31 + Objects.hashCode(third)) + Objects.hashCode(fourth);
    }
}
