/*
 * Synchronises publication files into a "banners" folder under the app's files directory. upload
 * fetches the publication list as JSON through Soucer, keeps entries whose local file already
 * matches the listed MD5, downloads the rest one after another, then deletes every folder file not
 * belonging to a verified publication. The callback receives verified publications in order, those
 * already on disk first, then downloaded ones. The fields hold one run's state and are reset by
 * each upload, so an instance should run one upload at a time.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import pe.com.talrolor.app.entities.Publicacion;

public class PublicacionesLoader
{
    public static final  String DIR = "banners";
    private final Soucer soucer;
    /**
     * Keys are items.size() at insert time, so they run 0, 1, 2 in insertion order.
     */
    private LinkedHashMap<Integer, Publicacion> items;
    private ArrayList<Publicacion> pending;
    private File dir;
    private int idx;
    /**
     * Absolute paths of verified files; clearFiles keeps exactly these.
     */
    private ArrayList<String> paths;
    private final Context context;

    public PublicacionesLoader(Context context)
    {
        this.context = context;
        this.soucer = new Soucer(context);
    }

    private void clearFiles()
    {
        // Selects files whose absolute path is not among the verified paths.
        File[] files = dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return !paths.contains(file.getAbsolutePath());
            }
        });
        if (files != null)
        {
            for (File f : files)
            {
                if (f.exists())
                {
                   f.delete();
                }
            }
        }
    }

    public void upload(@NonNull OnAsyncResponse<ArrayList<Publicacion>> callback)
    {
        dir = getDir();
        // Without a user or collaborator it returns before any request, and the callback is never
        // called.
        if (Global.user == null || Global.colaborador == null) return;
        soucer.getPublicidadesOfCol(new OnAsyncResponse<String>()
        {
            @Override
            public void onSuccess(String pubJson)
            {
                Log.e("pubJson", pubJson);
                items = new LinkedHashMap<>();
                pending = new ArrayList<>();
                paths = new ArrayList<>();
                // A non-array body or a missing field throws here, and neither callback method is
                // then called.
                JsonArray pubArray = JsonParser.parseString(pubJson).getAsJsonArray();
                int len = pubArray.size();
                for (int i = 0; i < len; i++)
                {
                    JsonObject publicacionObject = pubArray.get(i).getAsJsonObject();
                    int id = publicacionObject.get("id").getAsInt();
                    String filename = publicacionObject.get("archivo").getAsString();
                    String md5 = publicacionObject.get("md5").getAsString();
                    int tipo = publicacionObject.get("tipo").getAsJsonObject().get("index").getAsInt();
                    File file = getFile(filename);
                    // Skips names whose canonical path leaves dir, such as "../x.png", so no file
                    // outside the folder is read or written.
                    if (!isInDir(file)) continue;
                    Publicacion pub = new Publicacion();
                    pub.setId(id);
                    pub.setTipo(Publicacion.Tipo.get(tipo));
                    pub.setArchivo(filename);
                    pub.setMd5(md5);
                    pub.setVisto(false);

                    // Example: A on disk with matching MD5, B absent, C on disk with a different
                    // MD5 gives items {0:A} and pending [B, C].
                    if (file.exists())
                    {
                        String md5File = Filer.getMD5(file);
                        Log.e("archivo", filename + ": " + md5File);
                        if (md5File.equals(md5))
                        {
                            pub.setFile(file);
                            items.put(items.size(), pub);
                            paths.add(file.getAbsolutePath());
                        }else  pending.add(pub);
                    }else pending.add(pub);
                }
                if (!pending.isEmpty())
                {
                    idx = 0;
                    // uploadItem only ever reports onSuccess, so the empty onFailure is never
                    // reached; failed downloads just leave those publications out.
                    uploadItem(new OnResponse()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.e("finish", "finish");
                            // Runs after all downloads so newly verified files are in paths; in
                            // the example, if only B's download matches, items becomes {0:A, 1:B}
                            // and C's file is deleted.
                            clearFiles();
                            callback.onSuccess(new ArrayList<>(items.values()));
                        }

                        @Override
                        public void onFailure()
                        {

                        }
                    });
                }else
                {
                    clearFiles();
                    callback.onSuccess(new ArrayList<>(items.values()));
                }
            }
            @Override
            public void onFailure(Exception ex)
            {
                callback.onFailure(ex);
            }
        });
    }

    /**
     * Recursion through the download callback makes the downloads strictly sequential; once idx
     * reaches pending.size() it calls callback.onSuccess.
     */
    private void uploadItem(OnResponse callback)
    {
        if (idx < pending.size())
        {
            Publicacion pub = pending.get(idx);
            String filename = pub.getArchivo();
            uploadImage(getURL(filename), filename, new OnAsyncResponse<Boolean>()
            {
                @Override
                public void onSuccess(Boolean resp)
                {
                    if (resp)
                    {
                        File file = getFile(filename);
                        // A downloaded file is kept only if its MD5 equals the listed one; a
                        // mismatch leaves the file on disk for clearFiles to remove.
                        String md5 = Filer.getMD5(file);
                        if (pub.getMd5().equals(md5))
                        {
                            pub.setFile(file);
                            items.put(items.size(), pub);
                            paths.add(file.getAbsolutePath());
                        }
                    }
                    // idx advances on every outcome, so one failing download never stalls the
                    // rest.
                    idx++;
                    uploadItem(callback);
                }
                @Override
                public void onFailure(Exception ex)
                {
                    Log.e("uploadImage.onFailure: ", ex.getMessage());
                    idx++;
                    uploadItem(callback);
                }
            });
        } else callback.onSuccess();

    }

    private File getFile(String filename) { return new File(dir, filename); }

    private boolean isInDir(File file)
    {
        try
        {
            String base = dir.getCanonicalPath() + File.separator;
            // Appending the separator keeps a sibling such as "banners2" from matching the prefix.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e)
        {
            // An unresolvable path counts as outside, so the entry is skipped.
            return false;
        }
    }

    private void uploadImage(String imgURL, String name, OnAsyncResponse<Boolean> callback)
    {
        File file = getFile(name);
        Log.e("PubServ", imgURL + ", " + file.getAbsolutePath());
        Downloader.download(imgURL, file, new OnAsyncResponse<Downloader.Result>()
        {
            @Override
            public void onSuccess(Downloader.Result resp)
            {
                Log.e("onSuccess: ", String.valueOf(resp == Downloader.Result.SUCCESS));
                callback.onSuccess(resp == Downloader.Result.SUCCESS);
            }
            @Override
            public void onFailure(Exception ex)
            {
                Log.e("onFailure: ", ex.getMessage());
                callback.onFailure(ex);
            }
        });
    }

    public static String getURL(String file)
    {
        // The random query value gives every request a distinct URL.
        return "http://" + Global.cofesaIP + ":8082/gallery/banners/"
                + file + "?rnd=" + Math.random();
    }

    public File getDir()
    {
        File file = new File(context.getFilesDir(), File.separator + DIR);
        if (!file.exists()) file.mkdir();
        return file;
    }

}
