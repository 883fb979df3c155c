/*
 * Checks a saved host access credential through static helpers. envelope reads an IV and
 * ciphertext pair from a snapshot map, returning null when both are absent and throwing when only
 * one exists or either is not a non-empty string. reusablePassword accepts only two fixed formats.
 * InitialWrite tracks one initial save, which begin opens and acknowledge closes only when the
 * readback matches.
 */
package com.dratara.app;

import java.util.Map;

final class HostAccessCredentialPolicy63 {
    private HostAccessCredentialPolicy63() {}

    static Envelope envelope(Map<String, ?> snapshot, String ivKey, String cipherKey) {
        // Equal keys would read one entry for both halves, so they are rejected.
        if (snapshot == null || ivKey == null || cipherKey == null
                || ivKey.equals(cipherKey)) {
            throw new IllegalArgumentException(
                    "Exact saved credential snapshot is required");
        }
        boolean ivPresent = snapshot.containsKey(ivKey);
        boolean cipherPresent = snapshot.containsKey(cipherKey);
        // null means nothing has been saved yet, which differs from a partial record, which
        // throws.
        if (!ivPresent && !cipherPresent) return null;
        Object iv = snapshot.get(ivKey);
        Object cipher = snapshot.get(cipherKey);
        if (!ivPresent || !cipherPresent
                || !(iv instanceof String) || ((String) iv).isEmpty()
                || !(cipher instanceof String) || ((String) cipher).isEmpty()) {
            throw new IllegalStateException(
                    "Saved Host access credential is incomplete; original records retained");
        }
        return new Envelope((String) iv, (String) cipher);
    }

    static String reusablePassword(String password) {
        if (password == null
                || !(password.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{12}")
                || password.matches("[0-9A-F]{32}"))) {
            throw new IllegalStateException(
                    "Saved Host access credential is invalid; original records retained");
        }
        return password;
    }

    static void requireInitialAliasAbsent(boolean aliasAlreadyPresent) {
        if (aliasAlreadyPresent) {
            throw new IllegalStateException(
                    "Existing Host access key cannot be replaced by initialization");
        }
    }

    /**
     * The order is begin, then one acknowledge; a readback mismatch leaves held set, so every
     * later begin and acknowledge on the same instance throws.
     */
    static final class InitialWrite {
        private boolean held;
        private boolean acknowledgementAttempted;

        void requireUnheld() {
            if (held) {
                throw new IllegalStateException(
                        "Initial Host access save is unconfirmed; original records retained");
            }
        }

        void begin() {
            requireUnheld();
            held = true;
            acknowledgementAttempted = false;
        }

        void acknowledge(String attempted, String readBack) {
            if (!held || acknowledgementAttempted) {
                throw new IllegalStateException(
                        "Initial Host access save outcome is already held");
            }
            acknowledgementAttempted = true;
            // A null attempt never matches, even against a null readback.
            if (attempted == null || !attempted.equals(readBack)) {
                throw new IllegalStateException(
                        "Initial Host access save readback differs; original records retained");
            }
            held = false;
        }
    }

    static final class Envelope {
        private final String iv;
        private final String ciphertext;

        private Envelope(String iv, String ciphertext) {
            this.iv = iv;
            this.ciphertext = ciphertext;
        }

        String iv() { return iv; }
        String ciphertext() { return ciphertext; }

        /**
         * The IV and ciphertext are left out of the string form.
         */
        @Override
        public String toString() {
            return "HostAccessEnvelope[redacted]";
        }
    }
}
