/*
 * Bitmap size helpers. maxResize shrinks an in-memory bitmap proportionally, and getSize reads a
 * file's dimensions without loading its pixels.
 */
package pe.com.talrolor.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image {
    // Scales down so the longer side is at most max
    public static Bitmap maxResize(Bitmap bitmap, int max) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (width <= max && height <= max) return bitmap;
        // For example, 4000x3000 with max 2048 gives a ratio of 0.512 and a 2048x1536 result. A
        // bitmap already within max is returned as the same object.
        float ratio = (float) max / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    public static ImgDim getSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; a path that cannot
        // be decoded leaves them at -1.
        BitmapFactory.decodeFile(path, options);
        return new ImgDim(options.outWidth, options.outHeight);
    }
}
