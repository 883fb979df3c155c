/*
 * Policy checks for a login form: an email length limit, two conjunctions that decide whether an
 * edit or an alias draft outlives a denial, and a nesting-aware snapshot. A caller brackets a
 * change with before, then at most one mayKeep, then after. The snapshot is compared once per
 * outermost bracket, and nested or repeated brackets refuse to keep.
 */
package com.dratara.app;

final class HostLoginInputPolicy63 {
    private HostLoginInputPolicy63() {
    }

    /**
     * True only for a non-null email longer than 320 characters; null counts as within the limit.
     */
    static boolean normalizedEmailExceedsLoginLimit63(String normalizedEmail) {
        return normalizedEmail != null && normalizedEmail.length() > 320;
    }

    static boolean editAfterOriginalOutcome(
            boolean originalOrdinaryDenial, boolean awaitingConfirmation,
            boolean accountServiceReady, boolean originalActivityPresent) {
        return originalOrdinaryDenial && !awaitingConfirmation
                && accountServiceReady && originalActivityPresent;
    }

    static boolean retainAliasDraftAfterOriginalDenial(
            boolean sameOriginalSettledDenial, boolean busy, boolean assignmentSlot,
            boolean confirmationOrRecoverySlot, boolean held) {
        return sameOriginalSettledDenial && !busy && !assignmentSlot
                && !confirmationOrRecoverySlot && !held;
    }

    static final class SameEmailDraft63 {
        private int depth;
        private boolean nested;
        private boolean compared;
        private String normalizedBefore;
        private boolean pristineBefore;
        private Object settledDenialBefore;

        void before(String normalizedEmail, boolean pristineDraft) {
            before(normalizedEmail, pristineDraft, null);
        }

        /** Only the outermost call records the snapshot; nested calls mark the comparison as unusable. */
        void before(String normalizedEmail, boolean pristineDraft, Object sameOriginalSettledDenial) {
            if (depth == 0) {
                normalizedBefore = normalizedEmail;
                pristineBefore = pristineDraft;
                settledDenialBefore = sameOriginalSettledDenial;
                nested = false;
                compared = false;
            } else {
                nested = true;
            }
            depth++;
        }

        boolean mayKeep(String normalizedEmail, boolean pristineDraft) {
            return mayKeep(normalizedEmail, pristineDraft, null);
        }

        boolean mayKeep(
                String normalizedEmail, boolean pristineDraft, Object sameOriginalSettledDenial) {
            // Refuses unless exactly one before is open, none is nested inside it, and this is the
            // first comparison in the bracket; even a mismatch below uses up that one comparison.
            if (depth != 1 || nested || compared) return false;
            compared = true;
            if (normalizedBefore == null || !normalizedBefore.equals(normalizedEmail)) {
                return false;
            }
            // Pristine before and after: keep only when no denial object was given on either side.
            if (pristineBefore && pristineDraft) {
                return settledDenialBefore == null && sameOriginalSettledDenial == null;
            }
            // Edited before and after: keep only when the very same denial instance was given both
            // times (identity, not equals); a mix of pristine and edited never keeps.
            return !pristineBefore && !pristineDraft
                    && settledDenialBefore != null
                    && settledDenialBefore == sameOriginalSettledDenial;
        }

        /**
         * An after with nothing open is ignored, and reaching depth zero clears the snapshot so
         * the next outermost before starts fresh.
         */
        void after() {
            if (depth > 0) depth--;
            if (depth == 0) {
                normalizedBefore = null;
                pristineBefore = false;
                settledDenialBefore = null;
                nested = false;
                compared = false;
            }
        }
    }
}
