/*
 * Provides pure integer sizing shared by the column and flow layouts: padding subtraction, the
 * three-way height split, column count and width, and a font-scaled minimum. Every input is
 * clamped to zero or one before use, and sums that could grow large are taken in long, so odd or
 * huge values give small non-negative results.
 */
package com.dratara.app;

/** Deterministic sizing for Company's three-part workspace. */
final class CompanyWorkspaceLayoutModel {
    record Regions(int header, int chrome, int body) {}

    static Regions regions(
            int available,
            int headerWant,
            int chromeWant,
            int bodyPreferred) {
        int total = Math.max(0, available);
        int header = Math.max(0, headerWant);
        int chrome = Math.max(0, chromeWant);
        if (total == 0) {
            return new Regions(0, 0, 0);
        }
        // Example with total 900, header 400, chrome 200 and preferred 480: the floor is min(300,
        // 480) = 300. The header gets min(400, 300) = 300 and the chrome gets min(200, 300) = 200.
        // The body takes the remaining 400.
        int bodyFloor = Math.min(total, Math.min(
            Math.max(1, total / 3), Math.max(1, bodyPreferred)));
        int headerGrant = Math.min(header, (total - bodyFloor) / 2);
        int chromeGrant = Math.min(chrome, total - headerGrant - bodyFloor);
        int body = total - headerGrant - chromeGrant;
        return new Regions(headerGrant, chromeGrant, body);
    }

    static int inner(int outer, int before, int after) {
        return (int) Math.max(0L,
            (long) Math.max(0, outer) - Math.max(0, before) - Math.max(0, after));
    }

    static int columns(int width, int visible, int minimum, int gap) {
        int children = Math.max(1, visible);
        int max = Math.max(0, width);
        int min = Math.max(1, minimum);
        int spacing = Math.max(0, gap);
        // n columns need n·min + (n−1)·gap, which rearranges to this quotient.
        long possible = ((long) max + spacing) / ((long) min + spacing);
        return (int) Math.max(1L, Math.min(children, possible));
    }

    static int columnWidth(int width, int columns, int gap) {
        int wide = Math.max(0, width);
        int count = Math.max(1, columns);
        int spacing = Math.max(0, gap);
        return (int) (Math.max(0L, wide - (long) (count - 1) * spacing) / count);
    }

    static int readableMinimum(int configured, float fontScale) {
        int base = Math.max(1, configured);
        double scale = Float.isNaN(fontScale) || Float.isInfinite(fontScale)
            ? 1d : Math.max(1d, fontScale);
        // A font scale below 1 never shrinks the minimum. For example, 480 at scale 1.3 rounds to
        // 624.
        long value = Math.max(1L, Math.round(base * scale));
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    private CompanyWorkspaceLayoutModel() {}
}
