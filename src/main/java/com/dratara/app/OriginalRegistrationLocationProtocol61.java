/*
 * Validates the decoded reply to the original-registration resolve request, throwing an
 * IOException when any field is missing, extra, malformed or inconsistent with what was sent.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

final class OriginalRegistrationLocationProtocol61 {
    static final Set<String> FIELDS = Set.of(
            "protocol","requestId","actorAccountId","displayedDeviceId","resolvedDeviceId",
            "authorizationVersion","tenantId","tenantType","identityPresent","headPresent",
            "disposition","authority");

    private OriginalRegistrationLocationProtocol61() {}

    static void parse(Map<String,Object> fields, String requestId, String displayedDeviceId)
            throws IOException {
        HostRegisteredAgentProtocol61.exact(fields, FIELDS);
        // The protocol, requestId and displayedDeviceId must echo the request, and authority must
        // be the fixed metadata-only marker.
        if (!"1".equals(fields.get("protocol")) || !requestId.equals(fields.get("requestId"))
                || !displayedDeviceId.equals(fields.get("displayedDeviceId"))
                || !"ORIGINAL_REGISTRATION_LOCATION_METADATA_ONLY".equals(
                        fields.get("authority"))) throw held();
        HostRegisteredAgentProtocol61.uuid(fields,"actorAccountId");
        HostRegisteredAgentProtocol61.uuid(fields,"tenantId");
        HostRegisteredAgentProtocol61.canonicalDevice(
                HostRegisteredAgentProtocol61.text(fields,"resolvedDeviceId"));
        String resolvedDeviceId = HostRegisteredAgentProtocol61.text(fields,"resolvedDeviceId");
        HostRegisteredAgentProtocol61.canonicalSequence(
                HostRegisteredAgentProtocol61.text(fields,"authorizationVersion"));
        // Presence flags must be Boolean objects, so a string such as "true" is refused.
        if (!Set.of("PERSONAL","ORGANIZATION").contains(fields.get("tenantType"))
                || !(fields.get("identityPresent") instanceof Boolean)
                || !(fields.get("headPresent") instanceof Boolean)) throw held();
        // The disposition is derived rather than trusted: displayed "A" with resolved "A" requires
        // ORIGINAL_DEVICE_ID_UNCHANGED, while resolved "B" requires CONFIRM_ORIGINAL_DEVICE_ID,
        // which makes Result.needsConfirmation true.
        String expectedDisposition = displayedDeviceId.equals(resolvedDeviceId)
                ? "ORIGINAL_DEVICE_ID_UNCHANGED" : "CONFIRM_ORIGINAL_DEVICE_ID";
        if (!expectedDisposition.equals(fields.get("disposition"))) throw held();
    }

    private static IOException held() {
        return new IOException("Exact original registration-location metadata required");
    }
}
