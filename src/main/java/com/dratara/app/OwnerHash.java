/*
 * Computes the 31-based hash that Owner.hashCode uses for its four fields.
 */
package com.dratara.app;

final class OwnerHash {
    private OwnerHash() {}
    /**
     * Starts from the long's hash and folds in each object in argument order, with 0 for null.
     */
    static int hash(long v, Object a, Object b, Object c) { int r = Long.hashCode(v);
        r = 31 * r + (a == null ? 0 : a.hashCode()); r = 31 * r + (b == null ? 0 : b.hashCode());
        return 31 * r + (c == null ? 0 : c.hashCode()); }
}
