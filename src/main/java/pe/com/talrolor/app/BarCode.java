/*
 * Shows the terms of a discount code full screen, with the action bar hidden. onCreate reads the
 * terms from intent extras and turns them into Spanish display lines, using the Banner helpers for
 * payment form and delivery text. It sets those lines on the text views, and a return button
 * closes the screen.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pe.com.talrolor.app.entities.Banner;
import pe.com.talrolor.app.util.Str;

public class BarCode extends AppCompatActivity {

    /**
     * Extra keys the caller fills. DISENOS, INICIO and FIN must be present as strings, because
     * they are dereferenced below.
     */
    public static final String CODE = "code";
    public static final String DESCUENTO = "descuento";
    public static final String MONTO_MINIMO = "monto_minimo";
    public static final String DISENOS = "disenos";
    public static final String INICIO = "inicio";
    public static final String FIN = "fin";
    public static final String CONTADO = "contado";
    public static final String CREDITO = "credito";
    public static final String DELIVERY = "delivery";
    public static final String BANNER_ID = "banner_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);
        BaseActivity.fixInsets(this, R.id.llBarCode);
        this.getSupportActionBar().hide();

        Intent intent = getIntent();

        intent.getStringExtra(CODE);
        // Missing numeric extras default to 0, so the discount would read "0% de descuento".
        int descuento = intent.getIntExtra(DESCUENTO, 0);
        float montoMinimo = intent.getFloatExtra(MONTO_MINIMO, 0f);
        String disenos = intent.getStringExtra(DISENOS);
        String inicio = intent.getStringExtra(INICIO);
        String fin = intent.getStringExtra(FIN);
        int contado = intent.getIntExtra(CONTADO, 0);
        int credito = intent.getIntExtra(CREDITO, 0);
        int delivery = intent.getIntExtra(DELIVERY, 0);

        String pDescuento = descuento + "% de descuento";
        // An empty design string means the discount applies to all designs.
        String pDisenos = disenos.equals("") ? "En todos los diseños" : "En  los diseños: " + disenos;
        // When inicio equals fin, the line names that single day after "Válido el"; otherwise it
        // names both ends with "desde" and "hasta".
        String pValido = inicio.equals(fin) ? "el " + inicio : " desde el " + inicio + " hasta el " + fin;
        pValido = "Válido " + pValido;
        // Banner.getTextFormaPago builds the payment-form phrase from the contado and credito
        // values, and getTextDelivery builds the place phrase from delivery.
        String pFormaPago = "Por compras " + Banner.getTextFormaPago(contado, credito);
        String pMonto = "Monto mínimo : S/ " + Str.format(montoMinimo, 2);
        String pLugar = Banner.getTextDelivery(delivery);

        ImageView ivCodeBar = findViewById(R.id.ivCodeBar);
        TextView tvDescuento = findViewById(R.id.tvDescuento);
        TextView tvDisenos = findViewById(R.id.tvDisenos);
        TextView tvValido = findViewById(R.id.tvValido);
        TextView tvFormaPago = findViewById(R.id.tvFormaPago);
        TextView tvMontoMinimo = findViewById(R.id.tvMontoMinimo);
        TextView tvLugar = findViewById(R.id.tvLugar);

        tvDescuento.setText(pDescuento);
        tvDisenos.setText(pDisenos);
        tvValido.setText(pValido);
        tvFormaPago.setText(pFormaPago);
        tvMontoMinimo.setText(pMonto);
        tvLugar.setText(pLugar);

        Button btnReturn = findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
