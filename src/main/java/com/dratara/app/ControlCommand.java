package com.dratara.app;

/** Immutable input request after validation has accepted it. */
final class ControlCommand {
    enum Type { TAP, SWIPE, GLOBAL, TEXT, KEY }

    final Type type;
    /**
     * Coordinates are expected in 0..1. The parser enforces that range, and this class does not
     * recheck it.
     */
    final double x, y, x2, y2;
    final long durationMs;
    final String action;
    final String text;

    /**
     * Fields a type does not use hold 0 or null. KEY stores its key name in action.
     */
    private ControlCommand(Type type, double x, double y, double x2, double y2,
                           long durationMs, String action, String text) {
        this.type = type;
        this.x = x; this.y = y; this.x2 = x2; this.y2 = y2;
        this.durationMs = durationMs;
        this.action = action;
        this.text = text;
    }

    static ControlCommand tap(double x, double y) {
        // A tap is a 60 ms stroke that starts and ends at the same point.
        return new ControlCommand(Type.TAP, x, y, x, y, 60, null, null);
    }

    static ControlCommand swipe(double x, double y, double x2, double y2, long durationMs) {
        return new ControlCommand(Type.SWIPE, x, y, x2, y2, durationMs, null, null);
    }

    static ControlCommand global(String action) {
        return new ControlCommand(Type.GLOBAL, 0, 0, 0, 0, 0, action, null);
    }

    static ControlCommand text(String text) {
        return new ControlCommand(Type.TEXT, 0, 0, 0, 0, 0, null, text);
    }

    static ControlCommand key(String key) {
        return new ControlCommand(Type.KEY, 0, 0, 0, 0, 0, key, null);
    }
}
