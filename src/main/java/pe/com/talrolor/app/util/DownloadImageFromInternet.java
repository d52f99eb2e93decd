/*
 * Downloads the image at the first URL argument on a background thread, decodes it into a Bitmap
 * and stores it in a field. onPostExecute then shows it in the ImageView on the UI thread, makes
 * the view visible and hands the same Bitmap to the callback.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.net.URL;

@SuppressLint("StaticFieldLeak")
public class DownloadImageFromInternet extends AsyncTask<String, Void, Bitmap> {

    private Bitmap bitmap = null;
    @SuppressLint("StaticFieldLeak")
    private ImageView imageView;
    private OnAsyncResponse<Bitmap> callback;

    public DownloadImageFromInternet(ImageView imageView, OnAsyncResponse<Bitmap> callback) {
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        if (bitmap == null) {
            String str_url = strings[0];
            Bitmap bmp;

            try {
                URL url = new URL(str_url);
                bmp = BitmapFactory.decodeStream(url.openStream());
            } catch(Exception e) {
                // Any failure, such as a bad URL or data that does not decode, leaves bmp null,
                // and the callback is then called with null.
                Log.e("Error Message", e.getMessage());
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
        Log.e("onPos", "Execute");

        imageView.setImageBitmap(this.bitmap);
        imageView.setVisibility(View.VISIBLE);
        // onSuccess runs even when the download failed, and it receives null in that case;
        // onFailure is never called by this task.
        callback.onSuccess(this.bitmap);
    }
}
