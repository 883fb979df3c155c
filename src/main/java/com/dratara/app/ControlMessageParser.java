package com.dratara.app;

import com.dratara.p2p.AndroidPowerActions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict, side-effect-free validator for hostile controller input. */
final class ControlMessageParser {
    /**
     * The limit is compared with String.length(), so it counts UTF-16 chars and is applied before
     * any JSON parsing.
     */
    private static final int MAX_MESSAGE_BYTES = 4 * 1024;
    private static final int MAX_TEXT_CHARS = 256;

    private ControlMessageParser() {}

    /**
     * Returns null for anything not fully valid, and never throws on bad JSON.
     */
    static ControlCommand parse(String message) {
        if (message == null || message.length() > MAX_MESSAGE_BYTES) return null;
        try {
            JSONObject m = new JSONObject(message);
            String type = boundedString(m, "type", 40);
            if (type == null) return null;
            // Names are matched case-insensitively and stored lowercase. Locale.US keeps the
            // lowering stable in locales such as Turkish.
            switch (type.toLowerCase(Locale.US)) {
                case "tap": {
                    Double x = finiteNumber(m, "x"), y = finiteNumber(m, "y");
                    return isNormalized(x) && isNormalized(y) ? ControlCommand.tap(x, y) : null;
                }
                case "swipe": {
                    Double x = finiteNumber(m, "x"), y = finiteNumber(m, "y");
                    Double x2 = finiteNumber(m, "x2"), y2 = finiteNumber(m, "y2");
                    Double duration = finiteNumber(m, "duration");
                    if (!isNormalized(x) || !isNormalized(y) || !isNormalized(x2)
                            || !isNormalized(y2) || duration == null) return null;
                    // The duration is rounded and clamped to 100..2000 ms, e.g. 5000 gives 2000
                    // and 12.4 gives 100.
                    long bounded = Math.max(100, Math.min(2_000, Math.round(duration)));
                    return ControlCommand.swipe(x, y, x2, y2, bounded);
                }
                case "global": {
                    String action = boundedString(m, "action", 40);
                    if (action == null) return null;
                    String normalized = action.toLowerCase(Locale.US);
                    // Power actions are accepted exactly as AndroidPowerActions.isPowerAction
                    // allows.
                    if (!normalized.equals("back") && !normalized.equals("home")
                            && !normalized.equals("recents")
                            && !AndroidPowerActions.isPowerAction(normalized)) return null;
                    return ControlCommand.global(normalized);
                }
                case "text": {
                    String text = boundedString(m, "text", MAX_TEXT_CHARS);
                    // Empty text is rejected, as is text containing a lone surrogate half, which
                    // is not a valid character.
                    return text == null || text.isEmpty() || hasUnpairedSurrogate(text)
                            ? null : ControlCommand.text(text);
                }
                case "key": {
                    String key = boundedString(m, "key", 40);
                    if (key == null) return null;
                    String normalized = key.toLowerCase(Locale.US);
                    if (normalized.equals("backspace") || normalized.equals("delete")
                            || normalized.equals("enter") || normalized.equals("tab")
                            || normalized.equals("left") || normalized.equals("right")
                            || normalized.equals("home") || normalized.equals("end")) {
                        return ControlCommand.key(normalized);
                    }
                    return null;
                }
                default: return null;
            }
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static boolean isNormalized(Double value) {
        // The bounds are inclusive.
        return value != null && value >= 0.0 && value <= 1.0;
    }

    private static String boundedString(JSONObject message, String name, int maxChars) {
        Object value = message.opt(name);
        // Non-string values such as numbers are rejected rather than converted.
        return value instanceof String && ((String) value).length() <= maxChars
                ? (String) value : null;
    }

    private static Double finiteNumber(JSONObject message, String name) {
        Object value = message.opt(name);
        // A quoted number such as "0.5" is not a Number and is rejected. Non-finite values are
        // rejected too.
        if (value instanceof Number) {
            double result = ((Number) value).doubleValue();
            if (Double.isFinite(result)) return result;
        }
        return null;
    }

    /**
     * A high surrogate must be followed immediately by a low one, and a low surrogate on its own
     * is rejected.
     */
    private static boolean hasUnpairedSurrogate(String text) {
        for (int i = 0; i < text.length(); i++) {
            char unit = text.charAt(i);
            if (Character.isHighSurrogate(unit)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) return true;
                i++;
            } else if (Character.isLowSurrogate(unit)) {
                return true;
            }
        }
        return false;
    }
}
