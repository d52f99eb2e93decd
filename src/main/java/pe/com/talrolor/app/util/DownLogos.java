/*
 * Downloads a list of logo images in a task handed to AsyncExecutor. Each image is stored in a
 * "logos" folder under the app's files directory, keeping its file name and re-encoded as JPEG or
 * PNG according to its extension. On success the callback gets every local path in input order.
 * The first IO error stops the loop and goes to onFailure, and no paths are reported.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownLogos {
    public static void downloadAll(Context context, String[] logosURLs, OnAsyncResponse<String[]> callback) {
        Runnable downTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Sized to the input and filled in order; it is handed back only if every logo
                    // succeeds.
                    String[] paths = new String[logosURLs.length];
                    Soucer.setIP(context);
                    for (int i = 0; i < logosURLs.length; i++) {
                        String logoURL = logosURLs[i];
                        // For example, "img/logo.jpeg" gives fileName "logo.jpeg" and ext "jpeg".
                        // A name with no dot yields the whole name as ext, so that file is saved
                        // as PNG.
                        String[] logoURLSplit = logoURL.split("/");
                        String fileName = logoURLSplit[logoURLSplit.length - 1];
                        String[] dotSplit = fileName.split("[.]");
                        String ext = dotSplit[dotSplit.length - 1];
                        String imageURL = Global.getGalleryURL() + "/" + logoURL;
                        Log.e("imageURL", imageURL);
                        
                        // decodeStream returns null on undecodable data, which fails like an IO
                        // error.
                        Bitmap bitmap = BitmapFactory.decodeStream(new java.net.URL(imageURL).openStream());
                        if (bitmap == null) throw new IOException("Not an image: " + imageURL);
                        File file  = getFile(context, fileName);
                        Log.e("Logo path", file.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(file);
                        // Only lowercase "jpg" or "jpeg" is saved as JPEG, and any other
                        // extension, "JPG" included, is written as PNG. Quality 100 affects only
                        // JPEG, because PNG is lossless.
                        boolean isJPEG = ext.equals("jpg") || ext.equals("jpeg");
                        bitmap.compress(isJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        paths[i]= file.getAbsolutePath();
                    }
                    callback.onSuccess(paths);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            }
        };
        AsyncExecutor executor = new AsyncExecutor();
        executor.execute(downTask);
    }

    /**
     * Also used to locate a saved logo by name. It creates the folder on first use but never the
     * file itself.
     */
    public static File getFile(Context context, String fileName){
        File logosDir = new File(context.getFilesDir() + File.separator + "logos");
        if(!logosDir.exists()){
            logosDir.mkdir();
        }
        return new File(logosDir, fileName);
    }
}
