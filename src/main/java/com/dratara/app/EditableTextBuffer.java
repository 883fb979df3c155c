/*
 * Computes IME edits as pure functions on a string and a selection. Each call returns the new text
 * and caret in a Result, or null when the edit is refused. insert and key both pass the raw
 * selection through selection(), which clamps it, orders it and widens it so no edit splits a
 * surrogate pair. key maps named keys onto insert, remove or caret moves, using previousBoundary
 * and nextBoundary to step over whole code points.
 */
package com.dratara.app;

/** Pure IME edit engine. */
final class EditableTextBuffer {
    static final class Result {
        final String text;
        final int selection;
        Result(String text, int selection) { this.text = text; this.selection = selection; }
    }

    private static final int MAX_EDITABLE_CHARS = 131_072;

    private EditableTextBuffer() { }

    static String editableValue(CharSequence text, boolean showingPlaceholder) {
        return showingPlaceholder || text == null ? "" : text.toString();
    }

    static Result insert(String text, int selectionStart, int selectionEnd, String insertion) {
        String current = text == null ? "" : text;
        if (insertion == null || insertion.isEmpty()) return null;
        if (current.length() > MAX_EDITABLE_CHARS || insertion.length() > 256) return null;
        int[] selection = selection(current, selectionStart, selectionEnd);
        int replaced = selection[1] - selection[0];
        int resultLength = current.length() - replaced + insertion.length();
        // Example: 131,070 chars with 2 selected and a 5-char insertion give 131,073, over the
        // cap, so null.
        if (resultLength > MAX_EDITABLE_CHARS) return null;
        String next = current.substring(0, selection[0]) + insertion + current.substring(selection[1]);
        // The caret lands right after the inserted text.
        return new Result(next, selection[0] + insertion.length());
    }

    static Result key(String text, int selectionStart, int selectionEnd, String key) {
        String current = text == null ? "" : text;
        if (current.length() > MAX_EDITABLE_CHARS || key == null) return null;
        int[] selection = selection(current, selectionStart, selectionEnd);
        int start = selection[0];
        int end = selection[1];
        switch (key) {
            case "enter":
                // Returns null like any insert, e.g. when the text is already at the length cap.
                return insert(current, start, end, "\n");
            case "backspace":
                // A collapsed caret deletes one code point backwards; with a range, only the range
                // is removed.
                if (start == end && start > 0) start = previousBoundary(current, start);
                return remove(current, start, end);
            case "delete":
                if (start == end && end < current.length()) end = nextBoundary(current, end);
                return remove(current, start, end);
            case "left":
                // With a range, left and right collapse to its start or end without moving
                // further.
                return new Result(current, start == end ? previousBoundary(current, start) : start);
            case "right":
                return new Result(current, start == end ? nextBoundary(current, end) : end);
            case "home":
                return new Result(current, 0);
            case "end":
                return new Result(current, current.length());
            default:
                return null;
        }
    }

    private static Result remove(String text, int start, int end) {
        if (start == end) return new Result(text, start);
        return new Result(text.substring(0, start) + text.substring(end), start);
    }

    private static int[] selection(String text, int selectionStart, int selectionEnd) {
        int start = selectionStart;
        int end = selectionEnd;
        // Any out-of-range end collapses the selection to the end of the text instead of failing.
        if (start < 0 || end < 0 || start > text.length() || end > text.length()) {
            start = end = text.length();
        }
        if (start > end) {
            int swap = start;
            start = end;
            end = swap;
        }
        // A collapsed caret inside a pair moves forward past it, while a range grows outward to
        // cover whole pairs. In "a😀b" (pair at 1–2), caret 2 becomes 3, and range 2..4 becomes
        // 1..4.
        if (start == end && betweenSurrogates(text, start)) {
            start++;
            end++;
        } else {
            if (betweenSurrogates(text, start)) start--;
            if (betweenSurrogates(text, end)) end++;
        }
        return new int[] { start, end };
    }

    /**
     * In "a😀b", index 3 steps back to 1, skipping both halves of the pair; nextBoundary from 1
     * gives 3.
     */
    private static int previousBoundary(String text, int index) {
        int result = Math.max(0, index - 1);
        if (result > 0 && Character.isLowSurrogate(text.charAt(result))
                && Character.isHighSurrogate(text.charAt(result - 1))) result--;
        return result;
    }

    private static int nextBoundary(String text, int index) {
        int result = Math.min(text.length(), index + 1);
        if (index < text.length() - 1 && Character.isHighSurrogate(text.charAt(index))
                && Character.isLowSurrogate(text.charAt(index + 1))) result++;
        return result;
    }

    private static boolean betweenSurrogates(String text, int index) {
        return index > 0 && index < text.length()
                && Character.isHighSurrogate(text.charAt(index - 1))
                && Character.isLowSurrogate(text.charAt(index));
    }
}
