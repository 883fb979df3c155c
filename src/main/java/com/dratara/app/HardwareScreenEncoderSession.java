/*
 * Wraps a hardware video encoder backend in a state machine (NEW, OPENING, READY, STARTED,
 * RETIRED) whose fields are all guarded by one lock object. Each operation claims the backend with
 * begin, calls it outside the lock, rechecks the liveness supplier afterwards, and releases its
 * claim through finish, which then runs cleanup. Callers go open, then inputSurface and start,
 * then repeated readOnce. Polled outputs are checked against the plan, copied into owned buffers
 * and passed to the sink; a format must come before samples, and after each format the first
 * non-config sample passed on must be a key frame. Any failure, end of stream or lost liveness
 * retires the session, and the backend is closed only once no call holds it, with at most two
 * close attempts.
 */
package com.dratara.app;

final class HardwareScreenEncoderSession implements AutoCloseable {
    /**
     * These are bit flags combined in Output.flags; readOnce rejects any output carrying a bit
     * outside these three.
     */
    static final int KEY_FRAME = 1;
    static final int CODEC_CONFIG = 2;
    static final int END_OF_STREAM = 4;
    /**
     * 4_194_304 is 4 × 1024 × 1024 bytes, the cap for a non-config sample.
     */
    static final int MAX_ACCESS_UNIT_BYTES = 4_194_304;
    /**
     * This caps both the summed Descriptor config entries and a single codec-config sample.
     */
    static final int MAX_CONFIG_BYTES = 65_536;

    enum State { NEW, OPENING, READY, STARTED, RETIRED }
    enum Read { EMPTY, BUSY, NOT_STARTED, FORMAT, DELIVERED, SKIPPED, ENDED, RETIRED }

    /**
     * The session calls these methods only while its busy claim is held, except close, which
     * cleanup calls after busy has been cleared.
     */
    interface Backend extends AutoCloseable {
        void prepare() throws Exception;
        Object inputSurface();
        void start() throws Exception;
        Output poll() throws Exception;
        void requestKeyFrame() throws Exception;
        @Override void close() throws Exception;
    }

    interface Factory {
        Backend open(AndroidHardwareEncoderProfile.Plan plan) throws Exception;
    }

    interface Sink {
        void format(Descriptor descriptor) throws Exception;
        void sample(Sample sample) throws Exception;
    }

    static final class Descriptor {
        final String mime;
        final int width;
        final int height;
        final Integer profile;
        final Integer level;
        final Integer actualFrameRate;
        private final java.util.List<byte[]> config;

        Descriptor(String mime,
                   int width,
                   int height,
                   Integer profile,
                   Integer level,
                   Integer actualFrameRate,
                   java.util.List<byte[]> config) {
            this.mime = mime;
            this.width = width;
            this.height = height;
            this.profile = profile;
            this.level = level;
            this.actualFrameRate = actualFrameRate;
            // One or two configuration entries are required.
            if (config == null || config.isEmpty() || config.size() > 2) {
                throw new IllegalArgumentException("Codec configuration unavailable");
            }
            int total = 0;
            for (byte[] entry : config) {
                // Comparing against the remaining budget rather than adding first keeps the sum
                // from overflowing; with entries of 40000 and 30000, the second check is 30000 >
                // 25536, so it throws.
                if (entry == null
                        || entry.length == 0
                        || entry.length > MAX_CONFIG_BYTES - total) {
                    throw new IllegalArgumentException("Codec configuration exceeds bound");
                }
                total += entry.length;
            }
            // Entries are cloned so that later changes to the caller's arrays cannot reach this
            // descriptor, and wipe zeroes only these private copies.
            java.util.List<byte[]> copy = new java.util.ArrayList<>();
            for (byte[] entry : config) copy.add(entry.clone());
            this.config = java.util.Collections.unmodifiableList(copy);
        }

        /**
         * readOnce wipes the descriptor right after sink.format returns, so a sink that needs the
         * config later must take it here, during that call.
         */
        java.util.List<byte[]> copyConfig() {
            java.util.List<byte[]> copy = new java.util.ArrayList<>();
            for (byte[] entry : config) copy.add(entry.clone());
            return java.util.Collections.unmodifiableList(copy);
        }

        void wipe() {
            for (byte[] entry : config) java.util.Arrays.fill(entry, (byte) 0);
        }
    }

