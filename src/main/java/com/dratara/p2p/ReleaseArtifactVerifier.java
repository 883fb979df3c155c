/*
 * Streams an artifact through a digest, requiring the stream to end at exactly the manifest's
 * artifactSize and the hex digest to equal the manifest's sha256 string, then returns the counted
 * size and digest as a VerifiedArtifact. The cancellation supplier and thread interrupt are polled
 * before and after every read, and manifest currency is checked at the start and again before
 * returning.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Bounded stream verifier for a manifest-selected release artifact.
 */
public final class ReleaseArtifactVerifier {
    private ReleaseArtifactVerifier() {
    }

    /**
     * Reads chunks of at most 8192 bytes: a short stream fails the total check, a long one fails
     * inside the loop, and the read buffer is zeroed in finally on every path.
     */
    public static VerifiedArtifact verify(
            ReleaseManifestVerifier verifier,
            ReleaseManifestVerifier.VerifiedManifest manifest,
            InputStream source,
            BooleanSupplier cancelled
    ) throws IOException {
        if (verifier == null || source == null || cancelled == null) {
            throw new IllegalArgumentException("Explicit verifier, owned stream and cancellation required");
        }

        checkCancelled(cancelled);
        verifier.requireCurrent(manifest);
        MessageDigest digest = ReleaseManifestVerifier.digest();
        byte[] buffer = new byte[8192];
        long total = 0;
        try {
            while (true) {
                checkCancelled(cancelled);
                // Ask for one byte past the expected size so an oversized stream is detected.
                int requested = (int) Math.min(
                        buffer.length,
                        manifest.artifactSize - total + 1L);
                int read = source.read(buffer, 0, requested);
                checkCancelled(cancelled);
                if (read == -1) {
                    break;
                }
                // Example: with artifactSize 10000 and one 8192-byte chunk read, requested is
                // 1809; returning all 1809 exceeds the 1808 remaining and fails, while 1808
                // followed by -1 passes. A zero-byte artifact asks for one byte and accepts only
                // end of stream.
                if (read <= 0
                        || read > requested
                        || read > manifest.artifactSize - total) {
                    throw ReleaseManifestVerifier.failure(
                            ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
                }
                digest.update(buffer, 0, read);
                total += read;
            }
            if (total != manifest.artifactSize) {
                throw ReleaseManifestVerifier.failure(
                        ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
            }
            String actual = ReleaseManifestVerifier.hexDigest(digest.digest());
            // Exact string comparison, so letter case must match as well.
            if (!actual.equals(manifest.sha256)) {
                throw ReleaseManifestVerifier.failure(
                        ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
            }
            checkCancelled(cancelled);
            verifier.requireCurrent(manifest);
            checkCancelled(cancelled);
            return new VerifiedArtifact(manifest, total, actual);
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * A supplier that throws becomes UNAVAILABLE, while a true result or an interrupted thread
     * becomes CANCELLED.
     */
    private static void checkCancelled(BooleanSupplier cancelled) throws IOException {
        boolean value;
        try {
            value = cancelled.getAsBoolean();
        } catch (RuntimeException exception) {
            throw ReleaseManifestVerifier.failure(
                    ReleaseManifestVerifier.Failure.UNAVAILABLE);
        }
        if (Thread.currentThread().isInterrupted() || value) {
            throw ReleaseManifestVerifier.failure(
                    ReleaseManifestVerifier.Failure.CANCELLED);
        }
    }

    public static final class VerifiedArtifact {
        public final ReleaseManifestVerifier.VerifiedManifest manifest;
        public final long verifiedBytes;
        public final String sha256;

        private VerifiedArtifact(
                ReleaseManifestVerifier.VerifiedManifest manifest,
                long verifiedBytes,
                String sha256
        ) {
            this.manifest = manifest;
            this.verifiedBytes = verifiedBytes;
            this.sha256 = sha256;
        }
    }
}
