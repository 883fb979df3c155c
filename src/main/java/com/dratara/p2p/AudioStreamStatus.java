/*
 * Lists the audio capture states and converts each to and from its one-line JSON status message.
 */
package com.dratara.p2p;

public enum AudioStreamStatus {
    UNKNOWN,
    DISABLED,
    CONSENT_REQUIRED,
    STARTING,
    CAPTURING,
    SILENT,
    UNAVAILABLE;

    public String message() {
        return "{\"type\":\"audio_status\",\"state\":\"" + name() + "\"}";
    }

    public static AudioStreamStatus parse(String value) {
        // Parsing matches only the exact message text, including spacing and field order; anything
        // else returns null.
        if (value == null || value.length() > 100) return null;
        for (AudioStreamStatus state : values()) {
            if (state.message().equals(value)) return state;
        }
        return null;
    }
}
