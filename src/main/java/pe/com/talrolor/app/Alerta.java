/*
 * Shows a list of overdue items passed in as a JSON string extra and lets the user dismiss it.
 * onCreate parses each array element into a Cpp with due date, amount, unique number and bank, and
 * hands the list to AlertAdapter. The accept button clears the shared Global.showAlert flag,
 * closes the screen and schedules the flag to turn back on later.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.AlertAdapter;
import pe.com.talrolor.app.entities.Cpp;
import pe.com.talrolor.app.util.Global;

public class Alerta extends AppCompatActivity {

    /**
     * Intent extra key whose value must be a JSON array of objects, each carrying fecha, importe,
     * nroUnico and banco.
     */
    public static final String JSON_VENCIDOS = "json_vencidos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta);
        BaseActivity.fixInsets(this, R.id.llAlerta);
        MainActivity.setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar());

        ListView listView = findViewById(R.id.lvAlerta);

        Intent intent = getIntent();
        // Without this extra no adapter is set, so the list stays empty but the accept button
        // still works.
        if(intent.hasExtra(JSON_VENCIDOS)){
            String jsonVencidos = intent.getStringExtra(JSON_VENCIDOS);
            JsonArray ja = JsonParser.parseString(jsonVencidos).getAsJsonArray();
            int size = ja.size();
            ArrayList<Cpp> cpps = new ArrayList<>();
            for(int i = 0; i < size; i++){
                JsonObject obj = ja.get(i).getAsJsonObject();
                Cpp cpp = new Cpp();
                // Every key is required: JsonObject.get returns null for a missing key, and the
                // chained getter then throws.
                cpp.setFechaVencimiento( obj.get("fecha").getAsString() );
                cpp.setImporte( obj.get("importe").getAsFloat() );
                cpp.setNroUnico( obj.get("nroUnico").getAsString() );
                cpp.setBanco( obj.get("banco").getAsString() );
                cpps.add(cpp);
            }
            AlertAdapter adapter = new AlertAdapter(this, cpps);
            listView.setAdapter(adapter);
        }

        Button btn = findViewById(R.id.btnAleAceptar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.showAlert = false;
                finish();
                final Handler handler = new Handler();
                // The Handler is created inside onClick on the UI thread, so it posts to the main
                // looper. The delay is 21,600,000 ms, well inside int range.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Global.showAlert = true;
                    }
                }, 6 * 60 * 60 * 1000); // 6 horas
            }
        });

    }


}
