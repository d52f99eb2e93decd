/*
 * Logs a client in by code. The entered code is checked through Soucer.validateServerClient, and a
 * non-empty reply is parsed after a short delay into a User and a Vendedor stored in Global.
 * EventsService is then started if needed, and RegColaborador opens in place of this screen. Back
 * ends the process.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.entities.User;
import pe.com.talrolor.app.entities.Vendedor;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.EventsService;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Services;
import pe.com.talrolor.app.util.Soucer;

public class SetCode extends BaseActivity {

    /**
     * Single background thread that loadEvents uses to start EventsService. It is created at the
     * end of onCreate, before any login can complete.
     */
    ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_code);
        this.setInsets(R.id.llSetCode);
        this.setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar(), false);
        final EditText txtCode = this.findViewById(R.id.txtCode);
        final Button btnIng = findViewById(R.id.btnIng);
        final ImageView ivCheck = findViewById(R.id.ivCheck);
        final Soucer soucer = new Soucer(this);

        btnIng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Codes are sent trimmed and lower-cased and must have at least two characters.
                String code = txtCode.getText().toString().trim().toLowerCase();

                if(code.length() > 1) {

                    // The inputs are greyed out only when online, but the request is sent either
                    // way.
                    if (soucer.isOnline()) {
                        txtCode.setEnabled(false);
                        txtCode.setAlpha(0.5f);
                        btnIng.setEnabled(false);
                        btnIng.setAlpha(0.5f);
                    }

                    soucer.validateServerClient(code, new OnAsyncResponse<String>() {
                        @Override
                        public void onSuccess(String result) {
                            String res = result.trim();
                            Log.v("result",result);
                            // An empty reply means the code was rejected, so the inputs are
                            // enabled again for another try.
                            if (result.equals("")) {
                                txtCode.setEnabled(true);
                                txtCode.setAlpha(1f);
                                btnIng.setEnabled(true);
                                btnIng.setAlpha(1f);
                                Aviso.alert(SetCode.this, "Resultado", "Código no válido");
                            } else {
                                ivCheck.setVisibility(View.VISIBLE);

                                // Waits 2000 ms with the check mark visible before parsing,
                                // storing the user and seller, and switching screens. The reply
                                // must be a JSON object with string fields id, cliente, ruc and
                                // email, plus a nested vendedor object with nombre and telefono.
                                Runnable tt = new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject userObj = JsonParser.parseString(res).getAsJsonObject();
                                        String id = userObj.get("id").getAsString();
                                        String nombre = userObj.get("cliente").getAsString();
                                        String ruc = userObj.get("ruc").getAsString();
                                        String email = userObj.get("email").getAsString();

                                        User user = new User();
                                        user.setCodigo(id);
                                        user.setNombre(nombre);
                                        user.setRuc(ruc);
                                        user.setEmail(email);

                                        JsonObject vendedorObj = userObj.get("vendedor").getAsJsonObject();
                                        String nombreV = vendedorObj.get("nombre").getAsString();
                                        String telefonoV = vendedorObj.get("telefono").getAsString();

                                        Global.user = user;
                                        Global.vendedor = new Vendedor(nombreV, telefonoV);

                                        loadEvents();

                                        Intent go2Reg = new Intent(SetCode.this, RegColaborador.class);

                                        startActivity(go2Reg);
                                        // finish removes this screen from the back stack, so back
                                        // from RegColaborador does not return here.
                                        finish();
                                    }
                                };
                                Handler h = new Handler();
                                h.postDelayed(tt, 2000);

                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            txtCode.setEnabled(true);
                            txtCode.setAlpha(1f);
                            btnIng.setEnabled(true);
                            btnIng.setAlpha(1f);
                        }
                    });

                } else{
                    Aviso.show(SetCode.this,"Debe escribir un Código de Cliente");
                }
            }
        });

        // Back ends the whole process with System.exit instead of closing only this screen.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                System.exit(0);
            }
        });

        this.executor = Executors.newSingleThreadExecutor();

    }

    /**
     * Starts EventsService only when Services.isRunning reports that it is not running. The Thread
     * object serves only as a Runnable: the executor calls its run method on the executor's own
     * thread, and the Thread itself is never started.
     */
    private void loadEvents(){

        if (!Services.isRunning(this, EventsService.class) ) {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    Intent intentEs = new Intent(SetCode.this, EventsService.class);
                    startService(intentEs);
                }
            });

            executor.submit(t);

        }

    }

}
