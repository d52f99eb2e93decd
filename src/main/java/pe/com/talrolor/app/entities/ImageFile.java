/*
 * Holds an image's file string, an optional checksum and an optional ImgDim size as a plain
 * mutable object.
 */
package pe.com.talrolor.app.entities;

import pe.com.talrolor.app.util.ImgDim;

public class ImageFile {
    private String file;
    private String checkSum;
    private ImgDim size;

    public ImageFile() {
    }

    /**
     * Each constructor sets only the fields it takes and the rest stay null, so any code reading
     * getSize or getCheckSum must allow for null.
     */
    public ImageFile(String file, String checkSum) {
        this.file = file;
        this.checkSum = checkSum;
    }

    public ImageFile(String file, ImgDim size) {
        this.file = file;
        this.size = size;
    }

    public ImageFile(String file, ImgDim size, String checkSum) {
        this.file = file;
        this.size = size;
        this.checkSum = checkSum;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public ImgDim getSize() {
        return size;
    }

    public void setSize(ImgDim size) {
        this.size = size;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
