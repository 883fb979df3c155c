/*
 * Checks an incoming device metrics request and, only while the original private session is
 * current, hands it to a sampler. The sampler's replies are forwarded only after a size check. The
 * same BooleanSupplier is checked once before sampling starts and again for each reply, so a
 * session that stops being current cuts off later replies.
 */
package com.dratara.app;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class AndroidManualMetrics63 {
    static final int MAX_REPLY_BYTES = 8192;
    private static final Set<String> REQUEST = Set.of("type", "requestId");
    interface Reply { void send(byte[] value) throws Exception; }
    interface Sampler { void request(String requestId, DeviceMetricsRequestGate gate, BooleanSupplier originalPrivateCurrent, Reply sender) throws Exception; }
    private AndroidManualMetrics63() {}
    static void request(Map<String, Object> message, DeviceMetricsRequestGate originalGate, BooleanSupplier originalPrivateCurrent, Sampler actualSampler, Reply send) throws Exception {
        // The message must have exactly the keys type and requestId, and the id must be 1 to 64
        // letters, digits, hyphens or underscores. Invalid input or any null collaborator returns
        // silently, with no reply and no exception.
        boolean valid = message != null && message.keySet().equals(REQUEST)
                && "device_metrics_request".equals(message.get("type"))
                && message.get("requestId") instanceof String id && id.matches("[-A-Za-z0-9_]{1,64}");
        if (!valid || originalGate == null || originalPrivateCurrent == null
                || actualSampler == null || send == null || !originalPrivateCurrent.getAsBoolean()) return;
        // The reply is only forwarded while the original private session is still current.
        actualSampler.request((String) message.get("requestId"), originalGate, originalPrivateCurrent, reply -> {
            // Empty replies and replies over 8192 bytes are dropped without notice.
            if (reply != null && reply.length >= 1 && reply.length <= MAX_REPLY_BYTES
                    && originalPrivateCurrent.getAsBoolean()) send.send(reply);
        });
    }
}
