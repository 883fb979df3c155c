/*
 * Combines a long's hash with an object's hash as long-hash × 31 + object-hash; a null object
 * contributes 0.
 */
package com.dratara.p2p;

import java.util.Objects;

public final class DirectP2pSession$MessageKey$$ExternalSyntheticRecord0 {
  public static int m(long value, Object object) {
    return Long.hashCode(value) * 31 + Objects.hashCode(object);
  }
}
