/*
 * Turns a stream of encoded direct file-transfer frames into saved files. accept hands each frame
 * to a DirectFileTransfer.Receiver, whose Sink callbacks drive prepare, write, complete and
 * cancelInternal on a single Incoming scratch file. Any exception from a frame discards the
 * partial file and replaces the receiver, so the next frame starts fresh. The authorized supplier
 * is checked on every frame, on every chunk written and again just before publishing, and after
 * close every frame fails.
 */
package com.dratara.app;

import android.content.Context;

import com.dratara.p2p.DirectFileTransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Receives direct file transfer frames into a scratch file and publishes only
 * completed files. The scratch file is deleted whenever a transfer fails.
 */
final class DirectP2pFileReceiver implements AutoCloseable {
    interface Publisher {
        void save(
                String displayName, InputStream input, long declaredBytes
        ) throws IOException;
    }

    private final File cacheDirectory;
    private final Publisher publisher;
    /**
     * Checked through PendingFileCommit.requireAuthorized; the two shorter constructors supply one
     * that always returns true.
     */
    private final BooleanSupplier authorized;
    private DirectFileTransfer.Receiver receiver;
    private Incoming incoming;
    /**
     * Set only by close and never cleared, so a closed receiver stays closed.
     */
    private boolean closed;

    DirectP2pFileReceiver(Context context) {
        this(context, () -> true);
    }

    DirectP2pFileReceiver(
            Context context,
            BooleanSupplier authorized
    ) {
        Context app = context.getApplicationContext();
        this.cacheDirectory = app.getCacheDir();
        FileTransferStore store = new FileTransferStore(app);
        this.authorized = authorized;
        // The Context-built publisher passes the same authorized supplier on to the store and
        // labels every file application/octet-stream.
        this.publisher = (name, input, length) -> store.save(
                name, "application/octet-stream", input, length, authorized
        );
        resetReceiver();
    }

    DirectP2pFileReceiver(File cacheDirectory, Publisher publisher) {
        this(cacheDirectory, publisher, () -> true);
    }

    DirectP2pFileReceiver(
            File cacheDirectory,
            Publisher publisher,
            BooleanSupplier authorized
    ) {
        this.cacheDirectory = cacheDirectory;
        this.publisher = publisher;
        this.authorized = authorized;
        resetReceiver();
    }

    /**
     * Applies one encoded frame and returns the transfer identifier when the
     * frame completes a transfer, otherwise null.
     */
    synchronized String accept(byte[] encoded) throws IOException {
        if (closed) {
            throw new IOException("The remote file session is closed");
        }
        try {
            // Checked before decoding, so after revocation the next frame fails and its transfer
            // is discarded.
            PendingFileCommit.requireAuthorized(authorized);
            // Decoded here only to learn whether the frame is a completion; the receiver processes
            // the raw bytes itself and drives the sink.
            DirectFileTransfer.Message message =
                    DirectFileTransfer.decode(encoded);
            receiver.accept(encoded);
            return message instanceof DirectFileTransfer.Complete
                    ? message.transferId()
                    : null;
        } catch (IOException | RuntimeException error) {
            // The scratch file is removed first, then a fresh Receiver replaces one that may hold
            // half-processed state; the original exception is rethrown to the caller.
            cancelInternal();
            resetReceiver();
            throw error;
        }
    }

    private void resetReceiver() {
        receiver = new DirectFileTransfer.Receiver(new Sink());
    }

