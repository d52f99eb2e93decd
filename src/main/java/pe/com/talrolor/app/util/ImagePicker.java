/*
 * Builds the camera and gallery intents and turns the activity result back into a bitmap. The
 * camera writes to one fixed cache file through a FileProvider URI. getImageFromResult reads that
 * file when the result carries no data URI, and decodes either source downsampled by powers of
 * two.
 */
package pe.com.talrolor.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

import pe.com.talrolor.app.R;

// Camera/gallery intents; the camera writes its picture to a file in the cache dir
public class ImagePicker {
    private static final int MAX_SIDE = 2048;

    private static File getCameraFile(Context context) {
        return new File(context.getCacheDir(), "camera.jpg");
    }

    public static Intent getCameraIntent(Context context) {
        File file = getCameraFile(context);
        // Removing the previous picture stops a capture that writes nothing from returning an
        // older photo.
        if (file.exists()) file.delete();
        // The authority must match the FileProvider declared for the package plus ".fileprovider",
        // or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags let the camera app write to, and read, the private cache file behind the
        // content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent getGalleryIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return Intent.createChooser(intent, context.getString(R.string.pick_image_intent_text));
    }

    // null unless RESULT_OK; a result without data comes from the camera file
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return null;
        Uri uri = (data == null || data.getData() == null) ? Uri.fromFile(getCameraFile(context)) : data.getData();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // The first pass reads only the header to learn the size. The stream is then
                // reopened, because this decode has consumed it.
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
