/*
 * Runs a two-step flow. First, a DNI lookup fills the name, phone and position fields, stores the
 * returned collaborator and only then enables the register button. Second, registering sends that
 * collaborator's id and, on a "true" reply, makes it the session collaborator and opens the main
 * panel. The found field carries state between the two steps, and the button's enabled flag keeps
 * them in order.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

/**
 * Registers the collaborator of the current client on this device: the DNI is validated with the
 * server and, once found, "Registrar" binds that collaborator and opens the main panel.
 */
public class RegColaborador extends BaseActivity {

    private Soucer soucer;
    private EditText etDNI, etNombre, etTel;
    private TextView tvCargo;
    private Button btnRegistrar;
    /**
     * Set only by a successful lookup and read by registrar. A later failed lookup does not clear
     * it, but it does disable the button.
     */
    private Colaborador found;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_colaborador);
        this.setInsets(R.id.llRegColaborador);
        this.setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar(), false);

        soucer = new Soucer(this);
        etDNI = findViewById(R.id.etDNI);
        etNombre = findViewById(R.id.etNombre);
        etTel = findViewById(R.id.etTel);
        tvCargo = findViewById(R.id.tvCargo);
        btnRegistrar = findViewById(R.id.btnRegistrar);
        // Disabled until a lookup succeeds, since registrar dereferences found, which is null
        // before then.
        btnRegistrar.setEnabled(false);

        findViewById(R.id.btnValidar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = etDNI.getText().toString().trim();
                if (text.length() > 0)
                    validar(text);
                else
                    Aviso.show(RegColaborador.this, "Debe escribir su DNI");
            }
        });

        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registrar();
            }
        });
    }

    private void validar(String text) {
        // Disabled again at the start of each lookup, so the previous collaborator cannot be
        // registered while the new request is pending or after it fails.
        btnRegistrar.setEnabled(false);
        soucer.getColaboradorByDNI(text, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                JsonObject o = Str.isJsonValid(response.trim()) ? JsonParser.parseString(response.trim()).getAsJsonObject() : null;
                // A body that is not JSON and an id of 0 are both treated as an unknown DNI. The
                // form is cleared so no earlier result stays on screen.
                if (o == null || o.get("id").getAsInt() == 0) {
                    etNombre.setText("");
                    etTel.setText("");
                    tvCargo.setText("");
                    Aviso.alert(RegColaborador.this, "Resultado", "DNI no registrado para este cliente");
                    return;
                }
                found = new Colaborador();
                found.setId(o.get("id").getAsInt());
                found.setNombre(o.get("nombre").getAsString());
                found.setDni(o.get("dni").getAsString());
                etNombre.setText(found.getNombre());
                // Phone and position are displayed but not stored on found, so only id, name and
                // DNI reach the session.
                etTel.setText(o.get("telefono").getAsString());
                tvCargo.setText(o.get("cargo").getAsString());
                btnRegistrar.setEnabled(true);
            }

            @Override
            public void onFailure(Exception e) {
                Aviso.show(RegColaborador.this, "error");
            }
        });
    }

    private void registrar() {
        soucer.regColaborador(found.getId(), new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String response) {
                // Only the exact text "true", after trimming, counts as success. Any other body
                // shows the failure alert and leaves Global.colaborador unchanged.
                if (response.trim().equals("true")) {
                    Global.colaborador = found;
                    Intent intent = new Intent(RegColaborador.this, MainActivity.class);
                    // If MainActivity is already in the task, CLEAR_TOP removes every screen above
                    // it, so back does not lead to this form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else
                    Aviso.alert(RegColaborador.this, "Resultado", "No se pudo registrar al colaborador");
            }

            @Override
            public void onFailure(Exception e) {
                Aviso.show(RegColaborador.this, "error");
            }
        });
    }
}
