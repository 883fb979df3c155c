/*
 * Downloads one manifest-selected release artifact into a byte array sized exactly to the
 * manifest's artifactSize, and releases it only after length, digest and manifest currency all
 * pass. download claims a single-use Cancellation, opens the response through Transport and
 * registers it so cancel() from another thread can close it. It then validates URI, status and
 * headers, and feeds the body through StagingStream into ReleaseArtifactVerifier, which digests
 * each chunk while StagingStream copies it. An Operation deadline and the cancellation are checked
 * between steps. On failure the array is zeroed and the response closed; on success the array
 * passes to VerifiedBytes.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * Bounded artifact download that stages the response in a limited owned
 * buffer and returns only bytes verified against the current release manifest.
 */
public final class ReleaseArtifactDownload {
    /**
     * Upper bound for Limits.maxStagingBytes (16 MiB); since the artifact size is checked against
     * that limit before allocation, the (int) cast in download cannot truncate.
     */
    public static final int MAX_MEMORY_BYTES = 16 * 1024 * 1024;
    /**
     * Upper bound for Limits.maxDurationMillis, five minutes; Operation.check compares elapsed
     * nanoseconds against the chosen limit times 1,000,000.
     */
    public static final int MAX_DURATION_MILLIS = 300_000;

    private final ReleaseManifestVerifier verifier;
    private final Transport transport;
    private final Limits limits;
    /**
     * The package-private constructor accepts any supplier while the public one uses
     * System.nanoTime, so only differences between readings are meaningful.
     */
    private final LongSupplier monotonicNanos;

    public ReleaseArtifactDownload(
            ReleaseManifestVerifier verifier,
            Transport transport,
            Limits limits
    ) {
        this(verifier, transport, limits, System::nanoTime);
    }

    ReleaseArtifactDownload(
            ReleaseManifestVerifier verifier,
            Transport transport,
            Limits limits,
            LongSupplier monotonicNanos
    ) {
        if (verifier == null
                || transport == null
                || limits == null
                || monotonicNanos == null) {
            throw new IllegalArgumentException("Explicit verification, transport and limits are required");
        }
        this.verifier = verifier;
        this.transport = transport;
        this.limits = limits;
        this.monotonicNanos = monotonicNanos;
    }

