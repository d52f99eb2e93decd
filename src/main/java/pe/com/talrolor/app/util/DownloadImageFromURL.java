/*
 * Downloads a file from a URL straight to disk, then decodes the saved file into a Bitmap. The
 * target is fileName inside the given directory, or inside the gallery directory from
 * ArtFinderAdapter when no directory is given. Bytes are copied in 1 KB chunks, and any I/O error
 * is kept in a field. onPostExecute then reports either that error or success to the callback.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;

@SuppressLint("StaticFieldLeak")
public class DownloadImageFromURL extends AsyncTask<String, Void, Bitmap> {

    private Context context;
    private String fileName;
    private File dir;

    private OnAsyncResponse<Boolean> callback;
    /**
     * Set in doInBackground when the download fails and read in onPostExecute, which AsyncTask
     * runs on the UI thread after doInBackground returns.
     */
    private Exception exception;

    public DownloadImageFromURL(Context context, String fileName, OnAsyncResponse<Boolean> callback) {
        this(context, fileName, null, callback);
    }

    public DownloadImageFromURL(Context context, String fileName, File dir, OnAsyncResponse<Boolean> callback) {
        this.context = context;
        this.fileName = fileName;
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // Falls back to the gallery directory when no target directory was given
        File dir = this.dir != null ? this.dir : ArtFinderAdapter.getGalleryDir(context);
        File file = new File(dir, fileName);

        Log.e("DIFU.path",  file.getAbsolutePath());

        try {
            final int BUFFER_SIZE = 1024;

            URL url = new URL(strings[0]);
            URLConnection ucon = url.openConnection();
            InputStream is = new BufferedInputStream(ucon.getInputStream());
            // FileOutputStream creates the file, or overwrites an existing file with the same
            // name.
            OutputStream os = new FileOutputStream(file);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // Copies until read returns -1 at end of stream, writing only bytesRead bytes each
            // time so that stale data left in the buffer is never written; a 2500-byte image is
            // read as 1024, 1024 and 452 bytes.
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            os.close();
            is.close();
        } catch (MalformedURLException e) {
            // MalformedURLException and FileNotFoundException are both IOExceptions; each branch
            // records the error and returns null, so no decode is attempted.
            exception = e;
            return null;
        } catch (FileNotFoundException e) {
            exception = e;
            return null;
        } catch (IOException e) {
            exception = e;
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Reports true once the download finishes, without checking the decoded bitmap; a failed
        // download goes to onFailure.
        if (exception != null) callback.onFailure(exception);
        else callback.onSuccess(true);
    }
}
