/*
 * Builds an unmodifiable set of strings. It fails fast on a null array, a null element or a
 * repeated value, so a duplicated entry in a membership list surfaces as an exception instead of
 * being silently merged.
 */
package com.dratara.app;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class NativeMeetingSet25 {
    private NativeMeetingSet25() {}

    static Set<String> of(String... values) {
        if (values == null) {
            throw new NullPointerException("Set values required");
        }
        Set<String> result = new HashSet<>();
        for (String value : values) {
            if (value == null) {
                throw new NullPointerException("Null set value");
            }
            if (!result.add(value)) {
                throw new IllegalArgumentException("Duplicate set value");
            }
        }
        return Collections.unmodifiableSet(result);
    }
}
