/*
 * Holds one workshop presenter: id, name, specialty, profile text, whether a photo exists and an
 * optional video file name.
 */
package pe.com.talrolor.app.entities;

/**
 * The photo is presenters/<id>.webp on the gallery server; video is a file name and may be null.
 */
public class WorkshopPresenter {

    /**
     * Also names the photo file presenters/<id>.webp, so changing the id changes which image is
     * meant.
     */
    private int id;
    private String name;
    private String specialty;
    private String profile;
    /**
     * Flags whether the id-based photo exists; the getter isHasPhoto applies the bean "is" prefix
     * to the field name hasPhoto.
     */
    private boolean hasPhoto;
    private String video;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpecialty() {
        return specialty;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
