/*
 * Shows the company's contact details fetched from the server and offers a map, account deletion
 * and WhatsApp. onCreate binds the views and wires the buttons, then calls fillData. On success
 * fillData fills the texts from a JSON object and stores the coordinates that the map button reads
 * later. Tapping the WhatsApp number or the send icon opens the same dialog.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pe.com.talrolor.app.util.DialogAccount;
import pe.com.talrolor.app.util.DialogWhatsapp;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class Contacto extends BaseActivity {

    private TextView tvEmail, tvWhatsapp, tvHorario,tvFacebook,tvInstragram;
    private TextView tvAddress;
    private LinearLayout llAddress;
    private LinearLayout llMap;
    private ImageView ivSend;
    private Button btMap;
    private Button btDelAccount;
    /**
     * Holds the "coordinates" value from the company JSON; it stays empty until fillData succeeds.
     */
    private String coords = "";
    private Soucer soucer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacto);

        setInsets(R.id.llContacto);
        setActionBar(Contacto.this, getLayoutInflater(), getSupportActionBar());

        soucer = new Soucer(this);

        llAddress = findViewById(R.id.llAddress);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWhatsapp = findViewById(R.id.tvWhatsapp);
        tvHorario = findViewById(R.id.tvHorario);
        tvFacebook = findViewById(R.id.tvFacebook);
        tvInstragram = findViewById(R.id.tvInstragram);
        llMap = findViewById(R.id.llMap);
        ivSend = findViewById(R.id.ivSend);

        btMap = findViewById(R.id.btMap);
        btMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The geo URI with 0,0 and a q parameter asks the map app to search for the coords
                // text, and setPackage limits the intent to Google Maps.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q="+coords);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        btDelAccount = findViewById(R.id.btDelAccount);
        btDelAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account deletion is handed to DialogAccount; this screen only opens it.
                new DialogAccount(Contacto.this).show();
            }
        });
        tvWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWhatsappForm();
            }
        });
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWhatsappForm();
            }
        });

        fillData();
    }

    private void fillData(){
        soucer.getCompany(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // Only a response that Str.isJsonValid accepts is parsed; otherwise the views keep
                // the text the layout gave them.
                if(Str.isJsonValid(response)) {
                    JsonObject company = JsonParser.parseString(response).getAsJsonObject();
                    tvAddress.setText(company.get("address").getAsString());
                    tvEmail.setText(company.get("email").getAsString());
                    tvWhatsapp.setText(company.get("whatsapp").getAsString());
                    tvHorario.setText(company.get("horarioAtencion").getAsString());
                    tvFacebook.setText(company.get("facebook").getAsString());
                    tvInstragram.setText(company.get("instagram").getAsString());

                    // The same link color is set on the three linked views, before Linkify turns
                    // their text into tappable web or email links.
                    int azulOscuro = Color.parseColor("#6E6EB5");
                    tvFacebook.setLinkTextColor(azulOscuro);
                    tvInstragram.setLinkTextColor(azulOscuro);
                    tvEmail.setLinkTextColor(azulOscuro);

                    // Linkify runs after setText because it scans the text already in the view;
                    // setting the text again later would drop the links.
                    Linkify.addLinks(tvFacebook, Linkify.WEB_URLS);
                    Linkify.addLinks(tvInstragram, Linkify.WEB_URLS);
                    Linkify.addLinks(tvEmail, Linkify.EMAIL_ADDRESSES);

                    // showAddress false hides the address block and showMap true reveals the map
                    // block; the opposite values leave each block as the layout set it.
                    if(!company.get("showAddress").getAsBoolean()) llAddress.setVisibility(View.GONE);
                    if(company.get("showMap").getAsBoolean()) llMap.setVisibility(View.VISIBLE);
                    coords = company.get("coordinates").getAsString();
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    private void fillCuentas(){

    }



    /**
     * Shared by the WhatsApp text and the send icon, so both open the same dialog.
     */
    private void showWhatsappForm(){
        new DialogWhatsapp(this).show();
    }
}
