/*
 * Runs the splash screen: it plays an animated logo, settles the location permission step, checks
 * the network and starts InitDataService, then launches loads that fill static holders such as
 * Global.cuentas, Global.socialURLs, Coleccion.colTitle, MainActivity.portadaGallery and
 * DialogInit.inicialImgPath. Two independent paths, the 2-second logo timer and the
 * InitDataService reply, each call showInit, and the showingInit counter shows the init dialog,
 * runs the version check and requests the ads dialog once both have fired. onCreate starts the
 * timer and the permission flow, and onResume builds dialogInit, which showedInit and the service
 * replies later use. A network failure at either start step hands the screen to
 * NetworkOverlayManager.
 */
package pe.com.talrolor.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.github.penfeizhou.animation.webp.WebPDrawable;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pe.com.talrolor.app.entities.Cuenta;
import pe.com.talrolor.app.entities.Publicacion;
import pe.com.talrolor.app.util.CloseService;
import pe.com.talrolor.app.util.CollecionUploadService;
import pe.com.talrolor.app.util.DialogInit;
import pe.com.talrolor.app.util.DialogPublicidad;
import pe.com.talrolor.app.util.DialogVersion;
import pe.com.talrolor.app.util.DownLogos;
import pe.com.talrolor.app.util.EventsService;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.ImagesServices;
import pe.com.talrolor.app.util.InitDataService;
import pe.com.talrolor.app.util.NetworkOverlayManager;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnResponse;
import pe.com.talrolor.app.util.PublicacionesLoader;
import pe.com.talrolor.app.util.Services;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;
import pe.com.talrolor.app.util.VideosService;

public class Intro extends BaseActivity {
    /**
     * Request code passed to requestPermissions in setCyC and matched in
     * onRequestPermissionsResult to pick out this request's answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Counts showInit calls; it reaches 2 once both the logo timer and the InitDataService reply
     * have fired, and any later count triggers nothing.
     */
    private int showingInit = 0;
    private ImageView ivCofesa;
    private ImageView ivTextil;
    private ImageView ivDots;
    private Soucer soucer;
    /**
     * Rebuilt on every onResume, so the back handler, showedInit and the service replies act on
     * the most recent instance.
     */
    private DialogInit dialogInit;
    ExecutorService executor;

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        fixInsets(this, R.id.llIntro);

        soucer = new Soucer(this);

        ivCofesa = findViewById(R.id.ivCofesa);
        ivTextil = findViewById(R.id.ivTextil);
        ivDots = findViewById(R.id.ivDots);
        animationCofesa();

