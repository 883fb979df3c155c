/*
 * Captures playback audio on a daemon reader thread and turns it into 20 ms packets of 24 kHz mono
 * 16-bit little-endian bytes for audioSink. Status changes go to statusSink and short event names
 * go to the diagnostic callback. The constructor opens the input itself, so a format or permission
 * failure is thrown to the caller before any thread starts. The reader and close() share the
 * running flag and the current input, which is kept under inputLock; whichever caller takes the
 * input out of the field stops and releases it. A dead recorder is reopened at most once per
 * instance.
 */
package com.dratara.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.projection.MediaProjection;

import com.dratara.p2p.AudioStreamStatus;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Captures granted local-playback audio and delivers 50 mono PCM packets per second. */
final class PlaybackAudioCapture implements AutoCloseable {
    /**
     * Preferred capture rate, and the rate of every packet handed to audioSink.
     */
    static final int SAMPLE_RATE = 24_000;
    /**
     * 480 samples, so each delivered packet is 960 bytes.
     */
    static final int SAMPLES = SAMPLE_RATE / 50;

    private final Consumer<String> diagnostic;
    private final Object inputLock = new Object();
    /**
     * Starts true; the first getAndSet(false), from close() or from the end of readLoop, decides
     * whether the stop counts as a close.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread reader;
    /**
     * Holds the currently open input, or null once it has been released; the reader swaps in a new
     * value after a dead-recorder reopen.
     */
    private Opened record;

    /**
     * read returns the count of shorts written, or a negative error code; the reader treats a
     * negative count, or one larger than requested, as a failure.
     */
    interface Input {
        int read(short[] destination, int offset, int length);
        void stop();
        void release();
        default boolean isClientSilenced() {
            return false;
        }
    }

    /**
     * Throws SecurityException when capture needs consent, and any other RuntimeException when the
     * rate cannot be opened.
     */
    interface InputFactory {
        Input open(int sampleRate);
    }

    /**
     * Keeps the rate next to the input because packet size and conversion both depend on it.
     */
    private record Opened(Input input, int sampleRate) {}

    PlaybackAudioCapture(
            InputFactory inputFactory,
            Consumer<byte[]> audioSink,
            Consumer<AudioStreamStatus> statusSink,
            Consumer<String> diagnostic) {
        if (inputFactory == null || audioSink == null || statusSink == null || diagnostic == null) {
            throw new IllegalArgumentException("Playback callbacks are required");
        }
        this.diagnostic = diagnostic;
        // Opening here, not on the reader thread, lets an open failure surface as a constructor
        // exception.
        record = open(inputFactory, SAMPLE_RATE);
        reader = new Thread(() -> readLoop(inputFactory, audioSink, statusSink), "front-support-playback-capture");
        reader.setDaemon(true);
        try {
            reader.start();
        } catch (RuntimeException error) {
            releaseCurrent();
            running.set(false);
            throw error;
        }
    }

    PlaybackAudioCapture(
            MediaProjection projection,
            Consumer<byte[]> audioSink,
            Consumer<AudioStreamStatus> statusSink) {
        this(projection, audioSink, statusSink, ignored -> {
        });
    }

    PlaybackAudioCapture(
            MediaProjection projection,
            Consumer<byte[]> audioSink,
            Consumer<AudioStreamStatus> statusSink,
            Consumer<String> diagnostic) {
        // The same factory serves the initial open and any reopen after a dead recorder.
        this(sampleRate -> openRecord(projection, sampleRate), audioSink, statusSink, diagnostic);
    }

    /**
     * Tries the preferred rate and then one alternative: 24000 falls back to 48000, and any other
     * rate falls back to 24000. A SecurityException stops the search at once, while other failures
     * are kept and the last one becomes the cause of the final IllegalStateException.
     */
    private static Opened open(InputFactory inputFactory, int preferredSampleRate) {
        RuntimeException lastFailure = null;
        int[] candidateRates = {
                preferredSampleRate,
                preferredSampleRate == SAMPLE_RATE ? 48_000 : SAMPLE_RATE
        };
        for (int candidateRate : candidateRates) {
            try {
                return new Opened(inputFactory.open(candidateRate), candidateRate);
            } catch (SecurityException permissionRequired) {
                throw permissionRequired;
            } catch (RuntimeException unsupportedDriverFormat) {
                lastFailure = unsupportedDriverFormat;
            }
        }
        throw new IllegalStateException("Playback format unavailable", lastFailure);
    }

