/*
 * Downloads the catalog image for each id in idas, saves it in the gallery and updates the version
 * map. Each image that decodes is saved, announced with an "upload_catalog_item" broadcast
 * carrying ida and ext, and recorded with its new version. After the loop the map is saved through
 * GalleryVersions and the callback is notified.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DownloadVersionImages implements Runnable {

    private Context context;
    private HashMap<String, Trio<String, Integer, Boolean>> versions;
    HashMap<String, Integer> idas;
    OnResponse callback;

    public DownloadVersionImages(Context context, HashMap<String, Trio<String, Integer, Boolean>> versions, HashMap<String, Integer> idas, OnResponse callback) {
        this.context = context;
        this.versions = versions;
        this.idas = idas;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (Map.Entry<String, Integer> entry : idas.entrySet()) {
            String ida = entry.getKey();
            // The extension is the String element of the stored entry, read with getT, or "webp"
            // for ids not yet in versions; the download URL itself always uses the jpg default.
            String ext = versions.containsKey(ida) ? versions.get(ida).getT() : "webp";
            int lastVersion = entry.getValue();
            String imageURL = DownloadImages.getURL(context, ida);
            Log.e("imageUrl", imageURL);
            Bitmap image = DownloadImages.getBitmapFromURL(imageURL);
            if (image != null) {
                DownloadImages.saveImage(context, image, ida);
                Intent intent = new Intent("upload_catalog_item");
                intent.putExtra("ida", ida);
                intent.putExtra("ext", ext);
                context.sendBroadcast(intent);
                // Replaces the entry with the version from idas and false. Ids whose download
                // failed keep their old entry.
                versions.put(ida, new Trio<>(ext, lastVersion, false));
            }
        }

        GalleryVersions.save(context, versions);
        callback.onSuccess();
    }
}
