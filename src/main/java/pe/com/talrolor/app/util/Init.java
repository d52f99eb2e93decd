/*
 * Startup helpers that fill shared state in Global and Coleccion's static fields from the server.
 * setCyC chains the steps: setIP picks the local or global server address, then the client record
 * is fetched into Global.user and Global.colaborador, the account list is filled and loadColeccion
 * reads the collection title, cover and photos. loadImage hands back a gallery path at once when
 * the file exists and otherwise downloads it first. checkVersion and openAppRating compare the
 * installed version with the latest one and open the store listing when it is older.
 */
package pe.com.talrolor.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.Coleccion;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.entities.Cuenta;
import pe.com.talrolor.app.entities.User;

public class Init {

    /**
     * The context and Soucer are shared by every step; user and colaborador keep the last parsed
     * values between calls.
     */
    private Context context;
    private Soucer soucer;
    private User user;
    private Colaborador colaborador;

    public Init(Context context) {
        this.context = context;
        soucer = new Soucer(context);
    }

    /**
     * The client request runs only after setIP reports OK, so a failed address lookup ends the
     * chain here.
     */
    private void setCyC() {

        setIP(new OnOKResponse() {
            @Override
            public void onOK() {
                soucer.getCyC(new OnAsyncResponse<String>() {
                    @Override
                    public void onSuccess(String jsonCyC) {

                        Log.e("jsnCyC", jsonCyC);

                        // An invalid reply skips parsing, yet setCuentas and loadColeccion still
                        // run below.
                        if (Str.isJsonValid(jsonCyC)) {

                            JsonObject jobj = JsonParser.parseString(jsonCyC).getAsJsonObject();

                            if (jobj != null && !jobj.isJsonNull()) {
                                user = new User();
                                // Fields read without a has() check are required; JsonObject.get
                                // returns null for an absent key, so the getAs call would throw.
                                user.setCodigo(jobj.get("idCliente").getAsString());
                                user.setNombre(jobj.get("cliente").getAsString());

                                user.setCvUso(jobj.get("cvUso").getAsBoolean());
                                user.setCvTipo(jobj.get("cvTipo").getAsBoolean());
                                user.setCvLinea(jobj.get("cvLinea").getAsBoolean());
                                user.setCvImpDir(jobj.get("cvImpDir").getAsBoolean());
                                user.setCvNuevo(jobj.get("cvNuevo").getAsBoolean());

                                user.setShowCalc(jobj.get("showCalc").getAsBoolean());

                                // hasWorkshops is optional; when absent the User keeps whatever
                                // its constructor set.
                                if (jobj.has("hasWorkshops")) {
                                    Log.e("init",  jobj.get("hasWorkshops").getAsBoolean() + "");
                                    user.setHasWorkshops(jobj.get("hasWorkshops").getAsBoolean());
                                }

                                Global.user = user;

                                int id_colaborador = jobj.get("colID").getAsInt();

                                // With colID 0 or less, Global.colaborador keeps whatever an
                                // earlier call left.
                                if (id_colaborador > 0) {

                                    colaborador = new Colaborador();
                                    colaborador.setId(id_colaborador);
                                    colaborador.setNombre(jobj.get("colaborador").getAsString());
                                    colaborador.setDni(jobj.get("dni").getAsString());
                                    // telefonos is optional; each array element must be a string.
                                    if (jobj.has("telefonos")) {

                                        ArrayList<String> telefonos = new ArrayList<>();

                                        JsonArray jTelefonos = jobj.get("telefonos").getAsJsonArray();
                                        int nt = jTelefonos.size();

                                        for (int i = 0; i < nt; i++) {
                                            telefonos.add(jTelefonos.get(i).getAsString());
                                        }
                                        colaborador.setTelefonos(telefonos);
                                    }
                                    Global.colaborador = colaborador;
                                }

                            }

                        }

                        // Because user is a field, an invalid reply on a later call of the same
                        // instance reassigns the User parsed by the previous call.
                        if (user != null) {

                            Global.user = user;

                        }

                        // setCuentas appends, so each run of this callback adds two more entries
                        // to Global.cuentas.
                        setCuentas();

                        loadColeccion();

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });

            }
        });
    }

    /**
     * Reads the title, the cover (portada) and up to twenty photo keys from the collection reply;
     * a reply that is not valid JSON, or a failed request, changes nothing.
     */
    private void loadColeccion() {

        soucer.getColeccion(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnCol) {
                Log.e("jsnCol", "[" + jsnCol + "]");

                if (Str.isJsonValid(jsnCol)) {

                    final ArrayList<String> galeria = new ArrayList<>();

                    JsonObject jobj = new JsonParser().parse(jsnCol).getAsJsonObject();
                    File dir = ArtFinderAdapter.getGalleryDir(context);

                    Coleccion.colTitle = jobj.get("titulo").getAsString();

                    String portada = jobj.get("portada").getAsString();

                    // Coleccion.portada is set only when loadImage reports a path, which may
                    // happen after this method has returned.
                    loadImage(dir, portada, new OnAsyncResponse<String>() {

                        @Override
                        public void onSuccess(String t) {
                            Log.e("coleccion.portada", t);
                            Coleccion.portada = t;
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });

                    // Keys foto1 to foto20 are tried in turn; a missing key such as foto3 is
                    // skipped and later ones are still read.
                    int n = 20;

                    for (int i = 1; i <= n; i++) {

                        String key = "foto" + i;

                        if (jobj.has(key)) {

                            String img = jobj.get(key).getAsString();

                            loadImage(dir, img, new OnAsyncResponse<String>() {
                                @Override
                                public void onSuccess(String file) {

                                    // Paths arrive in completion order, and galeria is read
                                    // nowhere else in this method.
                                    galeria.add(file);

                                }

                                @Override
                                public void onFailure(Exception e) {

                                }
                            });
                        }

                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Reports the absolute path of dir/img to callback.onSuccess. An existing file is reported
     * synchronously; otherwise the image is fetched from the collections path on port 8082 of the
     * chosen server address, and the path is reported only when the download reports true. A name
     * resolving outside dir, a false result or a failed download never calls the callback.
     */
    public void loadImage(final File dir, final String img, final OnAsyncResponse<String> callback) {

        final File file = new File(dir, img);

        if (!isInsideDir(dir, file)) {
            return;
        }

        if (!file.exists()) {

            Soucer.setIP(context);
            String imageUrl = "http://" + Global.cofesaIP + ":8082/gallery/collections" + "/" + img;

            Log.e("loadImageURL", imageUrl);
            // The download runs on the shared AsyncTask thread pool, so several images started by
            // loadColeccion can load in parallel.
            new DownloadImageFromURL(context, img, new OnAsyncResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean done) {
                    if (done) {
                        callback.onSuccess(file.getAbsolutePath());
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        } else {

            Log.e("exist", file.getAbsolutePath());

            callback.onSuccess(file.getAbsolutePath());
        }
    }

    /**
     * Canonical-path check: the trailing separator keeps /gal2 from matching /gal, the folder
     * itself is not inside, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the reply of a fixed lookup URL; when it equals the fixed address literal the local
     * server address is chosen, otherwise the global one, and then callback.onOK runs. On failure
     * only a log line is written and callback never runs.
     */
    private void setIP(final OnOKResponse callback) {
        final String urlString = "http://www.textile-vendor.example/mi-ip.php";
        Log.e("urlIP", urlString);
        new URLReader(context, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String rsp) {
                if ("203.0.113.10".equals(rsp)) {
                    Global.cofesaIP = Global.localIP;
                } else {
                    Global.cofesaIP = Global.globalIP;
                }
                callback.onOK();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("urlRsp", "url Failure");
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
    }

    /**
     * Asks VersionChecker for the latest version name and opens the store listing when the
     * installed one is lower; a failed check does nothing.
     */
    private void checkVersion() {
        VersionChecker versionChecker = new VersionChecker(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String latestVersion) {
                try {
                    // versionName is parsed as a float, so "1.10" counts as lower than "1.9". A
                    // name that is not numeric, or none, is ignored.
                    float currentVersion = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                    if (currentVersion < Float.parseFloat(latestVersion)) {
                        openAppRating();
                    }
                } catch (PackageManager.NameNotFoundException | NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
        versionChecker.execute();
    }

    private void openAppRating() {
        Intent appGallery = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=pe.com.talrolor.app"));
        boolean marketFound = false;

        List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(appGallery, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
                // context that is not an Activity.
                appGallery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appGallery.setComponent(componentName);
                context.startActivity(appGallery);
                marketFound = true;
                break;

            }
        }
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=pe.com.talrolor.app"));
            context.startActivity(webIntent);
        }
    }

    /**
     * Adds two fixed account entries, each with its logo drawable, to the end of Global.cuentas.
     */
    private void setCuentas() {
        Global.cuentas.add(new Cuenta("190-0000000000-00", "", context.getResources().getDrawable(R.drawable.bcp)));
        Global.cuentas.add(new Cuenta("191-0000000-0-00", "", context.getResources().getDrawable(R.drawable.bbva)));
    }


}
