/*
 * Stand-in for the device's media index (the MediaStore provider, authority "media"), which is the
 * host's and does not exist under Robolectric. It answers the image and video queries from the
 * files that really lie under the device's external storage, chosen by file extension, with the
 * columns _id, _data and date_modified (seconds), sorted as asked. A scan request has nothing to
 * index, because every query reads the storage as it is.
 */
package com.quarevia.imagepicker.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaProviderStub extends ContentProvider {

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> extensions;
        if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            extensions = IMAGE_EXTENSIONS;
        } else if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            extensions = VIDEO_EXTENSIONS;
        } else {
            return null;
        }
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), extensions, files);
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // Ids are positions in this scan's listing order, so they can change between queries,
            // unlike the real provider's persistent row ids.
            rows.add(new Object[]{(long) i + 1, file.getAbsolutePath(), file.lastModified() / 1000});
        }
        sort(rows, sortOrder);
        String[] columns = projection == null ? COLUMNS : projection;
        int[] indexes = new int[columns.length];
        for (int c = 0; c < columns.length; c++) {
            indexes[c] = Arrays.asList(COLUMNS).indexOf(columns[c]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = indexes[c] < 0 ? null : row[indexes[c]];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static void collect(File dir, List<String> extensions, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory()) {
                collect(child, extensions, out);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1))) {
                out.add(child);
            }
        }
    }

    /** Sorts by the first column named in sortOrder ("date_modified", "_data DESC", ...). */
    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        String[] words = sortOrder.trim().split("[\\s,]+");
        int index = Arrays.asList(COLUMNS).indexOf(words[0]);
        if (index < 0) {
            throw new IllegalArgumentException("unknown sort column: " + words[0]);
        }
        Comparator<Object[]> order = Comparator.comparing(row -> (Comparable<Object>) row[index]);
        if (words.length > 1 && words[1].equalsIgnoreCase("DESC")) {
            order = order.reversed();
        }
        rows.sort(order);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return new Bundle();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The real MediaStore provider accepts inserts into its external tables; this one throws
        // on every write.
        throw new UnsupportedOperationException("read-only media index");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media index");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media index");
    }
}
