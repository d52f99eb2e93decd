/*
 * Downloads one banner image in an AsyncTask, saves it through DownloadImgsBanners and shows it in
 * the given ImageView. The URL comes from DownloadImgsBanners.getURL with the file name and a
 * folder, which defaults to "banners".
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class DownloadBannerFromURL extends AsyncTask<String, Void, Bitmap> {
    private Context context;
    private ImageView imageView;
    private String dir;
    private String fileName;
    private Bitmap bitmap;


    public DownloadBannerFromURL(Context context, ImageView imageView, String fileName) {
        this(context, imageView, fileName, "banners");
    }

    public DownloadBannerFromURL(Context context, ImageView imageView, String fileName, String dir) {
        this.context = context;
        this.imageView = imageView;
        this.fileName = fileName;
        this.dir = dir;
    }

    @Override
    protected Bitmap doInBackground(String...urls) {
        DownloadImgsBanners downloadImgs = new DownloadImgsBanners(context);
        String imageURL = downloadImgs.getURL(fileName, dir);

        Log.e("imageURL", imageURL);
        // If anything throws, the field bitmap stays null, and onPostExecute sets a null image,
        // which clears the view.
        Bitmap bitmap = null;
        try {
            java.net.URL url = new java.net.URL(imageURL);
            bitmap = BitmapFactory.decodeStream(url.openStream());
            DownloadImgsBanners.saveImage(context, bitmap, fileName);
            this.bitmap = bitmap;
        } catch (Exception e) {
            Log.e("Error Message", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        imageView.setImageBitmap(this.bitmap);
    }
}
