package com.dratara.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

final class NativeMeetingSchedule {
    static final String WALL_PATTERN = "yyyy-MM-dd HH:mm";
    private static final Set<String> ZONES = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()))
    );

    private NativeMeetingSchedule() {}

    static boolean zone(String value) {
        return value != null && value.length() <= 64 && ZONES.contains(value) && (value.equals("UTC") || value.contains("/"));
    }

    static String[] zones() {
        return ZONES.stream().filter(NativeMeetingSchedule::zone).sorted().toArray(String[]::new);
    }

    static String local(long instant, String zone) {
        return format(WALL_PATTERN, zone).format(new Date(instant));
    }

    static String utc(long instant) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(new Date(instant));
    }

    static long wall(String value, String zone) {
        if (!zone(zone) || value == null
            || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}")) {
            throw new IllegalArgumentException("Invalid appointment time");
        }
        SimpleDateFormat formatter = format(WALL_PATTERN, zone);
        ParsePosition position = new ParsePosition(0);
        Date parsed = formatter.parse(value, position);
        if (parsed == null
            || position.getIndex() != value.length()
            || !formatter.format(parsed).equals(value)) {
            throw new IllegalArgumentException("Invalid appointment time");
        }
        // A wall time that recurs within two hours falls in a DST overlap.
        for (int minutes = 15; minutes <= 120; minutes += 15) {
            for (int direction : new int[] {-1, 1}) {
                if (formatter.format(new Date(parsed.getTime() + direction * minutes * 60_000L))
                    .equals(value)) {
                    throw new IllegalArgumentException("Ambiguous appointment time");
                }
            }
        }
        return parsed.getTime();
    }

    static long instant(String value) {
        if (value == null || !value.matches(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T"
                + "[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z"
        )) {
            throw new IllegalArgumentException("Invalid timestamp");
        }
        String candidate = value.replaceFirst("\\.[0-9]+Z$", "Z");
        ParsePosition position = new ParsePosition(0);
        Date parsed = format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").parse(
            candidate,
            position
        );
        if (parsed == null || position.getIndex() != candidate.length()) {
            throw new IllegalArgumentException("Invalid timestamp");
        }
        return parsed.getTime();
    }

    static JSONObject body(
        String title,
        String startValue,
        String endValue,
        String zone,
        long now
    ) throws Exception {
        if (title == null || title.trim().isEmpty()
            || title.length() > 120
            || title.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Invalid title");
        }
        long start = wall(startValue, zone);
        long end = wall(endValue, zone);
        long duration = end - start;
        if (start < now + 60_000L
            || start > now + 365L * 86_400_000L
            || duration < 5L * 60_000L
            || duration > 24L * 60L * 60_000L) {
            throw new IllegalArgumentException("Appointment out of range");
        }
        return new JSONObject()
            .put("title", title.trim())
            .put("startsAt", utc(start))
            .put("endsAt", utc(end))
            .put("timeZone", zone);
    }

    private static SimpleDateFormat format(String pattern, String zone) {
        if (!zone(zone)) throw new IllegalArgumentException("Invalid timezone");
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ROOT);
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getTimeZone(zone));
        return formatter;
    }
}
