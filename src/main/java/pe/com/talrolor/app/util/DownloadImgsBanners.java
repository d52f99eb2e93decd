/*
 * Downloads banner images by file name into the gallery directory, skipping names whose file
 * already exists there. URLs are built from Global.getGalleryURL plus a folder, which is "banners"
 * by default. After every name is processed, the optional callback receives the jsnBanners string
 * given to the constructor.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;

@SuppressLint("StaticFieldLeak")
public class DownloadImgsBanners extends AsyncTask<ArrayList<String>, Void, Void> {

    private Context context;
    private OnAsyncResponse<String> callback;
    /**
     * Passed unchanged to the callback; this task never parses it.
     */
    private String jsnBanners;

    /**
     * With this constructor callback stays null, so no notification is sent when the downloads
     * end.
     */
    public DownloadImgsBanners(Context context) {
        this.context = context;
    }

    public DownloadImgsBanners(Context context, OnAsyncResponse<String> callback, String jsnBanners) {
        this.context = context;
        this.callback = callback;
        this.jsnBanners = jsnBanners;
    }

    public String getURL(String filename) {
        return getURL(filename, "banners");
    }

    public String getURL(String filename, String folder) {
        Soucer.setIP(context);
        return Global.getGalleryURL() + "/" + folder + "/" + filename;
    }

    private static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            return BitmapFactory.decodeStream(url.openStream());
        } catch (Exception e) {
            Log.e("Error Message", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used by both the existence check and saveImage, so both resolve the same path for a given
     * name.
     */
    public static File getFile(Context context, String filename) {
        File dir = ArtFinderAdapter.getGalleryDir(context);
        return new File(dir, filename);
    }

    public static void saveImage(Context context, Bitmap bitmap, String filename) {
        File file = getFile(context, filename);
        Log.e("bannerPath", file.getAbsolutePath());

        try {
            FileOutputStream foStream;
            foStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, foStream);
            foStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(ArrayList<String>... data) {
        for (String filename : data[0]) {
            File file = getFile(context, filename);
            Log.e("path", file.getAbsolutePath());
            // A file already on disk is not fetched again, so a changed image under the same name
            // is not refreshed.
            if (!file.exists()) {
                String url = getURL(filename);
                Log.e("bannerURL", url);
                Bitmap bitmap = getBitmapFromURL(url);

                // A failed download is skipped without notice.
                if (bitmap != null) saveImage(context, bitmap, filename);
            }
        }

        Log.e("callback", String.valueOf(callback != null));
        // Called from doInBackground, so it runs on the background thread rather than the UI
        // thread. It runs once, however many downloads failed.
        if (callback != null) callback.onSuccess(jsnBanners);

        return null;
    }
}
