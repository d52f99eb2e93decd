/*
 * Runs the app's start screen and decides where its start button leads. onCreate asks setCyC about
 * fine location, then starts the collection loads. settingCyC fetches the client and collaborator,
 * stores them in Global, and picks the button target: MainActivity when a client is known,
 * otherwise SetCode if the device is online at click time. Before the button can be pressed,
 * setEnabled waits on setCuentas, which fetches the accounts, downloads each bank logo through
 * DownLogos and stores the paired results in Global.cuentas. The collection loads fill static
 * fields of Coleccion and MainActivity from the server and from cached files, then start
 * CollecionUploadService.
 */
package pe.com.talrolor.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.entities.Cuenta;
import pe.com.talrolor.app.entities.User;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CollecionUploadService;
import pe.com.talrolor.app.util.DownLogos;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

/**
 * Splash activity: asks for fine location, loads the client and collaborator from the server, and
 * enables the start button only after the account logos have been downloaded or have failed to.
 */
public class Logo extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in setCyC; onRequestPermissionsResult acts only on
     * a result carrying this value.
     */
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Server client for this screen, created in onCreate before setCyC and loadColeccionTitulo,
     * both of which reach it.
     */
    private Soucer soucer;
    private TextView tvHello;
    private User user;
    private Colaborador colaborador;
    private Button btnComenzar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        BaseActivity.fixInsets(this, R.id.rlLogo);
        getSupportActionBar().hide();

        // Soucer and both views must exist before setCyC, because settingCyC can run from it at
        // once and touches btnComenzar and tvHello.
        soucer = new Soucer(this);
        tvHello = findViewById(R.id.tvHello);
        btnComenzar = findViewById(R.id.btnComenzar);
        setCyC();
        // These loads start right after setCyC returns, without waiting for the permission answer
        // or the CyC reply.
        loadColeccionTitulo();
        loadColeccion();

        // Back ends the whole process with System.exit instead of the default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                System.exit(0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults array means the request was cancelled, so nothing is
                // reloaded. Granted or denied, the start goes on.
                if (grantResults.length > 0) {
                    settingCyC();
                    loadColeccionTitulo();
                    loadColeccion();
                }
                break;
            }
        }
    }

    private void setCyC() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the app continues without asking again: Soucer.setIP,
            // settingCyC and the collection loads.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest. permission. ACCESS_FINE_LOCATION)) {
                // onCreate also calls both collection loads right after setCyC returns, so on this
                // path each one starts twice.
                Soucer.setIP(this);
                settingCyC();
                loadColeccionTitulo();
                loadColeccion();
            } else {
                // The request is asynchronous. settingCyC runs later from
                // onRequestPermissionsResult, whether or not the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                Soucer.setIP(this);
            }
        } else {
            // Permission already held: only the CyC fetch runs here, since onCreate starts the
            // collection loads itself.
            settingCyC();
        }
    }

    private void settingCyC(){
        // The button stays disabled and faded until setEnabled confirms the accounts. A failed CyC
        // request goes on as a reply that is not JSON.
        btnComenzar.setEnabled(false);
        btnComenzar.setAlpha(0.2f);
        Log.e("Logo.settingCyC", "getCyC");
        soucer.getCyC(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnCyC) {
                Log.e("jsnCyC", jsnCyC);

                if(Str.isJsonValid(jsnCyC)) {
                    Log.e("isJSON", "si");
                    JsonObject JOcyc = JsonParser.parseString(jsnCyC).getAsJsonObject();
                    // A reply carrying a response key counts as no client, so user stays unset;
                    // idCliente, cliente and ruc are read unconditionally, while direccion and
                    // hasWorkshops are optional.
                    if (JOcyc != null && !JOcyc.isJsonNull() && !JOcyc.has("response")) {
                        user = new User();
                        user.setCodigo(JOcyc.get("idCliente").getAsString());
                        user.setNombre(JOcyc.get("cliente").getAsString());
                        user.setRuc(JOcyc.get("ruc").getAsString());
                        if(JOcyc.has("direccion"))
                            user.setDireccion(JOcyc.get("direccion").getAsString());
                        if(JOcyc.has("hasWorkshops")) {
                            Log.e("logo", ""+JOcyc.get("hasWorkshops").getAsBoolean());
                            user.setHasWorkshops(JOcyc.get("hasWorkshops").getAsBoolean());
                        }
                        Global.user = user;
                        // Only a colID above zero creates a collaborator: colID 7 stores
                        // Colaborador 7 with the name from Str.getName and the dni in Global,
                        // while colID 0 leaves tvHello and Global.colaborador untouched.
                        int colID = JOcyc.get("colID").getAsInt();
                        if (colID > 0) {
                            String colName = Str.getName(JOcyc.get("colaborador").getAsString());
                            if(!colName.equals(""))
                                tvHello.setText("¡Hola " + colName+"!");
                            else
                                tvHello.setText("¡Hola!");

                            colaborador = new Colaborador();
                            colaborador.setId(colID);
                            colaborador.setNombre(colName);
                            colaborador.setDni(JOcyc.get("dni").getAsString());
                            Global.colaborador = colaborador;
                        }
                    }
                }

                // Global.user is static, so a client set by an earlier run still counts here even
                // if this reply held none. Both branches start setEnabled; they differ only in
                // where the button leads.
                if (Global.user == null) {
                    setEnabled();
                     btnComenzar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Offline, an alert is shown and this screen stays open, so the user
                            // can tap again later.
                            if(soucer.isOnline()){
                                Intent intent = new Intent(Logo.this, SetCode.class);
                                startActivity(intent);
                                // finish removes this screen, so back from the next activity does
                                // not return here.
                                finish();
                            }else{
                                Aviso.alert(Logo.this, "Atención", "No está disponible el servicio de Internet");
                            }
                        }
                    });
                } else {
                    Log.e("set", "enabled");
                    setEnabled();
                    btnComenzar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Logo.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                // user is a field, so a client parsed by an earlier settingCyC run is written to
                // Global.user again even when this reply yielded none.
                if(user != null)
                    Global.user = user;
            }

            @Override
            public void onFailure(Exception e) {
                onSuccess("");
            }
        });
    }

    /**
     * Enables the button when setCuentas reports true or fails, so the start goes on without the
     * accounts. A false result leaves it disabled with no message.
     */
    private void setEnabled(){
        setCuentas(new OnAsyncResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean cuentasOk) {
                Log.e("setCuentas", ""+cuentasOk);
                if(cuentasOk) {
                    // The thread that calls back is not fixed by this code, so the view changes
                    // are posted with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnComenzar.setEnabled(true);
                            btnComenzar.setAlpha(1f);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnComenzar.setEnabled(true);
                        btnComenzar.setAlpha(1f);
                    }
                });
            }
        });
    }

    private void loadColeccionTitulo() {
        // Nothing here depends on settingCyC; the reply only sets the static Coleccion.colTitle,
        // which an invalid reply or a failure leaves as it was.
        soucer.getColeccion(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsonColeccion) {
                Log.e("jsnCol", "["+jsonColeccion+"]");
                if(Str.isJsonValid(jsonColeccion)){
                    JsonObject oColeccion = JsonParser.parseString(jsonColeccion).getAsJsonObject();
                    // getGalleryDir is called before the title is read from titulo, and its result
                    // is not kept.
                    ArtFinderAdapter.getGalleryDir(Logo.this);
                    Coleccion.colTitle = oColeccion.get("titulo").getAsString();

                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    private void loadColeccion() {
        // Both cache files are read synchronously before CollecionUploadService is started.
        loadPortadaGallery();
        loadGallery();
        Intent intent = new Intent(Logo.this, CollecionUploadService.class);
        startService(intent);
    }

    private void loadGallery() {
        if(Filer.exists(this, "col-gallery.txt")){

            String json = Filer.read(this, "col-gallery.txt");
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        }
    }

    private void loadPortadaGallery() {
        // Without the cache file, MainActivity.ploading and portadaGallery keep their earlier
        // values. With it, the file must hold a JSON array of strings; for example, an array of
        // two file names becomes a two-item list.
        if(Filer.exists(this, "portada-gallery.txt")){
            MainActivity.ploading = false;
            String json = Filer.read(this, "portada-gallery.txt");
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            MainActivity.portadaGallery = new Gson().fromJson(json, listType);
        }
    }

    /**
     * Opens this app's store page. If the Play Store app can handle a market intent, that intent
     * is sent straight to it; otherwise the same page opens over HTTPS in whatever app handles web
     * links.
     */
    private void openAppRating() {
        final Uri uri = Uri.parse("market://details?id=pe.com.talrolor.app");
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateIntent, 0);
        // Only a handler from the com.android.vending package is used; other apps that accept
        // market links are skipped.
        for (ResolveInfo otherApp : otherApps) {
            String packageName = otherApp.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                ActivityInfo activityInfo = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // The new-task, reset-if-needed and clear-top flags open the store as its own task
                // with the details page on top.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                startActivity(rateIntent);
                return;
            }
        }
        // Reached only when no Play Store handler was found among the resolved activities.
        String str ="https://play.google.com/store/apps/details?id=pe.com.talrolor.app";
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
        startActivity(marketIntent);
    }

    private void setCuentas(OnAsyncResponse<Boolean> callback){
        soucer.getCuentas(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnLogos) {
                Log.e("jsnCuentas", jsnLogos);
                // Only a valid JSON array reaches DownLogos. For any other reply, neither callback
                // method is called, so setEnabled leaves the button disabled.
                if(Str.isJsonValid(jsnLogos)) {
                    Log.e("jsnCuentas", "isJSON");
                    JsonArray jaCtas = JsonParser.parseString(jsnLogos).getAsJsonArray();
                    // Two parallel arrays share one index: aCuentas[i] holds the account number
                    // and aLogos[i] holds the logo of that account's bank. Each entry must
                    // therefore carry cuenta and banco.logo.
                    String[] aCuentas = new String[jaCtas.size()];
                    String[] aLogos = new String[jaCtas.size()];
                    for (int i = 0; i < jaCtas.size(); i++) {
                        JsonObject oCuenta = jaCtas.get(i).getAsJsonObject();
                        aCuentas[i] = oCuenta.get("cuenta").getAsString();
                        aLogos[i] = oCuenta.get("banco").getAsJsonObject().get("logo").getAsString();
                    }
                    DownLogos.downloadAll(Logo.this, aLogos, new OnAsyncResponse<String[]>() {
                        @Override
                        public void onSuccess(String[] output) {
                            ArrayList<Cuenta> cuentas = new ArrayList<>();
                            // The pairing is by position and holds only if output keeps the order
                            // of aLogos and is no longer than aCuentas. For example, accounts A
                            // and B with logos la and lb yield Cuenta(A, output[0]) and Cuenta(B,
                            // output[1]).
                            for (int x = 0; x < output.length; x++) {
                                cuentas.add(new Cuenta(aCuentas[x], output[x]));
                            }
                            Log.e("dcuentas", new Gson().toJson(cuentas));
                            // Global.cuentas is replaced only when downloadAll reports success;
                            // the true result then lets setEnabled enable the start button.
                            Global.cuentas = cuentas;
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // A failed download logs the error and reports the failure.
                            Log.e("error", e.getMessage());
                            callback.onFailure(e);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }
}
