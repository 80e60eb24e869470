/*
 * STAND-IN for the device's media store (authority "media"), which Robolectric does not have.
 * Tests and runs register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * It keeps rows in memory and their bytes in files under the cache directory, for the calls the app
 * makes: insert into content://media/<volume>/(images|video)/media, open an item for writing or
 * reading, update, delete, and query a collection newest first, leaving out pending items as the
 * real store does. The volumes "external" and "external_primary" are the same here.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private final TreeMap<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    /** "images" or "video": the second path segment of every collection and item URI. */
    private static String kind(Uri uri) { return uri.getPathSegments().get(1); }

    private ContentValues row(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 ? rows.get(Long.parseLong(segments.get(3))) : null;
    }

    private File file(long id) {
        File folder = new File(getContext().getCacheDir(), "media-store");
        folder.mkdirs();
        return new File(folder, String.valueOf(id));
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        row.put("kind", kind(uri));
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED))
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        ContentValues item = row(uri);
        if (item != null) found.add(item);
        else if (uri.getPathSegments().size() == 3) {
            // Newest first: the id order is the order of insertion, which date_added follows.
            for (ContentValues row : rows.descendingMap().values()) {
                Integer pending = row.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
                if (row.getAsString("kind").equals(kind(uri)) && (pending == null || pending == 0)) found.add(row);
            }
        }
        if (projection == null) projection = found.isEmpty() ? new String[] {MediaStore.MediaColumns._ID}
                : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        long id = row.getAsLong(MediaStore.MediaColumns._ID);
        rows.remove(id);
        file(id).delete();
        return 1;
    }

    @Override public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(row.getAsLong(MediaStore.MediaColumns._ID)),
                ParcelFileDescriptor.parseMode(mode));
    }
}
