/*
 * Immutable holder of three values. GalleryVersions keeps its entries in it, and Gson fills its
 * final fields when parsing.
 */
package pe.com.talrolor.app.util;

public class Trio<T, S, R> {
    private final T t;
    private final S s;
    private final R r;

    public Trio(T t, S s, R r) {
        this.t = t;
        this.s = s;
        this.r = r;
    }

    public T getT() { return t; }

    public S getS() { return s; }

    public R getR() { return r; }
}
