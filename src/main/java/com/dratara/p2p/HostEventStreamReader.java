/*
 * Parses a line-based ASCII event stream and forwards its records to a Handler: blank lines and ":
 * transport" comment records are skipped, one "event: ready" record sets a positive generation,
 * and later "event: wake" records carry session ids. Every single-byte read is checked against the
 * owner supplier and the thread's interrupt flag before and after, so the read fails with an
 * IOException as soon as the owner goes stale. Wake ids are deduplicated for five minutes of
 * elapsed time, with at most 128 live entries. The browser variant is built by
 * prepareBrowserRead59 and run once through consume59. It also accepts a terminal record that must
 * repeat the generation and the challenge, and then returns a BrowserBody59 view.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Reads exact ready/wake records from a Host event stream while the original
 * owner stays current, and keeps a bounded, time-limited cache of wake hints.
 */
public final class HostEventStreamReader {
    /**
     * Longest accepted line in characters, not counting the CR/LF terminator; the 129th character
     * is rejected.
     */
    private static final int MAX_LINE_BYTES = 128;
    /**
     * The event line, the data line and two terminator characters together must not exceed this.
     */
    private static final int MAX_RECORD_BYTES = 256;
    private HostEventStreamReader() {
    }

    public static void consume(InputStream original,
            BooleanSupplier originalOwner,
            Handler handler) throws IOException {
        consume(original, originalOwner, handler, System::nanoTime);
    }

    /**
     * The loop has no exit path, so this returns only by throwing: at end of stream, on a bad
     * record, when the owner goes stale, or when the handler throws. This package-private overload
     * lets the caller supply the elapsed clock.
     */
    static void consume(InputStream original,
            BooleanSupplier originalOwner,
            Handler handler,
            LongSupplier elapsedNanos) throws IOException {
        Objects.requireNonNull(original, "Original response required");
        Objects.requireNonNull(originalOwner, "Original owner required");
        Objects.requireNonNull(handler, "Original handler required");
        Objects.requireNonNull(elapsedNanos, "Original elapsed clock required");
        // Maps each forwarded wake session id to the elapsed time at which it was first forwarded.
        LinkedHashMap<String, Long> hintsNanos = new LinkedHashMap<>();
        // Zero means no ready record yet; parsed generations are always at least 1, so zero cannot
        // clash with a real value.
        long generation = 0L;
        // Baseline for detecting an elapsed clock that moves backward.
        long eventClockNanos = elapsedNanos.getAsLong();
        for (;;) {
            requireCurrent(originalOwner);
            String first = line(original, originalOwner);
            if (first.isEmpty()) {
                continue;
            }
            // A transport comment must be followed by exactly one blank line.
            if (first.equals(": transport")) {
                if (!line(original, originalOwner).isEmpty()) {
                    throw invalid();
                }
                continue;
            }
            boolean ready = first.equals("event: ready");
            if (!ready && !first.equals("event: wake")) {
                throw invalid();
            }
            String second = line(original, originalOwner);
            // A record is an event line, a "data: " line and a blank line. Because of
            // short-circuiting, the blank line is read only after the first two checks pass.
            if (first.length() + second.length() + 2 > MAX_RECORD_BYTES
                    || !second.startsWith("data: ")
                    || !line(original, originalOwner).isEmpty()) {
                throw invalid();
            }
            // Drops the six-character "data: " prefix.
            String data = second.substring(6);
            requireCurrent(originalOwner);
            if (ready) {
                // Only one ready record is allowed. The pattern accepts 1 to 19 digits with no
                // leading zero, so 19-digit values above Long.MAX_VALUE reach parseLong and fail
                // there, and the catch reports them as invalid.
                if (generation != 0L || !data.matches("[1-9][0-9]{0,18}")) {
                    throw invalid();
                }
                try {
                    generation = Long.parseLong(data);
                } catch (NumberFormatException impossible) {
                    throw invalid();
                }
                handler.ready(generation);
            } else {
                // A wake record is accepted only after a ready record.
                if (generation == 0L || !isSessionId(data)) {
                    throw invalid();
                }
                long now = elapsedNanos.getAsLong();
                // Comparing a difference keeps this working across nanoTime wraparound. A negative
                // difference means the clock went backward, which would break expiry.
                if (now - eventClockNanos < 0L) {
                    throw new IOException("Host event clock changed");
                }
                eventClockNanos = now;
                // Drops hints at least 300 seconds old; for example, an id stored at 10 s is
                // forwarded again if it arrives at 310 s or later.
                hintsNanos.entrySet().removeIf(entry
                        -> now - entry.getValue() >= 300_000_000_000L);
                // A repeat inside the window is skipped without calling the handler.
                if (hintsNanos.containsKey(data)) {
                    continue;
                }
                // Expiry runs first, so only hints younger than five minutes count; a 129th
                // distinct live id ends the stream instead of evicting an older one.
                if (hintsNanos.size() >= 128) {
                    throw new IOException("Host event hint capacity reached");
                }
                hintsNanos.put(data, now);
                handler.wake(generation, data);
            }
            // Checked after the handler call, so a handler that makes the owner stale stops the
            // loop before the next read.
            requireCurrent(originalOwner);
        }
    }

