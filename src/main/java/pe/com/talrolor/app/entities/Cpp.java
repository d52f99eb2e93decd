/*
 * Carries one receivable document: type and number, issue and due dates as text, bank and unique
 * number, two float amounts and a status string.
 */
package pe.com.talrolor.app.entities;

/**
 * A receivable document. Banco and nroUnico use "-" when absent; estado "VENCIDO" marks an
 * overdue one.
 */
public class Cpp {

    private String tipoDoc;
    private String nroDoc;
    private String fechaEmision;
    private String fechaVencimiento;
    private String banco;
    private String nroUnico;
    /**
     * Amounts are float. Decimal values such as 0.1 are not exact in this type, so display
     * formatting has to round them.
     */
    private float importe;
    private float saldo;
    /**
     * Text status as received, unlike Letra, which keeps a numeric code and maps it to text.
     */
    private String estado;

    public String getTipoDoc() {
        return tipoDoc;
    }

    public void setTipoDoc(String tipoDoc) {
        this.tipoDoc = tipoDoc;
    }

    public String getNroDoc() {
        return nroDoc;
    }

    public void setNroDoc(String nroDoc) {
        this.nroDoc = nroDoc;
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

    public String getNroUnico() {
        return nroUnico;
    }

    public void setNroUnico(String nroUnico) {
        this.nroUnico = nroUnico;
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

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
