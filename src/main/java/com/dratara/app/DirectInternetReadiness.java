package com.dratara.app;

import com.dratara.p2p.StunCandidateGatherer;

import java.io.IOException;

/** Readiness checks for internet Direct connections. */
final class DirectInternetReadiness {
    static final String UNAVAILABLE =
        "Direct Internet connection unavailable: no public UDP candidate was discovered";

    private DirectInternetReadiness() {}

    /**
     * Any gathered candidate, private ones included, is enough to try; public reachability is
     * checked separately.
     */
    static boolean shouldAttemptDirect(StunCandidateGatherer gathered) {
        return gathered != null && !gathered.candidates().isEmpty();
    }

    static boolean hasPublicInternetCandidate(StunCandidateGatherer gathered) {
        return gathered != null && gathered.hasInternetCandidate();
    }

    /**
     * Wraps a failure of an attempt made without a public candidate, keeping
     * the original failure as the cause.
     */
    static Exception annotateFailure(Exception failure, boolean hadPublicInternetCandidate) {
        // A failure with a public candidate, or a null failure, is returned unchanged; otherwise
        // it is wrapped with UNAVAILABLE and kept as the cause.
        if (hadPublicInternetCandidate || failure == null) return failure;
        return new IOException(UNAVAILABLE + "; routed private direct attempt also failed", failure);
    }
}
