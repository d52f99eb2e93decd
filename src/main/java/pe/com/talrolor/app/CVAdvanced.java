/*
 * Lists designs that match filter selections passed in by the caller plus a free-text key typed by
 * the user. Each search goes through Soucer. The response's articles are grouped by design id into
 * allDisenos, and a fresh AdvancedAdapter is built over those groups in first-seen order. go2Photo
 * opens Photo through photoResultLauncher. A successful result is rebuilt into an Articulo and
 * handed to go2Result, which returns it to this screen's caller with the from_pedido flag and
 * closes the screen.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.LinkedHashMap;
import java.util.List;

import pe.com.talrolor.app.adapters.AdvancedAdapter;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.Diseno;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class CVAdvanced extends BaseActivity {

    private TextView tvTitle;
    private Button btnReturn;
    private EditText etSearch;
    private ListView lvDisenos;
    private AdvancedAdapter adapter;
    private Soucer soucer;
    /**
     * These filter values are read once in init and sent unchanged with every search; only the key
     * varies.
     */
    private String selUsos, selTipos, selLineas, selImpDir, selNuevos;
    private ActivityResultLauncher<Intent> photoResultLauncher;
    /**
     * Stays false unless the caller passes from_pedido, and it is echoed back in every result.
     */
    private boolean fromPedido = false;
    private String field, value;
    /**
     * Rebuilt from scratch on each successful response and keyed by design id. Insertion order
     * fixes the order of the rows shown.
     */
    LinkedHashMap<String, Diseno> allDisenos;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_cvadvanced);
        setInsets(R.id.llCVAdvanced);

        MainActivity.setActionBar(this, getLayoutInflater(), getSupportActionBar());

        soucer = new Soucer(this);

        tvTitle = findViewById(R.id.tvTitle);

        btnReturn = findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a new request with the trimmed text. Each success
                // rebuilds the whole list, so the response that arrives last decides what is
                // shown.
                String key = etSearch.getText().toString().trim();
                search(key);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lvDisenos = findViewById(R.id.lvDisenos);

        Intent intent = getIntent();
        if (intent.hasExtra("from_pedido"))
            fromPedido = intent.getBooleanExtra("from_pedido", false);

        // Registered in onCreate because an AndroidX result launcher must be registered before the
        // activity is started. go2Photo relies on it being set.
        photoResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Cancelled or failed Photo results are ignored and this screen stays
                        // open. Only some of the extras written by getArtIntent are read back, so
                        // the handup values, ext and rep stock keep whatever a new Articulo holds.
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            Articulo art = new Articulo();
                            art.setId(data.getStringExtra("ARTICULO_ID"));
                            art.setCodigo(data.getStringExtra("ARTICULO_CODIGO"));
                            art.setStock(data.getFloatExtra("ARTICULO_STOCK", 0));
                            art.setCategoria(data.getStringExtra("ARTICULO_CAT"));
                            art.setTipo(data.getIntExtra("ARTICULO_TIPO", 0));
                            art.setPrecio(data.getFloatExtra("ARTICULO_PRECIO", 0));
                            art.setImportacionDirecta(data.getBooleanExtra("IMPORTACION_DIRECTA", false));

                            go2Result(art);
                        }
                    }
                }
        );

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the current adapter; search does the same before replacing it.
        if (adapter != null) adapter.unregister();
    }

    /**
     * Missing filter extras are normalised by Str.ifNull, so no search sends one as "null".
     */
    private void init() {
        Intent intent = getIntent();
        selUsos = Str.ifNull(intent.getStringExtra("sel_usos"));
        selTipos = Str.ifNull(intent.getStringExtra("sel_tipos"));
        selLineas = Str.ifNull(intent.getStringExtra("sel_lineas"));
        selImpDir = Str.ifNull(intent.getStringExtra("sel_imp_dir"));
        selNuevos = Str.ifNull(intent.getStringExtra("sel_nuevos"));
        String t = "Tapices " + intent.getStringExtra("title");
        tvTitle.setText(t);
        // Loads the first list with an empty key before the user types anything.
        search("", true);
    }

    private void search(String key) {
        search(key, false);
    }

    private void search(String key, boolean all) {
        soucer.getAdvancedDisenosMixSearch(selUsos, selTipos, selLineas, selImpDir, selNuevos, key, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String json) {

                // An invalid payload returns before allDisenos is touched, so the previous list
                // and adapter stay in place.
                if (!Str.isJsonValid(json)) return;

                allDisenos = new LinkedHashMap<>();

                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                JsonArray arts = obj.get("articulos").getAsJsonArray();
                // disenos is an object keyed by design id that holds the shared design details.
                // Each article carries only the id and name of its design.
                JsonObject dgs = obj.get("disenos").getAsJsonObject();
                int size = arts.size();
                for (int i = 0; i < size; i++) {
                    JsonObject aObj = arts.get(i).getAsJsonObject();
                    JsonObject dObj = aObj.get("diseno").getAsJsonObject();

                    String dId = dObj.get("id").getAsString();
                    String dDiseno = dObj.get("diseno").getAsString();
                    // The design id taken from the article must exist as a key in disenos.
                    JsonObject dgObj = dgs.get(dId).getAsJsonObject();

                    boolean dNuevo = dgObj.get("nuevo").getAsBoolean();
                    boolean dImportacionDirecta = dgObj.get("importacionDirecta").getAsBoolean();
                    String dGrupo = dgObj.get("grupo").getAsString();
                    String dLinea = dgObj.get("linea").getAsString();
                    String dDescripcion = dgObj.get("descripcion").getAsString();
                    String dCaracteristicas = dgObj.get("caracteristicas").getAsString();

                    List<String> icons = new ArrayList<>();
                    JsonArray iconsArr = dgObj.get("iconos").getAsJsonArray();
                    int iconsSize = iconsArr.size();
                    for (int j = 0; j < iconsSize; j++)
                        icons.add(Global.getGalleryURL() + "/caracteristicas/" + iconsArr.get(j).getAsString());
                    int dTransito = dgObj.get("transito").getAsInt();
                    String dComposicion = dgObj.get("composicion").getAsJsonObject().get("descripcion").getAsString();
                    int dPeso = dgObj.get("peso").getAsInt();
                    float dAncho = dgObj.get("ancho").getAsFloat();
                    int dUso = dgObj.get("uso").getAsInt();

                    String aId = aObj.get("id").getAsString();
                    String aCodigo = aObj.get("codigo").getAsString();
                    float aStock = aObj.get("stock").getAsFloat();
                    float aHandupStock = aObj.get("handupStock").getAsFloat();
                    boolean aHandupAuto = aObj.get("handupAuto").getAsBoolean();
                    float aStockMin = aObj.get("stockMin").getAsFloat();
                    boolean aRepStock = aObj.get("repStock").getAsBoolean();
                    float aPrecio = aObj.get("precio").getAsFloat();
                    int aImagen = aObj.get("imagen").getAsInt();
                    String aExt = aObj.get("ext").getAsString();
                    String aCat = aObj.get("categoria").getAsString();
                    int aTipo = aObj.get("tipo").getAsInt();

                    Articulo a = new Articulo();
                    a.setId(aId);
                    a.setCodigo(aCodigo);
                    a.setStock(aStock);
                    a.setHandupStock(aHandupStock);
                    a.setHandupAuto(aHandupAuto);
                    a.setStockMin(aStockMin);
                    a.setPrecio(aPrecio);
                    a.setImagen(aImagen);
                    a.setExt(aExt);
                    a.setCategoria(aCat);
                    a.setTipo(aTipo);
                    // importacionDirecta is taken from the design record, not the article, so
                    // every article of one design shares it.
                    a.setImportacionDirecta(dImportacionDirecta);
                    a.setRepStock(aRepStock);

                    Diseno d;
                    ArrayList<Articulo> arr;
                    // Groups articles under their design. For articles A1, A2 and A3 with design
                    // ids 7, 9 and 7, the map ends as 7 holding A1 and A3, then 9 holding A2.
                    // Design fields come from the first article of each id, and those parsed for
                    // later articles of the same id are discarded.
                    if (allDisenos.containsKey(dId)) {
                        d = allDisenos.get(dId);
                        arr = d.getArticulos();
                    } else {
                        d = new Diseno();
                        d.setDescripcion(dDiseno);
                        d.setNuevo(dNuevo);
                        d.setImportacionDirecta(dImportacionDirecta);
                        d.setGrupo(dGrupo);
                        d.setLinea(dLinea);
                        d.setDescDiseno(dDescripcion);
                        d.setCaracteristicas(dCaracteristicas);
                        d.setIcons(icons);
                        d.setTransito(Diseno.Transito.get(dTransito));
                        d.setComposicion(dComposicion);
                        d.setPeso(dPeso);
                        d.setAncho(dAncho);
                        d.setUso(dUso);

                        arr = new ArrayList<>();
                        d.setArticulos(arr);
                    }
                    arr.add(a);

                    d.setArticulos(arr);
                    // Putting an existing key again keeps its original position in the
                    // LinkedHashMap, so the order stays first-seen.
                    allDisenos.put(dId, d);
                }
                // The old adapter is unregistered before a new one is built over a copy of the
                // map's values, in their insertion order.
                if (adapter != null) adapter.unregister();
                adapter = new AdvancedAdapter(CVAdvanced.this, new ArrayList<>(allDisenos.values()));
                lvDisenos.setAdapter(adapter);
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Writes the article's fields into the given intent and returns that same intent, since
     * putExtra returns its receiver. The result callback reads several of these keys back.
     */
    private Intent getArtIntent(Intent intent, Articulo art) {
        return intent.putExtra("ARTICULO_ID", art.getId())
                .putExtra("ARTICULO_STOCK", art.getStock())
                .putExtra("ARTICULO_HANDUP_STOCK", art.getHandupStock())
                .putExtra("ARTICULO_HANDUP_AUTO", art.isHandupAuto())
                .putExtra("ARTICULO_CAT", art.getCategoria())
                .putExtra("ARTICULO_TIPO", art.getTipo())
                .putExtra("ARTICULO_CODIGO", art.getCodigo())
                .putExtra("ARTICULO_PRECIO", art.getPrecio())
                .putExtra("ARTICULO_EXT", art.getExt())
                .putExtra("IMPORTACION_DIRECTA", art.isImportacionDirecta())
                .putExtra("REPOSICION_STOCK", art.isRepStock());
    }

    /**
     * isWarning, add and forPedido go to Photo as is_warning, ADD and from_pedido, alongside the
     * article extras. The reply arrives in the callback registered in onCreate.
     */
    public void go2Photo(Articulo art, boolean isWarning,
                         boolean add, boolean forPedido) {
        Intent intent = new Intent(this, Photo.class);
        intent = getArtIntent(intent, art);
        intent
                .putExtra("ADD", add)
                .putExtra("from_pedido", forPedido)
                .putExtra("is_warning", isWarning);

        photoResultLauncher.launch(intent);
    }

    /**
     * Exposes the from_pedido flag read from the intent, which is false when the extra is absent.
     */
    public boolean getFromPedido() {
        return fromPedido;
    }

    /**
     * Sends the article back to this screen's caller with RESULT_OK plus the from_pedido flag,
     * then finishes, so the caller receives the result once this activity closes.
     */
    public void go2Result(Articulo art) {
        Log.e("go2Result", "go");
        Intent data = getArtIntent(new Intent(), art);
        data.putExtra("from_pedido", fromPedido);
        setResult(RESULT_OK, data);
        finish();
    }
}
