/*
 * Keeps its rows in memory and answers a query by matching the selection text exactly against the
 * supported forms. It then sorts by one of two orders and copies the requested columns into a
 * MatrixCursor. Both insert and add go through add. Other selections and sort orders throw, as do
 * deletes and updates, so the test fails at once if the app queries in another way.
 */
package net.belvavio.browses;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The device's image index, as small as the gallery screens need it (Robolectric has none): rows of
 * _id, _data, bucket_display_name (the folder name) and date_added, answering the app's three kinds
 * of query (all rows, one bucket, one path) and inserts. Tests add the rows the media scanner would.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Each row is {id, absolute path, parent folder name, date added}, in the column order that
     * query lists.
     */
    private final List<Object[]> rows = new ArrayList<>();

    static FakeMediaStore install() {
        // Registered under the media store authority so resolver calls on MediaStore URIs reach
        // this instance, which is returned so tests can add rows.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** As the media scanner would index the file. */
    Uri add(File file) {
        // Ids start at 1 and rise with each add, and the same value serves as date_added, so a
        // later file counts as newer.
        long id = rows.size() + 1;
        rows.add(new Object[]{id, file.getAbsolutePath(), file.getParentFile().getName(), id});
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
        List<Object[]> found = new ArrayList<>();
        // Matches selections such as bucket_display_name='Camera'; a doubled quote inside is
        // unescaped, so 'Bob''s' selects the folder Bob's.
        Matcher bucket = Pattern.compile("^bucket_display_name='(.*)'$").matcher(selection == null ? "" : selection.trim());
        for (Object[] row : rows) {
            // With no rows the loop never runs, so any selection then returns an empty cursor.
            if (selection == null) found.add(row);
            else if (bucket.matches()) {
                if (row[2].equals(bucket.group(1).replace("''", "'"))) found.add(row);
            } else if (selection.trim().equals("_data=?")) {
                // Compares the first argument with the stored absolute path exactly.
                if (row[1].equals(args[0])) found.add(row);
            } else throw new UnsupportedOperationException(selection);
        }
        if (sortOrder != null && sortOrder.trim().equals("bucket_display_name asc"))
            found.sort(Comparator.comparing(row -> (String) row[2]));
        else if (sortOrder != null && sortOrder.trim().equals("date_added desc"))
            found.sort(Comparator.comparing(row -> -(Long) row[3]));
        else if (sortOrder != null) throw new UnsupportedOperationException(sortOrder);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : found) {
            Object[] values = new Object[projection.length];
            // Each requested column is looked up by name among the four; a name outside them gives
            // index -1 and fails.
            for (int i = 0; i < projection.length; i++) values[i] = row[java.util.Arrays.asList(columns).indexOf(projection[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the path is read from the values; other fields are ignored.
        return add(new File(values.getAsString(MediaStore.Images.Media.DATA)));
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
