/*
 * Helpers for camera pictures: reading the rotation stored in EXIF, scaling down to a 1280-pixel
 * longest side, writing a bitmap to a file, and drawing two text lines onto a copy. The methods
 * are independent. clearBitmap consumes its input, while addText leaves its source untouched.
 */
package com.symetor.ecpmobilecore.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: orientation, shrinking, saving and text marks.
 */
public class BitmapHelper {

    /** Longest side a picture keeps before it is saved again. */
    private static final int MAX_SIDE = 1280;

    /**
     * Maps the EXIF orientation tag to degrees of rotation. Mirrored orientations, a missing tag
     * and an unreadable file all give 0.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Shrinks a picture whose longest side is over 1280 px; smaller ones come back as they are. */
    public static Bitmap clearBitmap(Bitmap b) {
        if (b == null)
            return null;
        int w = b.getWidth(), h = b.getHeight();
        int side = Math.max(w, h);
        if (side <= MAX_SIDE)
            return b;
        // Example: a 4000 x 3000 picture gives scale 0.32 and a 1280 x 960 result. Math.max(1,
        // ...) keeps a very thin side from rounding down to zero pixels.
        float scale = (float) MAX_SIDE / side;
        Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
        // The input is recycled once a new bitmap exists, so callers must use only the returned
        // one.
        if (scaled != b)
            b.recycle();
        return scaled;
    }

    public static boolean savePic(Bitmap b, String path, Bitmap.CompressFormat format) {
        // Quality 100 is the highest setting for lossy formats.
        return savePic(b, path, format, 100);
    }

    public static boolean savePic(Bitmap b, String path, Bitmap.CompressFormat format, int quality) {
        if (b == null || path == null)
            return false;
        File file = new File(path);
        // Creates missing parent folders so the stream can open. The mkdirs result is not checked;
        // if the folder is still missing, opening the stream fails and the method returns false.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Returns compress's own result. An IOException while opening or flushing gives false,
            // and the stream is closed in every case.
            boolean ok = b.compress(format, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already written or failed above
                }
            }
        }
    }

    /** A copy of the picture with two lines of text drawn at its bottom left. */
    public static Bitmap addText(Bitmap src, String line1, String line2, int color, float textSize) {
        if (src == null)
            return null;
        // A mutable ARGB_8888 copy is needed for Canvas to draw on; src itself is never changed.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        // Example with textSize 40 on a 1000-pixel-high picture: margin 20, the second baseline at
        // y 980 and the first at 932, keeping 1.2 line heights between them.
        float margin = textSize / 2;
        float y2 = out.getHeight() - margin;
        float y1 = y2 - textSize * 1.2f;
        // Either line may be null and is then skipped; the other line stays at its fixed position.
        if (line1 != null)
            canvas.drawText(line1, margin, y1, paint);
        if (line2 != null)
            canvas.drawText(line2, margin, y2, paint);
        return out;
    }
}
