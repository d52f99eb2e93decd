/*
 * Background service that brings the missing photo files of one Casacor event into the local
 * gallery directory. onStartCommand fetches the event JSON and collects each item's designer photo
 * and gallery files that are not yet on disk. It then transfers the designer photos one at a time
 * and announces that phase by broadcast and Messenger. After that it walks each item's gallery in
 * turn, broadcasting once per item, and stops itself. The steps are chained by callbacks that
 * advance index fields and call the same method again, so only one DownImgFromURL task runs at a
 * time. Casacor.loading and Coleccion.loadings are static flags shared with the screens that show
 * progress.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.Casacor;
import pe.com.talrolor.app.Coleccion;
import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;

public class CasacorService extends Service {

    /**
     * These action strings are also matched by CasacorDesignersBroadcast and
     * CasacorGalleryBroadcast. The designers string is also the intent extra key for the
     * activity's Messenger.
     */
    public static final String ACTION_UPLOAD_DEGIGNERS_EVENT = "upload_casacor_desginers";
    public static final String ACTION_UPLOAD_GALLERY_EVENT = "upload_casacor_gallery";
    public static final String CASACOR_ID = "id";
    public static final String GAL_ID = "gal_id";
    /**
     * Name of the file that saveFile writes list2Save to as a JSON string array, and that getList
     * reads back.
     */
    private static final String file = "casacor.txt";

    private Soucer soucer;
    private ExecutorService executorService;
    private Gson gson;

    /**
     * id is the event from the start intent. designerIndex, galleryIndex and photoIndex are
     * cursors of the download chains and are advanced only inside their callbacks.
     */
    private int id, designerIndex, photoIndex, galleryIndex;

    private ArrayList<String> list2Save;
    private ArrayList<CasacorPhoto> listDesigners;
    private LinkedHashMap<Integer, ArrayList<String>> mapGalleries;

    /**
     * Snapshots of mapGalleries' keys and values taken in the same insertion order, so one
     * galleryIndex picks matching entries from both lists.
     */
    private ArrayList<Integer> keyGalleries;
    private ArrayList<ArrayList<String>> valGalleries;

    private File dir;
    private Messenger activityMessenger;

    @Override
    public void onCreate() {
        soucer = new Soucer(this);
        // Runs the DownImgFromURL tasks. Each next task is submitted only from the previous task's
        // callback, so they run one after another.
        executorService = Executors.newCachedThreadPool();
        gson = new Gson();

        Log.e("CasacorService", "running");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // A null intent, as on a sticky restart, carries no event id, so the service stops.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        id = intent.getIntExtra(CASACOR_ID, 0);
        dir = CollectionViewPager2Adapter.getDir(this);
        // When the start intent carries no Messenger, only the broadcast announces the end of the
        // designer phase.
        activityMessenger = intent.getParcelableExtra(ACTION_UPLOAD_DEGIGNERS_EVENT);
        soucer.getEvent(id, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String json) {
                // Invalid JSON goes to onFailure(null), which clears Casacor.loading, still
                // broadcasts the designers event and stops the service.
                if (Str.isJsonValid(json)) {
                    Log.e("casacor.JSON", json);
                    list2Save = new ArrayList<>();
                    listDesigners = new ArrayList<>();
                    mapGalleries = new LinkedHashMap<>();

                    JsonObject objects = JsonParser.parseString(json).getAsJsonObject();
                    JsonArray array = objects.get("items").getAsJsonArray();
                    int itemCount = array.size();
                    for (int i = 0; i < itemCount; i++) {
                        JsonObject object = array.get(i).getAsJsonObject();
                        int itemId = object.get("id").getAsInt();

                        // Every item needs an id and a gallery array; photo is optional.
                        if(object.has("photo")) {
                            String photo = object.get("photo").getAsString();
                            File fphoto = new File(dir, photo);
                            Log.e("ccs.file", fphoto.getAbsolutePath());
                            // Only files absent from dir are queued, so a rerun transfers just
                            // what is missing. For example, an item whose photo exists but which
                            // lacks 2 of its 5 gallery files queues no designer photo and 2
                            // gallery names.
                            if (!fphoto.exists())
                                listDesigners.add(new CasacorPhoto(itemId, photo));
                        }

                        // A repeated item id reuses its list, so duplicate items merge their
                        // galleries under one key, kept at the position where the id first
                        // appeared.
                        ArrayList<String> gallery = mapGalleries.containsKey(itemId) ?
                                mapGalleries.get(itemId) : new ArrayList<>();

                        JsonArray array2 = object.get("gallery").getAsJsonArray();
                        int fileCount = array2.size();
                        for (int j = 0; j < fileCount; j++) {
                            String filename = array2.get(j).getAsString();
                            File file = new File(dir, filename);
                            if (!file.exists())
                                gallery.add(filename);
                        }
                        // The key is stored even when no file is missing, so every item still gets
                        // its gallery-done broadcast later.
                        mapGalleries.put(itemId, gallery);
                    }

                    // Both branches finish the same way: clear Casacor.loading, broadcast the
                    // designers event, send what=1 to a given Messenger, and start the gallery
                    // phase. The first branch does this only after every queued designer photo has
                    // been tried.
                    if (!listDesigners.isEmpty()) {
                        Soucer.setIP(CasacorService.this);
                        // Stays true while the designer photos are being transferred.
                        Casacor.loading = true;
                        designerIndex = 0;
                        uploadDesginerItem(new OnResponse() {
                            @Override
                            public void onSuccess() {
                                Log.e("onSuccess", "designers");
                                Casacor.loading = false;

                                Intent intent = new Intent(ACTION_UPLOAD_DEGIGNERS_EVENT);
                                sendBroadcast(intent);

                                if(activityMessenger != null) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    try {
                                        activityMessenger.send(msg);
                                    } catch(RemoteException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                initUploadGalleryItem();
                            }

                            @Override
                            public void onFailure() {}
                        });
                    } else {
                        Log.e("listDesigners", "isEmpty");
                        Casacor.loading = false;

                        Intent intent = new Intent(ACTION_UPLOAD_DEGIGNERS_EVENT);
                        sendBroadcast(intent);

                        if(activityMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            try {
                                activityMessenger.send(msg);
                            } catch(RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        initUploadGalleryItem();
                    }
                } else onFailure(null);
            }

            @Override
            public void onFailure(Exception e) {
                Casacor.loading = false;
                sendBroadcast(new Intent(ACTION_UPLOAD_DEGIGNERS_EVENT));
                stopSelf();
            }
        });

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // arrives with the null intent handled above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the saved names, or an empty list when the file is missing or its content is not
     * valid JSON.
     */
    private ArrayList<String> getList() {
        ArrayList<String> list = new ArrayList<>();
        if (Filer.exists(this, file)) {
            String json = Filer.read(this, file);
            if (Str.isJsonValid(json)) {
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                list = gson.fromJson(json, type);
            }
        }
        return list;
    }

    /**
     * Serializes list2Save as a JSON array and hands it to Filer.save under the file name above.
     */
    private void saveFile() {
        Filer.save(this, file, gson.toJson(list2Save));
    }

    /**
     * Walks listDesigners from designerIndex on. Every outcome (true, false or an exception)
     * advances the index and recurses, and the caller's onSuccess runs once the index reaches the
     * list size. Only successful files join list2Save: with 3 photos where the second fails,
     * indices 0, 1 and 2 are tried, list2Save gains two names, and onSuccess runs once.
     */
    private void uploadDesginerItem(OnResponse response) {
        if (designerIndex < listDesigners.size()) {
            CasacorPhoto photo = listDesigners.get(designerIndex);
            int itemId = photo.getItemId();
            String filename = photo.getPhoto();
            String url = getURL(id, itemId, filename);
            Log.e("cs.url", url);

            uploadImage(url, filename, new OnAsyncResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    designerIndex++;
                    if (success) {
                        list2Save.add(filename);
                        uploadDesginerItem(response);
                    } else {
                        uploadDesginerItem(response);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    designerIndex++;
                    uploadDesginerItem(response);
                }
            });
        } else {
            response.onSuccess();
        }
    }

    /**
     * Snapshots the map after the designer phase. With no items the service stops at once;
     * otherwise it stops after every gallery has been walked.
     */
    private void initUploadGalleryItem() {
        keyGalleries = new ArrayList<>(mapGalleries.keySet());
        valGalleries = new ArrayList<>(mapGalleries.values());

        if (!keyGalleries.isEmpty()) {
            galleryIndex = 0;
            photoIndex = 0;
            uploadGalleryItem(new OnResponse() {
                @Override
                public void onSuccess() {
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

    /**
     * Uses a two-level cursor: photoIndex walks one item's files and galleryIndex walks the items.
     * The item's Coleccion.loadings entry stays true while its files transfer. When photoIndex
     * passes the end, the entry becomes false, the gallery event carries the item id, and
     * galleryIndex moves on with photoIndex reset to 0. An item with an empty list is set true and
     * then false within the same call.
     */
    private void uploadGalleryItem(OnResponse response) {
        if (galleryIndex < keyGalleries.size()) {
            int itemId = keyGalleries.get(galleryIndex);
            Coleccion.loadings.put(itemId, true);
            ArrayList<String> gallery = valGalleries.get(galleryIndex);
            if (photoIndex < gallery.size()) {
                String filename = gallery.get(photoIndex);
                String url = getURL(id, itemId, filename);
                uploadImage(url, filename, new OnAsyncResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        photoIndex++;
                        if (success) {
                            list2Save.add(filename);
                            uploadGalleryItem(response);
                        } else {
                            uploadGalleryItem(response);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        photoIndex++;
                        uploadGalleryItem(response);
                    }
                });
            } else {
                Coleccion.loadings.put(itemId, false);

                Intent intent = new Intent(ACTION_UPLOAD_GALLERY_EVENT);
                intent.putExtra(GAL_ID, itemId);
                sendBroadcast(intent);

                galleryIndex++;
                photoIndex = 0;
                uploadGalleryItem(response);
            }
        } else {
            response.onSuccess();
        }
    }

    /**
     * A filename that resolves outside dir, for example one containing ../, is reported as
     * onSuccess(false) and not fetched, so the chain moves on to the next file.
     */
    private void uploadImage(String url, String filename, OnAsyncResponse<Boolean> response) {
        File file = new File(dir, filename);
        Log.e("cc.file", file.getAbsolutePath());
        if (!isInDir(file)) {
            response.onSuccess(false);
            return;
        }
        executorService.submit(new DownImgFromURL(url, file, response));
    }

    /**
     * Appends a separator to the base path so that a sibling such as /x/gal2 does not pass as
     * inside /x/gal. An IOException counts as outside.
     */
    private boolean isInDir(File f) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins Global.cofesaIP, port 8082 and the path gallery/casacor/id/itemId/filename, so event
     * 7, item 3 and a.jpg give .../gallery/casacor/7/3/a.jpg. It then appends rnd=Math.random(),
     * which makes each request URL differ.
     */
    public static String getURL(int id, int itemId, String filename) {
        return "http://"+ Global.cofesaIP +":8082/gallery/casacor/"+ id +"/"+ itemId +"/"+ filename +"?rnd="+ Math.random();
    }
}
