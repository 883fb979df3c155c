/*
 * Copies exactly the expected byte count from a stream into a destination. The destination is
 * published only after the whole count has been written, flushed and closed, and it is discarded
 * on any failure. Authorization is checked before opening, before each read and write, and before
 * publishing. Thread interruption cancels the transfer.
 */
package com.dratara.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** Bounded, fail-closed file transfer that publishes only a complete stream. */
final class PendingFileCommit {
    /**
     * open supplies the stream, publish runs after a complete write, and discard runs whenever
     * publish did not succeed.
     */
    interface Destination {
        OutputStream open() throws IOException;
        void publish() throws IOException;
        void discard() throws IOException;
    }

    static void write(InputStream in, long expected, Destination destination) throws IOException {
        write(in, expected, destination, () -> true);
    }

    static void write(InputStream in, long expected, Destination destination,
            BooleanSupplier transferAuthorized) throws IOException {
        boolean committed = false;
        try {
            try {
                requireAuthorized(transferAuthorized);
                try (OutputStream out = destination.open()) {
                    if (out == null) throw new IOException("Destination unavailable");
                    byte[] buffer = new byte[64 * 1024];
                    long remaining = expected;
                    int emptyReads = 0;
                    // Reads never ask for more than remaining, so bytes past expected stay in the
                    // input; an expected of zero or less skips the loop and publishes an empty
                    // destination.
                    while (remaining > 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Transfer cancelled");
                        }
                        requireAuthorized(transferAuthorized);
                        int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (count < 0) throw new IOException("Transfer incomplete");
                        if (count == 0) {
                            // Sixteen consecutive empty reads are tolerated and the seventeenth
                            // fails; any non-empty read resets the count.
                            if (++emptyReads > 16) throw new IOException("Transfer stalled");
                            continue;
                        }
                        emptyReads = 0;
                        requireAuthorized(transferAuthorized);
                        out.write(buffer, 0, count);
                        remaining -= count;
                    }
                    out.flush();
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Transfer cancelled");
                }
                requireAuthorized(transferAuthorized);
                destination.publish();
                committed = true;
            } catch (RuntimeException e) {
                // Runtime failures from the stream or destination surface as IOExceptions, after
                // discard has run.
                throw new IOException("Android could not save the received file", e);
            }
        } finally {
            if (!committed) {
                // Discard failures are swallowed, so the exception that ended the transfer is the
                // one that propagates.
                try { destination.discard(); } catch (IOException | RuntimeException ignored) {}
            }
        }
    }

    static void requireAuthorized(BooleanSupplier transferAuthorized) throws IOException {
        if (transferAuthorized == null || !transferAuthorized.getAsBoolean()) {
            throw new IOException("File authorization expired or was revoked");
        }
    }
}
