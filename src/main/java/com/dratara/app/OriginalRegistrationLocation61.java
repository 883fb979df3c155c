/*
 * Asks the portal where a legacy-assigned host was originally registered, and lets the user
 * confirm restoring that location when the portal reports a different device id. read runs off the
 * main thread. It checks the journal record and key observation, captures the current device
 * location, POSTs a small JSON request under a 15-second budget, and validates a size-capped,
 * strict UTF-8 reply into a Result. restore must then run once, on the main thread, from the
 * dialog's visible positive button within 120 seconds of the request start; requireLocation is
 * only accepted after that attempt.
 */
package com.dratara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class OriginalRegistrationLocation61 {
    private static final Set<String> FIELDS = Set.of(
            "protocol","requestId","actorAccountId","displayedDeviceId","resolvedDeviceId",
            "authorizationVersion","tenantId","tenantType","identityPresent","headPresent",
            "disposition","authority");
    private OriginalRegistrationLocation61() {}

    static Result read(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
            PortalClient.AccountSession session, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw, String displayedDeviceId, String credential,
            GuestHostCredentialStore.OriginalKeyObservation61 key, Context application,
            BooleanSupplier currentUi) throws Exception {
        // Blocking network I/O means this must not run on the main looper, and only an unbound
        // legacy assignment (empty device id) may be resolved.
        if (Looper.myLooper() == Looper.getMainLooper() || auth == null || key == null
                || raw.classification() != HostAssignmentJournal59.Classification.ASSIGNED_LEGACY
                || !raw.deviceId().isEmpty()) throw held();
        store.requireColdOriginal(raw, displayedDeviceId, session.email());
        key.requireUnchanged();
        SessionStore.DeviceLocation61 location =
                SessionStore.captureOriginalLocation61(application, displayedDeviceId);
        // A fresh random id that the reply must echo, tying the response to this request.
        String requestId = UUID.randomUUID().toString();
        String normalizedCredential = HostRegisteredAgentProtocol61.canonicalBytes(credential, 32);
        String base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
        HttpURLConnection connection = null;
        // One start time drives both the 15-second network budget and the 120-second confirmation
        // window in Result.restore.
        long started = System.nanoTime();
        Throwable original = null;
        try {
            require(currentUi);
            connection = (HttpURLConnection) new URL(base + "/api/v1/devices/original-registration61/resolve")
                    .openConnection();
            connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000);
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + session.token());
            connection.setRequestProperty("X-Front-Support-Original-Host-Credential",
                    normalizedCredential);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Cookie", "");
            byte[] body = new JSONObject(Map.of("protocol","1","requestId",requestId,
                    "displayedDeviceId",displayedDeviceId)).toString().getBytes(StandardCharsets.UTF_8);
            // The body bytes are zeroed after sending, whether or not the write succeeded.
            try { connection.setFixedLengthStreamingMode(body.length); budget(connection, started, currentUi);
                try (OutputStream out = connection.getOutputStream()) {
                    budget(connection, started, currentUi); out.write(body);
                }
            } finally { Arrays.fill(body, (byte)0); }
            budget(connection, started, currentUi); int status = connection.getResponseCode();
            if (status != 200) throw new HostSignInFailure60.Failure(
                    HostSignInFailure60.Code.HTTP_DENIED, status);
            String type = connection.getContentType();
            // An unknown length reports -1 and passes here, so the read loop enforces the same 32
            // KiB cap; the lowercased type must be exactly application/json, optionally with
            // charset=utf-8.
            if (connection.getContentLengthLong() > 32L * 1024L || type == null
                    || !type.toLowerCase(Locale.ROOT).matches(
                            "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) throw held();
            byte[] serialized;
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                for (;;) {
                    // budget runs before and after each read, so a slow server is cut off at 15
                    // seconds and a UI that stops being current aborts mid-transfer.
                    budget(connection, started, currentUi); int n = in.read(buffer);
                    budget(connection, started, currentUi); if (n == -1) break;
                    // Written as size > 32768 - n to avoid overflow: with 31000 bytes held and n =
                    // 2048, 31000 > 30720, so the read is refused before the total reaches 33048.
                    if (n < 0 || out.size() > 32_768 - n) throw held();
                    out.write(buffer, 0, n);
                }
                serialized = out.toByteArray();
            }
            Map<String,Object> fields;
            try {
                // The decoder reports malformed or unmappable input instead of replacing it, so
                // invalid UTF-8 fails rather than being parsed.
                fields = HostRegisteredAgentProtocol61.parse(StandardCharsets.UTF_8
                        .newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(serialized)).toString());
            } finally { Arrays.fill(serialized, (byte)0); }
            parse(fields, requestId, displayedDeviceId);
            // Rechecking after the round trip discards the reply if the record, location or key
            // changed meanwhile.
            store.requireColdOriginal(raw, displayedDeviceId, session.email());
            location.requireUnchanged(); key.requireUnchanged(); budget(connection, started, currentUi);
            if (fields == null) throw held();
            return new Result(auth, portal, session, store, raw, key, location, fields, started);
        } catch (Throwable t) { original = t; throw t; } finally {
            if (connection != null) try { connection.disconnect(); }
            catch (RuntimeException | Error e) { if (original != null && e != original) e.addSuppressed(original); throw e; }
        }
    }

    static void parse(Map<String,Object> fields, String requestId, String displayedDeviceId)
            throws Exception { OriginalRegistrationLocationProtocol61.parse(fields, requestId, displayedDeviceId); }

    /**
     * Pairs the validated reply with the exact objects read was given; fields is an immutable
     * copy.
     */
    static final class Result {
        private final HostAssignmentProcessOwner.AuthTicket59 auth;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59 store;
        private final HostAssignmentJournal59.RawRecord raw;
        private final GuestHostCredentialStore.OriginalKeyObservation61 key;
        private final SessionStore.DeviceLocation61 location;
        private final Map<String,Object> fields;
        private final long observedStarted;
        /**
         * Set by restore before delegating, so restore cannot be retried on this Result and
         * requireLocation is refused until an attempt was made.
         */
        private boolean confirmationAttempted;
        private Result(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                PortalClient.AccountSession session, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalKeyObservation61 key,
                SessionStore.DeviceLocation61 location, Map<String,Object> fields, long observedStarted) {
            this.auth=auth; this.portal=portal; this.session=session; this.store=store;
            this.raw=raw; this.key=key; this.location=location; this.fields=Map.copyOf(fields);
            this.observedStarted=observedStarted;
        }
        boolean needsConfirmation() { return "CONFIRM_ORIGINAL_DEVICE_ID".equals(fields.get("disposition")); }
        String resolved() { return (String)fields.get("resolvedDeviceId"); }
        /**
         * A personal tenant with neither identity nor head and no confirmation pending; the
         * existing-bind case below needs identityPresent true and ignores headPresent.
         */
        boolean firstCompanyBindCandidate61() {
            return !needsConfirmation() && "PERSONAL".equals(fields.get("tenantType"))
                    && Boolean.FALSE.equals(fields.get("identityPresent"))
                    && Boolean.FALSE.equals(fields.get("headPresent"));
        }
        boolean existingCompanyBindCandidate61() {
            return !needsConfirmation() && "PERSONAL".equals(fields.get("tenantType"))
                    && Boolean.TRUE.equals(fields.get("identityPresent"));
        }
        String actorForFirstBind61() { return (String)fields.get("actorAccountId"); }
        /**
         * Compares by reference, so an equal but distinct object for any input does not match.
         */
        boolean belongsTo(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                PortalClient.AccountSession session, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalKeyObservation61 key) {
            return this.auth==auth && this.portal==portal && this.session==session && this.store==store
                    && this.raw==raw && this.key==key;
        }
        /**
         * Only the same DeviceLocation61 instance captured by read is accepted, and the journal
         * check uses the displayed id echoed in the reply.
         */
        void requireLocation(SessionStore.DeviceLocation61 reserved) throws Exception {
            if (reserved != location || !needsConfirmation() || !confirmationAttempted
                    || raw.classification() != HostAssignmentJournal59.Classification.ASSIGNED_LEGACY
                    || !raw.deviceId().isEmpty()) throw held();
            location.requireUnchanged(); store.requireColdOriginal(raw,(String)fields.get("displayedDeviceId"),session.email());
        }
        /**
         * Ties restoration to a click on the dialog's own visible positive button; elapsed 119 s
         * passes, while 120 s or a negative clock difference is refused.
         */
        SessionStore.RestoredLocation61 restore(AlertDialog dialog, Button confirm, BooleanSupplier currentUi)
                throws Exception {
            if (Looper.myLooper() != Looper.getMainLooper() || !needsConfirmation() || confirmationAttempted
                    || dialog == null || confirm == null || !dialog.isShowing()
                    || dialog.getButton(DialogInterface.BUTTON_POSITIVE) != confirm
                    || !confirm.isAttachedToWindow() || !confirm.isShown()) throw held();
            long elapsed = System.nanoTime() - observedStarted;
            if (elapsed < 0L || elapsed >= TimeUnit.SECONDS.toNanos(120)) throw held();
            require(currentUi); confirmationAttempted = true;
            return SessionStore.restoreOriginalLocation61(location, this, currentUi);
        }
        /**
         * Returns fixed text, so logging a Result shows no field or session values.
         */
        @Override public String toString() { return "OriginalRegistrationLocation61[metadata-only,redacted]"; }
    }
    /**
     * A null supplier counts as a UI that is no longer current.
     */
    private static void require(BooleanSupplier current) throws IOException {
        if (current == null || !current.getAsBoolean()) throw held();
    }
    /**
     * Refuses once 15 seconds have passed and otherwise sets the read timeout to the time left,
     * between 1 and 8000 ms: at 10 s elapsed it becomes 5000 ms, and at 14.9995 s it rounds to 0
     * and is raised to 1.
     */
    private static void budget(HttpURLConnection connection, long started, BooleanSupplier current) throws IOException {
        require(current); long elapsed=System.nanoTime()-started;
        if(elapsed<0L||elapsed>=TimeUnit.SECONDS.toNanos(15)) throw held();
        connection.setReadTimeout((int) Math.max(1L, Math.min(8_000L,
                TimeUnit.NANOSECONDS.toMillis(TimeUnit.SECONDS.toNanos(15)-elapsed))));
    }
    private static IOException held() {
        return new IOException("Original registration location/restoration is held; saved data retained");
    }
}