    /**
     * Validates the exact original challenge and returns a single-use reader
     * that also accepts a terminal record bound to that challenge.
     */
    public static BrowserRead59 prepareBrowserRead59(InputStream original,
            BooleanSupplier originalOwner,
            Handler handler,
            String originalChallenge) {
        // Null arguments fail here, before any reader is created.
        Objects.requireNonNull(original);
        Objects.requireNonNull(originalOwner);
        Objects.requireNonNull(handler);
        // The challenge must already be in the lowercase, hyphenated form that UUID.toString
        // produces. An uppercase UUID fails the equality, and a non-UUID string makes fromString
        // throw IllegalArgumentException.
        if (originalChallenge == null
                || !UUID.fromString(originalChallenge).toString()
                .equals(originalChallenge)) {
            throw new IllegalArgumentException("Exact original browser challenge required");
        }
        return new BrowserRead59(original, originalOwner, handler, originalChallenge);
    }

    /**
     * Single-use reader state. The fields are volatile so that BrowserBody59 and
     * requestTerminalOnly59 see what the consuming thread writes.
     */
    public static final class BrowserRead59 {
        private final InputStream original;
        private final BooleanSupplier originalOwner;
        private final Handler handler;
        private final String originalChallenge;
        private volatile boolean entered;
        private volatile boolean bodyReturned;
        /**
         * Once set, the owner is no longer consulted and only a terminal record is accepted.
         */
        private volatile boolean terminalOnly;
        private volatile long generation;
        /**
         * Holds the failure from consume59; once it is set, requestTerminalOnly59 refuses.
         */
        private volatile Throwable firstFailure;
        private final BrowserBody59 body;
        private BrowserRead59(InputStream original,
                BooleanSupplier originalOwner, Handler handler,
                String originalChallenge) {
            this.original = original;
            this.originalOwner = originalOwner;
            this.handler = handler;
            this.originalChallenge = originalChallenge;
            this.body = new BrowserBody59(this);
        }
        /**
         * The switch is allowed only after consume59 has started, a ready record has set the
         * generation, and no terminal record or failure has occurred.
         */
        public synchronized void requestTerminalOnly59() throws IOException {
            if (!entered || generation == 0L || bodyReturned
                    || firstFailure != null) {
                throw new IOException("Original browser terminal reader unavailable");
            }
            terminalOnly = true;
        }
        /**
         * Interruption always aborts. terminalOnly is read again after the owner call, so a switch
         * made during that call still counts.
         */
        private void checkCurrent() throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Original browser terminal reader interrupted");
            }
            if (terminalOnly) {
                return;
            }
            boolean current = originalOwner.getAsBoolean();
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Original browser terminal reader interrupted");
            }
            if (!terminalOnly && !current) {
                throw new IOException("Original browser response retired");
            }
        }
        /**
         * Uses the same framing rules as line() but checks through checkCurrent and gives a
         * different end-of-stream message.
         */
        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            boolean carriageReturn = false;
            for (;;) {
                checkCurrent();
                int b = original.read();
                checkCurrent();
                if (b < 0) {
                    throw new IOException("Original browser response ended before terminal");
                }
                if (b == '\n') {
                    return line.toString();
                }
                // A CR must be followed directly by LF; any other byte after a CR is rejected.
                if (carriageReturn) {
                    throw invalid();
                }
                if (b == '\r') {
                    carriageReturn = true;
                } else if (b < 0x20 || b > 0x7e || line.length() >= MAX_LINE_BYTES) {
                    throw invalid();
                } else {
                    line.append((char) b);
                }
            }
        }
        /**
         * Runs on the caller's thread and returns only after a valid terminal record; any other
         * way out records the failure and rethrows it.
         */
        public BrowserBody59 consume59() throws IOException {
            // The check and the set happen together under the monitor, so a second call fails even
            // if it runs concurrently.
            synchronized (this) {
                if (entered) {
                    throw new IOException("Original browser reader already consumed");
                }
                entered = true;
            }
            LinkedHashMap<String, Long> hintsNanos =
                    new LinkedHashMap<>();
            // This variant always uses System.nanoTime for hint expiry.
            long monotonicNanos = System.nanoTime();
            final Throwable failure;
            try {
                for (;;) {
                    checkCurrent();
                    String first = readLine();
                    if (first.isEmpty()) {
                        continue;
                    }
                    if (first.equals(": transport")) {
                        // In terminal-only mode a transport comment counts as an invalid record.
                        if (terminalOnly || !readLine().isEmpty()) {
                            throw invalid();
                        }
                        if (terminalOnly) {
                            throw invalid();
                        }
                        continue;
                    }
                    boolean ready = first.equals("event: ready");
                    boolean terminal = first.equals("event: terminal");
                    if (!ready && !terminal && !first.equals("event: wake")) {
                        throw invalid();
                    }
                    String second = readLine();
                    if (first.length() + second.length() + 2 > MAX_RECORD_BYTES
                            || !second.startsWith("data: ")
                            || !readLine().isEmpty()) {
                        throw invalid();
                    }
                    String data = second.substring(6);
                    checkCurrent();
                    if (terminal) {
                        // The terminal data must be the generation, one space, then the challenge;
                        // generation 42 needs "42 " followed by the exact challenge text.
                        if (generation == 0L
                                || !data.equals(generation + " " + originalChallenge)) {
                            throw invalid();
                        }
                        // Lets owns59 return true and makes later requestTerminalOnly59 calls
                        // fail.
                        bodyReturned = true;
                        return body;
                    }
                    // After the switch, any ready or wake record ends the read.
                    if (terminalOnly) {
                        throw new IOException("Original browser terminal-only response carried active work");
                    }
                    if (ready) {
                        if (generation != 0L || !data.matches("[1-9][0-9]{0,18}")) {
                            throw invalid();
                        }
                        try {
                            generation = Long.parseLong(data);
                        } catch (NumberFormatException impossible) {
                            throw invalid();
                        }
                        // Checked again after parsing, so a switch made meanwhile blocks the
                        // handler call.
                        checkCurrent();
                        if (terminalOnly) {
                            throw invalid();
                        }
                        handler.ready(generation);
                    } else {
                        if (generation == 0L || !isSessionId(data)) {
                            throw invalid();
                        }
                        long now = System.nanoTime();
                        if (now - monotonicNanos < 0L) {
                            throw new IOException("Host event clock changed");
                        }
                        monotonicNanos = now;
                        hintsNanos.entrySet().removeIf(entry
                                -> now - entry.getValue() >= 300_000_000_000L);
                        if (hintsNanos.containsKey(data)) {
                            continue;
                        }
                        if (hintsNanos.size() >= 128) {
                            throw new IOException("Host event hint capacity reached");
                        }
                        hintsNanos.put(data, now);
                        // Here too the mode is rechecked so that no wake reaches the handler after
                        // a switch to terminal-only.
                        checkCurrent();
                        if (terminalOnly) {
                            throw invalid();
                        }
                        handler.wake(generation, data);
                    }
                    checkCurrent();
                }
            } catch (IOException | RuntimeException | Error thrown) {
                failure = thrown;
            }
            // Keeps the first recorded failure.
            if (firstFailure == null) {
                firstFailure = failure;
            }
            // rethrow throws the caught Throwable unchanged, keeping its type; the outer throw
            // only satisfies the compiler.
            throw rethrow(failure);
        }
        /**
         * The unchecked cast to T lets any Throwable pass through a method that declares only
         * IOException.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(
                Throwable failure) throws T {
            throw (T) failure;
        }
    }

    public static final class BrowserBody59 {
        private final BrowserRead59 original;
        private BrowserBody59(BrowserRead59 original) {
            this.original = original;
        }
        public long generation59() {
            return original.generation;
        }
        /**
         * True only after a terminal record was accepted, with the very same stream object and an
         * exactly equal challenge.
         */
        public boolean owns59(InputStream stream, String challenge) {
            return original.bodyReturned && original.original == stream
                    && original.originalChallenge.equals(challenge);
        }
        @Override public String toString() {
            return "BrowserBody59[explicit-original-terminal-only,"
                    + "not-resource-settlement]";
        }
    }

    /** A session id is 22 base64url characters that decode canonically to 16 bytes. */
    static boolean isSessionId(String value) {
        // 22 base64url characters must decode to exactly 16 bytes and re-encode to the same text,
        // so spellings that don't round-trip are rejected.
        if (value == null || !value.matches("[A-Za-z0-9_-]{22}"))
            return false;
        try {
            byte[] decoded = Base64Url.decode(value);
            return decoded.length == 16 && value.equals(Base64Url.encode(decoded));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Reads one LF-terminated line a byte at a time and checks the owner around every read.
     */
    private static String line(InputStream original, BooleanSupplier owner)
            throws IOException {
        StringBuilder line = new StringBuilder();
        boolean carriageReturn = false;
        for (;;) {
            requireCurrent(owner);
            int b = original.read();
            requireCurrent(owner);
            if (b < 0) {
                throw new IOException("Original Host event response ended");
            }
            if (b == '\n') {
                return line.toString();
            }
            if (carriageReturn) {
                throw invalid();
            }
            if (b == '\r') {
                carriageReturn = true;
            } else if (b < 0x20 || b > 0x7e || line.length() >= MAX_LINE_BYTES) {
                throw invalid();
            } else {
                line.append((char) b);
            }
        }
    }

    private static void requireCurrent(BooleanSupplier owner) throws IOException {
        // The interrupt flag is only tested, not cleared.
        if (Thread.currentThread().isInterrupted() || !owner.getAsBoolean()) {
            throw new IOException("Original Host event response retired");
        }
    }

    private static IOException invalid() {
        return new IOException("Invalid Host event record");
    }

    /**
     * Any exception thrown by a callback ends the read.
     */
    public interface Handler {
        void ready(long generation) throws IOException;

        void wake(long generation, String sessionId) throws IOException;
    }
}
