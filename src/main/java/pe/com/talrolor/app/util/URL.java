package pe.com.talrolor.app.util;

public class URL {
    // Last path segment, without query string or fragment
    public static String getFilename(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