    /**
     * Returns the artifact's bytes only when every step succeeds, and the cancellation must be
     * fresh because begin rejects a second use. Failures surface as IOExceptions built by
     * ReleaseManifestVerifier.failure. The result is CANCELLED whenever the cancellation is set or
     * the thread is interrupted at catch time. A VerificationException passes through unchanged,
     * and anything else, including any RuntimeException raised in the try block, becomes
     * UNAVAILABLE.
     */
    public VerifiedBytes download(
            ReleaseManifestVerifier.VerifiedManifest manifest,
            Cancellation cancellation
    ) throws IOException {
        if (cancellation == null) {
            throw new IllegalArgumentException("Cancellation is required");
        }
        // Called before the try, so a rejected or already-started cancellation is not finished by
        // the finally block.
        cancellation.begin();
        byte[] staging = null;
        OwnedResponse response = null;
        Registration close = null;
        boolean succeeded = false;
        try {
            Operation operation = new Operation(cancellation);
            operation.check();
            // requireCurrent is called again after validation, after verification and inside
            // ReleaseArtifactVerifier, so its check runs at each stage rather than only up front.
            verifier.requireCurrent(manifest);
            // The size check precedes allocation. Example: a 20,000,000-byte artifact against a
            // 16,777,216 limit is denied before any memory or network use.
            if (manifest.artifactSize > limits.maxStagingBytes) {
                throw denied();
            }

            // The array is exactly artifactSize long, which lets StagingStream reject any byte
            // past the expected length.
            staging = new byte[(int) manifest.artifactSize];
            operation.check();
            Response opened = transport.open(manifest.artifactUrl, cancellation);
            if (opened == null) {
                throw unavailable();
            }
            // Wrapped so the response is closed at most once even though cancel(), the success
            // path and the finally block may all close it.
            response = new OwnedResponse(opened);
            // Registering lets cancel() on another thread close the response and unblock a pending
            // body read; if the cancellation is already cancelled or finished, onCancel closes the
            // response itself and throws.
            close = cancellation.onCancel(response);
            operation.check();

            validateResponse(opened, manifest);
            operation.check();
            verifier.requireCurrent(manifest);
            InputStream source = opened.body();
            if (source == null) {
                throw unavailable();
            }
            operation.check();
            ReleaseArtifactVerifier.VerifiedArtifact verified =
                    ReleaseArtifactVerifier.verify(
                            verifier,
                            manifest,
                            new StagingStream(source, staging, operation),
                            cancellation::isCancelled);
            // The response is closed and unregistered before finish(), so finish only aborts any
            // other registrations; finish returning false means one of those closes threw.
            response.close();
            close.close();
            if (!cancellation.finish()) {
                throw unavailable();
            }
            operation.check();
            verifier.requireCurrent(manifest);
            operation.check();
            // Ownership of staging moves to the result here, and setting succeeded afterwards
            // stops the finally block from zeroing it.
            VerifiedBytes result = new VerifiedBytes(
                    verifier,
                    cancellation,
                    verified,
                    staging);
            succeeded = true;
            return result;
        } catch (IOException exception) {
            // Checked first so cancellation or interruption reports CANCELLED rather than whatever
            // error the aborted I/O produced.
            cancellation.check();
            if (exception instanceof ReleaseManifestVerifier.VerificationException) {
                throw exception;
            }
            throw unavailable();
        } catch (RuntimeException exception) {
            cancellation.check();
            throw unavailable();
        } finally {
            // The staged bytes are handed over only on success; otherwise they are wiped.
            if (!succeeded && staging != null) {
                Arrays.fill(staging, (byte) 0);
            }
            // Close errors are swallowed so they cannot replace the exception already propagating.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException | RuntimeException ignored) {
                    // Best-effort cleanup.
                }
            }
            if (close != null) {
                close.close();
            }
            // Runs on every path once the try is entered, marking the cancellation finished so
            // later onCancel calls are refused.
            cancellation.finish();
        }
    }

    /**
     * Throws INVALID_ARTIFACT unless the final URI equals the requested URL compared as ASCII
     * strings, so a response from any other URI fails, and the status is exactly 200. Headers are
     * capped at 64 names, 8 values per name, 4096 characters per value and 16 KiB of combined name
     * and value characters. Values must be printable ASCII 0x20 to 0x7e, which excludes tabs and
     * line breaks.
     */
    private static void validateResponse(
            Response response,
            ReleaseManifestVerifier.VerifiedManifest manifest
    ) throws IOException {
        URI actualUri = response.responseUri();
        if (actualUri == null
                || !manifest.artifactUrl.toASCIIString().equals(actualUri.toASCIIString())
                || response.statusCode() != 200) {
            throw invalid();
        }

        Map<String, List<String>> headers = response.headers();
        if (headers == null || headers.size() > MAX_HEADERS) {
            throw invalid();
        }

        boolean contentLength = false;
        boolean contentEncoding = false;
        int byteBudget = 0;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            List<String> values = header.getValue();
            // Names must be 1 to 128 HTTP token characters; a null, empty or over-long value list
            // fails.
            if (name == null || !name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,128}")
                    || values == null || values.isEmpty() || values.size() > 8) {
                throw invalid();
            }
            byteBudget += name.length();
            // Lowercased with Locale.ROOT so matching is case-insensitive; two map keys differing
            // only in case, such as Content-Length and content-length, trip the duplicate flags
            // below.
            String normalized = name.toLowerCase(Locale.ROOT);
            for (String value : values) {
                if (value == null || value.length() > 4096) {
                    throw invalid();
                }
                byteBudget += value.length();
                if (byteBudget > MAX_HEADER_BYTES) {
                    throw invalid();
                }
                for (int index = 0; index < value.length(); index++) {
                    if (value.charAt(index) < 0x20 || value.charAt(index) > 0x7e) {
                        throw invalid();
                    }
                }
            }

            // Content-Length is mandatory and must be the exact decimal text of artifactSize: for
            // a 1048576-byte artifact only "1048576" passes, while "01048576" or "+1048576" fail.
            if ("content-length".equals(normalized)) {
                if (contentLength
                        || values.size() != 1
                        || !Long.toString(manifest.artifactSize).equals(values.get(0))) {
                    throw invalid();
                }
                contentLength = true;
            } else if ("content-encoding".equals(normalized)) {
                if (contentEncoding
                        || values.size() != 1
                        || !"identity".equals(values.get(0))) {
                    throw invalid();
                }
                contentEncoding = true;
            } else if ("transfer-encoding".equals(normalized)
                    || "location".equals(normalized)
                    || "content-range".equals(normalized)) {
                throw invalid();
            }
        }
        if (!contentLength) {
            throw invalid();
        }
    }

    private static IOException unavailable() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.UNAVAILABLE);
    }

    private static IOException cancelled() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.CANCELLED);
    }

    private static IOException denied() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.POLICY_DENIED);
    }

    private static IOException invalid() {
        return ReleaseManifestVerifier.failure(ReleaseManifestVerifier.Failure.INVALID_ARTIFACT);
    }

    @FunctionalInterface
    public interface Transport {
        Response open(URI requestedUrl, Cancellation cancellation) throws IOException;
    }

    public interface Response extends AutoCloseable {
        URI responseUri() throws IOException;

        int statusCode() throws IOException;

        Map<String, List<String>> headers() throws IOException;

        InputStream body() throws IOException;

        @Override
        void close() throws IOException;
    }

    /**
     * Both limits are validated at construction: staging from 1 byte to 16 MiB, duration from 1 ms
     * to 300,000 ms.
     */
    public static final class Limits {
        public final int maxStagingBytes;
        public final int maxDurationMillis;

        public Limits(int maxStagingBytes, int maxDurationMillis) {
            if (maxStagingBytes < 1 || maxStagingBytes > MAX_MEMORY_BYTES
                    || maxDurationMillis < 1
                    || maxDurationMillis > MAX_DURATION_MILLIS) {
                throw new IllegalArgumentException("Invalid bounded artifact staging limits");
            }
            this.maxStagingBytes = maxStagingBytes;
            this.maxDurationMillis = maxDurationMillis;
        }
    }

    /**
     * Single-use handle shared between download and any thread calling cancel(). started allows
     * one download per instance, and once cancelled or finished is set, new registrations are
     * closed immediately. At most four resources are held for closing on cancel or finish.
     */
    public static final class Cancellation {
        private final List<Registration> registrations = new ArrayList<>();
        private volatile boolean cancelled;
        private boolean started;
        private boolean finished;

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The flag is set and the list emptied under the lock, but the resources are closed
         * outside it so a blocking close does not hold the monitor; repeat calls return early.
         */
        public void cancel() {
            List<Registration> snapshot;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                cancelled = true;
                snapshot = new ArrayList<>(registrations);
                registrations.clear();
            }
            for (Registration registration : snapshot) {
                registration.abort();
            }
        }

        /**
         * The Registration is built before taking the lock so the refusal path can close
         * ownedAbort without the monitor held. A fifth concurrent registration throws UNAVAILABLE
         * without closing the resource.
         */
        public Registration onCancel(AutoCloseable ownedAbort) throws IOException {
            if (ownedAbort == null) {
                throw new IllegalArgumentException("Owned abort is required");
            }
            Registration registration = new Registration(this, ownedAbort);
            synchronized (this) {
                if (!cancelled && !finished) {
                    if (registrations.size() >= 4) {
                        throw unavailable();
                    }
                    registrations.add(registration);
                    return registration;
                }
            }
            registration.abort();
            if (cancelled) {
                throw cancelled();
            }
            throw unavailable();
        }

        private synchronized void begin() throws IOException {
            check();
            if (started) {
                throw unavailable();
            }
            started = true;
        }

        /**
         * Also treats an interrupted thread as cancelled; the interrupt flag is only read, not
         * cleared.
         */
        private void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw cancelled();
            }
        }

        /**
         * Unlike cancel, runs on every call and leaves cancelled unset; returns false if any
         * remaining resource threw on close.
         */
        private boolean finish() {
            List<Registration> snapshot;
            synchronized (this) {
                finished = true;
                snapshot = new ArrayList<>(registrations);
                registrations.clear();
            }
            boolean closed = true;
            for (Registration registration : snapshot) {
                closed &= registration.abort();
            }
            return closed;
        }
    }

    public static final class Registration implements AutoCloseable {
        private final Cancellation owner;
        private final AutoCloseable ownedAbort;
        private final AtomicBoolean active = new AtomicBoolean(true);

        private Registration(Cancellation owner, AutoCloseable ownedAbort) {
            this.owner = owner;
            this.ownedAbort = ownedAbort;
        }

        /**
         * compareAndSet closes the owned resource at most once through this registration; an
         * already-aborted or detached registration reports true.
         */
        private boolean abort() {
            if (active.compareAndSet(true, false)) {
                try {
                    ownedAbort.close();
                } catch (Exception exception) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Detaches without closing the resource: afterwards neither cancel nor finish will close
         * it, so the caller must.
         */
        @Override
        public void close() {
            active.set(false);
            synchronized (owner) {
                owner.registrations.remove(this);
            }
        }
    }

    /**
     * Owns the staging array handed over by download and keeps its cancellation, so a later
     * cancel() or thread interrupt blocks further copies.
     */
    public static final class VerifiedBytes implements AutoCloseable {
        private final ReleaseManifestVerifier verifier;
        private final Cancellation cancellation;
        public final ReleaseManifestVerifier.VerifiedManifest manifest;
        public final long verifiedBytes;
        public final String sha256;
        private byte[] bytes;

        private VerifiedBytes(
                ReleaseManifestVerifier verifier,
                Cancellation cancellation,
                ReleaseArtifactVerifier.VerifiedArtifact artifact,
                byte[] ownedBytes
        ) {
            this.verifier = verifier;
            this.cancellation = cancellation;
            this.manifest = artifact.manifest;
            this.verifiedBytes = artifact.verifiedBytes;
            this.sha256 = artifact.sha256;
            this.bytes = ownedBytes;
        }

        /**
         * Checks open state, cancellation and manifest currency both before and after cloning; if
         * the later checks throw, the fresh copy is zeroed before the exception leaves. Being
         * synchronized, it cannot interleave with close.
         */
        public synchronized byte[] copyVerifiedBytes() throws IOException {
            requireOpen();
            verifier.requireCurrent(manifest);
            requireOpen();
            byte[] result = bytes.clone();
            boolean returned = false;
            try {
                requireOpen();
                verifier.requireCurrent(manifest);
                requireOpen();
                returned = true;
                return result;
            } finally {
                if (!returned) {
                    Arrays.fill(result, (byte) 0);
                }
            }
        }

        private void requireOpen() throws IOException {
            cancellation.check();
            if (bytes == null) {
                throw unavailable();
            }
        }

        /**
         * Zeroes then drops the array; repeated calls do nothing and later copies fail with
         * UNAVAILABLE.
         */
        @Override
        public synchronized void close() {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
                bytes = null;
            }
        }
    }

    /**
     * Deadline tracker reading the outer clock and limits; start is taken at construction, so the
     * budget spans the whole download, including opening the response and header checks.
     */
    private final class Operation {
        private final Cancellation cancellation;
        private final long start;

        private Operation(Cancellation cancellation) throws IOException {
            this.cancellation = cancellation;
            this.start = now();
        }

        /**
         * A throwing clock is reported as UNAVAILABLE instead of escaping as an unchecked
         * exception.
         */
        private long now() throws IOException {
            try {
                return monotonicNanos.getAsLong();
            } catch (RuntimeException exception) {
                throw unavailable();
            }
        }

        private void check() throws IOException {
            cancellation.check();
            long elapsed = now() - start;
            // A negative difference is rejected as well. The product is computed in long because
            // the 300,000 ms maximum gives 300,000,000,000 ns, beyond int range.
            if (elapsed < 0
                    || elapsed >= (long) limits.maxDurationMillis * 1_000_000L) {
                throw unavailable();
            }
            cancellation.check();
        }
    }

    private static final class OwnedResponse implements AutoCloseable {
        private final Response response;
        private final AtomicBoolean closed = new AtomicBoolean();

        private OwnedResponse(Response response) {
            this.response = response;
        }

        @Override
        public void close() throws IOException {
            // compareAndSet makes close idempotent when download and Cancellation both close the
            // same response.
            if (closed.compareAndSet(false, true)) {
                response.close();
            }
        }
    }

    /**
     * Passes body bytes through to ReleaseArtifactVerifier while copying each chunk into staging
     * at the running offset copied, checking the deadline and cancellation around every source
     * read.
     */
    private static final class StagingStream extends InputStream {
        private final InputStream source;
        private final byte[] staging;
        private final Operation operation;
        private int copied;

        private StagingStream(InputStream source, byte[] staging, Operation operation) {
            this.source = source;
            this.staging = staging;
            this.operation = operation;
        }

        /**
         * Single-byte reads are refused; ReleaseArtifactVerifier only uses the bulk read.
         */
        @Override
        public int read() throws IOException {
            throw unavailable();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            operation.check();
            int read = source.read(buffer, offset, length);
            operation.check();
            if (read == -1) {
                return -1;
            }
            // A chunk that would run past staging.length fails here. Example: with a 10-byte
            // artifact and 10 bytes copied, the verifier's one-byte probe returning data finds
            // staging.length - copied == 0 and throws INVALID_ARTIFACT.
            if (read <= 0 || read > length || read > staging.length - copied) {
                throw invalid();
            }
            System.arraycopy(buffer, offset, staging, copied, read);
            copied += read;
            return read;
        }
    }

    private static final int MAX_HEADERS = 64;
    private static final int MAX_HEADER_BYTES = 16 * 1024;
}
