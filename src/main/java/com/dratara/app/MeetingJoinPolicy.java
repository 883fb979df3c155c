/*
 * Turns a typed meeting ID or pasted link into a canonical join URL on a fixed origin. Every
 * rejected input throws IllegalArgumentException with the same message.
 */
package com.dratara.app;

import java.net.URI;
import java.net.URISyntaxException;

public final class MeetingJoinPolicy {
    private static final String ORIGIN = "https://meetings.example";

    private MeetingJoinPolicy() {}

    /** Accepts one explicit canonical meeting URL or a bare canonical meeting identifier. */
    public static String joinUrl(String userInput) {
        if (userInput == null || userInput.length() > 512) {
            throw new IllegalArgumentException("Invalid meeting ID or link");
        }
        String value = userInput.strip();
        // A bare ID may contain spaces: "123 456 789" becomes 123456789. Ten digits pass this
        // pattern but fail the nine-digit check, and then fail URI validation because there is no
        // scheme.
        if (value.matches("[0-9 ]{9,11}")) {
            String id = value.replace(" ", "");
            if (id.matches("[0-9]{9}")) {
                return ORIGIN + "/meet/" + id;
            }
        }
        try {
            URI uri = new URI(value);
            // Any other scheme or host, or any user info, port, query, fragment, or a path other
            // than /meet/ plus nine digits, is rejected. Both accepted hosts are rebuilt on the
            // same origin.
            if (!"https".equals(uri.getScheme())
                    || (!"meetings.example".equals(uri.getHost())
                    && !"cloud.meetings.example".equals(uri.getHost()))
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !uri.getRawPath().matches("/meet/[0-9]{9}")) {
                throw new IllegalArgumentException("Invalid meeting ID or link");
            }
            return ORIGIN + uri.getRawPath();
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Invalid meeting ID or link");
        }
    }
}