    private void prepare(
            DirectFileTransfer.Offer offer
    ) throws IOException {
        // The limit is 512 × 1024 × 1024 bytes; when this throws, accept's catch cancels whatever
        // transfer was in progress.
        if (offer.contentLength()
                > 536870912L) {
            throw new IOException("File must be 512 MB or smaller");
        }
        // A new offer replaces any transfer still in progress and deletes its scratch file.
        cancelInternal();

        File directory = new File(cacheDirectory, "front-support-p2p");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException(
                    "Could not prepare the direct file transfer"
            );
        }
        // Each offer gets a fresh, uniquely named .partial file under the cache directory's
        // front-support-p2p folder.
        File temporary = File.createTempFile("incoming-", ".partial", directory);
        try {
            incoming = new Incoming(
                    offer,
                    temporary,
                    new BufferedOutputStream(new FileOutputStream(temporary))
            );
        } catch (IOException error) {
            // If the output stream cannot be opened, the empty file is deleted now or marked for
            // deletion at exit.
            if (!temporary.delete()) temporary.deleteOnExit();
            throw error;
        }
    }

    private void write(long offset, byte[] data) throws IOException {
        PendingFileCommit.requireAuthorized(authorized);
        Incoming current = requireIncoming();
        // Chunks must arrive in order, with no gap, no overlap and nothing past the declared
        // length: with contentLength 10 and 6 bytes written, only offset 6 with at most 4 bytes
        // passes.
        if (offset != current.written
                || data.length > current.offer.contentLength() - offset) {
            throw new IOException("Direct file chunks arrived out of order");
        }
        current.output.write(data);
        current.written += data.length;
    }

    private void complete(DirectFileTransfer.Offer offer) throws IOException {
        Incoming current = requireIncoming();
        // The completion must name the active transfer and every declared byte must be written; 9
        // of 10 bytes throws.
        if (!current.offer.transferId().equals(offer.transferId())
                || current.written != offer.contentLength()) {
            throw new IOException(
                    "Direct file completion did not match the offer"
            );
        }
        try {
            // Close the scratch file so all bytes are flushed before the
            // publisher reads it.
            current.output.close();
            current.output = null;
            // Checked again once all bytes are on disk, so revocation during the transfer still
            // prevents publishing.
            PendingFileCommit.requireAuthorized(authorized);
            try (BufferedInputStream input = new BufferedInputStream(
                    new FileInputStream(current.temporary)
            )) {
                publisher.save(
                        FileTransferStore.sanitizeFileName(offer.fileName()),
                        input,
                        offer.contentLength()
                );
            }
        } finally {
            // Runs on success and failure: closes the stream if publishing failed before it was
            // closed, then clears incoming and deletes the scratch file or marks it for deletion
            // at exit.
            if (current.output != null) {
                try { current.output.close(); } catch (IOException ignored) {}
                current.output = null;
            }
            File temporary = current.temporary;
            incoming = null;
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    private Incoming requireIncoming() throws IOException {
        if (incoming == null) {
            throw new IOException("No matching direct file transfer is active");
        }
        return incoming;
    }

    /**
     * Clearing incoming first makes repeated calls harmless; close errors are ignored because the
     * file is discarded anyway.
     */
    private void cancelInternal() {
        Incoming current = incoming;
        incoming = null;
        if (current == null) return;
        if (current.output != null) {
            try { current.output.close(); } catch (IOException ignored) {}
        }
        if (current.temporary.exists() && !current.temporary.delete()) {
            current.temporary.deleteOnExit();
        }
    }

    /**
     * After this, accept throws before touching the receiver, and any partial file is discarded.
     */
    @Override public synchronized void close() {
        closed = true;
        cancelInternal();
    }

    private static final class Incoming {
        final DirectFileTransfer.Offer offer;
        final File temporary;
        /**
         * Set to null once closed, which tells complete's finally block whether it still needs
         * closing.
         */
        OutputStream output;
        long written;

        Incoming(
                DirectFileTransfer.Offer offer,
                File temporary,
                OutputStream output
        ) {
            this.offer = offer;
            this.temporary = temporary;
            this.output = output;
        }
    }

    /**
     * Bridges Receiver callbacks to the enclosing instance's prepare, write, complete and cancel
     * methods.
     */
    private final class Sink implements DirectFileTransfer.Sink {
        @Override
        public void onOffer(
                DirectFileTransfer.Offer offer
        ) throws IOException { prepare(offer); }

        @Override
        public void write(long offset, byte[] data) throws IOException {
            DirectP2pFileReceiver.this.write(offset, data);
        }

        @Override
        public void onComplete(
                DirectFileTransfer.Offer offer
        ) throws IOException { complete(offer); }

        @Override
        public void onCancelled(String transferId, String reason) {
            cancelInternal();
        }
    }
}
