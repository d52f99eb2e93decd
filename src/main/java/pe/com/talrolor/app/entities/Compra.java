/*
 * Holds one purchase document's number, date, payment form code and status text, with a shared
 * table that turns the payment code into a label.
 */
package pe.com.talrolor.app.entities;

import java.util.HashMap;
import java.util.Map;

public class Compra {

    /**
     * Payment form code of a purchase document to its short label.
     */
    public static final Map<Integer, String> FPS = new HashMap<>();

    static {
        // Codes outside 1 to 4 have no entry, so FPS.get returns null for them.
        FPS.put(1, "Contado");
        FPS.put(2, "A.S.F.");
        FPS.put(3, "Letras");
        FPS.put(4, "Cheques");
    }

    private String documento;
    private String fecha;
    /**
     * Numeric code, looked up in FPS for display.
     */
    private int formaPago;
    private String estado;

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public int getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(int formaPago) {
        this.formaPago = formaPago;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
