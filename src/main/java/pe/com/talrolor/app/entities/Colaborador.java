/*
 * Plain data holder for a collaborator: id, name, DNI, an optional phone list and the list of draw
 * months.
 */
package pe.com.talrolor.app.entities;

import java.util.ArrayList;

/**
 * Telefonos may stay null. MesesSorteo starts empty and is never null; its order is the order of
 * the month spinner.
 */
public class Colaborador {

    private int id;
    private String nombre;
    private String dni;
    private ArrayList<String> telefonos;
    /**
     * Initialised here so callers can iterate it without a null check. setMesesSorteo stores
     * whatever reference it is given, null included.
     */
    private ArrayList<Mes> mesesSorteo = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public ArrayList<String> getTelefonos() {
        return telefonos;
    }

    public void setTelefonos(ArrayList<String> telefonos) {
        this.telefonos = telefonos;
    }

    public ArrayList<Mes> getMesesSorteo() {
        return mesesSorteo;
    }

    public void setMesesSorteo(ArrayList<Mes> mesesSorteo) {
        this.mesesSorteo = mesesSorteo;
    }
}
