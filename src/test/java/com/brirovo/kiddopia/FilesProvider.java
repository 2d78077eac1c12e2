/*
 * A test content provider that serves the files of one folder: uriOf builds a Uri from a file's
 * name, and query and openFile map the Uri's last path segment back to that name in the static
 * folder. A test must set folder and register the provider under the files authority before any
 * such Uri is resolved.
 */
package com.brirovo.kiddopia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Plays the gallery and the documents app: content://files/NAME is the file NAME in {@link #folder}. */
public class FilesProvider extends ContentProvider {

    /**
     * Shared by every instance; only files directly inside it can be served, and two files with
     * the same name give the same Uri.
     */
    static File folder;

    static Uri uriOf(File file) {
        return Uri.parse("content://files/" + file.getName());
    }

    private static File fileOf(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Always one row, even for a missing file, whose length then reads 0; projection,
        // selection and sort order are ignored.
        cursor.addRow(new Object[]{file.getPath(), file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are not supported: insert, delete and update change nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
