package pe.com.talrolor.app.entities;

/**
 * An image waiting to be downloaded: its extension, the server hash (may be null) and version.
 */
public class ArtImage {

    private final String ext;
    private final String hash;
    private final int version;

    public ArtImage(String ext, String hash, int version) {
        this.ext = ext;
        this.hash = hash;
        this.version = version;
    }

    public String getExt() {
        return ext;
    }

    public String getHash() {
        return hash;
    }

    public int getVersion() {
        return version;
    }
}
