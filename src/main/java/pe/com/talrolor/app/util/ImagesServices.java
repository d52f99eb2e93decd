/*
 * Background service that brings the local gallery folder in line with a server list of image ids,
 * extensions and versions. onStartCommand loads the saved id-to-version map, or starts empty when
 * no saved file exists, and fetches the list. It then queues in idas each id that is new to the
 * map or has a newer version; on a first run it queues each id without a local file whose MD5
 * matches. downloadItem downloads the queued ids one at a time through the shared ids list and idl
 * cursor, recording each verified file in versions and broadcasting its id and extension. Versions
 * are saved after the scan when not empty and again when the queue ends, then the service stops
 * itself.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.entities.ArtImage;

public class ImagesServices extends Service {

    public static final String ACTION_UPLOAD_CATALOG_ITEM_EVENT = "upload_catalog_item";
    public static final String IDA = "ida";
    public static final String EXT = "ext";
    /**
     * Images still to download, keyed by id; filled during the scan and read by downloadItem.
     */
    private final HashMap<String, ArtImage> idas = new HashMap<>();
    /**
     * Per id: extension, installed version and a flag this class always stores as true; loaded
     * from and saved to the gallery versions file.
     */
    private HashMap<String, Trio<String, Integer, Boolean>> versions = new HashMap<>();
    private File dirGal;
    private Soucer soucer;
    private ExecutorService executorService;
    /**
     * Snapshot of the idas keys and the cursor into it; downloadItem advances idl by one per item,
     * whatever the outcome.
     */
    private ArrayList<String> ids;
    private int idl = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("ImageServices", "running");
        soucer = new Soucer(this);
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("ImageServices", "onStartCommand");

        dirGal = ArtFinderAdapter.getGalleryDir(ImagesServices.this);

        /* Gallery Versions */
        boolean init = !GalleryVersions.existFile(ImagesServices.this);

        // With no saved versions file, each server entry is checked against the file on disk by
        // MD5 instead of by version number.
        if (init) {
            versions = new HashMap<>();
        } else {
            versions = GalleryVersions.getVersions(ImagesServices.this);
        }

        Log.e("versions", new Gson().toJson(versions));

        // Nothing below runs for a reply that is not valid JSON or for a failed request, so in
        // those cases the service does not stop itself here.
        soucer.getNewGalleryWithVersions(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String json) {

                Log.e("gNGWV", json);

                if (Str.isJsonValid(json)) {

                    Log.e("gNGWV", "isJSON");

                    JsonArray jar = JsonParser.parseString(json).getAsJsonArray();
                    int na = jar.size();

                    Log.e("na", na + "");

                    JsonObject jobj;
                    String ida;
                    String ext;
                    String md5;
                    String hash;
                    int version;
                    String fileName;

                    for (int i = 0; i < na; i++) {
                        jobj = jar.get(i).getAsJsonObject();
                        // id, ext and version are required in each entry; hash is optional and
                        // stays null when absent.
                        ida = jobj.get("id").getAsString();
                        ext = jobj.get("ext").getAsString();

                        if (jobj.has("hash")) {
                            hash = jobj.get("hash").getAsString();
                        } else {
                            hash = null;
                        }

                        version = jobj.get("version").getAsInt();
                        fileName = ida + "." + ext;

                        // An id or extension that resolves outside the gallery folder, such as
                        // "../x", is skipped before any file is read or queued.
                        if (!isInsideDir(dirGal, new File(dirGal, fileName))) {
                            continue;
                        }

                        if (init) {

                            File fileImg = new File(dirGal, fileName);

                            if (fileImg.exists()) {

                                md5 = Filer.getMD5(fileImg);

                                // Only a matching MD5 counts the existing file as installed; with
                                // no hash, md5.equals(null) is false and the image is queued.
                                if (md5.equals(hash)) {

                                    versions.put(ida, new Trio<>(ext, version, true));

                                } else {

                                    idas.put(ida, new ArtImage(ext, hash, version));
                                }

                            } else {

                                idas.put(ida, new ArtImage(ext, hash, version));
                            }

                        } else {

                            if (versions.containsKey(ida)) {

                                Trio<String, Integer, Boolean> trio = versions.get(ida);

                                if (trio != null) {

                                    int oldVersion = trio.getS();

                                    // Only a strictly newer server version is queued: stored 3 and
                                    // server 4 queues the id, while server 3 or 2 leaves it alone.
                                    if (version > oldVersion) {

                                        idas.put(ida, new ArtImage(ext, hash, version));

                                    }
                                } else {

                                    idas.put(ida, new ArtImage(ext, hash, version));

                                }
                            } else {

                                idas.put(ida, new ArtImage(ext, hash, version));

                            }
                        }
                    }


                    // Entries recognised by MD5 during a first scan are written now, before any
                    // download starts.
                    if (!versions.isEmpty()) {

                        GalleryVersions.save(ImagesServices.this, versions);

                    }

                    Log.e("idas", new Gson().toJson(idas));

                    if (!idas.isEmpty()) {

                        // The keys are copied so the download chain walks a fixed order by index.
                        ids = new ArrayList<>(idas.keySet());

                        idl = 0;

                        downloadItem(new OnResponse() {
                            @Override
                            public void onSuccess() {
                                Log.e("ImagesService", "stop");
                                stopSelf();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });


                    } else {

                        stopSelf();

                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });


        // START_STICKY asks the system to recreate the service and call onStartCommand again if
        // its process is killed.
        return START_STICKY;
    }

    /**
     * Handles ids[idl], then calls itself for the next index from inside the download callback, so
     * downloads run one after another. Example with three queued ids: indexes 0, 1 and 2 are each
     * tried once, and the call with idl 3 saves versions and calls callback.onSuccess.
     */
    private void downloadItem(final OnResponse callback) {

        if (idl < ids.size()) {

            final String ida = ids.get(idl);

            if (idas.containsKey(ida)) {

                ArtImage a = idas.get(ida);

                final String ext = a.getExt();
                final String hash = a.getHash();
                final int version = a.getVersion();

                // The random query value makes every request URL different.
                String url = DownloadImages.getURL(ImagesServices.this, ida, ext, "webarticles") + "?rnd=" + Math.random();

                // Writes to the same ida.ext path that the scan checked.
                final File file = new File(dirGal, ida + "." + ext);

                Downloader.download(url, file, new OnAsyncResponse<Downloader.Result>() {
                    @Override
                    public void onSuccess(Downloader.Result t) {
                        if (t == Downloader.Result.SUCCESS) {
                            if (file.exists()) {
                                String md5 = Filer.getMD5(file);
                                // The version is recorded only when the downloaded file's MD5
                                // equals the server hash; any other outcome moves on without
                                // recording it.
                                if (md5.equals(hash)) {

                                    /* SE ACTUALIZA LA VERSION */
                                    versions.put(ida, new Trio<>(ext, version, true));

                                    idl++;
                                    downloadItem(callback);

                                    // This broadcast goes out after the recursive call above has
                                    // started the next item's download.
                                    Intent intent = new Intent(ACTION_UPLOAD_CATALOG_ITEM_EVENT);
                                    intent.putExtra(IDA, ida);
                                    intent.putExtra(EXT, ext);
                                    sendBroadcast(intent);
                                } else {

                                    idl++;
                                    downloadItem(callback);
                                }
                            } else {

                                idl++;
                                downloadItem(callback);
                            }
                        } else {

                            idl++;
                            downloadItem(callback);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        idl++;
                        downloadItem(callback);
                    }
                });

            } else {
                idl++;
                downloadItem(callback);
            }
        } else {
            // Past the last index, whether it succeeded or was skipped, the versions are saved
            // and the service stopped.
            GalleryVersions.save(ImagesServices.this, versions);
            callback.onSuccess(); // Se termina toda la descarga
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    /**
     * Compares canonical paths; the added separator stops a sibling such as /gal2 from matching
     * /gal, and the folder itself does not count as inside it. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