    /**
     * An Output is either a format (descriptor set, no bytes) or a sample (bytes plus a release
     * callback); close runs the callback at most once, even when called from several threads.
     */
    static final class Output implements AutoCloseable {
        final Descriptor descriptor;
        final java.nio.ByteBuffer bytes;
        final int size;
        final long presentationTimeUs;
        final int flags;
        private final Runnable release;
        private boolean released;

        private Output(Descriptor descriptor,
                       java.nio.ByteBuffer bytes,
                       int size,
                       long presentationTimeUs,
                       int flags,
                       Runnable release) {
            this.descriptor = descriptor;
            this.bytes = bytes;
            this.size = size;
            this.presentationTimeUs = presentationTimeUs;
            this.flags = flags;
            this.release = release;
        }

        static Output format(Descriptor descriptor) {
            return new Output(descriptor, null, 0, 0, 0, () -> {});
        }

        static Output sample(java.nio.ByteBuffer bytes,
                             int size,
                             long presentationTimeUs,
                             int flags,
                             Runnable release) {
            if (release == null) throw new IllegalArgumentException("Output release unavailable");
            return new Output(null, bytes, size, presentationTimeUs, flags, release);
        }

        @Override
        public synchronized void close() {
            if (!released) {
                released = true;
                release.run();
            }
        }
    }

    /**
     * The byte array is kept without copying, and readOnce wipes it after the sink returns, so a
     * sink must use copyBytes to keep the data.
     */
    static final class Sample {
        private final byte[] bytes;
        final long presentationTimeUs;
        final int flags;

        Sample(byte[] bytes, long presentationTimeUs, int flags) {
            this.bytes = bytes;
            this.presentationTimeUs = presentationTimeUs;
            this.flags = flags;
        }

        byte[] copyBytes() {
            return bytes.clone();
        }

