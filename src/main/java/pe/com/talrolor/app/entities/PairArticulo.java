/*
 * Holds two Articulo references side by side. The no-argument constructor leaves both null, and
 * each setter replaces one reference on its own.
 */
package pe.com.talrolor.app.entities;

public class PairArticulo {

    private Articulo cero;
    private Articulo uno;

    public PairArticulo() {}

    public PairArticulo(Articulo cero, Articulo uno) {
        this.cero = cero;
        this.uno = uno;
    }

    public Articulo getCero() {
        return cero;
    }

    public void setCero(Articulo cero) {
        this.cero = cero;
    }

    public Articulo getUno() {
        return uno;
    }

    public void setUno(Articulo uno) {
        this.uno = uno;
    }
}
