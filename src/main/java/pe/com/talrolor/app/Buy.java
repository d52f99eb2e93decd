/*
 * Shows one purchase document. The number, date and status arrive as intent extras, and fill asks
 * Soucer for the full record, then copies customer, payment form, delivery mode, seller and item
 * lines into the views. The list view is sized once, after the first layout pass, so that it ends
 * just above the total label. The details button opens the Letras screen only when the payment
 * form shown is Letras, and both the return button and the home action close the screen.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import pe.com.talrolor.app.adapters.PedAdapter;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.Compra;
import pe.com.talrolor.app.entities.PedidoItem;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class Buy extends BaseActivity {
    /**
     * These are the extra keys the caller must use. DOC decides whether anything is loaded, while
     * FEC and ESTADO are shown as passed.
     */
    public static final String FEC = "fecha";
    public static final String DOC = "documento";
    public static final String ESTADO = "estado";

    private PedAdapter adapter;
    private ListView lvItems;
    private Button btnBuyVDets;
    private TextView tvDoc, tvTotal, tvBuyCliente, tvBuyFP, tvBuyFE, tvBuyVendedor, tvBuyEstado;
    private Soucer soucer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        setInsets(R.id.llBuy);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        soucer = new Soucer(this);

        LinearLayout mainLayout = findViewById(R.id.llBuy);
        // The listener is added before lvItems and tvTotal are assigned, but it only fires on a
        // later layout pass, after onCreate has set both fields. It removes itself first so the
        // resize runs just once.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int[] listLocation = new int[2];
                lvItems.getLocationOnScreen(listLocation);
                int[] totalLocation = new int[2];
                tvTotal.getLocationOnScreen(totalLocation);

                ViewGroup.LayoutParams lp = lvItems.getLayoutParams();
                // The list ends 20 pixels above the total's top edge: with the list at y=300 and
                // the total at y=1500 the height becomes 1180.
                lp.height = totalLocation[1] - listLocation[1] - 20;
                lvItems.setLayoutParams(lp);
                lvItems.requestLayout();
            }
        });

        adapter = new PedAdapter(this, new ArrayList<PedidoItem>());
        lvItems = findViewById(R.id.lvBuyItems);
        tvTotal = findViewById(R.id.tvTotal);
        tvBuyCliente = findViewById(R.id.tvBuyCliente);
        tvDoc = findViewById(R.id.tvBuyDocumento);
        TextView tvBuyFecha = findViewById(R.id.tvBuyFecha);
        tvBuyFP = findViewById(R.id.tvBuyFP);
        btnBuyVDets = findViewById(R.id.btnBuyViewDetails);
        tvBuyFE = findViewById(R.id.tvBuyFE);
        tvBuyVendedor = findViewById(R.id.tvBuyVendedor);
        tvBuyEstado = findViewById(R.id.tvBuyEstado);

        lvItems.setAdapter(adapter);

        Intent intent = getIntent();
        if (intent.hasExtra(DOC)) {
            String doc = intent.getStringExtra(DOC);
            String fecha = intent.getStringExtra(FEC);
            String estado = intent.getStringExtra(ESTADO);

            tvDoc.setText(doc);
            tvBuyFecha.setText(fecha);
            tvBuyEstado.setText(estado);
            fill(doc);
        }

        btnBuyVDets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This compares the displayed text, which fill sets to the payment form name
                // unless it is A.S.F. The button is also hidden for other forms, so this check
                // covers the state before the response arrives.
                if (tvBuyFP.getText().toString().equals("Letras")) {
                    Intent intent = new Intent(Buy.this, Letras.class);
                    intent.putExtra("factura", tvDoc.getText().toString());
                    startActivity(intent);
                }
            }
        });

        Button btnReturn = findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the document's first letter to the type code passed to the server call. Any other
     * letter yields null.
     */
    private static HashMap<String, String> getTiposDoc() {
        HashMap<String, String> tiposDoc = new HashMap<>();
        tiposDoc.put("F", "FAC");
        tiposDoc.put("B", "BOL");
        tiposDoc.put("D", "DDV");
        return tiposDoc;
    }

    /**
     * doc must be non-empty. Example: F001-123 gives head F, type FAC and number F001123. D001-5
     * becomes D0015 and then, with its leading D dropped, 0015.
     */
    public void fill(String doc) {
        String head = doc.substring(0, 1);
        String tipoDoc = getTiposDoc().get(head);
        doc = doc.replace("-", "");
        if (head.equals("D")) doc = doc.substring(1);
        soucer.getServerCompra(tipoDoc, doc, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String json) {
                // Clearing first means each response replaces the item list. A blank response
                // leaves the list empty and the header fields as they were.
                adapter.clear();
                if (!json.trim().equals("")) {
                    JsonParser parser = new JsonParser();
                    JsonObject obj = parser.parse(json).getAsJsonObject();

                    tvBuyCliente.setText(obj.get("cliente").getAsJsonObject().get("cliente").getAsString());
                    // formaPago is used as a key into Compra.FPS. The raw name, not the display
                    // text, decides the button's visibility.
                    String fp = Compra.FPS.get(obj.get("formaPago").getAsInt());
                    tvBuyFP.setText(fp.equals("A.S.F.") ? "A Sola Firma" : fp);
                    btnBuyVDets.setVisibility(fp.equals("Letras") ? View.VISIBLE : View.GONE);
                    tvBuyFE.setText(obj.get("delivery").getAsInt() == 1 ? "Delivery" : "En Tienda");
                    tvBuyVendedor.setText(obj.get("vendedor").getAsJsonObject().get("nombre").getAsString());
                    JsonArray objItems = obj.get("items").getAsJsonArray();

                    int c = objItems.size();
                    // Accumulates every item's importe, so the total shown is the sum of the line
                    // amounts rather than anything recomputed from quantity and price.
                    float total = 0;
                    for (int i = 0; i < c; i++) {
                        JsonObject ti = objItems.get(i).getAsJsonObject();
                        JsonObject tia = ti.getAsJsonObject("articulo");
                        float importe = ti.get("importe").getAsFloat();
                        total += importe;

                        PedidoItem item = new PedidoItem();
                        // Only the article code is copied into the list entry.
                        Articulo a = new Articulo();
                        a.setCodigo(tia.get("codigo").getAsString());
                        item.setArticulo(a);
                        item.setCantidad(ti.get("cantidad").getAsFloat());
                        item.setPrecio(ti.get("precio").getAsFloat());
                        item.setImporte(importe);
                        adapter.add(item);
                    }
                    tvTotal.setText("Total: S/ " + Str.format(total, 2));
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }
}
