package com.dratara.app;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

/**
 * Paces screen frames to what the controller takes in: at most MAX_UNACKED frames await the
 * controller's frame_ack, frames are at least MIN_INTERVAL apart, and the JPEG quality limit
 * falls while writes or acknowledgements are slow and climbs back while they are quick.
 */
final class ScreenSendPacing {
    /** A frame that waited longer than this in the writer queue is stale and dropped. */
    static final long MAX_QUEUED_AGE_NANOS = TimeUnit.MILLISECONDS.toNanos(250);
    static final int MAX_UNACKED = 2;
    static final long MIN_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Unanswered frames stop counting after this, so a lost ack does not stall the stream. */
    static final long ACK_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(1);
    static final long SLOW_NANOS = TimeUnit.MILLISECONDS.toNanos(150);
    static final long QUICK_NANOS = TimeUnit.MILLISECONDS.toNanos(40);
    static final int MAX_QUALITY = 82;
    static final int MIN_QUALITY = 50;

    /** Send times of the frames not yet acknowledged, oldest first. */
    private final ArrayDeque<Long> unacknowledged = new ArrayDeque<>();
    private boolean anySent;
    private long lastSent;
    private int quality = MAX_QUALITY;

    synchronized boolean canSend(long nowNanos) {
        if (!anySent) return true;
        if (nowNanos - lastSent < MIN_INTERVAL_NANOS) return false;
        return unacknowledged.size() < MAX_UNACKED || nowNanos - lastSent >= ACK_TIMEOUT_NANOS;
    }

    synchronized int qualityLimit() { return quality; }

    /** A frame_ack: the oldest frame arrived; a slow round trip lowers the quality. */
    synchronized void received(long nowNanos) {
        Long sentAt = unacknowledged.pollFirst();
        if (sentAt != null) adapt(nowNanos - sentAt);
    }

    synchronized void sent(long nowNanos) {
        // After an ack timeout the old frames no longer count.
        if (anySent && nowNanos - lastSent >= ACK_TIMEOUT_NANOS) unacknowledged.clear();
        anySent = true;
        lastSent = nowNanos;
        unacknowledged.addLast(nowNanos);
    }

    synchronized void writeCompleted(long durationNanos) {
        adapt(durationNanos);
    }

    private void adapt(long nanos) {
        if (nanos > SLOW_NANOS) quality = Math.max(MIN_QUALITY, quality - 8);
        else if (nanos >= 0 && nanos < QUICK_NANOS) quality = Math.min(MAX_QUALITY, quality + 2);
    }
}
