/*
 * Downloads one image from a URL on a background thread with AsyncTask and decodes it into a
 * Bitmap, then shows it in the given ImageView and makes the view visible.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.net.URL;

@SuppressLint("StaticFieldLeak")
public class DownloadFromURL extends AsyncTask<String, Void, Bitmap> {

    /**
     * Holds the decoded image between doInBackground and onPostExecute; it stays null when the
     * download or the decode fails.
     */
    private Bitmap bitmap = null;
    private ImageView imageView;

    public DownloadFromURL(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        if (bitmap == null) {
            String str_url = strings[0];
            Bitmap bmp;

            try {
                URL url = new URL(str_url);
                bmp = BitmapFactory.decodeStream(url.openStream());
            } catch (Exception e) {
                e.printStackTrace();
                bmp = null;
            }

            bitmap = bmp;
            return bmp;
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Reads the field rather than the parameter, which hold the same bitmap. A null bitmap
        // clears the image, yet the view is still made visible.
        imageView.setImageBitmap(this.bitmap);
        imageView.setVisibility(View.VISIBLE);
    }
}
