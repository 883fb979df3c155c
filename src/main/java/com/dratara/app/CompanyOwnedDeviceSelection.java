/*
 * Keeps a capped selection of device IDs drawn from a fixed set of owned IDs, with a separately
 * supplied visible subset that decides which IDs may be changed. The constructor fixes the owned
 * set. visible() replaces the visible subset, and checked, selectVisible and clearVisible act only
 * on it. Selections made earlier stay selected when they later drop out of view.
 */
package com.dratara.app;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class CompanyOwnedDeviceSelection {
    /**
     * Most IDs that may be selected at once, across visible and hidden IDs together.
     */
    static final int LIMIT = 100;
    private final Set<String> owned = new LinkedHashSet<>();
    private final Set<String> visible = new LinkedHashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();

    CompanyOwnedDeviceSelection(Collection<String> originalOwnedIds) {
        if (originalOwnedIds == null) throw new IllegalArgumentException("Owned device IDs required");
        for (String id : originalOwnedIds) {
            // A null, blank or repeated ID rejects the whole collection.
            if (id == null || id.isBlank() || !owned.add(id)) {
                throw new IllegalArgumentException("Unique owned device IDs required");
            }
        }
    }

    void visible(Collection<String> currentVisibleIds) {
        if (currentVisibleIds == null) throw new IllegalArgumentException("Visible IDs required");
        Set<String> next = new LinkedHashSet<>();
        for (String id : currentVisibleIds) {
            // Every ID is checked before the old visible set is replaced, so a rejected call
            // leaves the previous visible set in place.
            if (!owned.contains(id) || !next.add(id)) {
                throw new IllegalArgumentException("Visible IDs must be unique original owned devices");
            }
        }
        visible.clear();
        visible.addAll(next);
    }

    boolean checked(String id, boolean checked) {
        if (!visible.contains(id)) throw new IllegalArgumentException("Only a visible owned device may be changed");
        if (!checked) {
            selected.remove(id);
            return true;
        }
        if (selected.contains(id)) return true;
        // At the cap, a new check is refused, but unchecking or rechecking an already selected ID
        // still succeeds.
        if (selected.size() == LIMIT) return false;
        selected.add(id);
        return true;
    }

    boolean selectVisible() {
        int additional = 0;
        for (String id : visible) if (!selected.contains(id)) additional++;
        // All or nothing: with 98 selected and 5 visible of which 2 are already selected, 3 would
        // be added, which is more than the 2 free places, so it returns false and adds none.
        if (additional > LIMIT - selected.size()) return false;
        selected.addAll(visible);
        return true;
    }

    /**
     * Hidden selections are kept.
     */
    void clearVisible() { selected.removeAll(visible); }

    boolean selected(String id) { return selected.contains(id); }
    int size() { return selected.size(); }
    int visibleCount() { return visible.size(); }
    int selectedVisibleCount() {
        int count = 0;
        for (String id : visible) if (selected.contains(id)) count++;
        return count;
    }
    List<String> selectedIds() { return List.copyOf(selected); }
}
