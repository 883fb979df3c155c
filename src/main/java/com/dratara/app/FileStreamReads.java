/*
 * Reads up to count bytes into the start of buffer, retrying zero-byte reads. Callers get data, -1
 * at end of stream, or an IOException.
 */
package com.dratara.app;

import java.io.IOException;
import java.io.InputStream;

final class FileStreamReads {
    static int read(InputStream input, byte[] buffer, int count) throws IOException {
        if (count <= 0 || count > buffer.length) {
            throw new IllegalArgumentException("Invalid file read size");
        }
        // At most 17 attempts are made, and interruption is checked before each, so a cancelled
        // transfer stops between reads.
        for (int emptyReads = 0; emptyReads <= 16; emptyReads++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Transfer cancelled");
            }
            int received = input.read(buffer, 0, count);
            // A zero-byte read is not end-of-file. Reject an endless zero loop.
            if (received != 0) return received;
        }
        throw new IOException("The selected file stopped providing data");
    }
}
