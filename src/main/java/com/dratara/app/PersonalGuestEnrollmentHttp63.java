/*
 * Sends one HTTPS POST of a prepared guest-host enrollment body to the participant's base URL,
 * reads a size-capped reply and checks it against the original request data. It returns a
 * Committed20163 handle only when every transport step and every check succeeded. A boolean flag
 * marks each transport step as it is reached, and normalTransportFacts63 requires all of them.
 * require() runs between steps and fails if the owner or proof no longer holds, the thread differs
 * from the constructing thread, the thread is interrupted, or a failure is already retained.
 * Failures are kept, not thrown at once, and throwSelected rethrows the first one after cleanup.
 */
package com.dratara.app;

import com.dratara.p2p.MiniJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

final class PersonalGuestEnrollmentHttp63 {
    private final HostAssignmentProcessOwner.PersonalGuestSetup63 owner;
    private final PersonalGuestSetupStore63.PreparedProof63 originalProof;
    /**
     * Captured at construction, so require() rejects any call from another thread; the instance
     * must be built and run on the same thread.
     */
    private final Thread worker;
    private PortalClient originalPortal;
    private PortalClient participant;

    private HttpsURLConnection connection;
    private OutputStream output;
    private InputStream input;
    private byte[] requestBody;
    private byte[] responseBody;
    private int status;
    private Committed20163 committed;

    /**
     * Each flag is set just before a transport call (Entered) or just after it succeeds (Returned,
     * Closed), so a failure shows exactly which step completed.
     */
    private boolean entered;
    private boolean connectionEntered;
    private boolean connectionReturned;
    private boolean outputEntered;
    private boolean outputClosed;
    private boolean responseEntered;
    private boolean headersReturned;
    private boolean inputEntered;
    private boolean inputReturned;
    private boolean eof;
    private boolean inputClosed;
    private boolean disconnectReturned;
    private boolean transportReturned;
    private boolean bodyReturned;
    private boolean validated;
    private boolean transportPhaseEnded;
    /**
     * transportFailure holds the first failure from the transport phase or cleanup, first holds
     * the first failure of any kind, and firstError holds the first Error.
     */
    private Throwable transportFailure;
    private Throwable first;
    private Error firstError;

    PersonalGuestEnrollmentHttp63(HostAssignmentProcessOwner.PersonalGuestSetup63 owner,
                                  PersonalGuestSetupStore63.PreparedProof63 originalProof) {
        this.owner = Objects.requireNonNull(owner);
        this.originalProof = Objects.requireNonNull(originalProof);
        worker = Thread.currentThread();
    }

