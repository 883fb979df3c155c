package com.dratara.app;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Meeting start times for the list: an ISO-Z instant shown as a date and time in the meeting's
 * own zone, in the app language's format.
 */
final class NativeMeetingDates {
    private NativeMeetingDates() {}

    /**
     * Null when the instant or the zone does not parse, so the caller can fall back to the code.
     * For example "2026-12-16T18:00:00Z" in Europe/Berlin for "en" reads "Dec 16, 2026, 7:00 PM
     * (Europe/Berlin)".
     */
    static String display(String instant, String zone, String language) {
        if (!NativeMeetingSchedule.zone(zone)) return null;
        long millis;
        try {
            millis = NativeMeetingSchedule.instant(instant);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        Locale locale = Locale.forLanguageTag(language == null ? "en" : language);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(millis)) + " (" + zone + ")";
    }
}
