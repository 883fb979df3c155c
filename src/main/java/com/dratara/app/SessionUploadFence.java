/*
 * Ties at most one upload socket to a session epoch, so ending a session closes the live transfer
 * and rejects stale ones. A transfer reads epoch(), passes it to publish with its socket, checks
 * requireCurrent while it runs, and calls release at the end. endSession increments the epoch and
 * closes the published socket.
 */
package com.dratara.app;

import java.io.IOException;
import java.net.Socket;

final class SessionUploadFence {
    private long epoch;
    private Socket upload;

    synchronized long epoch() {
        return epoch;
    }

    synchronized void requireCurrent(long sessionEpoch) throws IOException {
        if (epoch != sessionEpoch)
            throw new IOException("The remote session ended during file transfer");
    }

    synchronized void publish(long sessionEpoch, Socket current) throws IOException {
        // A stale epoch or a second concurrent upload closes the offered socket before throwing.
        if (epoch != sessionEpoch || upload != null) {
            closeQuietly(current);
            throw new IOException("The remote session ended during file transfer");
        }
        upload = current;
    }

    synchronized void release(Socket current) {
        if (upload == current) upload = null;
        closeQuietly(current);
    }

    synchronized void endSession() {
        ++epoch;
        Socket current = upload;
        upload = null;
        closeQuietly(current);
    }

    private static void closeQuietly(Socket current) {
        if (current == null) return;
        try {
            current.close();
        } catch (IOException ignored) {
        }
    }
}
