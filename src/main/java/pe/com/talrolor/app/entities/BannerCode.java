/*
 * Pairs an int id with a Banner; it offers setters only, no getters.
 */
package pe.com.talrolor.app.entities;

public class BannerCode {

    private int id;
    private Banner banner;

    public void setId(int id) {
        this.id = id;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }
}