        void wipe() {
            java.util.Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * This lock guards every mutable field below; backend calls themselves run outside it.
     */
    private final Object ownership = new Object();
    private final AndroidHardwareEncoderProfile.Plan plan;
    private final Factory factory;
    /**
     * The supplier is consulted on every state check; a false result or a runtime exception
     * retires the session.
     */
    private final java.util.function.BooleanSupplier current;
    private final Sink sink;
    private Backend backend;
    private State state = State.NEW;
    /**
     * This is true while one operation is using the backend outside the lock; begin refuses to run
     * and cleanup refuses to close while it is set.
     */
    private boolean busy;
    private boolean closing;
    /**
     * cleanup stops trying to close the backend after two attempts.
     */
    private int closeAttempts;

    private boolean configured;
    /**
     * This is reset by every accepted format, so non-key samples are skipped until a key frame
     * arrives.
     */
    private boolean needsKeyFrame = true;
    /**
     * Starting at -1 lets a first timestamp of 0 pass the backwards check.
     */
    private long lastPresentationTimeUs = -1L;

    HardwareScreenEncoderSession(AndroidHardwareEncoderProfile.Plan plan,
                                 Factory factory,
                                 java.util.function.BooleanSupplier current,
                                 Sink sink) {
        if (plan == null || factory == null || current == null || sink == null) {
            throw new IllegalArgumentException("Encoder dependencies unavailable");
        }
        this.plan = plan;
        this.factory = factory;
        this.current = current;
        this.sink = sink;
    }

    State state() {
        synchronized (ownership) {
            return state;
        }
    }

    /**
     * This holds only after retirement and a close of the backend that completed without throwing.
     */
    boolean cleanupConfirmed() {
        synchronized (ownership) {
            return state == State.RETIRED && !busy && !closing && backend == null;
        }
    }

    private boolean live() {
        try {
            return current.getAsBoolean();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * The caller must hold the lock; this call can itself switch the state to RETIRED, so every
     * recheck after an unlocked backend call may end the session.
     */
    private boolean currentState(State expected) {
        if (!live()) state = State.RETIRED;
        return state == expected;
    }

    /**
     * This returns null when the state differs, another call holds the backend, a close is
     * running, or liveness was lost; a non-null result obliges the caller to run finish.
     */
    private Backend begin(State expected) {
        synchronized (ownership) {
            if (state != expected || busy || closing || !currentState(expected)) return null;
            busy = true;
            return backend;
        }
    }

    void open() throws Exception {
        synchronized (ownership) {
            // A second open, or one racing with an open already in progress, throws instead of
            // returning quietly.
            if (state != State.NEW || busy) throw new IllegalStateException("Encoder already opened");
            if (!live() || state != State.NEW) {
                state = State.RETIRED;
                return;
            }
            busy = true;
            state = State.OPENING;
        }
        Backend candidate = null;
        try {
            candidate = factory.open(plan);
            if (candidate == null) throw new IllegalStateException("Encoder unavailable");
            synchronized (ownership) {
                // The backend is stored before any further step, so a failure or retirement from
                // here on still lets cleanup close it.
                backend = candidate;
            }
            synchronized (ownership) {
                // An early return here leaves the state RETIRED, and the finally block's finish
                // then closes the stored backend.
                if (!currentState(State.OPENING)) return;
            }
            candidate.prepare();
            synchronized (ownership) {
                if (!currentState(State.OPENING)) return;
            }
            if (candidate.inputSurface() == null) {
                throw new IllegalStateException("Encoder surface unavailable");
            }
            synchronized (ownership) {
                if (currentState(State.OPENING)) state = State.READY;
            }
        } catch (Exception | Error failure) {
            // close only marks the session retired; the backend is closed once finish clears busy.
            close();
            throw failure;
        } finally {
            finish();
        }
    }

    Object inputSurface() {
        Backend current = begin(State.READY);
        if (current == null) {
            cleanup();
            return null;
        }
        try {
            Object surface = current.inputSurface();
            synchronized (ownership) {
                // The surface is handed out only if the session is still live and READY after the
                // backend call.
                return currentState(State.READY) ? surface : null;
            }
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        } finally {
            finish();
        }
    }

    boolean start() throws Exception {
        Backend current = begin(State.READY);
        if (current == null) {
            cleanup();
            return false;
        }
        try {
            current.start();
            synchronized (ownership) {
                if (currentState(State.READY)) state = State.STARTED;
            }
            // The state is read again under the lock, so a retirement that happened in the
            // meantime returns false.
            return state() == State.STARTED;
        } catch (Exception | Error failure) {
            close();
            throw failure;
        } finally {
            finish();
        }
    }

    Read readOnce() throws Exception {
        Backend current = begin(State.STARTED);
        if (current == null) {
            cleanup();
            synchronized (ownership) {
                // Without a claim, the result is RETIRED after retirement, NOT_STARTED when
                // nothing holds the backend (for example in READY), and BUSY when another call or
                // a close holds it.
                if (state == State.RETIRED) return Read.RETIRED;
                return !busy && !closing ? Read.NOT_STARTED : Read.BUSY;
            }
        }
        Output output = null;
        Sample sample = null;
        try {
            try {
                output = current.poll();
                if (output == null) {
                    synchronized (ownership) {
                        return currentState(State.STARTED) ? Read.EMPTY : Read.RETIRED;
                    }
                }
                if (output.descriptor != null) {
                    Descriptor descriptor = output.descriptor;
                    // The frame rate, if reported, must be between 1 and the plan's rate; with a
                    // 30 fps plan, a reported 60 is rejected, as is a non-positive level.
                    try {
                        // Profile 1 is the AVC baseline profile.
                        if (!"video/avc".equals(descriptor.mime)
                                || descriptor.width != plan.width()
                                || descriptor.height != plan.height()
                                || (descriptor.profile != null
                                && descriptor.profile != 1)
                                || (descriptor.level != null && descriptor.level <= 0)
                                || (descriptor.actualFrameRate != null
                                && (descriptor.actualFrameRate <= 0
                                || descriptor.actualFrameRate > plan.framesPerSecond()))) {
                            throw new IllegalArgumentException("Unexpected encoder format");
                        }
                        // The sink runs under the lock so no other call can change the state in
                        // between, and liveness is checked again once it returns.
                        synchronized (ownership) {
                            if (!currentState(State.STARTED)) return Read.RETIRED;
                            sink.format(descriptor);
                            if (!currentState(State.STARTED)) return Read.RETIRED;
                            configured = true;
                            needsKeyFrame = true;
                        }
                        return Read.FORMAT;
                    } finally {
                        // Wiping in finally zeroes the config even when validation or the sink
                        // throws.
                        descriptor.wipe();
                    }
                }
                // Codec-config samples are capped at 64 KiB, and all others at 4 MiB.
                int limit = (output.flags & CODEC_CONFIG) != 0
                        ? MAX_CONFIG_BYTES
                        : MAX_ACCESS_UNIT_BYTES;
                // A codec-config flag must appear alone, so flags 3 (config plus key frame) fail,
                // and the buffer must hold at least size remaining bytes.
                if (output.size < 0
                        || output.size > limit
                        || output.presentationTimeUs < 0
                        || (output.flags & ~(KEY_FRAME | CODEC_CONFIG | END_OF_STREAM)) != 0
                        || ((output.flags & CODEC_CONFIG) != 0
                        && output.flags != CODEC_CONFIG)
                        || (output.size > 0
                        && (output.bytes == null
                        || output.bytes.remaining() < output.size))) {
                    throw new IllegalArgumentException("Invalid encoder output");
                }
                // The only empty output allowed is a bare end-of-stream, which retires the session
                // without reaching the sink.
                if (output.size == 0) {
                    if (output.flags != END_OF_STREAM) {
                        throw new IllegalArgumentException("Empty encoder output");
                    }
                    close();
                    return Read.ENDED;
                }
                byte[] copy = new byte[output.size];
                // duplicate leaves the backend buffer's position unchanged while size bytes are
                // copied from it.
                output.bytes.duplicate().get(copy);
                sample = new Sample(copy, output.presentationTimeUs, output.flags);
                // The backend buffer is released as soon as it has been copied, and clearing the
                // reference keeps the finally block from closing it again.
                output.close();
                output = null;
                synchronized (ownership) {
                    if (!currentState(State.STARTED)) return Read.RETIRED;
                    // A sample that arrives before any accepted format counts as a failure and
                    // retires the session.
                    if (!configured) {
                        throw new IllegalArgumentException("Encoder configuration missing");
                    }
                    // Codec-config samples skip the timestamp and key-frame rules and do not
                    // advance lastPresentationTimeUs.
                    if ((sample.flags & CODEC_CONFIG) == 0) {
                        // Equal timestamps pass, and only a strictly smaller one fails.
                        if (sample.presentationTimeUs < lastPresentationTimeUs) {
                            throw new IllegalArgumentException("Encoder timestamp moved backwards");
                        }
                        // A non-key end-of-stream sample that arrives while a key frame is still
                        // awaited ends the session without reaching the sink.
                        if (needsKeyFrame && (sample.flags & KEY_FRAME) == 0) {
                            if ((sample.flags & END_OF_STREAM) != 0) {
                                close();
                                return Read.ENDED;
                            }
                            return Read.SKIPPED;
                        }
                        needsKeyFrame = false;
                        lastPresentationTimeUs = sample.presentationTimeUs;
                    }
                    // The sink receives the session's own copy, which the finally block then
                    // wipes, so it must copy anything it keeps.
                    sink.sample(sample);
                    if (!currentState(State.STARTED)) return Read.RETIRED;
                }
                if ((sample.flags & END_OF_STREAM) != 0) {
                    close();
                    return Read.ENDED;
                }
                return Read.DELIVERED;
            } catch (Exception | Error failure) {
                close();
                throw failure;
            }
        } finally {
            // The output is released first, then the sample is wiped, including a skipped one, and
            // finish runs last so that cleanup only sees a released claim.
            try {
                if (output != null) output.close();
            } finally {
                if (sample != null) sample.wipe();
                finish();
            }
        }
    }

    boolean requestKeyFrame() throws Exception {
        Backend current = begin(State.STARTED);
        if (current == null) {
            cleanup();
            return false;
        }
        try {
            current.requestKeyFrame();
            synchronized (ownership) {
                // true means the request went through and the session is still live and started.
                return currentState(State.STARTED);
            }
        } catch (Exception | Error failure) {
            close();
            throw failure;
        } finally {
            finish();
        }
    }

    /**
     * busy must be cleared before cleanup, which would otherwise refuse to close the backend.
     */
    private void finish() {
        synchronized (ownership) {
            busy = false;
        }
        cleanup();
    }

    @Override
    public void close() {
        synchronized (ownership) {
            state = State.RETIRED;
        }
        cleanup();
    }

    private void cleanup() {
        Backend current;
        synchronized (ownership) {
            // After two attempts the backend stays referenced, and cleanupConfirmed stays false.
            if (state != State.RETIRED
                    || busy
                    || closing
                    || backend == null
                    || closeAttempts >= 2) {
                return;
            }
            // The closing flag keeps a second cleanup from running at the same time and makes
            // begin refuse new work during the close.
            closing = true;
            closeAttempts++;
            current = backend;
        }
        boolean completed = false;
        try {
            current.close();
            completed = true;
        } catch (Exception ignored) {
            // Ownership remains fail-closed until a later distinct attempt.
        } finally {
            synchronized (ownership) {
                // The reference is cleared only after a close that completed, and only if it is
                // still the same backend.
                if (completed && backend == current) backend = null;
                closing = false;
            }
        }
    }
}
