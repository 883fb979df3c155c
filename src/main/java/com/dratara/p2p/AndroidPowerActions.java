package com.dratara.p2p;

import java.util.List;
import java.util.stream.Collectors;

/** Classifies Android power actions and builds their wire messages. */
public final class AndroidPowerActions {
    private AndroidPowerActions() {}

    public static boolean isPowerAction(String action) {
        return "power_menu".equals(action) || "sleep".equals(action) || "wake".equals(action);
    }

    /**
     * Lower SDK levels offer fewer actions, and below 21 the list is empty.
     */
    public static List<String> supported(int sdk) {
        if (sdk >= 28) return List.of("power_menu", "sleep", "wake");
        if (sdk >= 27) return List.of("power_menu", "wake");
        if (sdk >= 21) return List.of("power_menu");
        return List.of();
    }

    /** Returns the advertised power actions in a fixed order. */
    public static List<String> advertised(Object platform, Object actions) {
        // Returns an empty list for any non-Android platform or a non-list value. The result keeps
        // this fixed order regardless of the advertised order. It also drops unknown entries and
        // repeats.
        if (!"android".equals(platform) || !(actions instanceof List<?> advertised)) return List.of();
        return List.of("power_menu", "sleep", "wake").stream()
            .filter(advertised::contains).collect(Collectors.toList());
    }

    public static String wireMessage(String action) {
        // The check admits only three fixed literals, so nothing else is spliced into the JSON
        // string.
        if (!isPowerAction(action)) throw new IllegalArgumentException("Unsupported Android power action");
        return "{\"type\":\"global\",\"action\":\"" + action + "\"}";
    }

    /** Picks a single button action, or null when none is clear. */
    public static String primaryAction(List<String> actions, Boolean interactive) {
        // Needs both sleep and wake. An unknown interactive state returns null even when
        // power_menu is available. A list with only one of the two falls through to power_menu.
        if (actions.contains("sleep") && actions.contains("wake")) {
            if (interactive == null) return null;
            return interactive ? "sleep" : "wake";
        }
        return actions.contains("power_menu") ? "power_menu" : null;
    }

    /** Emits only an acknowledgement of whether the request was accepted. */
    public static String resultMessage(boolean accepted) {
        return "{\"type\":\"power_result\",\"result\":\"" + (accepted ? "requested" : "failed") + "\"}";
    }
}
