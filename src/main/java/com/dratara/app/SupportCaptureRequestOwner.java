/*
 * Holds at most one capture Request for the thread that created the owner, and checks it against
 * SessionStore's current owner start at each step. prepare reserves a code and stores the Request
 * as pending; consume removes it when a result with the same code arrives, and marks it approved
 * only if the result was OK and the start is still current. pendingCurrent applies before consume
 * and current after it, and enableUnattended commits an unattended start for an approved Request.
 * retire stops all further work, and every method but toString checks the thread directly or
 * through current.
 */
package com.dratara.app;

import android.content.Context;

import java.util.Objects;

/**
 * Owns at most one pending support-capture request.
 *
 * This object has no expiry of its own; it stops accepting work only when
 * {@link #retire()} is called.
 */
final class SupportCaptureRequestOwner {
    private final Context context;
    private final RequestCodes codes;
    private final Thread ownerThread = Thread.currentThread();
    private Request pending;
    private boolean retired;

    /**
     * Hands out first, first+1, up to last, one code each, then throws; it is synchronized so one
     * range can be shared. For example, a range of 1000 to 1000 yields 1000 once, and the next
     * call throws.
     */
    static final class RequestCodes {
        private int next;
        private final int last;

        RequestCodes(int first, int last) {
            // Keeps codes within 1000 to 65535.
            if (first < 1000 || last > 65535 || first > last) {
                throw new IllegalArgumentException("Invalid owned capture code range");
            }
            next = first;
            this.last = last;
        }

        synchronized int reserve() {
            if (next > last) {
                throw new IllegalStateException("Capture request code capacity exhausted");
            }
            return next++;
        }

        @Override
        public String toString() {
            return "CaptureRequestCodes[redacted]";
        }
    }

    /**
     * Compared by identity in the broker; consumedApproved is set only by consume and separates
     * the pending and approved stages.
     */
    static final class Request {
        private final SupportCaptureRequestOwner owner;
        private final SessionStore.OwnerStart start;
        private final int code;
        private final String deviceId;
        private final boolean playbackAudio;
        private boolean consumedApproved;

        private Request(SupportCaptureRequestOwner owner,
                        SessionStore.OwnerStart start,
                        int code,
                        String deviceId,
                        boolean playbackAudio) {
            this.owner = owner;
            this.start = start;
            this.code = code;
            this.deviceId = deviceId;
            this.playbackAudio = playbackAudio;
        }

        int code() { return code; }
        String deviceId() { return deviceId; }
        boolean playbackAudio() { return playbackAudio; }

        @Override
        public String toString() {
            return "OwnedCaptureRequest[redacted]";
        }
    }

    SupportCaptureRequestOwner(Context context, RequestCodes codes) {
        this.context = Objects.requireNonNull(context);
        this.codes = Objects.requireNonNull(codes);
    }

    /**
     * A retired owner returns null before the device check, while a live owner throws unless the
     * device id is exactly nine digits. A new request silently replaces any earlier pending one.
     */
    Request prepare(SessionStore.OwnerStart start,
                    String deviceId,
                    boolean playbackAudio) {
        requireOwnerThread();
        if (retired) return null;
        if (deviceId == null || !deviceId.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Invalid original device identity");
        }
        if (!SessionStore.isCurrentOwnerStart(context, start) || retired) {
            return null;
        }

        // The code is used up even when the recheck below returns null.
        int code = codes.reserve();
        if (!SessionStore.isCurrentOwnerStart(context, start) || retired) return null;
        Request request = new Request(this, start, code, deviceId, playbackAudio);
        pending = request;
        return request;
    }

    /**
     * A wrong code leaves the pending request in place. A matching code always clears it, even
     * when the result is a denial or the start is stale.
     */
    Request consume(int requestCode, boolean resultIsOk) {
        requireOwnerThread();
        if (retired) return null;
        Request request = pending;
        if (request == null || request.code != requestCode) return null;
        pending = null;
        if (!resultIsOk || !SessionStore.isCurrentOwnerStart(context, request.start) || retired) {
            return null;
        }
        request.consumedApproved = true;
        return request;
    }

    /**
     * pendingCurrent and current are mutually exclusive for one request, because they need
     * opposite values of consumedApproved.
     */
    boolean pendingCurrent(Request request) {
        requireOwnerThread();
        return !retired
                && request != null
                && pending == request
                && request.owner == this
                && !request.consumedApproved
                && SessionStore.isCurrentOwnerStart(context, request.start)
                && !retired;
    }

    boolean acknowledgedStartCurrent(SessionStore.OwnerStart start) {
        requireOwnerThread();
        return !retired
                && SessionStore.isCurrentOwnerStart(context, start)
                && !retired;
    }

    boolean current(Request request) {
        requireOwnerThread();
        return !retired
                && request != null
                && request.owner == this
                && request.consumedApproved
                && SessionStore.isCurrentOwnerStart(context, request.start)
                && !retired;
    }

    /**
     * Checks current before the commit and again after it, so a retire or a start change during
     * the commit makes the result false.
     */
    boolean enableUnattended(Request request) {
        return current(request)
                && SessionStore.commitUnattendedStart(context, request.start)
                && current(request);
    }

    /**
     * current does not read pending, so an already approved request stays current after this.
     */
    void discardPending() {
        requireOwnerThread();
        pending = null;
    }

    void retire() {
        requireOwnerThread();
        retired = true;
        pending = null;
    }

    private void requireOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException(
                    "Capture requests require their original UI owner thread");
        }
    }

    @Override
    public String toString() {
        return "SupportCaptureRequestOwner[redacted]";
    }
}
