/*
 * Holds one user's identity, contact data and a set of boolean switches, several of them paired
 * with lists of string values, as a plain mutable object with no logic. Users.get fills only
 * codigo and nombre, so every other field of a User built there keeps its default.
 */
package pe.com.talrolor.app.entities;

import java.util.ArrayList;

public class User {

    /**
     * All strings start null, and ruc and email are stored as given with no format check.
     */
    private String codigo;
    private String nombre;
    private String ruc;
    private String email;
    private String direccion;
    private boolean frecuente;
    private boolean distribuidorAutorizado;
    private boolean hasSorteos;

    /**
     * Each cv flag that has a Values list is paired with it only by name. Nothing here checks that
     * the list is set when the flag is true, and the lists start as null.
     */
    private boolean cvTipo;
    private ArrayList<String> cvTipoValues;

    /**
     * cvImpDir, cvRepStock and cvNuevo have no value lists of their own.
     */
    private boolean cvImpDir;

    private boolean cvLinea;
    private ArrayList<String> cvLineaValues;

    private boolean cvUso;
    private ArrayList<String> cvUsoValues;

    private boolean cvRepStock;

    private boolean cvNuevo;

    /**
     * showCalc and hasWorkshops are plain flags that stay false until set.
     */
    private boolean showCalc;
    private boolean hasWorkshops;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getRuc() {
        return ruc;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public boolean isFrecuente() {
        return frecuente;
    }

    public void setFrecuente(boolean frecuente) {
        this.frecuente = frecuente;
    }

    public boolean isDistribuidorAutorizado() {
        return distribuidorAutorizado;
    }

    public void setDistribuidorAutorizado(boolean distribuidorAutorizado) {
        this.distribuidorAutorizado = distribuidorAutorizado;
    }

    public boolean isHasSorteos() {
        return hasSorteos;
    }

    public void setHasSorteos(boolean hasSorteos) {
        this.hasSorteos = hasSorteos;
    }

    public boolean isCvTipo() {
        return cvTipo;
    }

    public void setCvTipo(boolean cvTipo) {
        this.cvTipo = cvTipo;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that adds to it changes this
     * User.
     */
    public ArrayList<String> getCvTipoValues() {
        return cvTipoValues;
    }

    /**
     * Stores the given list as it is, so later changes made by the caller show through this User.
     */
    public void setCvTipoValues(ArrayList<String> cvTipoValues) {
        this.cvTipoValues = cvTipoValues;
    }

    public boolean isCvImpDir() {
        return cvImpDir;
    }

    public void setCvImpDir(boolean cvImpDir) {
        this.cvImpDir = cvImpDir;
    }

    public boolean isCvLinea() {
        return cvLinea;
    }

    public void setCvLinea(boolean cvLinea) {
        this.cvLinea = cvLinea;
    }

    public ArrayList<String> getCvLineaValues() {
        return cvLineaValues;
    }

    public void setCvLineaValues(ArrayList<String> cvLineaValues) {
        this.cvLineaValues = cvLineaValues;
    }

    public boolean isCvUso() {
        return cvUso;
    }

    public void setCvUso(boolean cvUso) {
        this.cvUso = cvUso;
    }

    public ArrayList<String> getCvUsoValues() {
        return cvUsoValues;
    }

    public void setCvUsoValues(ArrayList<String> cvUsoValues) {
        this.cvUsoValues = cvUsoValues;
    }

    public boolean isCvRepStock() {
        return cvRepStock;
    }

    public void setCvRepStock(boolean cvRepStock) {
        this.cvRepStock = cvRepStock;
    }

    public boolean isCvNuevo() {
        return cvNuevo;
    }

    public void setCvNuevo(boolean cvNuevo) {
        this.cvNuevo = cvNuevo;
    }

    public boolean isShowCalc() {
        return showCalc;
    }

    public void setShowCalc(boolean showCalc) {
        this.showCalc = showCalc;
    }

    public boolean isHasWorkshops() {
        return hasWorkshops;
    }

    public void setHasWorkshops(boolean hasWorkshops) {
        this.hasWorkshops = hasWorkshops;
    }
}
