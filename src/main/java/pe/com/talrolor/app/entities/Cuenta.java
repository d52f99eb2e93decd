/*
 * Holds an account's text, a logo string and an optional Drawable as a plain mutable object.
 */
package pe.com.talrolor.app.entities;

import android.graphics.drawable.Drawable;

public class Cuenta {

    private String cuenta;
    private String logo;
    private Drawable file;

    public Cuenta() {}

    public Cuenta(String cuenta, String logo) {
        this.cuenta = cuenta;
        this.logo = logo;
    }

    /**
     * Chains to the two-argument constructor and then sets file. The other constructors leave file
     * null.
     */
    public Cuenta(String cuenta, String logo, Drawable file) {
        this(cuenta, logo);
        this.file = file;
    }

    public String getCuenta() {
        return cuenta;
    }

    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Drawable getFile() {
        return file;
    }

    public void setFile(Drawable file) {
        this.file = file;
    }
}
