/*
 * Immutable width-height value that compares and hashes by both numbers, so two ImgDim of the same
 * size match as map keys.
 */
package pe.com.talrolor.app.util;

public class ImgDim {
    private final int width;
    private final int height;

    public ImgDim(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImgDim)) return false;
        ImgDim d = (ImgDim) o;
        return width == d.width && height == d.height;
    }

    @Override
    public int hashCode() { return 31 * width + height; }
}
