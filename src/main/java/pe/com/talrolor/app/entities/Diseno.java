/*
 * Holds the data of one fabric design: grouping fields, measures, icon entries, use code, traffic
 * class and the articles that belong to it. The nested enum turns the server's numeric traffic
 * code into a label and a drawable. It returns null for unknown codes, which is why transito may
 * be null.
 */
package pe.com.talrolor.app.entities;

import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.R;

/**
 * A fabric design and its articles. Uso is 0 interior, 1 exterior, 2 both; transito may be null.
 */
public class Diseno {

    /**
     * Traffic class of the fabric; server codes 1 to 3, any other code means none.
     */
    public enum Transito {
        /**
         * Codes start at 1, not at the ordinal, so lookup goes through the code field rather than
         * values()[code].
         */
        MEDIO(1, "Medio", R.drawable.transito_medio),
        MEDIO_ALTO(2, "Medio Alto", R.drawable.transito_medio_alto),
        ALTO(3, "Alto", R.drawable.transito_alto);

        private final int code;
        private final String label;
        private final int icon;

        Transito(int code, String label, int icon) {
            this.code = code;
            this.label = label;
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }

        public int getIcon() {
            return icon;
        }

        /**
         * Linear scan over the three constants. For example, code 2 returns MEDIO_ALTO, while 0 or
         * 4 fall through to null, so callers must handle a missing class.
         */
        public static Transito get(int code) {
            for (Transito t : values()) {
                if (t.code == code) return t;
            }
            return null;
        }
    }

    private String descripcion;
    private boolean nuevo;
    /**
     * Written through its setter but not exposed by a getter.
     */
    private boolean importacionDirecta;
    private String grupo;
    private String linea;
    private String descDiseno;
    private String caracteristicas;
    private String composicion;
    /**
     * Null until setIcons is called, since no default list is created.
     */
    private List<String> icons;
    private Transito transito;
    private int peso;
    private float ancho;
    /**
     * Meant to hold 0, 1 or 2; the int is stored as given, with no range check.
     */
    private int uso;
    /**
     * Null until setArticulos is called. The getter returns the stored list itself, so a caller
     * that changes it changes this design.
     */
    private ArrayList<Articulo> articulos;

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public boolean isNuevo() {
        return nuevo;
    }

    public void setNuevo(boolean nuevo) {
        this.nuevo = nuevo;
    }

    public void setImportacionDirecta(boolean importacionDirecta) {
        this.importacionDirecta = importacionDirecta;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public String getDescDiseno() {
        return descDiseno;
    }

    public void setDescDiseno(String descDiseno) {
        this.descDiseno = descDiseno;
    }

    public String getCaracteristicas() {
        return caracteristicas;
    }

    public void setCaracteristicas(String caracteristicas) {
        this.caracteristicas = caracteristicas;
    }

    public String getComposicion() {
        return composicion;
    }

    public void setComposicion(String composicion) {
        this.composicion = composicion;
    }

    public List<String> getIcons() {
        return icons;
    }

    public void setIcons(List<String> icons) {
        this.icons = icons;
    }

    public Transito getTransito() {
        return transito;
    }

    public void setTransito(Transito transito) {
        this.transito = transito;
    }

    public int getPeso() {
        return peso;
    }

    public void setPeso(int peso) {
        this.peso = peso;
    }

    public float getAncho() {
        return ancho;
    }

    public void setAncho(float ancho) {
        this.ancho = ancho;
    }

    public int getUso() {
        return uso;
    }

    public void setUso(int uso) {
        this.uso = uso;
    }

    public ArrayList<Articulo> getArticulos() {
        return articulos;
    }

    public void setArticulos(ArrayList<Articulo> articulos) {
        this.articulos = articulos;
    }
}
