/*
 * Resolves an image URI, as a picker returns it, to a file path. A file URI gives its path, and a
 * content URI gives the media store's DATA path when that file can be read; otherwise the stream
 * is copied into the cache directory. Separately, it decodes a photo in two passes: first only its
 * size, then at a power-of-two scale near the screen size.
 */
package com.norrodor.adverdriver.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns picked image URIs into readable file paths and decodes downsampled previews of photos.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Returns an absolute path to a readable file with the URI's content, or null. A content URI
     * without a usable DATA column is copied to a ".jpg" file in the cache directory.
     */
    public static String getFilePathFromUriData(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A URI without a scheme is taken as a bare path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String path = queryDataColumn(context, uri);
        // The DATA path may point to a file this app cannot read, so it is checked before use;
        // otherwise the content is read through the resolver instead.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // An empty column value is treated like a missing one.
                    return TextUtils.isEmpty(path) ? null : path;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "query of " + uri + " failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // createTempFile gives each copy a unique name; the suffix is always .jpg, whatever
            // the content is.
            file = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closed here so a failing flush reaches the catch and the partial file is deleted;
            // nulling it keeps finally from closing it twice.
            out.close();
            out = null;
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "copying " + uri + " failed", e);
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Decodes the photo at path, downsampled to about the screen size; null if it cannot be
     * decoded.
     */
    public static Bitmap decodeSampledBitmap(Context context, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The target is the longer screen side, never below 480.
            int maxSide = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), 480);
            int sampleSize = 1;
            // Doubles the factor while the halved image's longer side still reaches maxSide. For a
            // 4000x3000 photo on a 1080x1920 screen, 4000/2=2000 is at least 1920, giving 2; then
            // 4000/4=1000 stops the loop, so the photo decodes at 2000x1500.
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
            // Fresh options, so inJustDecodeBounds is off and the second pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (RuntimeException | OutOfMemoryError e) {
            Log.w(TAG, "decoding " + path + " failed", e);
            return null;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do.
            }
        }
    }
}
