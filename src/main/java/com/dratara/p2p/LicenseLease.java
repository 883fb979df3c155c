/*
 * Checks a license lease claim map against the expected device, controller key hash and host
 * nonce. A record is built only when the protocol is exactly 1, both ids are canonical UUIDs, and
 * the expiry lies after now and at most 120 seconds ahead. Any RuntimeException during the checks
 * becomes a GeneralSecurityException.
 */
package com.dratara.p2p;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

public record LicenseLease(String id, String companyId, String deviceId,
        String controllerKeyHash, String hostNonce, long expiresAt) {
    public static final long MAX_MILLIS = 120_000L;

    public static LicenseLease parse(Map<String, Object> claim,
            String deviceId, String controllerKeyHash, String hostNonce,
            long nowMillis) throws GeneralSecurityException {
        try {
            // The protocol must equal 1 as both a long and a double, so 1.5 fails; expiresAt must
            // be a whole number.
            if (claim == null || !(claim.get("protocol") instanceof Number protocol)
                    || protocol.longValue() != 1L || protocol.doubleValue() != 1.0d
                    || !(claim.get("expiresAt") instanceof Number number)
                    || number.doubleValue() != number.longValue()) {
                throw new IllegalArgumentException();
            }
            // A value that is not a String causes a ClassCastException, which is caught below.
            String id = (String) claim.get("id");
            String company = (String) claim.get("companyId");
            String leasedDevice = (String) claim.get("deviceId");
            String leasedKey = (String) claim.get("controllerKeyHash");
            String leasedNonce = (String) claim.get("hostNonce");
            // With now at 1_000, an expiry of 121_000 is accepted and 121_001 is rejected.
            if (!UUID.fromString(id).toString().equals(id)
                    || !UUID.fromString(company).toString().equals(company)
                    || !deviceId.equals(leasedDevice)
                    || !controllerKeyHash.equals(leasedKey)
                    || !leasedKey.matches("[A-Za-z0-9_-]{43}")
                    || !hostNonce.equals(leasedNonce)
                    || number.longValue() <= nowMillis
                    || number.longValue() - nowMillis > MAX_MILLIS) {
                throw new IllegalArgumentException();
            }
            return new LicenseLease(id, company, leasedDevice, leasedKey,
                    leasedNonce, number.longValue());
        } catch (RuntimeException invalid) {
            throw new GeneralSecurityException("License lease claim is invalid", invalid);
        }
    }

    /**
     * Compares every field except expiresAt, so a renewed lease with a later expiry still matches.
     */
    public boolean sameBinding(LicenseLease other) {
        return other != null && id.equals(other.id)
                && companyId.equals(other.companyId)
                && deviceId.equals(other.deviceId)
                && controllerKeyHash.equals(other.controllerKeyHash)
                && hostNonce.equals(other.hostNonce);
    }
}
