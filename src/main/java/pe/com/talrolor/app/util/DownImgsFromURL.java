/*
 * Downloads gallery images in an AsyncTask, saves each through DownloadImgsBanners, and passes the
 * local paths to the callback on the main thread. Each entry of filesNames is a path relative to
 * the gallery URL. The image is fetched with that whole path but saved under its last segment
 * only.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class DownImgsFromURL extends AsyncTask<String, Void, String[]> {
    private Context context;
    private String[] filesNames;
    private OnAsyncResponse<String[]> callback;

    public DownImgsFromURL(Context context, String[] filesNames, OnAsyncResponse<String[]> callback) {
        this.context = context;
        this.filesNames = filesNames;
        this.callback = callback;
    }
    
    @Override
    protected String[] doInBackground(String... strings) {
        // paths keeps input order and length. An entry whose download or save throws stays null,
        // and the loop moves on to the next one.
        String[] paths = new String[this.filesNames.length];
        for(int i = 0; i < this.filesNames.length; i++) {
            Bitmap bitmap = null;
            String fileName = this.filesNames[i];
            // For example, "banners/a.png" gives actFileName "a.png", while the URL built below
            // uses the full "banners/a.png".
            String[] fileNameArr = fileName.split("/");
            String actFileName = fileNameArr[fileNameArr.length - 1];
            // Runs on every iteration before Global.getGalleryURL is read.
            Soucer.setIP(this.context);
            String imageURL = Global.getGalleryURL() + "/" + fileName;
            Log.e("imageURL", imageURL);
            try {
                java.net.URL url = new java.net.URL(imageURL);
                bitmap = BitmapFactory.decodeStream(url.openStream());
                DownloadImgsBanners.saveImage(context, bitmap, actFileName);
                File file  = DownloadImgsBanners.getFile(context, actFileName);
                Log.e("file", file.getAbsolutePath());
                paths[i] = file.getAbsolutePath();

            } catch (Exception e) {
                Log.e("Error Message", e.getMessage());
                e.printStackTrace();
            }
        }
        return paths;
    }

    @Override
    protected void onPostExecute(String[] paths) {
        // Runs on the main thread, so the callback may update views. The array may hold null
        // entries for failed downloads.
        callback.onSuccess(paths);
    }
}
