/*
 * Holds one draw registration: code, registration date, prize, participant name and phone, and two
 * status strings, all as text.
 */
package pe.com.talrolor.app.entities;

/**
 * FecRegistro is kept as dd/mm/yyyy, the form the history rows split on "/".
 */
public class Sorteo {

    private String codigo;
    /**
     * Must stay in dd/mm/yyyy because it is split on "/"; another separator would leave the parts
     * unsplit.
     */
    private String fecRegistro;
    private String premio;
    private String nombre;
    private String telefono;
    /**
     * Two separate status texts, one for the registration and one for the message; neither is
     * interpreted here.
     */
    private String estadoRegistro;
    private String estadoMensaje;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getFecRegistro() {
        return fecRegistro;
    }

    public void setFecRegistro(String fecRegistro) {
        this.fecRegistro = fecRegistro;
    }

    public String getPremio() {
        return premio;
    }

    public void setPremio(String premio) {
        this.premio = premio;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEstadoRegistro() {
        return estadoRegistro;
    }

    public void setEstadoRegistro(String estadoRegistro) {
        this.estadoRegistro = estadoRegistro;
    }

    public String getEstadoMensaje() {
        return estadoMensaje;
    }

    public void setEstadoMensaje(String estadoMensaje) {
        this.estadoMensaje = estadoMensaje;
    }
}
