/*
 * Immutable month entry for the draw-month spinner: year, month number and the title the adapter
 * shows.
 */
package pe.com.talrolor.app.entities;

public class Mes {

    private final int anio;
    private final int mes;
    private final String titulo;

    public Mes(int anio, int mes, String titulo) {
        this.anio = anio;
        this.mes = mes;
        this.titulo = titulo;
    }

    public int getAnio() {
        return anio;
    }

    public int getMes() {
        return mes;
    }

    public String getTitulo() {
        return titulo;
    }
}
