/*
 * Posts a request body to a URL on an AsyncTask background thread and passes the response text to
 * an OnAsyncResponse callback. params[0] is the URL and params[1] the body. Errors are recorded in
 * the exception field and routed to onFailure in onPostExecute, as in URLReader.
 */
package pe.com.talrolor.app.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class URLSendPost extends AsyncTask<String, Void, String> {

    private OnAsyncResponse<String> callback;
    public Exception exception;

    public URLSendPost(OnAsyncResponse callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        StringBuilder content = new StringBuilder();
        try {
            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            // Enabling output is what makes an HTTP connection send POST instead of GET.
            connection.setDoOutput(true);
            // The writer uses the platform default charset. The body is written as given, so form
            // values must already be encoded, for example with Str.URLEncode.
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(params[1]);
            writer.flush();
            // Requesting the input stream completes the request and waits for the response. Lines
            // are concatenated without their line breaks.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
            writer.close();
            bufferedReader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        }
        return content.toString();
    }

    @Override
    protected void onPostExecute(String response) {
        if (callback != null) {
            if (exception == null) {
                callback.onSuccess(response.trim());
            } else {
                callback.onFailure(exception);
            }
        }
    }
}
