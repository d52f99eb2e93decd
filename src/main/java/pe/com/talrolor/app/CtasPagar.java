/*
 * Lists the user's accounts payable together with their total outstanding balance. Each onResume
 * requests the rows through Soucer, builds a Cpp per JSON object, sums the saldo values and
 * installs a new CppAdapter. The loader appears and the list hides only when Soucer reports the
 * device online, and both callbacks cancel the loader and show the list.
 */
package pe.com.talrolor.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.CppAdapter;
import pe.com.talrolor.app.entities.Cpp;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class CtasPagar extends BaseActivity {

    private TextView tvTotalSaldo;
    private ListView lvCpps;
    private CppAdapter adapter;
    private Soucer soucer;
    private CofesaLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ctas_pagar);

        setInsets(R.id.llCtasPagar);
        setActionBar(CtasPagar.this, getLayoutInflater(), getSupportActionBar());

        loader = new CofesaLoader(this);
        lvCpps = findViewById(R.id.lvCPP);
        tvTotalSaldo = findViewById(R.id.tvTotalSaldo);
        soucer = new Soucer(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (soucer.isOnline()) {
            loader.show();
            lvCpps.setVisibility(View.GONE);
        }
        soucer.getCpps(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // The total starts at zero, so an empty response still shows a formatted zero. For
                // example, saldos 100.5 and 49.5 give 150.0, which is passed to Str.format with 2.
                float totalSaldo = 0f;
                if(!response.trim().equals("")) {
                    Cpp cpp;
                    ArrayList<Cpp> cpps;
                    JsonParser jparser = new JsonParser();
                    JsonArray data = jparser.parse(response).getAsJsonArray();
                    int size = data.size();
                    cpps = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JsonObject row = data.get(i).getAsJsonObject();
                        // saldo is read once and used for both the running total and the row, so
                        // the two always agree.
                        float saldo = row.get("saldo").getAsFloat();
                        totalSaldo += saldo;
                        cpp = new Cpp();
                        cpp.setTipoDoc(row.get("tipoDoc").getAsString());
                        cpp.setNroDoc(row.get("nroDoc").getAsString());
                        cpp.setFechaEmision(row.get("fecEmi").getAsString());
                        // fecVenc may be absent, and the row then shows "-"; every other key is
                        // read without a presence check.
                        cpp.setFechaVencimiento(row.has("fecVenc") ? row.get("fecVenc").getAsString() : "-");
                        cpp.setBanco(row.get("banco").getAsString());
                        cpp.setNroUnico(row.get("nroUnico").getAsString());
                        cpp.setImporte(row.get("importe").getAsFloat());
                        cpp.setSaldo(saldo);
                        cpp.setEstado(row.get("estado").getAsString());
                        cpps.add(cpp);
                    }
                    // A fresh adapter replaces the previous one on each successful load that is
                    // not empty.
                    adapter = new CppAdapter(CtasPagar.this, cpps);
                    lvCpps.setAdapter(adapter);
                }
                tvTotalSaldo.setText(Str.format(totalSaldo,2));
                loader.cancel();
                lvCpps.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the total and the list keep whatever they showed before.
                loader.cancel();
                lvCpps.setVisibility(View.VISIBLE);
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
