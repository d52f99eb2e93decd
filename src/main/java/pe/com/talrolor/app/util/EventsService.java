/*
 * Service that fetches the event list while a user is set and downloads the event logos that are
 * not yet on disk. onStartCommand parses the JSON array and queues the (id, logo) pairs whose file
 * lies inside the logo directory and does not exist yet. uploadLogo then fetches them one at a
 * time, tracked by downIndex. Each saved logo is announced with an ACTION_UPLOAD_LOGO_EVENT
 * broadcast, and the service stops itself after the last one.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;

public class EventsService extends Service {

    /**
     * Action and extra keys shared with EventLogoUploadBroadcast, which reads the id and file name
     * back.
     */
    public static final String ACTION_UPLOAD_LOGO_EVENT = "upload-logo";
    public static final String ID = "id";
    public static final String FILE_NAME = "filename";

    /**
     * Index in downs of the next logo to fetch; set to 0 before a run and advanced after every
     * attempt.
     */
    private int downIndex;
    private File dir;
    private ExecutorService executorService;

    private ArrayList<Pair<Integer, String>> downs;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Soucer soucer = new Soucer(this);
        dir = CollectionViewPager2Adapter.getDir(this);
        // A new directory and a new thread pool are set up on every start command.
        executorService = Executors.newCachedThreadPool();

        // Without a user nothing is fetched, and stopSelf is never reached for this start.
        if (Global.user != null)
        soucer.getEvents(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                Log.e("getEvents", response);
                if (Str.isJsonValid(response)) {
                    downs = new ArrayList<>();
                    JsonArray jsonArray = JsonParser.parseString(response).getAsJsonArray();
                    int size = jsonArray.size();

                    for (int i = 0; i < size; i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        int id = jsonObject.get("id").getAsInt();

                        if (jsonObject.has("logo")) {
                            String filename = jsonObject.get("logo").getAsString();
                            File file = new File(dir, filename);

                            // Only logos not yet stored locally are queued for download
                            if (isInsideDir(file) && !file.exists()) downs.add(new Pair<>(id, filename));
                        }
                    }

                    // When nothing needs downloading, stopSelf is not called.
                    if (!downs.isEmpty()) {
                        downIndex = 0;
                        uploadLogo(new OnResponse() {
                            @Override
                            public void onSuccess() {
                                stopSelf();
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Exception error) {
            }
        });

        return Service.START_STICKY;
    }

    private void uploadLogo(OnResponse callback) {
        // Each completion, success or failure, advances downIndex and calls uploadLogo again. With
        // 3 queued logos the calls see indices 0, 1 and 2, then 3 reaches the else branch and
        // reports success.
        if (downIndex < downs.size()) {
            Pair<Integer, String> pair = downs.get(downIndex);
            int id = pair.getT();
            String fileName = pair.getS();
            String url = getURL(id, fileName);
            Log.e("cs.url", url);
            uploadImage(url, fileName, new OnAsyncResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    downIndex++;

                    // Only a true result is broadcast; false still moves on to the next logo.
                    if (response) {
                        Intent intent = new Intent(ACTION_UPLOAD_LOGO_EVENT);
                        intent.putExtra(ID, id);
                        intent.putExtra(FILE_NAME, fileName);
                        sendBroadcast(intent);
                        uploadLogo(callback);
                    } else uploadLogo(callback);
                }

                @Override
                public void onFailure(Exception error) {
                    downIndex++;
                    uploadLogo(callback);
                }
            });
        } else callback.onSuccess();
    }

    private void uploadImage(String url, String fileName, OnAsyncResponse<Boolean> response) {
        File file = new File(dir, fileName);
        Log.e("ec.file", file.getAbsolutePath());
        // The DownImgFromURL task runs on the pool, and its response callback drives the next step
        // of uploadLogo.
        executorService.submit(new DownImgFromURL(url, file, response));
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The separator
     * appended to the base keeps a sibling directory such as logos2 from matching a base of logos.
     */
    private boolean isInsideDir(File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so that logo is not queued.
            return false;
        }
    }

    private static String getURL(int id, String fileName) {
        // The random rnd value makes each request URL different, for example
        // .../casacor/7/logo.png?rnd=0.42.
        return "http://" + Global.cofesaIP + ":8082/gallery/casacor/" + id + "/" + fileName + "?rnd=" + Math.random();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