    private void readLoop(
            InputFactory inputFactory,
            Consumer<byte[]> audioSink,
            Consumer<AudioStreamStatus> statusSink) {
        // Starting at STARTING means an initial STARTING from the monitor is never forwarded.
        AudioStreamStatus lastReportedStatus = AudioStreamStatus.STARTING;
        AudioStreamStatus terminalStatus = null;
        // Declared outside the outer loop, so the whole capture gets only one restart.
        int restartAttempts = 0;
        try {
            while (running.get()) {
                Opened current;
                synchronized (inputLock) {
                    current = record;
                }
                // A null record means close() already took and released the input.
                if (current == null) {
                    return;
                }
                Opened replacement = null;
                boolean replaced = false;
                try {
                    report("capture_" + current.sampleRate() + "_mono");
                    // 20 ms of samples: 480 at 24 kHz, 960 at 48 kHz.
                    short[] packet = new short[current.sampleRate() / 50];
                    // A fresh monitor per input restarts the silence timer after a reopen.
                    PlaybackSignalMonitor monitor = new PlaybackSignalMonitor(System.nanoTime());
                    int filled = 0;
                    int zeroReads = 0;
                    boolean systemSilenced = false;
                    long nextDiagnosticAt = 0L;
                    boolean privacyStateSeen = false;
                    while (running.get()) {
                        // Partial reads are appended at filled until the packet is full.
                        int read = current.input().read(packet, filled, packet.length - filled);
                        // A dead recorder is reopened once; a second failure ends the capture.
                        if (read == AudioRecord.ERROR_DEAD_OBJECT && restartAttempts == 0) {
                            ++restartAttempts;
                            report("record_dead_restarting");
                            // The dead input is released before reopening; if close() ran
                            // meanwhile, the loop stops without opening anything.
                            releaseCurrent();
                            if (!running.get()) break;
                            replacement = open(inputFactory, current.sampleRate());
                            // The replacement is installed only while still running; otherwise
                            // replaced stays false and the finally block releases it.
                            synchronized (inputLock) {
                                if (running.get()) {
                                    record = replacement;
                                    replaced = true;
                                }
                            }
                            break;
                        }
                        // Any other negative code, including a second dead-object result, ends the
                        // capture as UNAVAILABLE.
                        if (read < 0 || read > packet.length - filled) {
                            report("read_failed_" + read);
                            terminalStatus = AudioStreamStatus.UNAVAILABLE;
                            break;
                        }
                        if (read == 0) {
                            // The stall is declared on the 25th empty read in a row, after 24
                            // sleeps of 20 ms, about 480 ms.
                            if (++zeroReads >= 25) {
                                // Too many empty reads in a row count as a stalled capture.
                                report("read_stalled");
                                terminalStatus = AudioStreamStatus.UNAVAILABLE;
                                break;
                            }
                            // An interrupt from close() during this sleep exits through the
                            // InterruptedException handler.
                            Thread.sleep(20);
                            continue;
                        }
                        zeroReads = 0;
                        filled += read;
                        if (filled != packet.length) continue;
                        long now = System.nanoTime();
                        // Polls the silenced state on the first full packet and then at most about
                        // once per second; nextDiagnosticAt holds the time of the last poll.
                        if (!privacyStateSeen || now - nextDiagnosticAt >= 1_000_000_000L) {
                            boolean privacyState = current.input().isClientSilenced();
                            // An event is reported only on a change, so the first poll reports
                            // only when already silenced.
                            if (privacyState != systemSilenced || !privacyStateSeen && privacyState) {
                                report(privacyState ? "system_silenced" : "system_unsilenced");
                            }
                            systemSilenced = privacyState;
                            privacyStateSeen = true;
                            nextDiagnosticAt = now;
                        }
                        byte[] audio = PlaybackPcmConverter.packet(packet, current.sampleRate());
                        // Rechecked after conversion so nothing is delivered once close() has run.
                        if (!running.get()) break;
                        // While silenced, the monitor is not fed, and the status is forwarded only
                        // when it differs from the last one sent.
                        AudioStreamStatus status = systemSilenced
                                ? AudioStreamStatus.SILENT
                                : monitor.observe(packet, now);
                        if (status != lastReportedStatus) {
                            statusSink.accept(status);
                            lastReportedStatus = status;
                        }
                        if (running.get() && !systemSilenced) audioSink.accept(audio);
                        filled = 0;
                    }
                    // Only a successful reopen continues the outer loop, and it announces STARTING
                    // again for the new input.
                    if (!replaced) break;
                    statusSink.accept(AudioStreamStatus.STARTING);
                    lastReportedStatus = AudioStreamStatus.STARTING;
                } catch (SecurityException securityFailure) {
                    report("permission_required");
                    terminalStatus = AudioStreamStatus.CONSENT_REQUIRED;
                    break;
                } catch (RuntimeException captureFailure) {
                    report("capture_failed");
                    terminalStatus = AudioStreamStatus.UNAVAILABLE;
                    break;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } finally {
                    if (!replaced) {
                        stopAndRelease(replacement);
                    }
                }
            }
        } finally {
            // A false result means close() cleared the flag first; either way running is false
            // from here on, so isRunning() turns false when the loop ends.
            boolean stoppedByClose = !running.getAndSet(false);
            // Does nothing if close() already took the input.
            releaseCurrent();
            // A failure is only reported when the capture was not closed first.
            if (terminalStatus != null && !stoppedByClose) {
                AudioStreamStatus status = terminalStatus;
                // The status callback goes in the release slot with an empty stop, so it runs
                // through the same guard as cleanup.
                finishAudio(() -> {
                }, () -> statusSink.accept(status));
            }
        }
    }

