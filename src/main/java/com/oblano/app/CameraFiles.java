/*
 * Lets other apps read and write JPEG files in the app cache directory through a content provider.
 * A URI with the expected authority and one path segment maps to the cache file of that name.
 * openFile and query pass the URI through resolve first, so names outside the camera pattern are
 * refused. query reports only the display name and size, and insert and update are refused.
 */
package com.oblano.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves camera JPEGs from the app cache directory under the "com.oblano.app.files"
 * authority.
 */
public final class CameraFiles extends ContentProvider {
    /**
     * Accepts only this authority, one segment and a name such as camera-3fa9.jpg. The pattern
     * admits no slash, so the name resolves directly inside the cache directory. Anything else
     * throws FileNotFoundException.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!"com.oblano.app.files".equals(uri.getAuthority())
                || name == null
                || !name.matches("camera-[a-f0-9-]+\\.jpg")
                || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException();
        }
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        return ParcelFileDescriptor.open(
                file,
                mode.contains("w")
                        ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE
                        : ParcelFileDescriptor.MODE_READ_ONLY
        );
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = resolve(uri);
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Requested columns other than display name and size stay null. A file that does not
            // exist reports size 0, since File.length returns 0 for it.
            for (int index = 0; index < columns.length; index += 1) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A rejected URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is deleted; the count is always zero.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
