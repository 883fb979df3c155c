/*
 * Turns a host-reported JSON metrics document into an immutable snapshot of nested records. It
 * checks the size and expected device id, lets MiniJson parse the text, then walks the resulting
 * maps and lists. Small helpers each reject a wrong type with IllegalArgumentException and map a
 * missing or null key to an empty string or null. Cross-field rules tie measurements to the
 * declared states, and toString hides every sampled value.
 */
package com.dratara.p2p;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bounded, host-generated live metric sample. All live measurements are omitted when the host does not provide a measurement.
 */
public record DeviceMetricsSnapshot(
    String requestId,
    long sampledAt,
    Device device,
    Cpu cpu,
    Capacity memory,
    Capacity storage,
    Gpu gpu,
    Applications applications
) {
    /**
     * Applied both as a character count and as a UTF-8 byte count, so 20,000 two-byte characters
     * (40,000 bytes) are rejected even though the char length fits.
     */
    public static final int MAX_BYTES = 32_768;
    public static final int MAX_APPLICATIONS = 32;

    public static DeviceMetricsSnapshot parse(String json, String expectedDeviceId) {
        if (json == null || json.length() > MAX_BYTES || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("Device metrics exceed the document limit");
        }
        // matches() must cover the whole string, so only exactly nine ASCII digits pass.
        if (expectedDeviceId == null || !expectedDeviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("An original device is required");
        }
        Map<?, ?> root = object(MiniJson.parse(json, MAX_BYTES));
        // Only a Long equal to 1 passes the version check; a Double 1.0 or any other numeric type
        // is rejected.
        if (!"device_metrics".equals(root.get("type")) || !Long.valueOf(1L).equals(root.get("schemaVersion"))) {
            throw new IllegalArgumentException("Unsupported device metrics");
        }
        // A missing requestId comes back as an empty string and then fails the {1,64} pattern, so
        // the field is effectively required.
        String requestId = string(root, "requestId", 64);
        if (!requestId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid request identity");
        }
        // integer() already rejects negatives; zero is ruled out here.
        Long sampledAt = integer(root, "sampledAt");
        if (sampledAt == null || sampledAt <= 0) {
            throw new IllegalArgumentException("Missing sample time");
        }
        // The device, cpu and gpu objects are required, because object() throws on null.
        Map<?, ?> deviceObject = object(root.get("device"));
        Map<?, ?> cpuObject = object(root.get("cpu"));
        Map<?, ?> gpuObject = object(root.get("gpu"));
        String sampledDeviceId = string(deviceObject, "deviceId", 9);
        // An empty id, from a missing key, is accepted. Any other value must equal the expected
        // id, so the stored id is either empty or the expected one.
        if (!sampledDeviceId.isEmpty() && !expectedDeviceId.equals(sampledDeviceId)) {
            throw new IllegalArgumentException("Metrics belong to another device");
        }
        Device device = new Device(
            string(deviceObject, "name", 160),
            string(deviceObject, "model", 160),
            string(deviceObject, "manufacturer", 160),
            sampledDeviceId,
            string(deviceObject, "os", 240),
            string(deviceObject, "connectionStatus", 80)
        );
        // Optional, but when present it must lie in 1..65,536.
        Long logicalProcessors = integer(cpuObject, "logicalProcessors");
        if (logicalProcessors != null && (logicalProcessors < 1 || logicalProcessors > 65_536)) {
            throw new IllegalArgumentException("Invalid logical processor count");
        }
        // Required, because a missing scope yields an empty string, which is not in the allowed
        // set.
        String cpuScope = code(cpuObject, "scope", Set.of("SYSTEM", "APPLICATION", "UNAVAILABLE"));
        Double cpuUsage = percentage(cpuObject, "usagePercent");
        if (cpuScope.equals("UNAVAILABLE") && cpuUsage != null) {
            throw new IllegalArgumentException("Unavailable CPU cannot have a measurement");
        }
        Cpu cpu = new Cpu(string(cpuObject, "name", 240), logicalProcessors, cpuUsage, cpuScope);
        // Both objects must be present, though their byte counts may each be null.
        Capacity memory = capacity(root.get("memory"));
        Capacity storage = capacity(root.get("storage"));
        Gpu gpu = new Gpu(
            code(gpuObject, "state", Set.of("AVAILABLE", "LIMITED", "UNSUPPORTED", "UNAVAILABLE")),
            string(gpuObject, "name", 240),
            integer(gpuObject, "memoryBytes"),
            percentage(gpuObject, "utilizationPercent")
        );
        // A name may still accompany an UNSUPPORTED or UNAVAILABLE GPU, but LIMITED and AVAILABLE
        // are the only states allowed to carry numbers.
        if (Set.of("UNSUPPORTED", "UNAVAILABLE").contains(gpu.state())
            && (gpu.memoryBytes() != null || gpu.utilizationPercent() != null)) {
            throw new IllegalArgumentException("Unavailable GPU cannot have measurements");
        }
        Map<?, ?> applicationsObject = object(root.get("applications"));
        String applicationsState = code(applicationsObject, "state",
            Set.of("AVAILABLE", "LIMITED", "UNSUPPORTED", "UNAVAILABLE"));
        Object wrappedItems = applicationsObject.get("items");
        // The list must exist even when the state is unavailable. Its size is checked before any
        // element is parsed, so at most 32 entries are examined.
        if (!(wrappedItems instanceof List<?> items) || items.size() > MAX_APPLICATIONS) {
            throw new IllegalArgumentException("Invalid application list");
        }
        if (Set.of("UNSUPPORTED", "UNAVAILABLE").contains(applicationsState) && !items.isEmpty()) {
            throw new IllegalArgumentException("Unavailable application list must be empty");
        }
        List<Application> applications = new ArrayList<>(items.size());
        // Each element must be an object, and its scope must be exactly APPLICATION.
        for (Object element : items) {
            Map<?, ?> value = object(element);
            applications.add(new Application(
                string(value, "name", 160),
                percentage(value, "cpuPercent"),
                integer(value, "memoryBytes"),
                percentage(value, "gpuPercent"),
                code(value, "scope", Set.of("APPLICATION"))
            ));
        }
        return new DeviceMetricsSnapshot(requestId, sampledAt, device, cpu, memory, storage, gpu,
            new Applications(applicationsState, applications));
    }

    /**
     * The available-versus-total check runs only when both values are present; equal values pass.
     */
    private static Capacity capacity(Object value) {
        Map<?, ?> object = object(value);
        Long total = integer(object, "totalBytes");
        Long available = integer(object, "availableBytes");
        if (total != null && available != null && available > total) {
            throw new IllegalArgumentException("Available capacity exceeds total");
        }
        return new Capacity(total, available);
    }

    private static Map<?, ?> object(Object value) {
        if (!(value instanceof Map<?, ?> object)) {
            throw new IllegalArgumentException("Expected metrics object");
        }
        return object;
    }

    /**
     * Length is counted in code points, so a surrogate pair counts as one. Any ISO control
     * character, including tab and newline, is rejected.
     */
    private static String string(Map<?, ?> object, String key, int maximumLength) {
        Object value = object.get(key);
        if (value == null) {
            return "";
        }
        if (!(value instanceof String text) || text.codePointCount(0, text.length()) > maximumLength
            || text.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid metrics text");
        }
        return text;
    }

    /**
     * An empty result from a missing key never passes unless the allowed set contains an empty
     * string, so every state field is mandatory.
     */
    private static String code(Map<?, ?> object, String key, Set<String> allowed) {
        String value = string(object, key, 32);
        if (!allowed.contains(value)) {
            throw new IllegalArgumentException("Invalid metrics state");
        }
        return value;
    }

    /**
     * Only Long instances are accepted, so an integer value held as Integer or Double is rejected.
     */
    private static Long integer(Map<?, ?> object, String key) {
        Object value = object.get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Long number) || number < 0) {
            throw new IllegalArgumentException("Invalid metrics integer");
        }
        return number;
    }

    /**
     * Any Number type is accepted, and both bounds are inclusive: 0 and 100 pass, while NaN,
     * infinities and 100.5 fail.
     */
    private static Double percentage(Map<?, ?> object, String key) {
        Object value = object.get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
            || number.doubleValue() < 0 || number.doubleValue() > 100) {
            throw new IllegalArgumentException("Invalid metrics percentage");
        }
        return number.doubleValue();
    }

    /** Returns a fixed redacted description instead of the sampled values. */
    @Override
    public String toString() {
        return "DeviceMetricsSnapshot[host-reported, redacted]";
    }

    public record Device(String name, String model, String manufacturer, String deviceId, String os, String connectionStatus) {}
    public record Cpu(String name, Long logicalProcessors, Double usagePercent, String scope) {}
    public record Capacity(Long totalBytes, Long availableBytes) {}
    public record Gpu(String state, String name, Long memoryBytes, Double utilizationPercent) {}
    public record Applications(String state, List<Application> items) {
        /**
         * List.copyOf makes the list unmodifiable and throws NullPointerException for a null list
         * or null elements.
         */
        public Applications {
            items = List.copyOf(items);
        }
    }
    public record Application(String name, Double cpuPercent, Long memoryBytes, Double gpuPercent, String scope) {}
}
