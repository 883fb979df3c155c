package com.dratara.app;

import org.json.JSONObject;

/** Shared wire shape for host-local accessibility eligibility. */
final class ControlAccessStatus {

    /**
     * The boolean is written bare, e.g. {"type":"control_status","available":true}.
     */
    static String message(boolean available) {
        return "{\"type\":\"control_status\",\"available\":" + available + "}";
    }

    /**
     * Returns null for any other type, or when "available" is not a JSON boolean. A string such as
     * "true" is rejected.
     */
    static Boolean parse(JSONObject message) {
        if (!"control_status".equals(message.optString("type"))) return null;
        Object value = message.opt("available");
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * Malformed JSON counts as non-input. Types are matched exactly.
     */
    static boolean isInputMessage(String payload) {
        try {
            String type = new JSONObject(payload).optString("type");
            return "tap".equals(type) || "swipe".equals(type) || "global".equals(type)
                || "key".equals(type) || "text".equals(type);
        } catch (Exception ignored) {
            return false;
        }
    }
}
