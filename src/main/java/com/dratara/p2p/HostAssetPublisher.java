/*
 * Decides when each nine-digit peer's asset inventory is collected and published, and turns raw
 * MAC addresses and hardware identifiers into small state/value maps. observe checks and updates a
 * per-peer State while holding the lock on states, then hands one collect-then-publish task to the
 * executor. That task, or the rejection handler, clears the in-flight flag and sets the next due
 * time. All times come from the supplied clock in nanoseconds.
 */
package com.dratara.p2p;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Schedules and coalesces asset inventory publication per device, and classifies hardware identifiers. */
public final class HostAssetPublisher {
    /**
     * Delays in nanoseconds to match the clock: 30 minutes after a success, 1 minute after a
     * failure or a dispatch.
     */
    private static final long NORMAL = TimeUnit.MINUTES.toNanos(30), RETRY = TimeUnit.MINUTES.toNanos(1);
    private static final class State { boolean requested, initialized, inFlight; long next; }
    public interface Collector { Map<String,Object> collect(boolean full) throws Exception; }
    public interface Transport { void publish(Map<String,Object> request) throws Exception; }
    private final Executor executor; private final LongSupplier clock;
    private final Map<String,State> states = new LinkedHashMap<>();
    public HostAssetPublisher(Executor executor, LongSupplier clock) { this.executor = executor; this.clock = clock; }
    /**
     * One daemon worker with a two-slot queue; AbortPolicy makes further submissions throw
     * RejectedExecutionException, which observe catches.
     */
    public HostAssetPublisher(String name) { this(new ThreadPoolExecutor(1,1,30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(2),r->{Thread t=new Thread(r,name);t.setDaemon(true);return t;},new ThreadPoolExecutor.AbortPolicy()),System::nanoTime); }

    public void observe(String peerId, boolean requested, Collector collector, Transport transport) {
        if (peerId == null || !peerId.matches("[0-9]{9}")) return;
        final State state;
        synchronized (states) {
            State existing = states.get(peerId);
            // At most 32 peers are tracked, and new peers beyond that limit are ignored.
            if (existing == null) { if (states.size() >= 32) return; existing = new State(); states.put(peerId, existing); }
            if (existing.inFlight) return;
            long now = clock.getAsLong(); boolean changed = existing.initialized && existing.requested != requested;
            // A changed requested flag publishes at once; otherwise an initialized peer waits for
            // next, e.g. a success at t=0 blocks calls until t=30 minutes.
            if (existing.initialized && !changed && now < existing.next) return;
            state = existing; state.initialized = true; state.requested = requested; state.inFlight = true; state.next = now + RETRY;
        }
        try { executor.execute(() -> {
            boolean complete = false;
            // Any exception from collect or publish leaves complete false, so the finally block
            // schedules the short retry.
            try { transport.publish(collector.collect(requested)); complete = true; } catch (Exception ignored) {
            } finally {
                synchronized (states) {
                    // A failed publication is retried after the short interval; a successful one after the normal interval.
                    state.inFlight = false; state.next = clock.getAsLong() + (complete ? NORMAL : RETRY);
                }
            }
        }); } catch (RejectedExecutionException overloaded) {
            // The task was not run, so release the in-flight flag.
            synchronized (states) { state.inFlight = false; } } }

    public static Map<String,Object> mac(String raw, String unavailable, String finiteKind) {
        String value = raw == null ? "" : raw.strip().replace('-',':').toUpperCase(Locale.ROOT); int first;
        // Rejects malformed text, the three listed addresses and any address whose first octet has
        // its low bit set, e.g. 01:00:5E:00:00:01.
        if (!value.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}") || Set.of("00:00:00:00:00:00","FF:FF:FF:FF:FF:FF","02:00:00:00:00:00").contains(value) || ((first=Integer.parseInt(value.substring(0,2),16))&1)!=0) return Map.of("state",unavailable,"value","","kind","NOT_AVAILABLE");
        // Bit 2 of the first octet picks the kind: 0x02 gives RANDOMIZED_OR_LOCAL, while 0x3C
        // gives finiteKind.
        return Map.of("state","AVAILABLE","value",value,"kind",(first&2)!=0?"RANDOMIZED_OR_LOCAL":finiteKind);
    }
    public static Map<String,Object> identifier(String raw, String unavailable) {
        String value = raw == null ? "" : raw.strip(), key = value.toLowerCase(Locale.ROOT);
        boolean placeholder = Set.of("unknown","default string","to be filled by o.e.m.","to be filled by o.e.m","none","n/a","not available","not applicable","not specified","system serial number").contains(key),
                zeroOnly = !value.isEmpty() && value.codePoints().allMatch(p -> p == '0' || p == '-' || p == ':' || p == ' ');
        if (value.length() > 128 || value.isEmpty() || placeholder || zeroOnly || value.codePoints().anyMatch(Character::isISOControl)) return Map.of("state",unavailable,"value","");
        return Map.of("state","AVAILABLE","value",value);
    }
}
