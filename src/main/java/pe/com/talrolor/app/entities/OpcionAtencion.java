/*
 * Models one node of a tree of options. Each node carries its text fields, flags, an order value
 * and a parent id, and keeps its children in a map keyed by integer. clone copies a single node
 * without its subtree.
 */
package pe.com.talrolor.app.entities;

import java.util.LinkedHashMap;

public class OpcionAtencion {

    private int id;
    private String opcion;
    private String consulta;
    private boolean conComentario;
    private String mensajeCierre;
    private boolean visualizacion;
    private int orden;
    private int padre;

    /**
     * LinkedHashMap keeps children in insertion order, so iterating them follows the order they
     * were added, not the orden field.
     */
    private LinkedHashMap<Integer, OpcionAtencion> children;

    {
        // The map is set in an instance block, so every construction, including the implicit
        // constructor, starts with an empty map rather than null. Only setChildren can replace it.
        children = new LinkedHashMap<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOpcion() {
        return opcion;
    }

    public void setOpcion(String opcion) {
        this.opcion = opcion;
    }

    public String getConsulta() {
        return consulta;
    }

    public void setConsulta(String consulta) {
        this.consulta = consulta;
    }

    public boolean isConComentario() {
        return conComentario;
    }

    public void setConComentario(boolean conComentario) {
        this.conComentario = conComentario;
    }

    public String getMensajeCierre() {
        return mensajeCierre;
    }

    public void setMensajeCierre(String mensajeCierre) {
        this.mensajeCierre = mensajeCierre;
    }

    public boolean isVisualizacion() {
        return visualizacion;
    }

    public void setVisualizacion(boolean visualizacion) {
        this.visualizacion = visualizacion;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public int getPadre() {
        return padre;
    }

    public void setPadre(int padre) {
        this.padre = padre;
    }

    public LinkedHashMap<Integer, OpcionAtencion> getChildren() {
        return children;
    }

    public void setChildren(LinkedHashMap<Integer, OpcionAtencion> children) {
        this.children = children;
    }

    @Override
    public OpcionAtencion clone() {
        // Each scalar field is copied through its getter, but children is not. The copy gets its
        // own empty map from the initialiser, so changes to one node's children do not reach the
        // other node.
        OpcionAtencion clone = new OpcionAtencion();
        clone.setId(getId());
        clone.setOpcion(getOpcion());
        clone.setConsulta(getConsulta());
        clone.setConComentario(isConComentario());
        clone.setMensajeCierre(getMensajeCierre());
        clone.setVisualizacion(isVisualizacion());
        clone.setOrden(getOrden());
        clone.setPadre(getPadre());
        return clone;
    }
}
