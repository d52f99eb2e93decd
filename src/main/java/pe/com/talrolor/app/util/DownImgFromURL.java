/*
 * Downloads one URL into a file as a Runnable; it opens a blocking HttpURLConnection, so it must
 * run off the main thread. The callback runs on that same thread. It gets onSuccess(true) after
 * the body has been copied, and onSuccess(false) when the response code is not 200, in which case
 * nothing is written. Any IOException goes to onFailure.
 */
package pe.com.talrolor.app.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownImgFromURL implements Runnable {
    private String url;
    private File file;
    private OnAsyncResponse<Boolean> callback;
    /**
     * Wraps a path string in a File and defers to the File constructor.
     */
    public DownImgFromURL(String url, String path, OnAsyncResponse<Boolean> callback) {
        this(url, new File(path), callback);
    }

    public DownImgFromURL(String url, File file, OnAsyncResponse<Boolean> callback) {
        this.url = url;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Log.e("DIFU.url", this.url);
            java.net.URL url = new java.net.URL(this.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            boolean downloaded = false;
            int responseCode = urlConnection.getResponseCode();
            // Only 200 counts as success. Any other code falls through with downloaded still
            // false, and the target file is not opened.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                // Lee el InputStream de la conexión
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                FileOutputStream output = new FileOutputStream(this.file);

                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                // FileOutputStream truncates an existing file, so an older copy is overwritten.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
                output.close();
                input.close();
                downloaded = true;
            }

            urlConnection.disconnect();

            Log.e("DownImgFromURL.downloaded", String.valueOf(downloaded));

            callback.onSuccess(downloaded);
        } catch (IOException e) {
            Log.e("DIFU.error", e.getMessage());
            callback.onFailure(e);
            e.printStackTrace();
        }
    }
}
