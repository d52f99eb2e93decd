/*
 * Holds one order's id, dates and status as text, plus a flag for direct-import orders.
 */
package pe.com.talrolor.app.entities;

public class Ped {

    /**
     * Kept as text because it is shown in a TextView and parsed only for the order extra.
     */
    private String id;
    /**
     * Dates and status are plain strings; nothing here parses or validates them.
     */
    private String fecha;
    private String estado;
    private String fechaAtencion;
    /**
     * False until set.
     */
    private boolean importacionDirecta;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getFechaAtencion() {
        return fechaAtencion;
    }

    public void setFechaAtencion(String fechaAtencion) {
        this.fechaAtencion = fechaAtencion;
    }

    public boolean isImportacionDirecta() {
        return importacionDirecta;
    }

    public void setImportacionDirecta(boolean importacionDirecta) {
        this.importacionDirecta = importacionDirecta;
    }
}
