/*
 * Static file helpers. save, read and exists work on named files in the app's files directory,
 * while getMD5 and saveImage take any File. All of them swallow I/O errors: writes print the stack
 * trace and reads return an empty string, so callers cannot tell a missing file from an empty one.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

// Text files in the app's private files directory
public class Filer {
    public static boolean exists(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    public static void save(Context context, String name, String content) {
        // MODE_PRIVATE replaces any earlier content instead of appending to it.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // "" when the file is missing or unreadable
    public static String read(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // 32 lowercase hex digits, like PHP md5_file
    public static String getMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(readAll(in));
            // Signum 1 keeps the digest positive, and %032x restores leading zeros that BigInteger
            // drops. For example, a digest whose first byte is 0x00 still yields 32 characters
            // starting with "00".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static void saveImage(Context context, Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to lossy WEBP. The bytes are WEBP whatever extension the file
            // name carries.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in 8 KB chunks until the stream ends and returns everything as one array, so the whole
     * file is held in memory at once.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
