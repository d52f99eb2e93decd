/*
 * Keeps the gallery version table as JSON in one private text file. getVersions parses the whole
 * file with Gson and save overwrites it whole, so a change means reading, editing and saving the
 * full map.
 */
package pe.com.talrolor.app.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

// Version table of the gallery images: ida -> (ext, version, md5 verified)
public class GalleryVersions {
    private static final String FILE = "gallery-versions.txt";

    public static boolean existFile(Context context) {
        return Filer.exists(context, FILE);
    }

    public static HashMap<String, Trio<String, Integer, Boolean>> getVersions(Context context) {
        HashMap<String, Trio<String, Integer, Boolean>> versions = new Gson().fromJson(Filer.read(context, FILE),
                new TypeToken<HashMap<String, Trio<String, Integer, Boolean>>>() {}.getType());
        // When the file is missing, Filer.read yields no text and Gson returns null, so an empty
        // map is returned instead.
        return versions != null ? versions : new HashMap<>();
    }

    public static void save(Context context, HashMap<String, Trio<String, Integer, Boolean>> versions) {
        Filer.save(context, FILE, new Gson().toJson(versions));
    }
}
