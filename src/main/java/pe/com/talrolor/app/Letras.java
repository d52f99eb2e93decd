/*
 * Shows the list of Letra records for the invoice number passed in the FACTURA extra. It fetches
 * them through Soucer.getLetras while a loading panel animates, turns each JSON object into a
 * Letra and hands the list to a LetrasAdapter. Without the extra nothing is fetched, and the home
 * button closes the screen.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.LetrasAdapter;
import pe.com.talrolor.app.entities.Letra;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

public class Letras extends BaseActivity {

    private LinearLayout llLoading;
    private ImageView ivLoading;
    private ListView lvLetras;

    /**
     * Intent extra key under which callers pass the invoice number.
     */
    public static final String FACTURA = "factura";
    private LetrasAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letras);
        setInsets(R.id.llLetras);
        setActionBar(this,getLayoutInflater(),getSupportActionBar());
        llLoading = findViewById(R.id.llLetsLoading);
        ivLoading = findViewById(R.id.ivLoading);
        lvLetras = findViewById(R.id.lvLetras);
        Intent intent = getIntent();
        // Without this extra the loading panel is never shown and the list keeps its layout state.
        if(intent.hasExtra(FACTURA)){
            String nroFactura = intent.getStringExtra(FACTURA);
            // The loading panel replaces the list; the ImageView's drawable must implement
            // Animatable or the cast throws ClassCastException.
            llLoading.setVisibility(View.VISIBLE);
            ((Animatable) ivLoading.getDrawable()).start();
            lvLetras.setVisibility(View.GONE);
            Soucer soucer = new Soucer(this);
            soucer.getLetras(nroFactura, new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String data) {
                    // A blank or whitespace-only response sets no adapter, so the list is shown
                    // without rows.
                    if(!data.trim().equals("")){
                        // Each element must carry all eight fields read below; a missing one makes
                        // get return null and the parse fail.
                        JsonArray inLetras = new JsonParser().parse(data.trim()).getAsJsonArray();
                        int lsize=inLetras.size();
                        ArrayList<Letra> letras = new ArrayList<>();
                        for(int i=0;i<lsize;i++){
                            JsonObject rtF = inLetras.get(i).getAsJsonObject();
                            Letra letra = new Letra();
                            letra.setDocumento(rtF.get("documento").getAsString());
                            letra.setNroUnico(rtF.get("nroUnico").getAsString());
                            letra.setFechaEmision(rtF.get("fechaEmision").getAsString());
                            letra.setFechaVencimiento(rtF.get("fechaVencimiento").getAsString());
                            // importe and saldo are read as floats and estado as an int.
                            letra.setImporte(rtF.get("importe").getAsFloat());
                            letra.setSaldo(rtF.get("saldo").getAsFloat());
                            letra.setBanco(rtF.get("banco").getAsString());
                            letra.setEstado(rtF.get("estado").getAsInt());
                            letras.add(letra);
                        }
                        // A new adapter is built for each successful response.
                        adapter = new LetrasAdapter(Letras.this, letras);
                        lvLetras.setAdapter(adapter);
                    }
                    // The panel is hidden and the list shown whether or not rows were parsed.
                    llLoading.setVisibility(View.GONE);
                    lvLetras.setVisibility(View.VISIBLE);
                }

                // On failure the loading view is hidden and the list shown, as on success.
                @Override
                public void onFailure(Exception e) {
                    llLoading.setVisibility(View.GONE);
                    lvLetras.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow closes the screen and consumes the event; other items go to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
