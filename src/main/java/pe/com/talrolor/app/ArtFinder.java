/*
 * Searches articles by one filter at a time, either a design or a color, and lists the results two
 * per row. Each spinner starts with a "[SELECCIONE]" row at position 0, whose id is "" in a
 * parallel id list. Soucer then appends the server's designs and colors asynchronously. Picking a
 * value in one spinner resets the other to position 0 and raises a flag, so the pair of selection
 * callbacks sends one request instead of two. findArts reads both selected ids, shows a loader and
 * fills ArtFinderAdapter with PairArticulo rows built from the reply.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.adapters.FinderColorAdapter;
import pe.com.talrolor.app.adapters.FinderDisenosAdapter;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.Diseno;
import pe.com.talrolor.app.entities.PairArticulo;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

public class ArtFinder extends BaseActivity {

    public static final String GAL_ART_ID = "GAL_ART_ID";

    /**
     * Sends the asynchronous design, color and article requests used on this screen.
     */
    private Soucer soucer;
    private Button btnFinder;
    private Spinner spiDisenos;
    private Spinner spiColors;
    private ScrollView svGallery;
    private LinearLayout llLoading;
    private ImageView ivLoading;
    private ArtFinderAdapter adapter;
    private ListView lvFinding;
    // Evitan una segunda búsqueda al reiniciar el otro filtro
    private boolean setDis = false;
    /**
     * setDis is raised by the color listener when it resets the design spinner, and setCol by the
     * design listener. findArts clears both after its check, so each raised flag suppresses at
     * most one search.
     */
    private boolean setCol = false;
    /**
     * Index-aligned with the spinner adapters: spinner position p maps to the id at index p, and
     * index 0 is "" for the placeholder. Ids must be appended in the same order as their adapter
     * rows.
     */
    private final List<String> disIDs = new ArrayList<>();
    private final List<String> colIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_art_finder);
        setInsets(R.id.llArtFinder);
        setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar());

        this.soucer = new Soucer(this);

        this.btnFinder = findViewById(R.id.btnFinder);
        this.btnFinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArtFinder.this, Query.class);
                intent.putExtra("OPCION", "consulta");
                startActivity(intent);
            }
        });

        this.spiDisenos = findViewById(R.id.spiDisenos);
        this.spiDisenos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: colors at 3 and the user picks design 2. Colors is set to 0 and setCol
                // is raised, so this listener's own findArts("D") skips. The search then runs
                // once, when the color spinner reports its reset to 0, using design 2 and an empty
                // color id.
                if (position > 0 && spiColors.getSelectedItemPosition() > 0) {
                    spiColors.setSelection(0);
                    setCol = true;
                }
                // Choosing position 0 itself still searches, with that filter's id sent as "".
                findArts("D");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        this.spiColors = findViewById(R.id.spiColors);
        this.spiColors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && spiDisenos.getSelectedItemPosition() > 0) {
                    spiDisenos.setSelection(0);
                    setDis = true;
                }
                findArts("C");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ArrayList<Diseno> disenos = new ArrayList<>();
        final ArrayList<String> colores = new ArrayList<>();

        Diseno diseno = new Diseno();
        diseno.setDescripcion("[SELECCIONE]");
        diseno.setNuevo(false);

        disenos.add(diseno);
        this.disIDs.add("");

        FinderDisenosAdapter disAdapter = new FinderDisenosAdapter(this, this.spiDisenos, disenos);
        this.spiDisenos.setAdapter(disAdapter);

        colores.add("[SELECCIONE]");
        this.colIDs.add("");

        FinderColorAdapter colAdapter = new FinderColorAdapter(this, this.spiColors, colores);
        this.spiColors.setAdapter(colAdapter);

        this.soucer.getDisenos(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {

                Log.e("jsonDisenos", response);

                // A blank reply leaves only the placeholder row.
                if (!response.trim().equals("") ) {
                    JsonArray ja = JsonParser.parseString(response.trim()).getAsJsonArray();
                    int size = ja.size();
                    Diseno diseno1;
                    for (int i = 0; i < size; i++) {
                        JsonObject o = ja.get(i).getAsJsonObject();
                        String id = o.get("id").getAsString();
                        String descri = o.get("descripcion").getAsString();
                        boolean nuevo = o.get("nuevo").getAsBoolean();

                        diseno1 = new Diseno();
                        diseno1.setDescripcion(descri);
                        diseno1.setNuevo(nuevo);
                        // The adapter row and its id are added together to keep positions aligned
                        // with disIDs.
                        disAdapter.add(diseno1);
                        disIDs.add(id);
                    } // end for
                }
            }

            @Override
            public void onFailure(Exception ex) {

            }
        });

        this.soucer.getColors(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {

                String c;

                if (!response.trim().equals("") ) {
                    JsonArray ja = new JsonParser().parse(response.trim()).getAsJsonArray();
                    int size = ja.size();
                    for (int i = 0; i < size; i++) {
                        JsonObject o = ja.get(i).getAsJsonObject();
                        String id = o.get("id").getAsString();
                        c = o.get("descripcion").getAsString();
                        colAdapter.add(c);
                        // Same pairing as for designs, keeping colAdapter positions aligned with
                        // colIDs.
                        colIDs.add(id);
                    }
                }

            }

            @Override
            public void onFailure(Exception ex) {

            }
        });

        this.adapter = new ArtFinderAdapter(this);
        this.lvFinding = findViewById(R.id.lvFinding);
        this.lvFinding.setAdapter(adapter);

        this.llLoading = findViewById(R.id.llLoading);
        this.ivLoading = findViewById(R.id.ivLoading);
        this.svGallery = findViewById(R.id.svGallery);
    }

    private void findArts(String filter) {
        // A search runs for a design change only if setCol is down, and for a color change only if
        // setDis is down.
        if ( (filter.equals("D") && !this.setCol) | (filter.equals("C") && !this.setDis) ) {
            int posDis = this.spiDisenos.getSelectedItemPosition();
            int posCol = this.spiColors.getSelectedItemPosition();
            // Depends on the id lists matching the spinners; a selected position beyond the id
            // list would throw.
            final String idDis = this.disIDs.get(posDis);
            final String idCol = this.colIDs.get(posCol);
            this.adapter.clear();
            this.llLoading.setVisibility(View.VISIBLE);
            ((Animatable) this.ivLoading.getDrawable()).start();
            this.lvFinding.setVisibility(View.GONE);
            final ArrayList arts = new ArrayList();
            this.soucer.findServerArts(idDis, idCol, new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String json) {
                    // Clearing again on arrival means each reply replaces the list, so the last
                    // reply to arrive is the one shown.
                    adapter.clear();
                    if ( !json.trim().equals("")) {
                        PairArticulo par;
                        JsonArray ja = new JsonParser().parse(json.trim()).getAsJsonArray();
                        int size = ja.size();
                        int i = 0;
                        // Los artículos se agrupan de dos en dos
                        while ( i < size) {
                            par = new PairArticulo();
                            par.setCero( getArtInfo( ja.get(i) ) );
                            // The pre-increment reads the second item of the pair, and the
                            // increment below moves past it. With 5 results this yields rows
                            // (0,1), (2,3) and (4), the last holding only cero.
                            if (++i < size) par.setUno( getArtInfo( ja.get(i) ) );
                            arts.add(par);
                            i++;
                        }
                        adapter.addAll(arts);
                        // Returns the gallery and the list to the top so the new results are seen
                        // from their start.
                        svGallery.smoothScrollTo(0, 0);
                        lvFinding.setSelection(0);
                    }
                    // Hides the loader even on an empty reply, as the failure path does.
                    llLoading.setVisibility(View.GONE);
                    lvFinding.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(Exception ex) {
                    Aviso.show(ArtFinder.this, "error");
                    llLoading.setVisibility(View.GONE);
                    lvFinding.setVisibility(View.VISIBLE);
                }
            });
        }
        // Both flags are cleared whether or not a search ran.
        this.setDis = false;
        this.setCol = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home id closes the screen; any other item goes to BaseActivity, which handles its
        // popup menu there.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps one result object to an Articulo. All six keys are required; tipo and imagen are read
     * as int, and precio and stock as float.
     */
    private Articulo getArtInfo(JsonElement je) {
        Articulo a = new Articulo();
        JsonObject o = je.getAsJsonObject();
        a.setId( o.get("id").getAsString() );
        a.setCodigo( o.get("codigo").getAsString() );
        a.setTipo( o.get("tipo").getAsInt() );
        a.setPrecio( o.get("precio").getAsFloat() );
        a.setStock( o.get("stock").getAsFloat() );
        a.setImagen( o.get("imagen").getAsInt() );
        return a;
    }

}
