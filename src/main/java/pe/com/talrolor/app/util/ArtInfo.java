/*
 * Screen showing one article's code, description, price, a stock indicator and an optional photo
 * button, plus static helpers that read thresholds from Global.variables. The article arrives in
 * one of two ways: complete in the intent extras, which fills the views at once, or as just an id,
 * which is fetched as JSON from the server and filled in its callback. onCreate ends by passing
 * the current id to regServerIngArtInfo.
 */
package pe.com.talrolor.app.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pe.com.talrolor.app.BaseActivity;
import pe.com.talrolor.app.Photo;
import pe.com.talrolor.app.R;

public class ArtInfo extends BaseActivity {

    private Soucer soucer;

    /**
     * Article state shared by onCreate, the server callback and fillData; the callback overwrites
     * these fields before it fills the views.
     */
    private String ida, codigo, desc;

    private float precio, stock;

    private int imagen, tipo;

    private TextView tvCodigo, tvDesc, tvPrecio;
    private ImageView ivStock;
    private Button btnViewPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_art_info);

        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        soucer = new Soucer(this);

        tvCodigo = findViewById(R.id.tvCodigo);
        tvDesc = findViewById(R.id.tvDescripcion);
        tvPrecio = findViewById(R.id.tvPrecio);
        ivStock = findViewById(R.id.ivStock);
        btnViewPhoto = findViewById(R.id.btnViewPhoto);

        Intent intent = getIntent();

        // ARTICULO_CODIGO marks a complete article in the extras. A missing numeric extra becomes
        // 0, so imagen 0 hides the photo button.
        if(intent.hasExtra("ARTICULO_CODIGO")) {
            ida = intent.getStringExtra("ARTICULO_ID");
            codigo = intent.getStringExtra("ARTICULO_CODIGO");
            desc = intent.getStringExtra("ARTICULO_DESC");
            tipo = intent.getIntExtra("ARTICULO_TIPO", 0);
            precio = intent.getFloatExtra("ARTICULO_PRECIO", 0);
            stock = intent.getFloatExtra("ARTICULO_STOCK", 0);
            imagen = intent.getIntExtra("ARTICULO_IMAGEN", 0);
            fillData(false);
        }else if(intent.hasExtra("GAL_ART_ID")) {
            ida = intent.getStringExtra("GAL_ART_ID");
            soucer.getServerArt(ida, new OnAsyncResponse<String>(){
                @Override
                public void onSuccess(String json) {
                    // Expects an object with id, codigo, articulo, tipo, precio, stock and imagen;
                    // the text is trimmed before parsing.
                    JsonObject object = new JsonParser().parse(json.trim()).getAsJsonObject();

                    ida = object.get("id").getAsString();
                    codigo = object.get("codigo").getAsString();
                    desc = object.get("articulo").getAsString();
                    tipo = object.get("tipo").getAsInt();
                    precio = object.get("precio").getAsFloat();
                    stock = object.get("stock").getAsFloat();
                    imagen = object.get("imagen").getAsInt();

                    fillData(true);
                }
                @Override
                public void onFailure(Exception e) {
                    Aviso.show(ArtInfo.this, "error");
                }
            });
        }

        // Reads ida when the button is clicked, so it sends the id as it is at that moment,
        // including one set by the server callback.
        btnViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ArtInfo.this, Photo.class);
                intent.putExtra("ARTICULO_ID", ida);
                startActivity(intent);
            }
        });

        soucer.regServerIngArtInfo(ida);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void fillData(boolean server) {
        // Passes server false and sel true, so the plain min-stock keys decide the threshold. With
        // no overrides, a stock of 40 shows like24 for tipo 1 (threshold 30) and dislike24 for
        // tipo 2 (threshold 50).
        int minstock = getMinStockByTipo(this.tipo, false, 0, true);

        tvCodigo.setText(this.codigo);
        tvDesc.setText(this.desc);
        tvPrecio.setText("S/ "+ Str.format(this.precio, 2));

        ivStock.setImageResource(this.stock >= minstock? R.drawable.like24 : R.drawable.dislike24);
        ivStock.setVisibility(View.VISIBLE);

        // Only imagen equal to 1 shows the photo button; any other value removes it from the
        // layout.
        btnViewPhoto.setVisibility(this.imagen == 1? View.VISIBLE : View.GONE);
    }

    /**
     * When sel is false, returns stock truncated to an int, so 12.9 gives 12. Otherwise returns a
     * threshold by tipo: 50 for tipo 2 and 30 for any other tipo. Each threshold can be overridden
     * in Global.variables, using id- prefixed keys when server is true and plain keys when it is
     * false. Overrides go through Integer.parseInt, so a non-integer string throws
     * NumberFormatException.
     */
    public static int getMinStockByTipo(int tipo, boolean server, float stock, boolean sel) {
        if(!sel) {
            return (int) stock;
        } else if(server){
            int llano = 30;
            if(Global.variables.containsKey("id-min-stock-llano"))
                llano = Integer.parseInt(Global.variables.get("id-min-stock-llano"));
            switch(tipo) {
                case 1: return llano;
                case 2: {
                    int minstock = 50;
                    if(Global.variables.containsKey("id-min-stock-diseno"))
                        minstock = Integer.parseInt(Global.variables.get("id-min-stock-diseno"));
                    return minstock;
                }
                default: return llano;
            }
        } else {
            int llano = 30;
            if(Global.variables.containsKey("min-stock-llano"))
                llano = Integer.parseInt(Global.variables.get("min-stock-llano"));
            switch(tipo) {
                case 1: return llano;
                case 2: {
                    int minstock = 50;
                    if(Global.variables.containsKey("min-stock-diseno"))
                        minstock = Integer.parseInt(Global.variables.get("min-stock-diseno"));
                    return minstock;
                }
                default: return llano;
            }
        }
    }

    /**
     * Returns -1 when the key for the chosen mode is absent; otherwise parses the stored string as
     * a float.
     */
    public static float getMinAceptado(boolean server) {
        if(server) {
            if(Global.variables.containsKey("id-min-aceptado"))
                return Float.parseFloat(Global.variables.get("id-min-aceptado"));
        } else {
            if(Global.variables.containsKey("min-aceptado"))
                return Float.parseFloat(Global.variables.get("min-aceptado"));
        }
        return -1;
    }

    /**
     * Same lookup as getMinAceptado, but on the min-disponible keys.
     */
    public static float getMinDisponible(boolean server) {
        if(server) {
            if(Global.variables.containsKey("id-min-disponible"))
                return Float.parseFloat(Global.variables.get("id-min-disponible"));
        } else {
            if(Global.variables.containsKey("min-disponible"))
                return Float.parseFloat(Global.variables.get("min-disponible"));
        }
        return -1;
    }
}
