package pe.com.talrolor.app.entities;

/**
 * Nombre and telefono may be null or empty.
 */
public class Vendedor {

    private final String nombre;
    private final String telefono;

    public Vendedor(String nombre, String telefono) {
        this.nombre = nombre;
        this.telefono = telefono;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTelefono() {
        return telefono;
    }
}