    /**
     * Opens an AudioRecord that captures media, game and unknown-usage playback through the
     * projection, already recording on return. Any failure raises an exception, which lets open()
     * try the other rate.
     */
    private static Input openRecord(MediaProjection projection, int sampleRate) {
        AudioPlaybackCaptureConfiguration configuration =
                new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();
        int minimum = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize gives a non-positive error code for an unsupported configuration.
        if (minimum <= 0) throw new IllegalStateException("Playback format unavailable");
        AudioRecord candidate = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(configuration)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum, sampleRate / 50 * 8))
                .build();
        // From here on, any failure releases the built recorder before rethrowing.
        try {
            if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Audio unavailable");
            }
            candidate.startRecording();
            if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Audio capture did not start");
            }
            return new Input() {
                @Override
                public int read(short[] destination, int offset, int length) {
                    // Blocks until the requested shorts arrive or an error code such as
                    // ERROR_DEAD_OBJECT is returned.
                    return candidate.read(destination, offset, length, AudioRecord.READ_BLOCKING);
                }

                @Override
                public void stop() {
                    candidate.stop();
                }

                @Override
                public void release() {
                    candidate.release();
                }

                @Override
                public boolean isClientSilenced() {
                    try {
                        AudioRecordingConfiguration recordingConfiguration =
                                candidate.getActiveRecordingConfiguration();
                        return recordingConfiguration != null
                                && recordingConfiguration.isClientSilenced();
                    } catch (RuntimeException unavailable) {
                        return false;
                    }
                }
            };
        } catch (RuntimeException failure) {
            // The release goes in the stop slot with a null release, so it runs exactly once
            // through the guard.
            finishAudio(candidate::release, null);
            throw failure;
        }
    }

    @Override
    public void close() {
        // Only the first call acts; the interrupt wakes the reader from its empty-read sleep.
        if (running.getAndSet(false)) {
            reader.interrupt();
            releaseCurrent();
        }
    }

    boolean isRunning() {
        return running.get();
    }

    private void report(String event) {
        AccessibilityCallbackGuard.run(() -> diagnostic.accept(event), () -> {
        });
    }

    /**
     * Clearing the field under the lock means only one caller gets the input; stopping and
     * releasing then happen outside the lock.
     */
    private void releaseCurrent() {
        Opened previous;
        synchronized (inputLock) {
            previous = record;
            record = null;
        }
        stopAndRelease(previous);
    }

    private static void stopAndRelease(Opened previous) {
        if (previous != null) {
            finishAudio(previous.input()::stop, previous.input()::release);
        }
    }

    /**
     * Runs stop and then release, each in its own AccessibilityCallbackGuard.run call with an
     * empty fallback; a null release is skipped.
     */
    static void finishAudio(Runnable stop, Runnable release) {
        AccessibilityCallbackGuard.run(stop, () -> {
        });
        if (release != null) {
            AccessibilityCallbackGuard.run(release, () -> {
            });
        }
    }
}
