/*
 * Holds one article's fields as a plain mutable object with getters and setters, with no
 * validation or derived values. Prices and stock quantities are floats, and the image is an int.
 */
package pe.com.talrolor.app.entities;

public class Articulo {

    /**
     * This is a two-character string, so callers comparing codes against it must keep the leading
     * zero. The class itself never reads it.
     */
    public static final String SERVICIOS_OFRECIDOS = "05";

    private String id;
    private String codigo;
    private String articulo;
    private String categoria;
    private int tipo;
    private float precio;

    /**
     * These five price values are set and read only through their own accessors. Nothing here
     * relates them to precio or to each other.
     */
    private float ppmayor;
    private float ppmenor;
    private float pfrollo;
    private float pfmayor;
    private float pfcorte;

    /**
     * stock, stockMin and handupStock are independent floats. No method here compares them or
     * keeps one within the bounds of another.
     */
    private float stock;
    private float stockMin;
    private float handupStock;
    private boolean handupAuto;

    /**
     * imagen is an int and ext a string, and each is stored as given with no check.
     */
    private int imagen;
    private String ext;

    /**
     * Both flags default to false and change only through their setters.
     */
    private boolean importacionDirecta;
    private boolean repStock;

    /**
     * Leaves every field at its default: null strings, zero numbers and false flags.
     */
    public Articulo() {

    }

    /**
     * Sets only id, codigo, articulo and stock. Every price, flag, imagen and ext keep their
     * defaults, so a caller that needs them must use the setters afterwards.
     */
    public Articulo(String id, String codigo, String articulo, float stock) {
        this.id = id;
        this.codigo = codigo;
        this.articulo = articulo;
        this.stock = stock;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getArticulo() {
        return articulo;
    }

    public void setArticulo(String articulo) {
        this.articulo = articulo;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public float getPpmenor() {
        return ppmenor;
    }

    public void setPpmenor(float ppmenor) {
        this.ppmenor = ppmenor;
    }

    public float getPpmayor() {
        return ppmayor;
    }

    public void setPpmayor(float ppmayor) {
        this.ppmayor = ppmayor;
    }

    public float getPfrollo() {
        return pfrollo;
    }

    public void setPfrollo(float pfrollo) {
        this.pfrollo = pfrollo;
    }

    public float getPfmayor() {
        return pfmayor;
    }

    public void setPfmayor(float pfmayor) {
        this.pfmayor = pfmayor;
    }

    public float getPfcorte() {
        return pfcorte;
    }

    public void setPfcorte(float pfcorte) {
        this.pfcorte = pfcorte;
    }

    public float getStock() {
        return stock;
    }

    public void setStock(float stock) {
        this.stock = stock;
    }

    public float getStockMin() {
        return stockMin;
    }

    public void setStockMin(float stockMin) {
        this.stockMin = stockMin;
    }

    public float getHandupStock() {
        return handupStock;
    }

    public void setHandupStock(float handupStock) {
        this.handupStock = handupStock;
    }

    public boolean isHandupAuto() {
        return handupAuto;
    }

    public void setHandupAuto(boolean handupAuto) {
        this.handupAuto = handupAuto;
    }

    public int getImagen() {
        return imagen;
    }

    public void setImagen(int imagen) {
        this.imagen = imagen;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public boolean isImportacionDirecta() {
        return importacionDirecta;
    }

    public void setImportacionDirecta(boolean importacionDirecta) {
        this.importacionDirecta = importacionDirecta;
    }

    public boolean isRepStock() {
        return repStock;
    }

    public void setRepStock(boolean repStock) {
        this.repStock = repStock;
    }
}
