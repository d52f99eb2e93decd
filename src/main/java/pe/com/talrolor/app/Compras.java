/*
 * Shows the user's purchases in a list fetched from the server and opens a detail screen for the
 * tapped one. onCreate builds an empty adapter, wires the item click and creates the loader, then
 * calls fill. fill requests the purchases asynchronously, turns each JSON row into a Compra and
 * adds it to the shared adapter. The loader appears and the list hides only when Soucer reports
 * the device online, while both callbacks cancel the loader and show the list again.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.ComprasAdapter;
import pe.com.talrolor.app.entities.Compra;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

public class Compras extends BaseActivity {

    private ListView lvCompras;
    private ComprasAdapter adapter;
    private Soucer soucer;
    private CofesaLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compras);

        setInsets(R.id.llCompras);
        setActionBar(Compras.this, getLayoutInflater(), getSupportActionBar());

        soucer = new Soucer(this);

        lvCompras = findViewById(R.id.lvCompras);
        // The adapter starts empty and is the only store of rows: fill refills it and the click
        // listener reads from it by position.
        adapter = new ComprasAdapter(this, new ArrayList<Compra>());
        lvCompras.setAdapter(adapter);
        lvCompras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter, so the extras carry the already converted
                // document, for example "D123" rather than "DDV:123".
                Compra compra = adapter.getItem(position);
                Intent intent = new Intent(Compras.this, Buy.class);
                intent.putExtra("documento", compra.getDocumento());
                intent.putExtra("fecha", compra.getFecha());
                intent.putExtra("estado", compra.getEstado());
                startActivity(intent);
            }
        });

        loader = new CofesaLoader(this);

        fill();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the action bar up arrow, closes the screen and consumes the event; every other
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    public void fill(){
        if (soucer.isOnline()) {
            loader.show();
            lvCompras.setVisibility(View.GONE);
        }
        new Soucer(this).getServerCompras(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // Clearing first keeps a repeated fill from duplicating rows; an empty or blank
                // response leaves the list empty.
                adapter.clear();
                if(!response.trim().equals("")) {
                    JsonArray data = JsonParser.parseString(response.trim()).getAsJsonArray();
                    int size = data.size();
                    for (int i = 0;i<size;i++){
                        JsonObject compra = data.get(i).getAsJsonObject();
                        String refdoc = compra.get("documento").getAsString();
                        // "TIPO:NUMERO"; DDV documents get a "D" prefix
                        String[] split_refdoc = refdoc.split(":");
                        String tip = split_refdoc[0];
                        String numref = split_refdoc[1];
                        // For example "DDV:123" becomes "D123" and "XYZ:456" becomes "456"; only
                        // the second colon-separated part is kept.
                        if(tip.equals("DDV")) {
                            refdoc = "D" + numref;
                        } else {
                            refdoc = numref;
                        }
                        Compra purchase = new Compra();
                        purchase.setDocumento(refdoc);
                        purchase.setFecha(compra.get("fecha").getAsString());
                        // formaPago is read as a number, while documento, fecha and estado are
                        // read as strings.
                        purchase.setFormaPago(compra.get("formaPago").getAsInt());
                        purchase.setEstado(compra.get("estado").getAsString());
                        adapter.add(purchase);
                    }
                }
                loader.cancel();
                lvCompras.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the loader is closed and the list shown, as on success, with a message.
                Aviso.show(Compras.this, "error");
                loader.cancel();
                lvCompras.setVisibility(View.VISIBLE);
            }
        });
    }
}
