/*
 * Shows the detail of one account document passed in through Intent extras, read with the key
 * constants declared here. The document number is split into two parts for display, and empty
 * optional fields hide their rows. The amount, the paid part and the balance are formatted from
 * float extras. Everything is read once in onCreate, and both the back button and the home item
 * close the screen.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pe.com.talrolor.app.util.Str;

public class FormCtaCte extends BaseActivity {

    /**
     * Callers must put the extras under these keys; the screen reads them only when TIPO_DOC is
     * present.
     */
    public static final String TIPO_DOC = "tipo_doc";
    public static final String NRO_DOC = "nro_doc";
    public static final String FEC_EMI = "fec_emi";
    public static final String FEC_VENC = "fec_venc";
    public static final String DOCS_REF = "docs_ref";
    public static final String NRO_UNICO = "nro_unico";
    public static final String IMPORTE = "importe";
    public static final String SALDO = "saldo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_cta_cte);

        setInsets(R.id.llFormCtaCte);
        setActionBar(FormCtaCte.this, getLayoutInflater(), getSupportActionBar());

        TextView tvDoc = findViewById(R.id.tvDoc);
        TextView tvFecEmi = findViewById(R.id.tvFecEmi);
        TextView tvFecVenc = findViewById(R.id.tvFecVenc);
        TextView tvRefDoc = findViewById(R.id.tvDocsRef);
        TextView tvUniqueNumber = findViewById(R.id.tvNroUnico);
        TextView tvImporte = findViewById(R.id.tvImporte);
        TextView tvAmortizacion = findViewById(R.id.tvAmortizacion);
        TextView tvSaldo = findViewById(R.id.tvSaldo);
        LinearLayout llFecVenc = findViewById(R.id.llFecVenc);
        LinearLayout llRefDocs = findViewById(R.id.llDocsRef);
        LinearLayout llUniqueNumber = findViewById(R.id.llNroUnico);

        Intent data = getIntent();

        // Without a TIPO_DOC extra all views keep their layout text and only the back button is
        // wired.
        if(data.hasExtra(TIPO_DOC)) {
            String tip = data.getStringExtra(TIPO_DOC);
            String numdoc = data.getStringExtra(NRO_DOC);
            String fecven = data.getStringExtra(FEC_VENC);
            String refdoc = data.getStringExtra(DOCS_REF);
            String nounic = data.getStringExtra(NRO_UNICO);

            // the last 7 characters form the document number, the rest is the series
            int l = numdoc.length();
            // numdoc needs at least 7 characters or substring throws. For example, "F00100012345"
            // (12 characters) gives n = 5, so tvDoc shows tip followed by ":F0010:0012345".
            int n = l - 7;
            String firstPart = numdoc.substring(0, n);
            String secondPart = numdoc.substring(n);

            tvDoc.setText(tip + ":" + firstPart + ":" + secondPart);
            tvFecEmi.setText(data.getStringExtra(FEC_EMI));

            // For fec_venc, docs_ref and nro_unico, an empty string hides the whole row instead of
            // showing a blank value.
            if (fecven.equals(""))
                llFecVenc.setVisibility(View.GONE);
            else
                tvFecVenc.setText(fecven);

            if (refdoc.equals(""))
                llRefDocs.setVisibility(View.GONE);
            else
                tvRefDoc.setText(refdoc);

            if (nounic.equals(""))
                llUniqueNumber.setVisibility(View.GONE);
            else
                tvUniqueNumber.setText(nounic);

            tvImporte.setText(Str.format(data.getFloatExtra(IMPORTE, 0f), 2));
            // The paid part is derived as importe minus saldo; for example 500 and 120 give 380,
            // and a missing float extra counts as 0.
            tvAmortizacion.setText(Str.format(data.getFloatExtra(IMPORTE, 0f) - data.getFloatExtra(SALDO, 0f), 2));
            tvSaldo.setText(Str.format(data.getFloatExtra(SALDO, 0f),2));

        }

        Button btnVolver = findViewById(R.id.btnVolver);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
