/*
 * Background service that fetches a collection description from the server and downloads the
 * images it lists into the gallery directory. Each start resolves the directory, takes an optional
 * Messenger from the intent and calls uploading, which asks Soucer for the JSON. If the cover
 * set's version is newer than the stored one, its photos download one after another, while the
 * single initial image is fetched alongside them. Applied versions are kept in small text files,
 * so later starts skip sets already downloaded. Results are published through MainActivity and
 * DialogInit static fields, saved files, broadcasts and a message to the activity.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.MainActivity;
import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;
import pe.com.talrolor.app.entities.ImageFile;

public class CollecionUploadService extends Service {

    public static final String ACTION_UPLOAD_INITIAL_EVENT = "initial_upload_service";
    public static final String ACTION_FIRST_PORTADA_UPLOAD_EVENT = "first_upload_service";
    public static final String ACTION_ALL_PORTADA_UPLOAD_EVENT = "all_upload_service";
    public static final String ACTION_UPLOAD_EVENT = "upload_service";
    private File dir;
    /**
     * Position in portadaFotos of the photo being downloaded; it is reset to 0 before each cover
     * run and moved forward only by loadFotoPortada.
     */
    private int portadaFotoIndex;
    /**
     * Local paths of cover photos that downloaded and passed verification, in list order, with
     * failed ones missing.
     */
    private ArrayList<String> portadaFotosPaths = new ArrayList<>();
    private ArrayList<ImageFile> portadaFotos;
    private Messenger activityMessenger;

    private Soucer soucer;
    @Override
    public void onCreate() {
        soucer = new Soucer(this);
        Log.e("CollecionUploadService","running");
    }
    ExecutorService executorService = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dir = CollectionViewPager2Adapter.getDir(this);
        // mkdir creates only the last path level, so the parent of the gallery directory must
        // already exist.
        if (!dir.exists()) dir.mkdir();
        // On a sticky restart the system may pass a null intent, which leaves no Messenger to
        // notify.
        activityMessenger = intent == null ? null : intent.getParcelableExtra(ACTION_UPLOAD_INITIAL_EVENT);
        // A fresh pool is made on every start, and loadImage also rebuilds it if it has been
        // terminated.
        executorService = Executors.newCachedThreadPool();
        uploading();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // uploading again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void uploading(){
        Log.e("CUS.osc.gallery.exists2",String.valueOf(dir.exists()));
        soucer.getNewColeccion(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnCol) {
                Log.e("jsnCol::",jsnCol);
                if(Str.isJsonValid(jsnCol)){
                    Log.e("jsnCol","isJsonValid");
                    JsonParser jsonParser = new JsonParser();
                    JsonObject rootObj = jsonParser.parse(jsnCol).getAsJsonObject();
                    JsonObject colPortada = rootObj.get("colPortada").getAsJsonObject();
                    // A missing server version counts as 1, while a missing stored version reads
                    // as 0, so the first run always downloads the cover set.
                    int version = (colPortada.has("version"))?colPortada.get("version").getAsInt():1;
                    if (version > getPortadaVersion()){
                        MainActivity.ploading = true;
                        // Reads at most 40 entries, foto1 to foto40; getFotos explains how gaps
                        // are handled.
                        portadaFotos = getFotos(colPortada,40);
                        Log.e("portadaFotos",new Gson().toJson(portadaFotos));
                        portadaFotoIndex = 0;
                        // Downloads run one at a time, and this callback fires after the last
                        // entry whether or not that entry succeeded. With an empty list it never
                        // fires.
                        loadFotoPortada(new OnResponse(){
                            @Override
                            public void onSuccess() {
                                MainActivity.ploading = false;
                                MainActivity.portadaGallery = portadaFotosPaths;
                                // The version is stored only when every photo arrived. For
                                // example, 3 listed and 2 downloaded keeps the old version, so the
                                // next start tries the whole set again.
                                if (portadaFotosPaths.size() == portadaFotos.size()) savePortadaVersion(version);
                                // The path list is saved as JSON even after a partial run.
                                Filer.save(CollecionUploadService.this,"portada-gallery.txt",new Gson().toJson(MainActivity.portadaGallery));
                                Intent intent = new Intent(ACTION_ALL_PORTADA_UPLOAD_EVENT);
                                sendBroadcast(intent);
                                if (activityMessenger != null) {
                                    Message message = Message.obtain();
                                    // The activity receives a message whose what field is 1 once
                                    // the cover run has finished.
                                    message.what = 1;
                                    try {
                                        activityMessenger.send(message);
                                    } catch (RemoteException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                    // The initial image is handled without waiting for the cover downloads, which
                    // may still be running on the executor at this point.
                    if (rootObj.has("inicial")) {
                        JsonObject inicial = rootObj.get("inicial").getAsJsonObject();
                        int inicialVersion = (inicial.has("version"))?inicial.get("version").getAsInt():1;
                        // Only foto1, size1 and hash1 are read. When foto1 is missing, nulls go to
                        // loadInicial, which then does nothing.
                        ArrayList<ImageFile> calendario = getFotos(inicial,1);
                        String path = null;
                        String hash = null;
                        ImgDim size = null;
                        if(!calendario.isEmpty()) {
                            path = calendario.get(0).getFile();
                            size = calendario.get(0).getSize();
                            hash = calendario.get(0).getCheckSum();
                        }
                        loadInicial(inicialVersion,path,size,hash);
                    }
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Builds the list from numbered keys 1 to quantity. An index without a foto key is skipped, so
     * numbering isn't kept: with quantity 40 and only foto1 and foto3 present, the result has two
     * entries. A missing size or hash key leaves that field null.
     */
    private static ArrayList<ImageFile> getFotos(JsonObject jsonObject, int quantity){
        ArrayList<ImageFile> fotos = new ArrayList<>();
        for (int i = 1; i <= quantity; i++) {
            String iPath = "foto" + i;
            String iSize = "size" + i;
            String iHash = "hash" + i;
            String name = (jsonObject.has(iPath))?jsonObject.get(iPath).getAsString():null;
            ImgDim size = (jsonObject.has(iSize))?getSize(jsonObject.get(iSize).getAsString()):null;
            String hash = (jsonObject.has(iHash))?jsonObject.get(iHash).getAsString():null;
            if (name != null) {
                ImageFile foto = new ImageFile(name, size,hash);
                fotos.add(foto);
            }
        }
        return fotos;
    }
    /**
     * Parses "width,height", so "800,600" gives ImgDim(800, 600). Text without a comma, or with
     * parts that aren't integers, throws.
     */
    private static ImgDim getSize(String sizeStr){
        ImgDim size = null;
        if (sizeStr!=null) {
            String[] sizeDivided = sizeStr.split(",");
            size = new ImgDim(Integer.parseInt(sizeDivided[0]), Integer.parseInt(sizeDivided[1]));
        }
        return size;
    }
    /**
     * Used by listening, which has no hash to pass.
     */
    private static ImageFile getImageFile(String file, String sizeStr){
        ImgDim size = getSize(sizeStr);
        return new ImageFile(file, size);
    }

    /**
     * Works by recursion through callbacks: each download starts only after the previous one
     * reports back, and a failure just moves on to the next index. With 3 photos where the second
     * fails, index 0 succeeds, 1 fails, and 2 succeeds and calls onResponse.onSuccess with two
     * paths stored.
     */
    private void loadFotoPortada(OnResponse onResponse) {
        if(portadaFotoIndex < portadaFotos.size()) {
            ImageFile imgFile = portadaFotos.get(portadaFotoIndex);
            loadImage(imgFile.getFile(), imgFile.getSize(), new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String path) {
                    portadaFotosPaths.add(path);
                    Log.e("pfi, portadaFotos.size",portadaFotoIndex+", "+ portadaFotos.size());
                    if(portadaFotoIndex < portadaFotos.size() - 1){
                        portadaFotoIndex++;
                        loadFotoPortada(onResponse);
                    }else{
                        Log.e("portada", "fin");
                        onResponse.onSuccess();
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    if(portadaFotoIndex < portadaFotos.size() - 1){
                        portadaFotoIndex++;
                        loadFotoPortada(onResponse);
                    }else onResponse.onSuccess();
                }
            });
        }
    }

    private int getColVersion(){
        return getVersion("col-ver.txt");
    }
    private void saveColVersion(int version) {
        saveVersion("col-ver.txt",version);
    }
    private int getInicialVersion(){
        return getVersion("inicial-ver.txt");
    }
    private void saveInicialVersion(int version) {
        saveVersion("inicial-ver.txt",version);
    }
    private int getPortadaVersion(){
        return getVersion("portada-ver.txt");
    }
    private void savePortadaVersion(int version) {
        saveVersion("portada-ver.txt",version);
    }

    /**
     * Each version is plain text in its own file handled by Filer. A missing file or unparsable
     * text gives 0, which means nothing has been applied yet.
     */
    private int getVersion(String name){
        int version = 0;
        if (Filer.exists(this,name)) {
            String versionString = Filer.read(this,name);
            try{
                version = Integer.parseInt(versionString);
            }catch (NumberFormatException ignored){}
        }
        return version;
    }
    private void saveVersion(String name,int version) {
        Filer.save(this,name,String.valueOf(version));
    }
    public void loadImage(String nameWithExtension, ImgDim size, OnAsyncResponse<String> onAsyncResponse) {
        loadImage(nameWithExtension,size,null,onAsyncResponse);
    }
    public void loadImage(String nameWithExtension, String hash, OnAsyncResponse<String> onAsyncResponse) {
        loadImage(nameWithExtension,null,hash,onAsyncResponse);
    }
    /**
     * The main download path. The target is built inside the gallery directory, and any old copy
     * is deleted before the request is made.
     */
    public void loadImage(String nameWithExtension, ImgDim size, String hash, OnAsyncResponse<String> onAsyncResponse) {
        File file = new File(dir, nameWithExtension);
        // Rejects names that resolve outside dir, such as "../x.jpg", before any file is touched.
        if (!isInsideDir(dir, file)) {
            onAsyncResponse.onFailure(new Exception("Invalid file name"));
            return;
        }
        if (file.exists()) file.delete();
        // Refreshes Global.cofesaIP before it is read into the URL.
        Soucer.setIP(this);
        // The random rnd parameter makes every request URL different, retries included.
        String url = "http://" + Global.cofesaIP + ":8082/gallery/collections/" + nameWithExtension+"?rnd="+Math.random();
        Log.e("loadImageURL",url);
        // After onDestroy shuts the pool down and its tasks finish, the pool is terminated, and a
        // new pool lets later calls still download.
        if(executorService.isTerminated()) executorService = Executors.newCachedThreadPool();
        executorService.submit(new DownImgFromURL(url, file, new OnAsyncResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                Log.e("CUS.path",file.getAbsolutePath());
                Log.e("loadImage.onSuccess: ", String.valueOf(response));
                if(response){
                    // Verify the download by checksum, else by image size; retry on mismatch
                    if(hash != null){
                        // The hash is compared with Filer.getMD5 of the saved file. A mismatch
                        // downloads again through the hash-only overload, and this repeats with no
                        // limit on attempts.
                        String selfHash = Filer.getMD5(file);
                        if(hash.equals(selfHash))
                            onAsyncResponse.onSuccess(file.getAbsolutePath());
                        else
                            loadImage(nameWithExtension,hash,onAsyncResponse);
                    }else if(size != null){
                        ImgDim sizeReal = Image.getSize(file.getAbsolutePath());
                        Log.e(nameWithExtension,size.getWidth()+", "+size.getHeight()+", "+sizeReal.getWidth()+", "+sizeReal.getHeight());
                        // Relies on ImgDim.equals to compare the expected dimensions with those
                        // read back from the saved image.
                        if(size.equals(sizeReal)){
                            Log.e("equals","yes");
                            onAsyncResponse.onSuccess(file.getAbsolutePath());
                        }
                        else {
                            Log.e("equals","not");
                            loadImage(nameWithExtension,size,onAsyncResponse);
                        }
                    }else
                        onAsyncResponse.onSuccess(file.getAbsolutePath());
                }else
                    onAsyncResponse.onFailure(new Exception("No loaded"));
            }
            @Override
            public void onFailure(Exception e) {
                onAsyncResponse.onFailure(e);
            }
        }));
    }
    /**
     * Canonical paths resolve ".", ".." and symbolic links. Adding the separator stops a sibling
     * such as "gallery2" from matching base "gallery", and it also rejects the directory itself.
     * An IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Runs only when the server's initial version is newer than the stored one and a file name
     * exists. The version is saved only on success, so a failed download is retried on the next
     * start.
     */
    private void loadInicial(int version, String nameWithExtension, ImgDim size, String hash) {
            if (version > getInicialVersion() && nameWithExtension!=null) {
                loadImage(nameWithExtension, size, hash ,new OnAsyncResponse<String>() {
                    @Override
                    public void onSuccess(String path) {
                        saveInicialVersion(version);
                        DialogInit.inicialImgPath = path;
                        Log.e("DialogInit.inicialImgPath",DialogInit.inicialImgPath);
                        Filer.save(CollecionUploadService.this, "inicial-gallery.txt", path);
                        // The broadcast is posted to the main thread's looper rather than sent
                        // from the callback's thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("handler","run");
                                Intent intent = new Intent(ACTION_UPLOAD_INITIAL_EVENT);
                                sendBroadcast(intent);
                            }
                        });
                    }
                    @Override
                    public void onFailure(Exception e) {}
                });
            }
    }
    private void listening(){
        // Subscribes to "load-inicial" / "set" messages. Integer.parseInt throws when the version
        // value is missing or not numeric.
        new WSManager().onMessage("load-inicial", "set", new OnAsyncResponse<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> values) {
                Log.e("values", new Gson().toJson(values));
                int version = Integer.parseInt(values.get("version"));
                String foto = values.get("foto");
                String size = values.get("size");
                ImageFile imageFile = getImageFile(foto,size);
            }
            @Override
            public void onFailure(Exception e) {}
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets downloads already submitted finish but refuses new ones.
        if(executorService!=null) executorService.shutdown();
    }
}
