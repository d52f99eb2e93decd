/*
 * Holds one bill of exchange: document number, unique number, dates, bank, amounts and a numeric
 * status that getTextEstado turns into display text.
 */
package pe.com.talrolor.app.entities;

/**
 * A bill of exchange of an invoice. Banco and nroUnico use "-" when absent.
 */
public class Letra {

    private String documento;
    private String nroUnico;
    private String fechaEmision;
    private String fechaVencimiento;
    private String banco;
    private float importe;
    private float saldo;
    /**
     * Numeric status; only getTextEstado reads it, as there is no plain getter.
     */
    private int estado;

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNroUnico() {
        return nroUnico;
    }

    public void setNroUnico(String nroUnico) {
        this.nroUnico = nroUnico;
    }

    public String getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(String fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public String getFechaVencimiento() {
        return fechaVencimiento;
    }

    public void setFechaVencimiento(String fechaVencimiento) {
        this.fechaVencimiento = fechaVencimiento;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public float getImporte() {
        return importe;
    }

    public void setImporte(float importe) {
        this.importe = importe;
    }

    public float getSaldo() {
        return saldo;
    }

    public void setSaldo(float saldo) {
        this.saldo = saldo;
    }

    /**
     * Any int is accepted; unknown codes show as "-".
     */
    public void setEstado(int estado) {
        this.estado = estado;
    }

    /**
     * Estado codes 0 to 3 map to the status text; any other code gives "-".
     */
    public String getTextEstado() {
        // For example, estado 2 gives "VENCIDO" and 5 passes the switch to return "-". Each case
        // returns, so labels never fall through.
        switch (estado) {
            case 0:
                return "PENDIENTE";
            case 1:
                return "CANCELADO";
            case 2:
                return "VENCIDO";
            case 3:
                return "PROTESTADO";
        }
        return "-";
    }
}
