/*
 * Builds gallery image URLs from the server address and downloads the images for each area in two
 * orientations. For every area name in the first argument array it fetches "area-portrait" and
 * "area-landscape" as JPEGs from the articles folder. Each image that decodes is saved as a JPEG
 * in the gallery directory. DownloadVersionImages reuses the static helpers.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;

@SuppressLint("StaticFieldLeak")
public class DownloadImages extends AsyncTask<String[], Void, Void> {

    public static final String[] MODES = {"portrait", "landscape"};

    private final Context context;

    public DownloadImages(Context context) {
        this.context = context;
    }

    public static String getURL(Context context, String id) {
        return getURL(context, id, "jpg", "articles");
    }

    public static String getURL(Context context, String id, String ext, String dir) {
        Soucer.setIP(context);
        String str = "http://" + Global.getCofesaIP() + ":8082/gallery/" + dir + "/" + id;
        return !Str.isVoid(ext) ? str + "." + ext : str;
    }

    private String getURL(String id) {
        return getURL(context, id);
    }

    @Override
    protected Void doInBackground(String[]... areas) {
        // Only the first array passed to execute is used, and each area yields one download per
        // entry in MODES.
        for (String area : areas[0]) {
            for (String mode : MODES) {
                String name = area + "-" + mode;
                String imageURL = getURL(name);
                Log.e("imageUrl", imageURL);
                Bitmap image = getBitmapFromURL(imageURL);
                if (image != null) saveImage(context, image, name);
            }
        }

        return null;
    }

    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            return BitmapFactory.decodeStream(url.openStream());
        } catch(Exception e) {
            // On any failure this logs and returns null, and callers skip saving.
            Log.e("Error Message", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static void saveImage(Context context, Bitmap b, String imageName) {
        File dir = ArtFinderAdapter.getGalleryDir(context);
        File file = new File(dir, imageName + ".jpg");
        FileOutputStream foStream;

        try {
            foStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. Errors from opening or closing the file are
            // printed and swallowed, so the caller gets no signal.
            b.compress(Bitmap.CompressFormat.JPEG, 100, foStream);
            foStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
