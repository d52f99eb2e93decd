/*
 * Shows the delivery timeline of one order. The order id arrives as an intent extra, and the
 * screen fetches the date of each state from the server, filling the matching row with the
 * formatted date, an icon and a check mark. Each filled row increments filleds. Once the whole
 * response is processed, setRedHeight animates a red progress line to filleds out of total. total
 * is 6 when the import step is shown and 5 when the imp_dir extra is false, so progress is
 * measured against the steps actually visible.
 */
package pe.com.talrolor.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class TimeLine extends BaseActivity {

    /**
     * Intent extra keys read in onCreate: ID holds the order id as a string, and IMP_DIR holds a
     * boolean that defaults to false.
     */
    public static final String ID = "id";
    public static final String IMP_DIR = "imp_dir";

    /**
     * Number of visible states, used as the denominator in setRedHeight; lowered to 5 when the
     * import row is hidden.
     */
    private int total = 6;
    /**
     * Count of states that came back with a date; it only grows, by one per recognised non-null
     * key.
     */
    private int filleds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        setInsets(R.id.llTimeLine);
        MainActivity.setActionBar(this, getLayoutInflater(), getSupportActionBar());

        Intent intent = getIntent();
        // Without an order id nothing is looked up, and the views keep the content the layout
        // gives them.
        if (!intent.hasExtra(ID)) return;
        String id = intent.getStringExtra(ID);
        boolean imp_dir = intent.getBooleanExtra(IMP_DIR, false);

        TextView tvCliente = findViewById(R.id.tvCliente);
        if (Global.user != null) {
            tvCliente.setText(Global.user.getNombre());
        }
        TextView tvTILNroPedido = findViewById(R.id.tvTILNroPedido);
        tvTILNroPedido.setText(id);

        TextView tvRecibido = findViewById(R.id.tvRecibido);
        ImageView ivRecibido = findViewById(R.id.ivRecibido);
        ImageView ivRecibidoCheck = findViewById(R.id.ivRecibidoCheck);

        TextView tvCotizado = findViewById(R.id.tvCotizado);
        ImageView ivCotizado = findViewById(R.id.ivCotizado);
        ImageView ivCotizadoCheck = findViewById(R.id.ivCotizadoCheck);

        TextView tvFacturado = findViewById(R.id.tvFacturado);
        ImageView ivFacturado = findViewById(R.id.ivFacturado);
        ImageView ivFacturadoCheck = findViewById(R.id.ivFacturadoCheck);

        LinearLayout llContentImportando = findViewById(R.id.llContentImportando);
        LinearLayout llLineImportando = findViewById(R.id.llLineImportando);
        TextView tvImportando = findViewById(R.id.tvImportando);
        ImageView ivImportando = findViewById(R.id.ivImportando);
        ImageView ivImportandoCheck = findViewById(R.id.ivImportandoCheck);

        TextView tvEnCamino = findViewById(R.id.tvEnCamino);
        ImageView ivEnCamino = findViewById(R.id.ivEnCamino);
        ImageView ivEnCaminoCheck = findViewById(R.id.ivEnCaminoCheck);

        TextView tvLabelEntregado = findViewById(R.id.tvLabelEntregado);
        TextView tvEntregado = findViewById(R.id.tvEntregado);
        ImageView ivEntregado = findViewById(R.id.ivEntregado);
        ImageView ivEntregadoCheck = findViewById(R.id.ivEntregadoCheck);

        // Hiding both the row and its connecting line, and lowering total, keeps the progress
        // fraction consistent with five steps.
        if( !imp_dir ) {
            llContentImportando.setVisibility(View.GONE);
            llLineImportando.setVisibility(View.GONE);
            total = 5;
        }

        Soucer soucer = new Soucer(this);
        soucer.getEstados(id, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String res) {

                // Responses that are not valid JSON are ignored, so neither the rows nor the red
                // line change.
                if( Str.isJsonValid(res) ) {
                    JsonObject jsonObject = JsonParser.parseString(res).getAsJsonObject();

                    Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

                    // Each key is compared against the known state names; keys with other names
                    // are skipped and do not count toward filleds.
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        String key = entry.getKey();
                        // A JSON null marks a state not reached yet
                        String fechaTmp = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();

                        if( fechaTmp != null ) {
                            String tmp = Str.getCompleteFormat(fechaTmp);
                            if( key.equals("recibido") ) {
                                tvRecibido.setText(tmp);
                                ivRecibido.setImageResource(R.drawable.computer);
                                ivRecibidoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            } else if( key.equals("cotizado") ) {
                                tvCotizado.setText(tmp);
                                ivCotizado.setImageResource(R.drawable.scissors);
                                ivCotizadoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            } else if( key.equals("facturado") ) {
                                tvFacturado.setText(tmp);
                                ivFacturado.setImageResource(R.drawable.invoice);
                                ivFacturadoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            } else if( key.equals("importando") ) {
                                tvImportando.setText(tmp);
                                ivImportando.setImageResource(R.drawable.globe);
                                ivImportandoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            } else if( key.equals("en_camino") ) {
                                tvEnCamino.setText(tmp);
                                ivEnCamino.setImageResource(R.drawable.fast_truck);
                                ivEnCaminoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            } else if( key.equals("entregado") ) {
                                tvLabelEntregado.setText("Entregado");
                                tvEntregado.setText(tmp);
                                ivEntregado.setImageResource(R.drawable.box_checked);
                                ivEntregadoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            } else if( key.equals("no_entregado") ) {
                                tvLabelEntregado.setText("No entregado");
                                tvEntregado.setText(tmp);
                                ivEntregado.setImageResource(R.drawable.box_cancel_red);
                                ivEntregadoCheck.setVisibility(View.VISIBLE);
                                filleds++;
                            }
                        }
                    }

                    // Called after the loop so the line is animated once, with the final count.
                    setRedHeight();
                }
            }
            @Override
            public void onFailure(Exception ex) { }
        });
    }

    /**
     * Animates the red line's layout weight from 0 to the share of reached states. Example: with
     * total 6 and filleds 2, weight is 2/6 - 0.05, about 0.283. With filleds 6 it is exactly 1.0,
     * and with filleds 0 it stays 0.
     */
    private void setRedHeight() {
        final LinearLayout llLineRed = findViewById(R.id.llLineRed);

        // Shorten the red line slightly for the first states so it ends at the current step
        float weight = (float) filleds / total;
        if( filleds == 1 ) weight += - 0.1;
        else if( filleds == 2 ) weight += - 0.05;
        else if( filleds == 3 ) weight += - 0.01;

        ValueAnimator animator = ValueAnimator.ofFloat(0, weight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float animatedValue = (Float) animation.getAnimatedValue();
                // Each animation frame writes the current value into the LinearLayout weight and
                // reapplies the params so the layout is measured again; the whole run lasts 500
                // ms.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llLineRed.getLayoutParams();
                params.weight = animatedValue;
                llLineRed.setLayoutParams(params);
            }
        });
        animator.setDuration(500);
        animator.start();
    }

}
