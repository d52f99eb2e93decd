/*
 * A started service that fetches a JSON catalog of videos through Soucer, finds which files are
 * missing from the directory given by CollectionViewPager2Adapter.getDir, and downloads them one
 * at a time. onCreate sets up the shared state. onStartCommand fills allVideos with file name to
 * URL entries for the missing files. downloadAllVideos and downloadVideo then walk videoFiles with
 * videoIndex, and each download's callback advances the index and submits the next download.
 * START_STICKY asks the system to recreate the service if it is killed.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;

public class VideosService extends Service {

    private Soucer soucer;
    private List<String> videoFiles;
    private int videoCount;
    /**
     * The position in videoFiles of the download in progress. It is advanced only by the download
     * callbacks, which keeps the downloads sequential.
     */
    private int videoIndex;
    private ExecutorService executorService;
    /**
     * Keyed by file name, so the same name listed under several groups keeps only the last URL
     * put.
     */
    private HashMap<String, String> allVideos;
    private File dir;

    @Override
    public void onCreate() {
        soucer = new Soucer(this);
        executorService = Executors.newSingleThreadExecutor();
        allVideos = new HashMap<>();
        videoFiles = new ArrayList<>();
        dir = CollectionViewPager2Adapter.getDir(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("VideosService", "onStartCommand");
        soucer.getAllVideos(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsonVideos) {
                Log.e("jsonVideos", jsonVideos);
                if (Str.isJsonValid(jsonVideos)) {
                    // The expected shape is {"<int>": {"<int>": ["file", ...]}}. Both key levels
                    // are parsed with Integer.parseInt and passed to CasacorService.getURL. A
                    // non-numeric key throws a NumberFormatException.
                    JsonObject jsonObject = JsonParser.parseString(jsonVideos).getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> pplcEntries    = jsonObject.entrySet();
                    Iterator<Map.Entry<String, JsonElement>> it = pplcEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, JsonElement> pplcEntry = it.next();
                        int pplc = Integer.parseInt(pplcEntry.getKey());
                        Set<Map.Entry<String, JsonElement>> rgnEntries = pplcEntry.getValue().getAsJsonObject().entrySet();
                        Iterator<Map.Entry<String, JsonElement>> iterator = rgnEntries.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, JsonElement> rgnEntry = iterator.next();
                            int rgn = Integer.parseInt(rgnEntry.getKey());
                            JsonArray arr = rgnEntry.getValue().getAsJsonArray();
                            int count = arr.size();
                            for (int i = 0; i < count; i++) {
                                String video = arr.get(i).getAsString();
                                File file = new File(dir, video);
                                // Skips names that resolve outside dir, such as "../x.mp4".
                                if (!isInDir(dir, file)) {
                                    continue;
                                }
                                // Files already on disk are not queued, so a later start fetches
                                // only what is still missing.
                                if(!file.exists()) {
                                    allVideos.put(video, CasacorService.getURL(pplc, rgn, video));
                                }
                            }
                        }
                    }
                    if(!allVideos.isEmpty()) {
                        // The keys are copied into a list so that each index keeps pointing to the
                        // same file while the chain runs.
                        videoFiles = new ArrayList<>(allVideos.keySet());
                        downloadAllVideos(new OnAsyncResponse<Boolean>() {
                            @Override
                            public void onSuccess(Boolean isSuccess) {
                                Log.e("videos.donloadeds", "complete");
                            }
                            @Override
                            public void onFailure(Exception e) {}
                        });
                    }
                    Log.e("videos", new Gson().toJson(allVideos));
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * to the base so that "/a/videos2/x" does not count as inside "/a/videos". A null base falls
     * back to the current directory, and an IOException counts as outside.
     */
    private static boolean isInDir(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resets the counters so the chain starts at the first file. Callers must fill videoFiles
     * before calling.
     */
    private void downloadAllVideos(OnAsyncResponse<Boolean> callback) {
        videoCount = videoFiles.size();
        videoIndex = 0;
        downloadVideo(callback);
    }

    // Downloads the pending videos one after another
    private void downloadVideo(OnAsyncResponse<Boolean> callback) {
        if (videoIndex < videoCount) {
            String filename = videoFiles.get(videoIndex);
            File file = new File(dir, filename);
            String url  = allVideos.get(filename);
            // The next download is submitted only from the previous one's callback, so even on the
            // single-thread executor at most one download is in flight.
            executorService.submit(new DownImgFromURL(url, file, new OnAsyncResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean isDownloaded) {
                    if(isDownloaded) {
                        Log.e("videos.downloader. ", filename + ": " + url);
                    }
                    videoIndex++;
                    if (videoIndex < videoCount) {
                        downloadVideo(callback);
                    } else {
                        // The final callback reports only whether the last file downloaded, not
                        // whether all of them did.
                        callback.onSuccess(isDownloaded);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed file is skipped and the chain continues. If it was the last file,
                    // the final result is false.
                    videoIndex++;
                    if (videoIndex < videoCount) {
                        downloadVideo(callback);
                    } else {
                        callback.onSuccess(false);
                    }
                }
            }));
        }
    }
}
