/*
 * Searches articles on the server when the keyboard's search action fires. The trimmed text goes
 * to serverSearching, and the JSON array that comes back is turned into Articulo objects holding
 * only id and codigo, which replace the adapter's contents. Tapping a row opens the article detail
 * screen only when the screen was started with OPCION "consulta"; otherwise rows do nothing. An
 * empty query is rejected before any request is made.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.ArtAdapter;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.util.ArtInfo;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

/**
 * Free-text article search (code or description). With OPCION "consulta" a tapped result opens
 * ArtInfo with its id.
 */
public class Query extends BaseActivity {

    private Soucer soucer;
    private ArtAdapter adapter;
    /**
     * Read once from the launching intent; it is null when the extra is absent.
     */
    private String opcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        setInsets(R.id.llQuery);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        soucer = new Soucer(this);
        opcion = getIntent().getStringExtra("OPCION");

        adapter = new ArtAdapter(this, new ArrayList<Articulo>());
        ListView listResults = findViewById(R.id.listResults);
        listResults.setAdapter(adapter);
        listResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The constant is on the left so a null OPCION disables the tap instead of
                // throwing.
                if ("consulta".equals(opcion)) {
                    Intent go = new Intent(Query.this, ArtInfo.class);
                    go.putExtra(ArtFinder.GAL_ART_ID, adapter.getItem(position).getId());
                    startActivity(go);
                }
            }
        });

        EditText txtQuery = findViewById(R.id.txtQuery);
        txtQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    // Returning true consumes the search action; other actions return false so the
                    // system applies its default handling.
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String text) {
        if (text.isEmpty()) {
            Aviso.show(this, "Debe escribir un texto a buscar");
            return;
        }
        soucer.serverSearching(text, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String json) {
                // Cleared before parsing so a blank response leaves no stale results from the
                // previous query.
                adapter.clear();
                // A blank body means no matches and skips parsing. Any other body must be a JSON
                // array of objects with id and codigo, or parsing throws.
                if (!json.trim().equals("")) {
                    JsonArray ja = JsonParser.parseString(json.trim()).getAsJsonArray();
                    for (int i = 0; i < ja.size(); i++) {
                        JsonObject o = ja.get(i).getAsJsonObject();
                        Articulo a = new Articulo();
                        a.setId(o.get("id").getAsString());
                        a.setCodigo(o.get("codigo").getAsString());
                        adapter.add(a);
                    }
                }
                // Checked after the loop, so both a blank body and "[]" produce the not-found
                // notice.
                if (adapter.isEmpty())
                    Aviso.show(Query.this, "No se encontraron artículos");
            }

            @Override
            public void onFailure(Exception e) {
                Aviso.show(Query.this, "error");
            }
        });
    }
}
