/*
 * Resolves a Uri to a file-system path by its scheme and document provider, querying the _data
 * column of content providers where needed. It also reads whole files into memory and deletes
 * folders recursively. getPath returns null for every case it does not recognise, so callers must
 * null-check its result.
 */
package com.symetor.ecpmobilecore.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers: the path behind a content Uri, reading and deleting files.
 */
public class FileHelper {

    public static String getPath(Context ctx, Uri uri) {
        if (uri == null)
            return null;
        // file Uris already carry the path.
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(ctx, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Document ids here have the form volume:relative path. Example:
                // "primary:DCIM/a.jpg" gives the external storage root plus "/DCIM/a.jpg". Other
                // volumes fall through to null.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    // The downloads document id must be numeric, because it is appended as the row
                    // id; a non-numeric id gives null.
                    Uri content = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryData(ctx, content, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Media ids have the form type:row id. Example: "image:42" queries the images
                // table with _id=42. An unknown type, or an id without a colon, gives null.
                String[] split = docId.split(":");
                Uri content = null;
                if ("image".equals(split[0]))
                    content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0]))
                    content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (content == null || split.length < 2)
                    return null;
                return queryData(ctx, content, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        // Plain content Uris are queried directly for their _data column.
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return queryData(ctx, uri, null, null);
        return null;
    }

    /**
     * Returns the first row's _data value, or null for no rows, a null cursor or any exception.
     * The cursor is closed in every case, including the early return.
     */
    private static String queryData(Context ctx, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Reads until read reports end of stream, collecting 8192-byte chunks in memory, so the whole
     * file must fit in memory. Open and read failures propagate to the caller, and the stream is
     * closed either way.
     */
    public static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static boolean deleteFile(File file) {
        // Returns false for null and for a path that does not exist.
        if (file == null || !file.exists())
            return false;
        // A folder's children are removed first because delete fails on a non-empty folder.
        // Failures on children are ignored and show only as a false result for the folder itself.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File c : children)
                    deleteFile(c);
            }
        }
        return file.delete();
    }
}