    Committed20163 runOriginal63() throws Exception {
        require();
        // entered is never reset, so an instance serves a single call; a second call always
        // throws.
        if (entered) throw held();
        entered = true;
        Map<String, Object> reply = null;
        try {
            originalProof.requireOriginal63(owner);
            originalPortal = new PortalClient();
            require();
            participant = originalPortal.forParticipant();
            require();
            String base = PortalClient.validateBaseUrl(participant.originalAssignmentBaseUrl59());
            URI origin = URI.create(base);
            // Rejects a base that is not https, has no host, or carries user info, a query or a
            // fragment, and also rejects when no account service is configured.
            if (!PortalClient.isAccountServiceConfigured() || !"https".equals(origin.getScheme())
                    || origin.getHost() == null || origin.getRawUserInfo() != null
                    || origin.getRawQuery() != null || origin.getRawFragment() != null) {
                throw held();
            }
            PersonalGuestEnrollmentWire63.RequestData63 data = originalProof.request63(owner);
            long now = System.currentTimeMillis();
            // The request timestamp must be between 0 and 120,000 ms old; a timestamp later than
            // now also fails, e.g. timestamp = now + 1 gives now < timestamp.
            if (now < data.timestamp63() || now - data.timestamp63() > 120_000L)
                throw held();
            requestBody = MiniJson.stringify(originalProof.body63(owner))
                    .getBytes(StandardCharsets.UTF_8);
            // The body is capped at 4096 bytes, and the same length is then declared for
            // fixed-length streaming.
            if (requestBody.length > 4096)
                throw held();
            require();
            connectionEntered = true;
            connection =
                    (HttpsURLConnection) new URL(base + "/api/v1/signaling/guest-hosts/enroll").openConnection();
            connectionReturned = true;
            // Redirects are not followed, so a 3xx reply reaches the status check and fails it.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Cookie", "");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(requestBody.length);
            require();
            outputEntered = true;
            output = connection.getOutputStream();
            output.write(requestBody);
            output.close();
            outputClosed = true;
            require();
            responseEntered = true;
            status = connection.getResponseCode();
            headersReturned = true;
            inputEntered = true;
            // A non-201 status reads the error stream, which can be null; that case throws here,
            // and any error body is drained and then rejected by the status check.
            input = status == 201 ? connection.getInputStream() : connection.getErrorStream();
            inputReturned = true;
            if (input == null) throw held();
            String contentType = connection.getContentType();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (true) {
                require();
                int count = input.read(buffer);
                if (count < 0) break;
                // Written as size > limit - count so the sum cannot overflow; with 15,000 bytes
                // held and count 2048, 15,000 > 14,336 and the read stops, keeping the total at
                // 16,384 bytes or less.
                if (out.size() > 16_384 - count) throw held();
                out.write(buffer, 0, count);
                require();
            }
            eof = true;
            responseBody = out.toByteArray();
            input.close();
            inputClosed = true;
            connection.disconnect();
            disconnectReturned = true;
            // Sets transportPhaseEnded only after the transport facts are recorded, so any later
            // failure goes to retain() and not retainTransport().
            transportReturned = normalTransportFacts63();
            transportPhaseEnded = true;
            require();
            // Accepts only application/json, optionally with charset=utf-8, in any case and with
            // spaces around ; and =.
            if (status != 201 || contentType == null
                    || !contentType.toLowerCase(Locale.ROOT)
                    .matches("application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) {
                throw held();
            }
            // The decoder is set to REPORT, so invalid UTF-8 throws instead of being replaced with
            // substitute characters.
            reply = AndroidManualPreauthWire63.map(MiniJson.parse(
                            StandardCharsets.UTF_8.newDecoder()
                                    .onMalformedInput(CodingErrorAction.REPORT)
                                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                                    .decode(ByteBuffer.wrap(responseBody)).toString(),
                            16_384));
            // The reply must repeat the device id, token and key hash from the request data.
            PersonalGuestEnrollmentWire63.requireSameOriginalResponse63(reply, data);
            require();
            validated = true;
        } catch (Throwable raw) {
            if (!transportPhaseEnded) {
                retainTransport(raw);
            } else {
                retain(raw);
            }
        } finally {
            // Cleanup closes whatever is still open; a cleanup failure counts as a transport
            // failure.
            if (output != null && !outputClosed) {
                try {
                    output.close();
                    outputClosed = true;
                } catch (Throwable cleanup) {
                    retainTransport(cleanup);
                }
            }
            if (input != null && !inputClosed) {
                try {
                    input.close();
                    inputClosed = true;
                } catch (Throwable cleanup) {
                    retainTransport(cleanup);
                }
            }
            if (connection != null && !disconnectReturned) {
                try {
                    connection.disconnect();
                    disconnectReturned = true;
                } catch (Throwable cleanup) {
                    retainTransport(cleanup);
                }
            }
            // Recomputed after cleanup, so a failure retained during cleanup turns
            // transportReturned false.
            transportReturned = normalTransportFacts63();
        }
        // A retained failure is thrown before any success check.
        throwSelected();
        require();
        if (reply == null || !validated || !transportReturned || status != 201) throw held();
        // committed is set before bodyReturned, and Committed20163.requireOriginal63 checks both.
        committed = new Committed20163(this);
        bodyReturned = true;
        return committed;
    }

    /**
     * True only when no transport failure or Error is retained and every step from opening the
     * connection to disconnecting completed with a response body.
     */
    private boolean normalTransportFacts63() {
        return transportFailure == null && firstError == null
                && connectionEntered && connectionReturned && connection != null
                && outputEntered && output != null && outputClosed
                && responseEntered && headersReturned && inputEntered && inputReturned
                && input != null && eof && inputClosed && disconnectReturned
                && responseBody != null;
    }

    boolean originalTransportReturned63() {
        return entered && transportReturned && normalTransportFacts63();
    }

    private void require() throws Exception {
        owner.requireWorker63();
        originalProof.requireOriginal63(owner);
        if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted() || first != null)
            throw held();
    }

    /**
     * Only the first throwable and the first Error are kept; later ones are dropped.
     */
    private void retain(Throwable raw) {
        if (first == null) first = raw;
        if (raw instanceof Error error && firstError == null) firstError = error;
    }

    private void retainTransport(Throwable raw) {
        if (transportFailure == null) transportFailure = raw;
        retain(raw);
    }

    /**
     * An Error wins even if an Exception was retained first. An InterruptedException restores the
     * interrupt flag before it is rethrown. A throwable that is neither Error nor Exception is
     * replaced by held().
     */
    private void throwSelected() throws Exception {
        if (firstError != null) throw firstError;
        if (first instanceof InterruptedException) Thread.currentThread().interrupt();
        if (first instanceof Exception exception) throw exception;
        if (first != null) throw held();
    }

    private static IOException held() {
        return new IOException(
                "Original personal Host enrollment remains held; no retry, reset or remote permission occurred");
    }

    /**
     * The constructor is private, so only runOriginal63 creates the handle after a fully validated
     * exchange.
     */
    static final class Committed20163 {
        private final PersonalGuestEnrollmentHttp63 original;

        private Committed20163(PersonalGuestEnrollmentHttp63 original) {
            this.original = original;
        }

        /**
         * Re-checks on every call: require(), the same owner and proof instances by identity, this
         * handle as the committed one, status 201, and no retained failure.
         */
        void requireOriginal63(HostAssignmentProcessOwner.PersonalGuestSetup63 owner,
                               PersonalGuestSetupStore63.PreparedProof63 proof)
                throws Exception {
            original.require();
            if (original.owner != owner || original.originalProof != proof
                    || original.committed != this || !original.bodyReturned
                    || !original.validated || !original.originalTransportReturned63()
                    || original.status != 201 || original.first != null || original.firstError != null)
                throw held();
        }

        @Override
        public String toString() {
            // Fixed text, so printing the handle shows none of its fields.
            return "OriginalPersonalGuest20163[REDACTED_NOT_CAPTURE_OR_GUEST_HEAD_PERMISSION]";
        }
    }
}
