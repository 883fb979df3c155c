/*
 * Stores per-child positions and sizes in parallel arrays, with an active flag marking which
 * entries hold a measurement from the current pass. The owner calls resize when the child count
 * changes, clear at the start of each measure, and set for each placed child before reading the
 * values back. Reading an inactive or out-of-range index throws.
 */
package com.dratara.app;

import java.util.Arrays;

final class CompanyWorkspacePlacementSlots {
    private int[] x = new int[0];
    private int[] y = new int[0];
    private int[] width = new int[0];
    private int[] height = new int[0];
    private boolean[] active = new boolean[0];
    /**
     * Any change of size replaces every array and drops all stored placements, while an unchanged
     * size keeps them.
     */
    void resize(int children) {
        if (children < 0) {
            throw new IllegalArgumentException("Negative child count");
        }
        if (children == active.length) {
            return;
        }
        x = new int[children];
        y = new int[children];
        width = new int[children];
        height = new int[children];
        active = new boolean[children];
    }
    int capacity() {
        return active.length;
    }
    /**
     * Only the flags are reset. The old coordinates remain but the getters refuse to return them.
     */
    void clear() {
        Arrays.fill(active, false);
    }
    void set(int child, int left, int top, int childWidth, int childHeight) {
        if (child < 0 || child >= active.length) {
            throw new IllegalArgumentException("Child index outside current capacity");
        }
        x[child] = left;
        y[child] = top;
        width[child] = childWidth;
        height[child] = childHeight;
        active[child] = true;
    }
    boolean active(int child) {
        // Unlike the getters, this returns false for an out-of-range index instead of throwing.
        return child >= 0 && child < active.length && active[child];
    }
    int x(int child) {
        requireActive(child);
        return x[child];
    }
    int y(int child) {
        requireActive(child);
        return y[child];
    }
    int width(int child) {
        requireActive(child);
        return width[child];
    }
    int height(int child) {
        requireActive(child);
        return height[child];
    }
    /**
     * An index out of range throws IllegalArgumentException. An index in range that has not been
     * set since the last clear throws IllegalStateException.
     */
    private void requireActive(int child) {
        if (child < 0 || child >= active.length) {
            throw new IllegalArgumentException("Child index outside current capacity");
        }
        if (!active[child]) {
            throw new IllegalStateException("Child has no current measurement");
        }
    }
}
