/*
 * Builds the profile screen from one server call. The trimmed response is checked to be JSON,
 * parsed to an object and passed to fill, which writes the client and collaborator text fields and
 * rebuilds the address list with one inflated row per entry. A failed request shows a generic
 * error. A response that is not valid JSON leaves the screen unfilled and shows no message.
 */
package pe.com.talrolor.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

/**
 * Shows the client company, the collaborator and the client's addresses as the server returns
 * them. Opened only when Global.user and Global.colaborador are set.
 */
public class Profile extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setInsets(R.id.llProfile);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        new Soucer(this).getProfile(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                if (Str.isJsonValid(response.trim()))
                    fill(JsonParser.parseString(response.trim()).getAsJsonObject());
            }

            @Override
            public void onFailure(Exception e) {
                Aviso.show(Profile.this, "error");
            }
        });
    }

    /**
     * The object must carry cliente, colaborador and direcciones, with every read field present as
     * a string; the chained accessor calls throw otherwise.
     */
    private void fill(JsonObject o) {
        JsonObject emp = o.get("cliente").getAsJsonObject();
        ((TextView) findViewById(R.id.tvEmpName)).setText(emp.get("nombre").getAsString());
        ((TextView) findViewById(R.id.tvEmpRUC)).setText(emp.get("ruc").getAsString());
        ((TextView) findViewById(R.id.tvEmpEmail)).setText(emp.get("email").getAsString());

        JsonObject col = o.get("colaborador").getAsJsonObject();
        ((TextView) findViewById(R.id.tvColName)).setText(col.get("nombre").getAsString());
        ((TextView) findViewById(R.id.tvColDNI)).setText(col.get("dni").getAsString());
        ((TextView) findViewById(R.id.tvColEmail)).setText(col.get("email").getAsString());
        ((TextView) findViewById(R.id.tvColCargo)).setText(col.get("cargo").getAsString());

        LinearLayout llDirecciones = findViewById(R.id.llDirecciones);
        // Cleared first so a refill replaces the rows instead of appending to them; an empty array
        // leaves the section empty.
        llDirecciones.removeAllViews();
        JsonArray dirs = o.get("direcciones").getAsJsonArray();
        for (int i = 0; i < dirs.size(); i++) {
            JsonObject d = dirs.get(i).getAsJsonObject();
            // Inflated with the container as parent so the row gets its layout params, but not
            // attached, because addView below attaches it.
            View row = getLayoutInflater().inflate(R.layout.item_profile_dir, llDirecciones, false);
            ((TextView) row.findViewById(R.id.tvDir)).setText(d.get("direccion").getAsString());
            ((TextView) row.findViewById(R.id.tvDirType)).setText(d.get("tipo").getAsString());
            llDirecciones.addView(row);
        }
    }
}
