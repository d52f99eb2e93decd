/*
 * Estimates an adjusted price from a base price (etPrecioMueble) and a meter count
 * (etMetrosMueble) for the code passed in. Two text watchers keep the calculate button enabled
 * only while both inputs parse as positive. Pressing the button runs calc, which adds the meters
 * times the gap between the code's per-meter price and a standard per-meter price read from
 * Global.variables. The result and its difference from the base price go into two rows that calc
 * makes visible.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import pe.com.talrolor.app.R;

public class DialogCalc extends Dialog {

    private final String codigo;
    /**
     * Per-meter price of the code. calc uses this constructor value, not the text in
     * etPrecioCodigo, which only displays it.
     */
    private final float precioCofesa;
    private EditText etPrecioMueble, etMetrosMueble, etPrecioCodigo, etPrecioCofesa, etDiffCofesa;
    private Button btnCalc, btnClose;
    private TextView tvPrecioCodigo;
    private LinearLayout llPrecioCofesa, llDiffCofesa;

    public DialogCalc(Context context, String codigo, float precioCofesa) {
        super(context);
        this.codigo = codigo;
        this.precioCofesa = precioCofesa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_calc);
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // This is 10 dp converted to pixels and rounded. At density 2.0 that is 20 px, so the
            // dialog is the screen width minus 40 px.
            int margin = (int) (10 * metrics.density + 0.5f);
            int width = metrics.widthPixels - (margin * 2);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        etPrecioMueble = findViewById(R.id.etPrecioMueble);
        etMetrosMueble = findViewById(R.id.etMetrosMueble);
        tvPrecioCodigo = findViewById(R.id.tvPrecioCodigo);
        etPrecioCodigo = findViewById(R.id.etPrecioCodigo);
        btnCalc = findViewById(R.id.btnCalc);
        llPrecioCofesa = findViewById(R.id.llPrecioCofesa);
        llDiffCofesa = findViewById(R.id.llDiffCofesa);
        etPrecioCofesa = findViewById(R.id.etPrecioCofesa);
        etDiffCofesa = findViewById(R.id.etDiffCofesa);
        btnClose = findViewById(R.id.btnClose);

        new DecimalInputFormatter(etPrecioMueble, 2);
        new DecimalInputFormatter(etMetrosMueble, 2);

        etPrecioMueble.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Until either input changes, the button keeps whatever enabled state the layout gives
            // it.
            @Override
            public void afterTextChanged(Editable editable) {
                setCalcEnabled();
            }
        });

        etMetrosMueble.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setCalcEnabled();
            }
        });

        String txtPrecioCodigo = "Precio de "+codigo+" por metro";
        tvPrecioCodigo.setText(txtPrecioCodigo);
        etPrecioCodigo.setText(Str.format(precioCofesa, 2));

        btnCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calc();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        etPrecioMueble.requestFocus();
    }

    private void setCalcEnabled(){
        float precioMueble = Str.toFloat(etPrecioMueble.getText().toString());
        float metrosMueble = Str.toFloat(etMetrosMueble.getText().toString());
        // Both values must be strictly above zero. A zero or negative entry disables the button
        // and dims it to half opacity.
        boolean enabled = precioMueble > 0 && metrosMueble > 0;
        btnCalc.setEnabled(enabled);
        btnCalc.setAlpha(enabled ? 1f : 0.5f);
    }

    private void calc(){
        // Fallback standard price, kept when the global map lacks the key or holds null for it.
        float precioStandar = 25f;
        if (Global.variables.containsKey("precio-estandar-tela")) {
            String val = Global.variables.get("precio-estandar-tela");
            if (val != null) precioStandar = Str.toFloat(val);
        }
        Log.e("precioStandar: ", ""+precioStandar);
        float precioMueble = Str.toFloat(etPrecioMueble.getText().toString());
        float metrosMueble = Str.toFloat(etMetrosMueble.getText().toString());
        // Example: base 500, 4 meters, code price 30 and standard 25 give 500 + 4 × (30 − 25) =
        // 520. A code priced below the standard lowers the result.
        float precioFinal = precioMueble + (metrosMueble*(precioCofesa-precioStandar));
        etPrecioCofesa.setText(Str.format(precioFinal, 2));
        // The difference reduces to meters × (code price − standard), which is 20 in the example
        // above and negative for a cheaper code.
        etDiffCofesa.setText(Str.format(precioFinal-precioMueble, 2));
        // The rows become visible on the first calculation and stay visible; later presses only
        // overwrite the values.
        llPrecioCofesa.setVisibility(View.VISIBLE);
        llDiffCofesa.setVisibility(View.VISIBLE);
    }

}
