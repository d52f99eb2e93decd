/*
 * Immutable holder of two values of any types, set in the constructor.
 */
package pe.com.talrolor.app.util;

public class Pair<T, S> {
    private final T t;
    private final S s;

    public Pair(T t, S s) {
        this.t = t;
        this.s = s;
    }

    public T getT() { return t; }

    public S getS() { return s; }
}
