package pe.com.talrolor.app.entities;

/**
 * Sent to the server with Gson, so the field names are the JSON keys. Importe is computed by the
 * callers.
 */
public class PedidoItem {

    private Articulo articulo;
    private float cantidad;
    private float precio;
    private float importe;

    public Articulo getArticulo() {
        return articulo;
    }

    public void setArticulo(Articulo articulo) {
        this.articulo = articulo;
    }

    public float getCantidad() {
        return cantidad;
    }

    public void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public float getImporte() {
        return importe;
    }

    public void setImporte(float importe) {
        this.importe = importe;
    }
}
