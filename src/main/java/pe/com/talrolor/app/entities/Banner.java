/*
 * Holds one banner's settings and turns its coded delivery and payment fields into Spanish text.
 * getTextDelivery maps a single code to a phrase. getTextFormaPago builds a sentence from the
 * contado and credito values by testing which values Num.getBase2 returns for each.
 */
package pe.com.talrolor.app.entities;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import pe.com.talrolor.app.util.Num;
import pe.com.talrolor.app.util.Str;

public class Banner {
    private int id;
    private String filename;
    /**
     * descuento and the three option codes are ints, and inicio and fin are strings. All are
     * stored as given with no parsing or range check.
     */
    private int descuento;
    private float montoMinimo;
    private String inicio;
    private String fin;
    private int contado;
    private int credito;
    private int delivery;
    private String disenos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getDescuento() {
        return descuento;
    }

    public void setDescuento(int descuento) {
        this.descuento = descuento;
    }

    public float getMontoMinimo() {
        return montoMinimo;
    }

    public void setMontoMinimo(float montoMinimo) {
        this.montoMinimo = montoMinimo;
    }

    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getFin() {
        return fin;
    }

    public void setFin(String fin) {
        this.fin = fin;
    }

    public int getContado() {
        return contado;
    }

    public void setContado(int contado) {
        this.contado = contado;
    }

    public int getCredito() {
        return credito;
    }

    public void setCredito(int credito) {
        this.credito = credito;
    }

    public int getDelivery() {
        return delivery;
    }

    public void setDelivery(int delivery) {
        this.delivery = delivery;
    }

    public String getDisenos() {
        return disenos;
    }

    public void setDisenos(String disenos) {
        this.disenos = disenos;
    }

    /**
     * The method is static, so it works on a raw code. Codes 1, 2 and 3 each give a phrase, and
     * any other value, including 0, gives an empty string.
     */
    public static String getTextDelivery(int delivery) {
        if (delivery == 1) {
            return "Solo en Tienda";
        } else if (delivery == 2) {
            return "Solo por Delivery";
        } else if (delivery == 3) {
            return "En Tienda y por Delivery";
        }
        return "";
    }

    public static String getTextFormaPago(int contado, int credito) {
        ArrayList<String> data = new ArrayList<>();
        Log.e("contado", "" + contado);
        Log.e("credito", "" + credito);
        // Each branch runs only for a positive value, so a zero or negative code adds nothing.
        // With both values at zero, the result is Str.join of an empty list.
        if (contado > 0) {
            ArrayList<String> temp = new ArrayList<>();
            final ArrayList<Integer> powers = Num.getBase2(contado);
            Log.e("base2", new Gson().toJson(powers));
            // The checks test only 2, 4, 8, 16 and 32; 1 is never tested. For example, if the list
            // for contado holds 2 and 8, the part reads "al contado; en efectivo, con tarjeta de
            // crédito".
            if (powers.contains(2)) {
                temp.add("en efectivo");
            }
            if (powers.contains(4)) {
                temp.add("con depósito");
            }
            if (powers.contains(8)) {
                temp.add("con tarjeta de crédito");
            }
            if (powers.contains(16)) {
                temp.add("con tarjeta de débito");
            }
            if (powers.contains(32)) {
                temp.add("con nota de débito");
            }
            // The prefix is added even when none of the checked values matched, which leaves "al
            // contado; " followed by the join of an empty list.
            data.add("al contado; " + Str.join(temp, ", "));
        }

        if (credito > 0) {
            ArrayList<String> temp = new ArrayList<>();
            final ArrayList<Integer> powers = Num.getBase2(credito);
            if (powers.contains(2)) {
                temp.add("a sola firma");
            }
            if (powers.contains(4)) {
                temp.add("mediante letras");
            }
            if (powers.contains(8)) {
                temp.add("con cheques");
            }
            data.add("a credito; " + Str.join(temp, ", "));
        }
        // When both parts are present they are joined by " y ", and the contado phrase always
        // comes before the credito phrase.
        return Str.join(data, " y ");
    }

}
