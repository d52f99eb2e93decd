/*
 * Immutable pairing of an item id with a photo string, set once in the constructor and only read
 * back.
 */
package pe.com.talrolor.app.util;

public class CasacorPhoto {
    private final int itemId;
    private final String photo;

    public CasacorPhoto(int itemId, String photo) {
        this.itemId = itemId;
        this.photo = photo;
    }

    public int getItemId() { return itemId; }

    public String getPhoto() { return photo; }
}
