/*
 * Sends heartbeats tagged with an event name on a single background thread to report this host's
 * presence. Start, host-state and controller-count changes, and network callbacks all go through
 * queueEvent, which merges bursts so that only the newest pending event is delivered. Failed
 * deliveries retry with delays from PresenceSchedule until it returns -1. scheduleLock guards the
 * lifecycle flags, the event sequence and the pending task, while network calls run outside it.
 * Closing stops further events and queues one final heartbeat.
 */
package com.dratara.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class HostPresenceClient implements AutoCloseable {
    private static final String TAG = "FrontsPresence";
    private final Context context;
    private final PortalClient portal = new PortalClient();
    /**
     * Single thread, so deliveries, retries and the final heartbeat run one at a time, never
     * concurrently.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Guards closed, started, eventSequence and scheduledDelivery; heartbeat calls run outside it
     * so a slow request never blocks queueEvent or close.
     */
    private final Object scheduleLock = new Object();
    /**
     * Set when no active network remains, or at start while offline, and consumed by onAvailable,
     * so the first connection afterwards reports network_restored rather than an address change.
     */
    private final AtomicBoolean networkWasUnavailable = new AtomicBoolean(false);
    private final AtomicReference<String> endpointFingerprint = new AtomicReference<>("");
    private boolean closed;
    private boolean started;
    /**
     * Volatile because callers write it on their own threads while the executor thread reads it
     * when sending.
     */
    private volatile int connectedControllers;
    /**
     * Bumped by every queued event and by close; a delivery or retry holding an older value drops
     * itself.
     */
    private long eventSequence;
    private ScheduledFuture<?> scheduledDelivery;

    HostPresenceClient(Context context) {
        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // getAndSet clears the flag, so only the first availability after a loss counts as
                // a restore.
                boolean restored = networkWasUnavailable.getAndSet(false);
                // Refreshed even when restored is true, so the next callback compares against the
                // new network and does not report the same change twice.
                boolean addressChanged = refreshEndpointFingerprint();
                if (restored) {
                    queueEvent("network_restored");
                } else if (addressChanged) {
                    queueEvent("network_address_change");
                }
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                if (refreshEndpointFingerprint()) queueEvent("network_address_change");
            }

            @Override
            public void onLost(Network network) {
                // With the R+ request this fires per network, so losing one network while another
                // stays active is only a possible address change; when none remains nothing is
                // sent until onAvailable.
                boolean addressChanged = refreshEndpointFingerprint();
                if (!hasActiveNetwork()) {
                    networkWasUnavailable.set(true);
                } else if (addressChanged) {
                    queueEvent("network_address_change");
                }
            }
        };
    }

    void start() {
        synchronized (scheduleLock) {
            // Repeat calls and calls after close do nothing, and two concurrent starts register
            // the callback once.
            if (started || closed) return;
            started = true;
        }
        // Baseline fingerprint and offline flag are set before registration, so callbacks that
        // fire at once compare against the startup state instead of reporting a false change.
        endpointFingerprint.set(NetworkAddress.fingerprint(currentEndpoints()));
        networkWasUnavailable.set(!hasActiveNetwork());
        registerNetworkCallback();
        queueEvent("service_start");
    }

    void hostStateChanged(int controllerCount) {
        // Negative counts are stored as 0, e.g. -1 becomes 0; deliver reads the field at send
        // time, so the latest count is sent.
        connectedControllers = Math.max(0, controllerCount);
        queueEvent("host_state_change");
    }

    void controllerCountChanged(int controllerCount) {
        connectedControllers = Math.max(0, controllerCount);
        queueEvent("controller_count_change");
    }

    private void queueEvent(String event) {
        synchronized (scheduleLock) {
            if (closed) return;
            // Example: events queued back to back get sequences 5, 6 and 7; tasks 5 and 6 are
            // cancelled or, if they start later, see eventSequence 7 and return, so only event 7
            // is sent.
            long sequence = ++eventSequence;
            // cancel(false) leaves a delivery that is already sending to finish; the new task runs
            // after it on the single thread.
            if (scheduledDelivery != null && !scheduledDelivery.isDone()) scheduledDelivery.cancel(false);
            scheduledDelivery = executor.schedule(() -> deliver(sequence, event, 0), 0, TimeUnit.MILLISECONDS);
        }
    }

    private void deliver(long sequence, String event, int failedDeliveryAttempts) {
        synchronized (scheduleLock) {
            // Cleared first so later queueEvent or close calls don't cancel a task that is already
            // running.
            scheduledDelivery = null;
            if (closed || sequence != eventSequence) return;
        }
        // Without a device token nothing is sent and no retry is scheduled.
        String token = HostAccountStore.deviceToken(context);
        if (token == null) return;
        try {
            portal.heartbeat(
                    token,
                    SessionStore.getOrCreateCode(context),
                    HostAccountStore.alias(context),
                    versionName(context),
                    SessionStore.isActive(context),
                    connectedControllers,
                    currentEndpoints(),
                    event);
        } catch (HostDeviceIdentity.Unavailable unavailableIdentity) {
            // This event ends without a retry; the next queued event tries again.
            Log.w(TAG, "Host metadata paused: device ID unavailable");
        } catch (PortalClient.PortalException rejected) {
            Log.w(TAG, "Host metadata was rejected; enrollment retained: " + rejected.getMessage());
            // Both rejections and other failures retry with the count of failed attempts, e.g. 1
            // after the first failure.
            scheduleRetry(sequence, event, failedDeliveryAttempts + 1);
        } catch (Exception temporary) {
            Log.d(TAG, "Host metadata temporarily unavailable: " + temporary.getMessage());
            scheduleRetry(sequence, event, failedDeliveryAttempts + 1);
        }
    }

    private void scheduleRetry(long sequence, String event, int failedDeliveryAttempts) {
        long delay = PresenceSchedule.nextDelay(false, failedDeliveryAttempts,
                ThreadLocalRandom.current().nextLong());
        // -1 means the retry budget is exhausted
        if (delay == -1L) {
            Log.d(TAG, "Host metadata event stopped after bounded retries: " + event);
            return;
        }
        synchronized (scheduleLock) {
            // Checked again because close or a newer event may have come while the heartbeat was
            // in flight; the retry keeps the old sequence, so any newer event voids it.
            if (closed || sequence != eventSequence) return;
            scheduledDelivery = executor.schedule(() -> deliver(sequence, event, failedDeliveryAttempts),
                    delay, TimeUnit.MILLISECONDS);
        }
    }

    private List<NetworkAddress.DirectEndpoint> currentEndpoints() {
        return NetworkAddress.directEndpointCandidates(context);
    }

    private boolean refreshEndpointFingerprint() {
        String next = NetworkAddress.fingerprint(currentEndpoints());
        // getAndSet swaps and returns the old value in one step, so two concurrent callbacks can't
        // both report the same change.
        return !next.equals(endpointFingerprint.getAndSet(next));
    }

    private boolean hasActiveNetwork() {
        try {
            return connectivityManager != null && connectivityManager.getActiveNetwork() != null;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    private void registerNetworkCallback() {
        if (connectivityManager == null) return;
        try {
            // From R on, a request with cleared capabilities matches every network, not only the
            // default, which is why onLost checks for another active network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                NetworkRequest request = new NetworkRequest.Builder().clearCapabilities().build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
            } else {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (RuntimeException unavailable) {
            // Presence continues without network events; start, count and state changes are still
            // reported.
            Log.d(TAG, "Network event check-ins are unavailable: " + unavailable.getMessage());
        }
    }

    @Override
    public void close() {
        synchronized (scheduleLock) {
            if (closed) return;
            // Bumping the sequence makes any delivery or retry that checks afterwards return.
            closed = true;
            eventSequence++;
            if (scheduledDelivery != null) {
                scheduledDelivery.cancel(false);
                scheduledDelivery = null;
            }
        }
        if (connectivityManager != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (RuntimeException ignored) { }
        }
        // Submitted before shutdown, which still runs queued tasks, so the final heartbeat follows
        // any running delivery; close doesn't wait for it.
        executor.execute(this::sendFinalState);
        executor.shutdown();
    }

    private void sendFinalState() {
        // One attempt with no retry and no closed check, since closed is already set when this
        // runs.
        String token = HostAccountStore.deviceToken(context);
        if (token == null) return;
        try {
            portal.heartbeat(token, SessionStore.getOrCreateCode(context),
                    HostAccountStore.alias(context), versionName(context),
                    SessionStore.isActive(context), connectedControllers,
                    currentEndpoints(), "host_state_change");
        } catch (Exception unavailable) {
            Log.d(TAG, "Final Host metadata event unavailable: " + unavailable.getMessage());
        }
    }

    static String versionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName or any lookup failure yields unknown.
            return packageInfo.versionName != null ? packageInfo.versionName : "unknown";
        } catch (Exception ignored) {
            return "unknown";
        }
    }
}
