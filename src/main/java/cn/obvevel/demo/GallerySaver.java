/*
 * Saves image or video bytes into the shared media store, either from a data URL or from a stream.
 * mediaType decides whether a MIME type, or failing that a file name's extension, is an image or
 * video type it accepts. save builds a display name and folder, inserts a pending entry, copies
 * the bytes under a size cap, and clears the pending flag only after the copy completes. If any
 * step after the insert fails, the inserted entry is deleted and the error is rethrown.
 */
package cn.obvevel.demo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64InputStream;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class GallerySaver {
    /**
     * The cap is 150 MiB (157,286,400 bytes). It is checked against the declared size before
     * anything is inserted, and against the running count while copying.
     */
    static final long MAX_BYTES = 150L * 1024 * 1024;

    /**
     * Receives the running byte count after each written chunk, together with the declared total,
     * which is -1 when unknown.
     */
    interface Progress { void update(long written, long total); }

    /**
     * Returns the normalized type, or null when it is not an accepted image or video type.
     */
    static String mediaType(String mime, String name) {
        // Parameters are dropped and the case is folded, so "Image/PNG; q=1" becomes "image/png".
        String m = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (m.isEmpty() || "application/octet-stream".equals(m)) {
            String file = name == null ? "" : name.toLowerCase(Locale.ROOT);
            int dot = file.lastIndexOf('.');
            // With no dot the type becomes empty; an unknown extension gives null; both are
            // rejected below.
            m = dot < 0 ? "" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.substring(dot + 1));
        }
        // SVG is refused although it is an image type: "video/mp4" passes, while "image/svg+xml"
        // and "text/plain" return null.
        if (m == null || (!m.startsWith("video/") && (!m.startsWith("image/") || "image/svg+xml".equals(m)))) return null;
        return m;
    }

    static void save(ContentResolver resolver, String dataUrl, String name, String type) throws IOException {
        // Everything after the first comma is decoded as base64; with no comma, indexOf gives -1
        // and the whole string is decoded.
        try (InputStream input = new Base64InputStream(new AsciiInput(dataUrl.substring(dataUrl.indexOf(',') + 1)), Base64.DEFAULT)) {
            // The size is unknown here, so only the running cap and the empty check apply, and
            // progress is discarded.
            save(resolver, input, name, type, -1, (w, t) -> {});
        }
    }

    static void save(ContentResolver resolver, InputStream input, String name, String type,
            long totalBytes, Progress progress) throws IOException {
        if (totalBytes > MAX_BYTES) throw new IOException("Media too large");
        boolean video = type.startsWith("video/");
        // Slashes, backslashes and control characters become underscores, so the name cannot add
        // path segments.
        String clean = name == null ? "" : name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        if (clean.isEmpty()) clean = "蓝信-" + System.currentTimeMillis();
        // Truncation happens before the extension check, so a suffix that was cut off is judged
        // afresh.
        if (clean.length() > 120) clean = clean.substring(0, 120);
        // A name with no dot, or only a leading one such as ".jpg", gets an extension derived from
        // the type, if one is known.
        if (clean.lastIndexOf('.') <= 0) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext != null) clean += '.' + ext;
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, clean);
        v.put(MediaStore.MediaColumns.MIME_TYPE, type);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/蓝信");
        // Hidden from other apps until the content has been fully written
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri items = video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = resolver.insert(items, v);
        if (uri == null) throw new IOException("Cannot create media item");
        try {
            try (OutputStream out = resolver.openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Cannot open media output");
                byte[] buffer = new byte[65536];
                long total = 0, read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // This running check also stops a stream of unknown length at the cap.
                    if (total > MAX_BYTES) throw new IOException("Media too large");
                    out.write(buffer, 0, (int) read);
                    progress.update(total, totalBytes);
                }
                // An empty stream fails. When a total was declared, the written count must match
                // it exactly.
                if (total == 0 || (totalBytes >= 0 && total != totalBytes)) throw new IOException("Incomplete media");
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // The pending flag is cleared only after the stream has closed, and the update must
            // touch exactly one row.
            if (resolver.update(uri, done, null, null) != 1) throw new IOException("Cannot publish media");
        } catch (Throwable e) {
            // Remove the half-written entry before passing the failure on
            try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
            throw e;
        }
    }

    // Streams the characters of a string as single bytes
    private static final class AsciiInput extends InputStream {
        private final String value;
        private int offset;
        AsciiInput(String value) { this.value = value; }
        @Override public int read() { return offset == value.length() ? -1 : value.charAt(offset++); }
        @Override public int read(byte[] buffer, int start, int length) {
            if (length == 0) return 0;
            if (offset == value.length()) return -1;
            int count = Math.min(length, value.length() - offset);
            // Each char is narrowed to one byte, which keeps base64 text intact.
            for (int i = 0; i < count; i++) buffer[start + i] = (byte) value.charAt(offset++);
            return count;
        }
    }
}