        // With zero core threads and an unbounded queue, submitted tasks wait in the queue and run
        // one by one on a single worker thread, which ends after 60 idle seconds.
        executor = new ThreadPoolExecutor(0, 8,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        // Back first cancels a showing init dialog, which reaches finishAffinity through its
        // cancel listener; with no dialog showing, the process exits.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(dialogInit != null && dialogInit.isShowing()){
                    dialogInit.cancel();
                }else{
                    System.exit(0);
                }
            }
        });

        setCyC();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the dialog reports success, the three splash images are hidden; failure leaves them
        // as they are.
        dialogInit = new DialogInit(this, new OnResponse() {
            @Override
            public void onSuccess() {

                ivCofesa.setVisibility(View.INVISIBLE);
                ivTextil.setVisibility(View.INVISIBLE);
                ivDots.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onFailure() {

            }
        });
        // Cancelling the dialog, including from the back handler, finishes this activity and the
        // activities below it in the task.
        dialogInit.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishAffinity();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Asks PublicacionesLoader for the current publications and, when the list has items, shows
     * them in a DialogPublicidad; failures are ignored.
     */
    private void loadPubs(){
        PublicacionesLoader publicacionesLoader = new PublicacionesLoader(this);
        publicacionesLoader.upload(new OnAsyncResponse<ArrayList<Publicacion>>() {
            @Override
            public void onSuccess(ArrayList<Publicacion> items) {
                Log.e("loadPubs",new Gson().toJson(items));
                if(!items.isEmpty()){
                    // runOnUiThread builds the dialog on the UI thread whichever thread delivered
                    // the result; an empty list shows nothing.
                    Intro.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new DialogPublicidad(Intro.this,items).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Reads this app's versionName and compares it with the version Soucer reports online, showing
     * DialogVersion when the installed one is lower.
     */
    private void verifyVersion(){
        try {
            String packageName = getPackageName();
            String currentVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
            soucer.getAppVersion(new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String onlineVersion) {
                    if(currentVersion!=null){
                        Log.e("currentVersion",currentVersion);
                        Log.e("onlineVersion",onlineVersion);
                        if(!Str.isVoid(onlineVersion)){
                            // Both strings are compared as floats, e.g. installed "1.5" against
                            // online "1.6" gives 1.5 < 1.6 and shows the dialog; equal or higher
                            // versions show nothing, and a void online value or a null local one
                            // skips the check.
                            if(Float.parseFloat(currentVersion)<Float.parseFloat(onlineVersion)){
                                new DialogVersion(Intro.this).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package; a NameNotFoundException is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }


    }

    /**
     * Checks the network through Soucer.setNetConn, then on the main thread runs settingCyC, and
     * only after InitDataService replies starts the data loads.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void init(){
        Log.e("init.setNetConn","");
        Soucer.setNetConn(Intro.this, new OnAsyncResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                Log.e("init.setNetConn","onSuccess");
                // Posted to the main looper because settingCyC creates its Handler on the calling
                // thread, and that Handler needs a looper to receive InitDataService's reply.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(()-> settingCyC(new OnAsyncResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean unused) {
                    Log.e("settingCyC",String.valueOf(Global.user!=null));
                    // Second showInit call; together with the logo timer's call it shows the init
                    // dialog, then the title, collection, media, account and social loads start.
                    showInit();
                    loadCasacorTitulo();
                    loadColeccion();
                    cachingImages();
                    loadCuentas();
                    loadCompanyURLs();
                    }
                    @Override
                    public void onFailure(Exception e) {
                        // If the init step fails, the network overlay is shown on this activity.
                        NetworkOverlayManager.getInstance().onActivityResumed(Intro.this);
                    }
                }));
            }
            @Override
            public void onFailure(Exception e) {
                // A failed network check also shows the overlay, and nothing after it runs.
                NetworkOverlayManager.getInstance().onActivityResumed(Intro.this);
            }
        });
    }

    /**
     * Plays the animated WebP logo from resources and, 2000 ms later, makes the first showInit
     * call.
     */
    private void animationCofesa(){
        ResourceStreamLoader loader = new ResourceStreamLoader(this,R.drawable.logo_animado);
        WebPDrawable drawable = new WebPDrawable(loader);
        ivCofesa.setImageDrawable(drawable);
        new Handler(Looper.getMainLooper()).postDelayed(this::showInit,2000);
    }

    /**
     * showedInit runs only on the call that brings the count to exactly 2, e.g. timer at 2 s gives
     * 1, the service reply gives 2 and shows the dialog; whichever comes last triggers it.
     */
    private void showInit(){
        showingInit++;
        if(showingInit==2){
            showedInit();
        }
    }

    /**
     * The ads are requested 100 ms after the init dialog is shown and the version check starts.
     */
    private void showedInit(){
        dialogInit.show();
        verifyVersion();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPubs();
            }
        },100);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Verificar si se otorgó el permiso de ubicación
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // An empty grantResults means the request was interrupted; in that case init is not
            // called. Granted or denied, init runs, as after an earlier denial.
            if (grantResults.length > 0) {
                init();
            }
        }
    }

    /**
     * Three cases: permission granted runs init at once; denied with a rationale due runs setIP
     * then init without asking again; otherwise the permission is requested and init waits for
     * onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void setCyC(){
        // Verificar si el permiso está concedido
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Verificar si se debe mostrar una explicación al usuario
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // No new prompt here, so init runs directly after setIP.
                Soucer.setIP(this);
                init();
            } else {
                // No se necesita explicación, solicitar permiso
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                // setIP runs right after the request is sent, before the user answers.
                Soucer.setIP(this);
            }
        } else {
            // El permiso ya está concedido, podemos tomar la ubicación
            init();
        }
    }

    /**
     * Starts InitDataService with a Messenger under "load_user" and waits for its reply on this
     * thread's Handler before calling callback.
     */
    private void settingCyC(OnAsyncResponse<Boolean> callback){
        Log.e("settingCyC","go");
        Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // A reply with what == 1 starts EventsService when a user was loaded and then
                // CloseService in every case.
                if(msg.what == 1){
                    if(Global.user!=null){
                        loadEvents();
                    }
                    closing();
                }
                Log.e("initDataService","callback");
                // Every reply, whatever its what value, reports success, so settingCyC itself
                // never calls onFailure.
                callback.onSuccess(true);
                return true;
            }
        }));
        Intent serviceIntent = new Intent(this, InitDataService.class);
        serviceIntent.putExtra("load_user", mMessenger);
        startService(serviceIntent);
        Log.e("initDataService","init");
    }

    /**
     * Stores the title from Soucer in the static Coleccion.colTitle; on failure the previous value
     * stays.
     */
    private void loadCasacorTitulo(){
        soucer.getCasacorTitle(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String data) {
                Coleccion.colTitle = data;
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Loads the cached gallery list and initial image path from files first, then starts
     * CollecionUploadService, whose what == 1 reply makes the current dialogInit show its initial
     * image.
     */
    private void loadColeccion(){
        Log.e("loadColeccion","run");
        loadPortadaGallery();
        loadInicial();
        Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if(msg.what == 1){
                    Log.e("inicialBroadcastReceiver","onSuccess");
                    dialogInit.showInicial();
                }
                return true;
            }
        }));

        Intent serviceIntent = new Intent(this, CollecionUploadService.class);
        serviceIntent.putExtra("initial_upload_service", mMessenger);
        // If an instance is already running it is stopped first; the start that follows delivers
        // the Intent carrying this Messenger.
        if(Services.isRunning(this, CollecionUploadService.class)){
            stopService(serviceIntent);
        }
        Log.e("startService","serviceIntent");
        startService(serviceIntent);
    }

    /**
     * Reads the cached cover gallery; without the file nothing changes.
     */
    private void loadPortadaGallery(){
        if(Filer.exists(this,"portada-gallery.txt")){
            // ploading is cleared whenever the file exists, even if reading it then yields null.
            MainActivity.ploading = false;
            String json = Filer.read(this,"portada-gallery.txt");
            if(json!=null){
                Log.e("json",json);
                // Definir el tipo para la deserialización
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                // The file holds a JSON array of strings, e.g. ["a.jpg","b.jpg"] becomes a
                // two-item list in MainActivity.portadaGallery.
                MainActivity.portadaGallery = new Gson().fromJson(json, listType);
            }
        }
    }

    /**
     * The file holds a single path string that is copied into DialogInit.inicialImgPath.
     */
    private void loadInicial(){
        if(Filer.exists(this,"inicial-gallery.txt")){
            String inicialAbsPath = Filer.read(this,"inicial-gallery.txt");
            if(inicialAbsPath!=null){
                Log.e("inicialAbsPath",inicialAbsPath);
                DialogInit.inicialImgPath = inicialAbsPath;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void loadEvents(){
        if(Global.user!=null){
            if(!Services.isRunning(this,EventsService.class)){
                // The Thread object serves only as a Runnable run on the executor's worker, not as
                // a thread of its own; nothing is queued without a user or when EventsService is
                // already running.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(Intro.this, EventsService.class);
                        startService(serviceIntent);
                    }
                });
                // Ejecutar el hilo
                executor.submit(thread);
            }
        }
    }

    /**
     * Same as loadCuentas, but it reports back through callback. When data is not valid JSON, the
     * callback is never called.
     */
    private void setCuentas(OnAsyncResponse<Boolean> callback){
        soucer.getCuentas(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String data) {
                Log.e("jsnCuentas",data);
                if(Str.isJsonValid(data)){
                    Log.e("jsnCuentas","isJSON");
                    JsonArray inCuentas = JsonParser.parseString(data).getAsJsonArray();
                    int size = inCuentas.size();
                    String[] aCuentas = new String[size]; // Array para almacenar los números de las cuentas
                    String[] logos = new String[size]; // Array para almacenar las URLs de los logos bancarios
                    for (int i = 0; i < size; i++) {
                        JsonObject obCuenta = inCuentas.get(i).getAsJsonObject();
                        // Obtener el número de la cuenta y almacenarlo en el array aCuentas
                        aCuentas[i] = obCuenta.get("cuenta").getAsString();
                        // Obtener la URL del logo bancario y almacenarla en el array logos
                        logos[i] = obCuenta.get("banco").getAsJsonObject().get("logo").getAsString();
                    }

                    DownLogos.downloadAll(Intro.this, logos, new OnAsyncResponse<String[]>() {
                        @Override
                        public void onSuccess(String[] dLogos) {
                            ArrayList<Cuenta> cuentas = new ArrayList<>();
                            for (int i=0;i<dLogos.length;i++) {
                                cuentas.add(new Cuenta(
                                        aCuentas[i],
                                        dLogos[i]));
                            }
                            Log.e("dcuentas",new Gson().toJson(cuentas));
                            Global.cuentas = cuentas;
                            // Unlike loadCuentas, success and both failure paths are passed on to
                            // callback.
                            callback.onSuccess(true);
                        }
                        @Override
                        public void onFailure(Exception e) {
                            if(e.getMessage()!=null){
                                Log.e("error",e.getMessage());
                            }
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

    /**
     * Restarts ImagesServices and VideosService, stopping any running instance before starting it
     * again.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void cachingImages(){
        Intent imagesIntent = new Intent(Intro.this, ImagesServices.class);
        if(Services.isRunning(this,ImagesServices.class)){
            stopService(imagesIntent);
        }
        startService(imagesIntent);
        Intent videosIntent = new Intent(Intro.this, VideosService.class);
        if(Services.isRunning(this,VideosService.class)){
            stopService(videosIntent);
        }
        startService(videosIntent);
    }
    /**
     * Fetches the account list, downloads each bank logo and stores the paired results in
     * Global.cuentas; invalid JSON or any failure leaves Global.cuentas unchanged.
     */
    private void loadCuentas(){
        soucer.getCuentas(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String data) {
                Log.e("jsnCuentas",data);
                if(Str.isJsonValid(data)){
                    Log.e("jsnCuentas","isJSON");
                    // Expects an array of objects with a "cuenta" string and a "banco" object
                    // holding a "logo" string, e.g. [{"cuenta":"123","banco":{"logo":"u"}}] gives
                    // aCuentas ["123"] and logos ["u"].
                    JsonArray inCuentas = JsonParser.parseString(data).getAsJsonArray();
                    int size = inCuentas.size();
                    String[] aCuentas = new String[size]; // Array para almacenar los números de las cuentas
                    String[] logos = new String[size]; // Array para almacenar las URLs de los logos bancarios
                    for (int i = 0; i < size; i++) {
                        JsonObject obCuenta = inCuentas.get(i).getAsJsonObject();
                        // Obtener el número de la cuenta y almacenarlo en el array aCuentas
                        aCuentas[i] = obCuenta.get("cuenta").getAsString();
                        // Obtener la URL del logo bancario y almacenarla en el array logos
                        logos[i] = obCuenta.get("banco").getAsJsonObject().get("logo").getAsString();
                    }

                    DownLogos.downloadAll(Intro.this, logos, new OnAsyncResponse<String[]>() {
                        @Override
                        public void onSuccess(String[] dLogos) {
                            ArrayList<Cuenta> cuentas = new ArrayList<>();
                            // The i-th downloaded logo is paired with the i-th account number, so
                            // DownLogos's result is taken as index-aligned with logos.
                            for (int i=0;i<dLogos.length;i++) {
                                cuentas.add(new Cuenta(
                                        aCuentas[i],
                                        dLogos[i]));
                            }
                            Log.e("dcuentas",new Gson().toJson(cuentas));
                            Global.cuentas = cuentas;
                        }
                        @Override
                        public void onFailure(Exception e) {
                            // Download failures are only logged.
                            if(e.getMessage()!=null){
                                Log.e("error",e.getMessage());
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Parses an object with "facebook", "instagram" and "tiktok" keys into a new map that replaces
     * Global.socialURLs; failures leave it unchanged.
     */
    private void loadCompanyURLs(){
        soucer.getCompanyURLs(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String data) {
                JsonObject inURLs = JsonParser.parseString(data).getAsJsonObject();
                HashMap<String, String> socialMap = new HashMap<>();
                socialMap.put("facebook", inURLs.get("facebook").getAsString());
                socialMap.put("instagram", inURLs.get("instagram").getAsString());
                socialMap.put("tiktok", inURLs.get("tiktok").getAsString());
                Global.socialURLs = socialMap;
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Starts CloseService only when it is not already running, so repeated replies do not start it
     * twice.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void closing(){
        if(!Services.isRunning(this,CloseService.class)){
            Intent serviceIntent = new Intent(this, CloseService.class);
            startService(serviceIntent);
        }
    }

}
