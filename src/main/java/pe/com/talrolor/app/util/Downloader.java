/*
 * Downloads a URL to a file with OkHttp, on a new single-thread executor and a new client created
 * for each call. A response without a 2xx status is reported as onSuccess(NO_FOUND), a written
 * body as onSuccess(SUCCESS) and I/O errors through onFailure. Every callback runs on the
 * executor's thread.
 */
package pe.com.talrolor.app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader {

    public static void download(final String url, String path, final OnAsyncResponse<Result> response) {
        download(url, new File(path), response);
    }

    public static void download(final String url, final File file, final OnAsyncResponse<Result> callback) {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).get().build();

                try(Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        callback.onSuccess(Result.NO_FOUND);
                        return;
                    }

                    ResponseBody responseBody = response.body();

                    // A null body ends the task without calling the callback.
                    if (responseBody == null) return;

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // bytes() loads the whole body into memory before it is written, so the
                        // size of a download is limited by available memory.
                        fos.write(responseBody.bytes());
                        callback.onSuccess(Result.SUCCESS);
                    } catch (IOException e) {
                        callback.onFailure(e);
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                }
            }
        });
    }

    public enum Result {
        NO_FOUND, SUCCESS;
    }
}
