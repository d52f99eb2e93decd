/*
 * Downloads the text at a URL on an AsyncTask background thread and delivers it to an
 * OnAsyncResponse callback on the UI thread. doInBackground reads the stream and stores any
 * failure in the exception field. onPostExecute then reads that field to choose between onSuccess
 * and onFailure, so the stored context is needed only by getConnection's alerts.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class URLReader extends AsyncTask<String, Void, String> {

    private Context context;
    private OnAsyncResponse<String> callback;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes writes from the
     * background step visible to the post-execute step.
     */
    public Exception exception;

    public URLReader(Context context) {
        this.context = context;
    }

    /**
     * Accepts a raw OnAsyncResponse, which is assigned to the String-typed field through an
     * unchecked conversion.
     */
    public URLReader(Context context, OnAsyncResponse callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * params[0] is the URL. Lines are appended without separators, so line breaks in the response
     * are lost: "a\nb" arrives as "ab".
     */
    @Override
    protected String doInBackground(String... params) {
        StringBuilder content = new StringBuilder();
        try {
            URL url = new URL(params[0]);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
            bufferedReader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        }
        Log.e("resp", content.toString());
        return content.toString();
    }

    @Override
    protected void onPostExecute(String response) {
        if (callback != null) {
            if (exception == null) {
                // The body is trimmed before delivery. On failure, any partial content is not
                // passed on, only the exception.
                callback.onSuccess(response.trim());
            } else {
                callback.onFailure(exception);
            }
        }
    }

    /**
     * getResponseCode performs the request. Only a 200 response returns the connection. A 503, a
     * 504 or any other code shows an Aviso.alert message, disconnects and returns null. An
     * IOException also returns null. The connect timeout is 5000 ms.
     */
    private HttpURLConnection getConnection(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(5000);
            Log.e("RESPONSE_CODE", conn.getResponseCode() + "");
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    return conn;
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    Aviso.alert(context, "Aviso", "URL no disponible");
                    break;
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    Aviso.alert(context, "Aviso", "Ha exedido el tiempo de espera");
                    break;
                default:
                    Aviso.alert(context, "Aviso", "C\u00f3digo de respuesta desconocido");
            }
            conn.disconnect();
            conn = null;
        } catch (IOException e) {
            Log.e("RESPONSE.E", "" + e.getMessage());
            e.printStackTrace();
        }
        return conn;
    }
}
