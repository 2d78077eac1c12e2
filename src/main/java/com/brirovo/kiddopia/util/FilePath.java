/*
 * Resolves a Uri to a file-system path; a scheme other than file or content gives null.
 */
package com.brirovo.kiddopia.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FilePath {

    /**
     * The file-system path of a picked document: a file: Uri's own path, or the _data column that
     * a content: Uri's provider answers; null when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the _data column is asked for and only the first row is read; the cursor is
            // closed on every path, and a provider without _data makes getColumnIndexOrThrow throw
            // instead of returning null.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
            }
        }
        return null;
    }
}
