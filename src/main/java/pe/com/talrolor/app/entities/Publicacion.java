/*
 * Holds an advertising item: id, kind, server file name, an MD5 checksum, a seen flag and, after
 * download, the local File.
 */
package pe.com.talrolor.app.entities;

import java.io.File;

/**
 * An advertising publication. File is the verified local copy, null until it is downloaded.
 */
public class Publicacion {

    /**
     * Same order as the server's tipo indexes.
     */
    public enum Tipo {
        IMAGEN, VIDEO;

        public static Tipo get(int index) {
            // The bounds check maps an out-of-range index to null instead of throwing. For
            // example, 1 gives VIDEO, while 2 or -1 give null.
            return index >= 0 && index < values().length ? values()[index] : null;
        }
    }

    private int id;
    private Tipo tipo;
    private String archivo;
    private String md5;
    private boolean visto;
    /**
     * Transient, so Java serialization and Gson skip it when serializing.
     */
    private transient File file;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTipo(Tipo tipo) {
        this.tipo = tipo;
    }

    public String getArchivo() {
        return archivo;
    }

    public void setArchivo(String archivo) {
        this.archivo = archivo;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isVisto() {
        return visto;
    }

    public void setVisto(boolean visto) {
        this.visto = visto;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
