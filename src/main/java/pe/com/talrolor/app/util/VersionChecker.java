/*
 * Runs an AsyncTask whose background step returns the latestVersion field and whose completion
 * passes that value to the callback on the UI thread.
 */
package pe.com.talrolor.app.util;

import android.os.AsyncTask;
import android.util.Log;

public class VersionChecker extends AsyncTask<String, String, String> {

    private String latestVersion;
    private OnAsyncResponse<String> callback;

    public VersionChecker(OnAsyncResponse<String> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.e("latestVersion", "do");
        return latestVersion;
    }

    @Override
    protected void onPostExecute(String jsonString) {
        // The callback is called without a null check, so it must be supplied to the constructor.
        callback.onSuccess(jsonString);
    }
}
