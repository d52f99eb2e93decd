/*
 * Lets the user narrow a product search by ticking options in up to five lists (use, type, line,
 * import kind, new or restocked), then opens CVAdvanced with the choices and passes the article
 * picked there back to this screen's own caller. onCreate binds the views, creates the Soucer and
 * calls fillSpinners, which fetches the option data asynchronously and builds one AdvListAdapter
 * per shown list. Those adapters keep the ticked rows, and search() reads them. Which lists appear
 * depends on the flags of the global User, and a null user sees every list unfiltered. The result
 * launcher is registered in onCreate and used by search(). When CVAdvanced returns OK with data,
 * the article extras are copied onto this activity's result and it finishes.
 */
package pe.com.talrolor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.adapters.AdvListAdapter;
import pe.com.talrolor.app.entities.User;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class Advanced extends BaseActivity {

    private TextView tvUso, tvTipo, tvLinea, tvImportacion, tvNuevo;
    private Button btnReturn;
    private ListView lvUso, lvTipo, lvLinea, lvImportacion, lvNuevo;
    /**
     * Each adapter stays null until the fetch response builds it, and stays null for good if its
     * section is not allowed; search() reads a null adapter as no selection.
     */
    private AdvListAdapter usosAd, tiposAd, lineasAd, impDirAd, nuevosAd;

    /**
     * ID lists paired with the adapters: position i holds the ID of the label at position i in the
     * adapter's titles.
     */
    private ArrayList<String> usosIDs, tiposIDs, lineasIDs, impDirIDs, nuevosIDs;

    /**
     * Read from Global.user in onCreate; null lifts every permission check in fillSpinners.
     */
    private User user;

    /**
     * Used only to forward the "from_pedido" flag to CVAdvanced in search().
     */
    private boolean fromPedido = false;

    private Soucer soucer;

    private ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Intent extra keys; the SEL_ values match the literal keys search() writes, and the "title"
     * key matches TITLE.
     */
    public static final String LABEL = "label";
    public static final String TITLE = "title";
    public static final String FIELD = "field";
    public static final String VALUE = "value";
    public static final String SEL_USOS = "sel_usos";
    public static final String SEL_TIPOS = "sel_tipos";
    public static final String SEL_LINEAS = "sel_lineas";
    public static final String SEL_IMPS_DIR = "sel_imp_dir";
    public static final String SEL_NUEVOS = "sel_nuevos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        setInsets(R.id.llAdvanced);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        // Must be read before fillSpinners(), whose visibility and filter checks all use it.
        user = Global.user;

        Button btnSearch = findViewById(R.id.btnSearch);
        btnReturn = findViewById(R.id.btnReturn);
        tvUso = findViewById(R.id.tvUso);
        lvUso = findViewById(R.id.lvUso);
        tvTipo = findViewById(R.id.tvTipo);
        lvTipo = findViewById(R.id.lvTipo);
        tvLinea = findViewById(R.id.tvLinea);
        lvLinea = findViewById(R.id.lvLinea);
        tvImportacion = findViewById(R.id.tvImportacion);
        lvImportacion = findViewById(R.id.lvImportacion);
        tvNuevo = findViewById(R.id.tvNuevo);
        lvNuevo = findViewById(R.id.lvNuevo);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must exist before fillSpinners(), which calls getAdvancedData on it.
        soucer = new Soucer(this);

        usosIDs = new ArrayList<>();
        tiposIDs = new ArrayList<>();
        lineasIDs = new ArrayList<>();
        impDirIDs = new ArrayList<>();
        nuevosIDs = new ArrayList<>();

        // Runs before fromPedido is read. That is harmless, because fromPedido is only used later,
        // by search() and the result callback.
        fillSpinners();

        Intent intent = getIntent();

        // getBooleanExtra already falls back to false, so the hasExtra guard leaves the outcome
        // unchanged.
        if (intent.hasExtra("from_pedido")) {
            fromPedido = intent.getBooleanExtra("from_pedido", false);
        }

        // AndroidX requires this registration to happen before the activity is started, so it
        // stays in onCreate and not in search().
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Log.e("result", "resultLauncher");

                    Intent data = result.getData();

                    Log.e("resultData", String.valueOf(data != null));
                    Log.e("adv.fromPedido", String.valueOf(fromPedido));

                    // If the result is not OK or carries no data, this screen stays open. Missing
                    // extras come through as null strings, 0.0F floats, 0 for ARTICULO_TIPO and
                    // false for IMPORTACION_DIRECTA.
                    if (data != null) {
                        Intent dataToReturn = new Intent();
                        dataToReturn.putExtra("ARTICULO_ID", data.getStringExtra("ARTICULO_ID"));
                        dataToReturn.putExtra("ARTICULO_STOCK", data.getFloatExtra("ARTICULO_STOCK", 0.0F));
                        dataToReturn.putExtra("ARTICULO_HANDUP_STOCK", data.getFloatExtra("ARTICULO_HANDUP_STOCK", 0.0F));
                        dataToReturn.putExtra("ARTICULO_CAT", data.getStringExtra("ARTICULO_CAT"));
                        dataToReturn.putExtra("ARTICULO_TIPO", data.getIntExtra("ARTICULO_TIPO", 0));
                        dataToReturn.putExtra("ARTICULO_CODIGO", data.getStringExtra("ARTICULO_CODIGO"));
                        dataToReturn.putExtra("ARTICULO_PRECIO", data.getFloatExtra("ARTICULO_PRECIO", 0.0F));
                        dataToReturn.putExtra("IMPORTACION_DIRECTA", data.getBooleanExtra("IMPORTACION_DIRECTA", false));
                        // The result is set before finish() so that the caller's launcher receives
                        // these extras.
                        setResult(Activity.RESULT_OK, dataToReturn);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void fillSpinners() {
        // These fresh lists replace the ones made in onCreate, so the IDs are always rebuilt from
        // scratch together with the adapters.
        usosIDs = new ArrayList<>();
        tiposIDs = new ArrayList<>();
        lineasIDs = new ArrayList<>();
        impDirIDs = new ArrayList<>();
        nuevosIDs = new ArrayList<>();

        // Allowed sections are shown before the fetch; sections that are not allowed are hidden
        // again in onSuccess.
        if (user == null || user.isCvUso()) {
            tvUso.setVisibility(View.VISIBLE);
            lvUso.setVisibility(View.VISIBLE);
        }

        if (user == null || user.isCvTipo()) {
            tvTipo.setVisibility(View.VISIBLE);
            lvTipo.setVisibility(View.VISIBLE);
        }

        if (user == null || user.isCvLinea()) {
            tvLinea.setVisibility(View.VISIBLE);
            lvLinea.setVisibility(View.VISIBLE);
        }

        if (user == null || user.isCvImpDir()) {
            tvImportacion.setVisibility(View.VISIBLE);
            lvImportacion.setVisibility(View.VISIBLE);
        }

        if (user == null || user.isCvNuevo()) {
            tvNuevo.setVisibility(View.VISIBLE);
            lvNuevo.setVisibility(View.VISIBLE);
        }

        // onFailure does nothing, so every adapter stays null and search() sends empty selections
        // and an empty title.
        soucer.getAdvancedData(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                Log.e("getAdvancedData", response);

                // The response must be a JSON object; only the arrays of allowed sections ("usos",
                // "tipos", "lineas") are read from it.
                JsonObject obj = JsonParser.parseString(response).getAsJsonObject();

                if (user == null || user.isCvUso()) {
                    List<String> usosTitles = new ArrayList<>();
                    JsonArray usos = obj.get("usos").getAsJsonArray();
                    int len = usos.size();

                    for (int i = 0; i < len; i++) {
                        JsonObject usoObj = usos.get(i).getAsJsonObject();
                        String index = usoObj.get("index").getAsString();

                        // With a user, only entries whose "index" appears in the user's allowed
                        // values are kept. IDs and labels are added together, so position i in
                        // usosIDs names the same entry as position i in usosTitles.
                        if (user == null || user.getCvUsoValues().contains(index)) {
                            String label = usoObj.get("label").getAsString();
                            usosIDs.add(index);
                            usosTitles.add(label);
                        }
                    }

                    usosAd = new AdvListAdapter(Advanced.this, usosTitles, usosIDs, "uso");
                    lvUso.setAdapter(usosAd);
                } else {
                    tvUso.setVisibility(View.GONE);
                    lvUso.setVisibility(View.GONE);
                }

                // Same filtering as usos: with a user, only entries whose "index" is in
                // getCvTipoValues() are kept, and IDs stay aligned with labels.
                if (user == null || user.isCvTipo()) {
                    List<String> tiposTitles = new ArrayList<>();
                    JsonArray tipos = obj.get("tipos").getAsJsonArray();
                    int len = tipos.size();

                    for (int i = 0; i < len; i++) {
                        JsonObject tiposObj = tipos.get(i).getAsJsonObject();
                        String index = tiposObj.get("index").getAsString();

                        if (user == null || user.getCvTipoValues().contains(index)) {
                            String label = tiposObj.get("label").getAsString();
                            tiposIDs.add(index);
                            tiposTitles.add(label);
                        }
                    }

                    tiposAd = new AdvListAdapter(Advanced.this, tiposTitles, tiposIDs, "tipo");
                    lvTipo.setAdapter(tiposAd);
                } else {
                    tvTipo.setVisibility(View.GONE);
                    lvTipo.setVisibility(View.GONE);
                }

                // Lineas are matched on "id" rather than "index" and labelled with "descripcion".
                if (user == null || user.isCvLinea()) {
                    List<String> lineasTitles = new ArrayList<>();
                    JsonArray lineas = obj.get("lineas").getAsJsonArray();
                    int len = lineas.size();

                    for (int i = 0; i < len; i++) {
                        JsonObject lineasObj = lineas.get(i).getAsJsonObject();
                        String id = lineasObj.get("id").getAsString();

                        if (user == null || user.getCvLineaValues().contains(id)) {
                            String desc = lineasObj.get("descripcion").getAsString();
                            lineasIDs.add(id);
                            lineasTitles.add(desc);
                        }
                    }

                    lineasAd = new AdvListAdapter(Advanced.this, lineasTitles, lineasIDs, "linea");
                    lvLinea.setAdapter(lineasAd);
                } else {
                    tvLinea.setVisibility(View.GONE);
                    lvLinea.setVisibility(View.GONE);
                }

                // The import options are fixed and not taken from the response: ID "0" is maritime
                // and "1" is direct air.
                if (user == null || user.isCvImpDir()) {
                    List<String> impDirTitles = new ArrayList<>();
                    impDirIDs.add("0");
                    impDirIDs.add("1");
                    impDirTitles.add("Importación Marítima");
                    impDirTitles.add("Importación Aérea Directa");
                    impDirAd = new AdvListAdapter(Advanced.this, impDirTitles, impDirIDs, "imp_dir");
                    lvImportacion.setAdapter(impDirAd);
                } else {
                    tvImportacion.setVisibility(View.GONE);
                    lvImportacion.setVisibility(View.GONE);
                }

                // Each option is allowed by its own flag. For example, a user with isCvRepStock
                // true and isCvNuevo false gets nuevosIDs ["0"] and only the restock item.
                List<String> items = new ArrayList<>();

                if (Advanced.this.user == null || user.isCvRepStock()) {
                    nuevosIDs.add("0");
                    items.add("Tapices con Reposición de Stock");
                }

                if (Advanced.this.user == null || user.isCvNuevo()) {
                    nuevosIDs.add("1");
                    items.add("Tapices Nuevos");
                }

                // If neither flag allows an option, nuevosAd stays null and the section is hidden.
                if (!nuevosIDs.isEmpty()) {
                    nuevosAd = new AdvListAdapter(Advanced.this, items, nuevosIDs, "nuevo");
                    lvNuevo.setAdapter(nuevosAd);
                } else {
                    tvNuevo.setVisibility(View.GONE);
                    lvNuevo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Exception ex) {

            }
        });
    }

    private void search() {
        // Each null adapter (section hidden or fetch not yet done or failed) gives "" for both its
        // IDs and its labels.
        String usosIds = usosAd == null ? "" : usosAd.getSelIds();
        String tiposIds = tiposAd == null ? "" : tiposAd.getSelIds();
        String lineasIds = lineasAd == null ? "" : lineasAd.getSelIds();
        String impDirIds = impDirAd == null ? "" : impDirAd.getSelIds();
        String nuevosIds = nuevosAd == null ? "" : nuevosAd.getSelIds();
        String usosLabels = usosAd == null ? "" : usosAd.getSelLabels();
        String tiposLabels = tiposAd == null ? "" : tiposAd.getSelLabels();
        String lineasLabels = lineasAd == null ? "" : lineasAd.getSelLabels();
        String impDirLabels = impDirAd == null ? "" : impDirAd.getSelLabels();
        String nuevoLabels = nuevosAd == null ? "" : nuevosAd.getSelLabels();

        // Only the use labels get the "para " prefix, so they read as "para <uses>" in the title.
        if (!usosLabels.equals("")) {
            usosLabels = "para " + usosLabels;
        }

        // Only non-empty groups are kept, in the order use, type, line, import, new. If usosLabels
        // is "para A", tiposLabels is "" and lineasLabels is "B", the title becomes "para A, B".
        List<String> filterLabels = new ArrayList<>();

        if (!usosLabels.isEmpty()) {
            filterLabels.add(usosLabels);
        }

        if (!tiposLabels.isEmpty()) {
            filterLabels.add(tiposLabels);
        }

        if (!lineasLabels.isEmpty()) {
            filterLabels.add(lineasLabels);
        }

        if (!impDirLabels.isEmpty()) {
            filterLabels.add(impDirLabels);
        }

        if (!nuevoLabels.isEmpty()) {
            filterLabels.add(nuevoLabels);
        }

        Intent intent = new Intent(this, CVAdvanced.class);
        // Selections go out as the raw strings from getSelIds(); an empty string means nothing was
        // chosen in that section.
        intent.putExtra("from_pedido", fromPedido);
        intent.putExtra("sel_usos", usosIds);
        intent.putExtra("sel_tipos", tiposIds);
        intent.putExtra("sel_lineas", lineasIds);
        intent.putExtra("sel_imp_dir", impDirIds);
        intent.putExtra("sel_nuevos", nuevosIds);
        intent.putExtra("title", Str.join(filterLabels, ", "));
        // CVAdvanced's answer comes back through the callback registered in onCreate, which relays
        // it and finishes this screen.
        resultLauncher.launch(intent);
    }
}
