/*
 * Writes an incoming stream into the shared Downloads folder under a cleaned-up name. save
 * sanitizes the name, picks a destination by Android release, and hands PendingFileCommit.write
 * the stream, its declared length, that destination and the authorization check.
 * PendingFileCommit.write drives the destination's open, publish and discard steps. Each
 * destination is built for one transfer and keeps the state those steps share: the inserted
 * content Uri or the partial File. That way publish and discard act on what open created.
 */
package com.dratara.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Saves a file received from a controller into the phone's Downloads, visible only once complete
 * (PendingFileCommit publishes only a whole stream and discards anything else).
 */
final class FileTransferStore {
    /**
     * Used whenever sanitizing leaves nothing, for example with a null name, "   " or "...", where
     * every character is a leading dot or space and is skipped.
     */
    static final String FALLBACK_NAME = "received-file";
    /**
     * Caps the sanitized output, counted in UTF-16 chars; the loop stops appending once it is
     * reached, so longer input is cut short rather than rejected.
     */
    static final int MAX_NAME_CHARS = 128;

    private final Context context;

    FileTransferStore(Context context) {
        // Keeps the application context so the store does not hold on to the shorter-lived context
        // it was created from.
        this.context = context.getApplicationContext();
    }

    void save(String displayName, String mime, InputStream in, long length,
            BooleanSupplier authorized) throws IOException {
        String name = sanitizeFileName(displayName);
        // Android 10 (Q) and later get a MediaStore Downloads entry; older releases write straight
        // into the public Downloads directory through a File.
        PendingFileCommit.write(in, length, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new MediaStoreDownload(context.getContentResolver(), name, mime)
                : new LegacyDownload(name), authorized);
    }

    /**
     * A bare file name: path separators, drive colons and control characters become '_', leading
     * dots are dropped (no hidden or relative names), and the result is at most 128 characters.
     */
    static String sanitizeFileName(String name) {
        StringBuilder out = new StringBuilder();
        String value = name == null ? "" : name.trim();
        for (int i = 0; i < value.length() && out.length() < MAX_NAME_CHARS; i++) {
            char c = value.charAt(i);
            // Leading dots and spaces are skipped only while nothing has been appended. So
            // "../etc/passwd" becomes "_etc_passwd", while "a.b" keeps its inner dot.
            if ((c == '.' || c == ' ') && out.length() == 0) continue;
            out.append(c == '/' || c == '\\' || c == ':' || Character.isISOControl(c) ? '_' : c);
        }
        // A second trim removes trailing spaces; a name made only of control characters becomes
        // underscores, not an empty string.
        String result = out.toString().trim();
        return result.isEmpty() ? FALLBACK_NAME : result;
    }

    /** Android 10 and later: a pending Downloads entry, published by clearing IS_PENDING. */
    private static final class MediaStoreDownload implements PendingFileCommit.Destination {
        private final ContentResolver resolver;
        private final String name;
        private final String mime;
        /**
         * Null until open inserts the row; publish needs it set, while discard tolerates null.
         */
        private Uri uri;

        MediaStoreDownload(ContentResolver resolver, String name, String mime) {
            this.resolver = resolver;
            this.name = name;
            this.mime = mime;
        }

        @Override public OutputStream open() throws IOException {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 keeps the new entry hidden from other apps until publish clears it.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Downloads unavailable");
            return resolver.openOutputStream(uri);
        }

        @Override public void publish() throws IOException {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Exactly one updated row counts as published; any other count is reported as an
            // IOException.
            if (resolver.update(uri, values, null, null) != 1) {
                throw new IOException("Android could not publish the received file");
            }
        }

        @Override public void discard() {
            // Deleting the pending row drops the partial content; if open failed before insert
            // there is no row to delete.
            if (uri != null) resolver.delete(uri, null, null);
        }
    }

    /** Before Android 10: a hidden partial file in Downloads, renamed when complete. */
    private static final class LegacyDownload implements PendingFileCommit.Destination {
        private final File directory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        private final String name;
        private final File partial;

        LegacyDownload(String name) {
            this.name = name;
            // The partial file is dot-prefixed so it stays hidden while being written; for
            // example, "report.pdf" is written as ".report.pdf.part".
            this.partial = new File(directory, "." + name + ".part");
        }

        @Override public OutputStream open() throws IOException {
            // Creates Downloads when missing, and fails only if it is neither present nor
            // creatable.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Downloads unavailable");
            }
            // FileOutputStream truncates any partial file left by an earlier attempt with the same
            // name.
            return new FileOutputStream(partial);
        }

        @Override public void publish() throws IOException {
            File target = new File(directory, name);
            // Never overwrites: if "a.txt" exists it tries "(1) a.txt", then "(2) a.txt", and so
            // on until a free name is found.
            for (int copy = 1; target.exists(); copy++) {
                target = new File(directory, "(" + copy + ") " + name);
            }
            // renameTo reports failure only by returning false, which is turned into an
            // IOException here.
            if (!partial.renameTo(target)) throw new IOException("Android could not save the received file");
        }

        @Override public void discard() {
            // The result of delete is ignored.
            partial.delete();
        }
    }
}
