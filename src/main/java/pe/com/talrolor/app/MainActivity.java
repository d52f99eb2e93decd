/*
 * Home screen of the app. It wires seven menu buttons to other screens, and five of them open only
 * after Soucer reports an internet connection. It also shows a cover gallery in a ViewPager2 that
 * advances on its own. On create, when Global.user is set, it registers the access, fetches the
 * seller and offers any approved credit. On every resume it refreshes the names shown, runs
 * InitData.load to send the user to SetCode or RegColaborador, and copies server variables into
 * Global.variables. The gallery comes from the static portadaGallery. If that is empty, a
 * broadcast receiver waits for "all_upload_service", and onDestroy releases both the handler and
 * that receiver.
 */
package pe.com.talrolor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.github.penfeizhou.animation.webp.WebPDrawable;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.adapters.NewPortadaAdapter;
import pe.com.talrolor.app.entities.Vendedor;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.DialogEvents;
import pe.com.talrolor.app.util.DownloadImgsBanners;
import pe.com.talrolor.app.util.EventsService;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.InitData;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnOKResponse;
import pe.com.talrolor.app.util.OnResponse;
import pe.com.talrolor.app.util.PortadaUploadedBroadcast;
import pe.com.talrolor.app.util.Services;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class MainActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Extra key under which goToRegister hands the requested option to SetCode.
     */
    public static final String opt = "OPT_ACT";
    private Button btnQuery, btnCrearPedido, btnPedidos, btnCompras, btnCtasPagar, btnColeccion, btnContacto;
    /**
     * Static, so it holds the view of the most recently created MainActivity; onResume writes the
     * user name into it.
     */
    public static TextView tvCliente;
    private ImageView ivPortada, ivOffer;
    private TextView tvColaborador, tvNotification;
    private ViewPager2 vp2Portada;
    private LinearLayout llMain;
    private Soucer soucer;
    private View actionView;
    /**
     * Static list that is filled outside this class; its size is the modulus for the auto-scroll,
     * so it must be non-empty while the scroll runs.
     */
    public static ArrayList<String> portadaGallery;

    /**
     * Request code for which onActivityResult clears onPromo after a RESULT_OK.
     */
    public final int CODE_PROMOS = 1;
    /**
     * Set to true by loadPromociones in onCreate; while it is true, loadingBanners does nothing.
     */
    private boolean onPromo = false;
    /**
     * Milliseconds between automatic page changes of the cover gallery.
     */
    private final long AUTO_SCROLL_DELAY = 3000L;

    public static boolean ploading = true;
    /**
     * Single-thread executor created near the end of onCreate; the Colección button uses it to
     * start EventsService off the click.
     */
    ExecutorService executor;
    /**
     * Holds the auto-scroll loop; setPortadaAutoStart replaces it and onDestroy clears its
     * callbacks.
     */
    private Handler handler;
    /**
     * Non-null only when loadPortada registered it, which is how onDestroy knows whether to
     * unregister.
     */
    private PortadaUploadedBroadcast portadaReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setInsets(R.id.llMain);
        actionView = setActionBar(this, getLayoutInflater(), getSupportActionBar(), false);

        soucer = new Soucer(this);

        // Runs before any banner code so that onPromo is already true when banners could load.
        loadPromociones();

        llMain = findViewById(R.id.llMain);
        tvCliente = findViewById(R.id.tvCliente);
        ivOffer = findViewById(R.id.ivOffer);
        tvNotification = findViewById(R.id.tvNotification);

        //Cargando la portada
        ivPortada = findViewById(R.id.ivPortada);
        vp2Portada = findViewById(R.id.vp2Portada);

        // Load the loader animation from resources
        ResourceStreamLoader loader = new ResourceStreamLoader(MainActivity.this, R.drawable.cap_loader_webp);
        // Create the drawable
        WebPDrawable drawable = new WebPDrawable(loader);
        // Setting the drawable to ImageView
        ivPortada.setImageDrawable(drawable);

        btnQuery = findViewById(R.id.btnQuery);
        // This button and the next four each start their screen only inside the onOK callback of
        // soucer.hasInternet, so nothing opens without a connection.
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soucer.hasInternet(new OnOKResponse() {
                    @Override
                    public void onOK() {
                        Intent intent = new Intent(MainActivity.this, Catalog.class);
                        startActivity(intent);
                    }
                });
            }
        });

        btnCrearPedido = findViewById(R.id.btnCrearPedido);
        btnCrearPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soucer.hasInternet(new OnOKResponse() {
                    @Override
                    public void onOK() {
                        Intent intent = new Intent(MainActivity.this, Pedido.class);
                        startActivity(intent);
                    }
                });
            }
        });

        btnPedidos = findViewById(R.id.btnPedidos);
        btnPedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soucer.hasInternet(new OnOKResponse() {
                    @Override
                    public void onOK() {
                        Intent intent = new Intent(MainActivity.this, Pedidos.class);
                        startActivity(intent);
                    }
                });
            }
        });

        btnCompras = findViewById(R.id.btnCompras);
        btnCompras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soucer.hasInternet(new OnOKResponse() {
                    @Override
                    public void onOK() {
                        Intent intent = new Intent(MainActivity.this, Compras.class);
                        startActivity(intent);
                    }
                });

            }
        });

        btnCtasPagar = findViewById(R.id.btnCtasPagar);
        btnCtasPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soucer.hasInternet(new OnOKResponse() {
                    @Override
                    public void onOK() {
                        Intent intent = new Intent(MainActivity.this, CtasPagar.class);
                        startActivity(intent);
                    }
                });

            }
        });

        btnColeccion = findViewById(R.id.btnColeccion);
        btnColeccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The service is started only when it is not already running, but the events
                // dialog is shown in either case. Because the Thread is submitted as a Runnable,
                // its run executes on the executor's thread.
                if (!Services.isRunning(MainActivity.this, EventsService.class)) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, EventsService.class);
                            MainActivity.this.startService(intent);
                        }
                    });
                    executor.submit(thread);
                }
                new DialogEvents(MainActivity.this).show();
            }
        });

        btnContacto = findViewById(R.id.btnContacto);
        btnContacto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Contacto.class);
                startActivity(intent);
            }
        });

        // The permission is requested only when it is missing and Android says no rationale is
        // due; in the other case nothing is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Solo se solicita el permiso si no corresponde mostrar una explicación
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }

        tvColaborador = findViewById(R.id.tvColaborador);

        // Both server calls need a logged-in user.
        if (Global.user != null) {
            soucer.regServerIngAcceso();

            soucer.getServerVendedor(new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String vendedor) {
                    // The response has the form "name|phone"; "abc|123" gives name "abc" and phone
                    // "123". "abc" alone, or "abc|" whose trailing empty part split drops, leaves
                    // the phone empty. An empty response leaves Global.vendedor as it was.
                    if (!vendedor.equals("")) {
                        String nombre = "";
                        String celular = "";
                        String[] partes = vendedor.split("[|]");
                        if (partes.length > 0) {
                            nombre = partes[0];
                            if (partes.length == 2) celular = partes[1];
                        }
                        Global.vendedor = new Vendedor(nombre, celular);
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        }

        // Created before any click can run, so the Colección listener always finds it set.
        executor = Executors.newSingleThreadExecutor();

        if (Global.user != null) {
            showCredito();
        }

        // Back closes this activity and every activity below it in the task instead of returning
        // to an earlier screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });

        // Either shows the gallery now or waits for the upload broadcast.
        loadPortada();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Main.onResume", "yeah");
        // Runs on every resume so names changed on other screens show when the user returns;
        // "&amp;" is turned back into "&" for display.
        if (Global.user != null) {
            tvCliente.setText(Global.user.getNombre().replace("&amp;", "&"));
        }

        if (Global.colaborador != null) {
            tvColaborador.setText(Str.getName(Global.colaborador.getNombre()));
        }

        // Runs on every resume. When loading finishes it sends the user to SetCode if there is no
        // user, otherwise to RegColaborador if there is no colaborador; failures are ignored.
        InitData.load(this, new OnAsyncResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean isOk) {

                if (Global.user == null) {
                    Intent intent = new Intent(MainActivity.this, SetCode.class);
                    startActivity(intent);
                }
                else if (Global.colaborador == null) {
                    Intent intent = new Intent(MainActivity.this, RegColaborador.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });

        // Reloaded on each resume; keys already present in Global.variables are overwritten.
        loadVariables();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.e("portada", "[" + Coleccion.portada + "]");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callbacks stops the self-reposting auto-scroll runnable from touching views
        // after destroy.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (portadaReceiver != null) unregisterReceiver(portadaReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // The grant is checked, but neither outcome triggers any action here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    /**
     * Asks the user to register. "SÍ" opens SetCode with the option under the opt extra; "NO" only
     * dismisses the dialog.
     */
    private void goToRegister(String option) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Registro");
        builder.setMessage("Para acceder a esta sección debe registrarse con un Código de Cliente. ¿Desea registrarse ahora?");
        builder.setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(MainActivity.this, SetCode.class);
                intent.putExtra(opt, option);
                startActivity(intent);
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert1 = builder.create();
        alert1.show();

    }

    private void loadPortada() {

        Log.e("loadPortada", new Gson().toJson(portadaGallery));

        // A null or empty gallery means the images are not ready yet, so the gallery is shown only
        // when the broadcast reports success. The receiver is registered with
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it.
        if ((portadaGallery == null) || portadaGallery.isEmpty()) {
            registerReceiver(
                    portadaReceiver = new PortadaUploadedBroadcast(new OnResponse() {
                        @Override
                        public void onSuccess() {
                            showPortadaGallery();
                        }

                        @Override
                        public void onFailure() {

                        }
                    }), new IntentFilter("all_upload_service"), Context.RECEIVER_NOT_EXPORTED
            );
        }
        else showPortadaGallery();
    }

    /**
     * Expects portadaGallery to be non-null. When it has items, the loader image is hidden, the
     * pager gets an adapter over the list and the auto-scroll is restarted.
     */
    private void showPortadaGallery() {
        Log.e("showPortadaGallery", "on");

        Log.e("portadaGallery", new Gson().toJson(portadaGallery));
        if (!portadaGallery.isEmpty()) {
            ivPortada.setVisibility(View.GONE);
            vp2Portada.setVisibility(View.VISIBLE);

            //Adaptar el viewPager2
            NewPortadaAdapter adapter = new NewPortadaAdapter(this, portadaGallery);
            vp2Portada.setAdapter(adapter);

            setPortadaAutoStart();
        }
    }

    /**
     * Advances one page every 3000 ms and wraps to the first page. With 4 images, page 3 goes to
     * (3+1)%4 = 0. The handler reposts itself until the gallery is shown again or onDestroy.
     */
    private void setPortadaAutoStart() {
        // Clears any earlier loop so that calling this twice does not run two scroll loops at
        // once.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here, so the runnable may change views.
        handler = new Handler();
        final Runnable update = new Runnable() {
            public void run() {
                int nextPage = (vp2Portada.getCurrentItem() + 1) % portadaGallery.size();
                if (nextPage == portadaGallery.size()) nextPage = 0;
                Log.e("nextPage", nextPage+" / "+portadaGallery.size());
                vp2Portada.setCurrentItem(nextPage, true);
                handler.postDelayed(this, AUTO_SCROLL_DELAY);
            }
        };

        handler.postDelayed(update, AUTO_SCROLL_DELAY);
    }

    /**
     * Splits the screen height left after the action bar, the gallery and a fixed 50 px into seven
     * shares, then takes 44 px from each. For example, hv 2000, action bar 150 and gallery 600
     * give (2000-150-600-50)/7 = 171, and 171-44 = 127 px per button; the integer division already
     * truncates before Math.floor. The listener stays registered, so this recomputes on every
     * global layout pass.
     */
    public void fixHeightButtons() {
        ViewTreeObserver vto = llMain.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int hv = displaymetrics.heightPixels;

                // The nested posts read the gallery height first and then the action bar height,
                // each on a later message-loop turn, after those views have been laid out.
                vp2Portada.post(new Runnable() {
                    @Override
                    public void run() {
                        final int hTop = vp2Portada.getHeight();
                        actionView.post(new Runnable() {
                            @Override
                            public void run() {
                                int hActionBar = actionView.getHeight();
                                Log.e("hhs:", "hv:" + hv + ", ha:" + hActionBar + ", hTop: " + hTop + ", hBottom: " + 50);
                                int height_buttons = (int) Math.floor((hv - hActionBar - hTop - 50) / 7);
                                int height_buttons_adjust = height_buttons - (44);
                                setHeight(btnQuery, height_buttons_adjust);
                                setHeight(btnCrearPedido, height_buttons_adjust);
                                setHeight(btnPedidos, height_buttons_adjust);
                                setHeight(btnCompras, height_buttons_adjust);
                                setHeight(btnCtasPagar, height_buttons_adjust);
                                setHeight(btnColeccion, height_buttons_adjust);
                                setHeight(btnContacto, height_buttons_adjust);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sets the height in pixels on the button's existing layout params, so the button must already
     * be attached to a layout.
     */
    public void setHeight(Button button, int height) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.height = height;
        button.setLayoutParams(params);
        button.requestLayout();
    }

    public void loadBanners() {
        // With a null callback, the images are still downloaded and the badge still updates, but
        // ViewsBanners is never opened.
        loadBanners(null);
    }

    public void loadBanners(OnAsyncResponse<String> onAsyncResponse) {
        // Nothing happens without a logged-in user, and a failed request is ignored.
        if (Global.user != null) {
            soucer.getCurrentBanners(new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String jsnBanners) {
                    if (Str.isJsonValid(jsnBanners)) {
                        ArrayList<String> aCodigos = new ArrayList<>();
                        ArrayList<String> aCodigosNoViews = new ArrayList<>();
                        JsonParser parser = new JsonParser();
                        JsonArray array = parser.parse(jsnBanners).getAsJsonArray();
                        int length = array.size();
                        ArrayList<String> aImages = new ArrayList<>();

                        // Each element needs an "id" and a "banner" object holding "visto". For
                        // example, [{id:5, banner:{visto:false}}, {id:0, banner:{imagen:"a.jpg"}}]
                        // gives codes ["5"], unseen ["5"] and images ["a.jpg"]. Only elements with
                        // id 0 or below need "imagen".
                        for (int i = 0; i < length; i++) {
                            JsonObject objCodigo = array.get(i).getAsJsonObject();
                            int codigo = objCodigo.get("id").getAsInt();
                            JsonObject objBanner = objCodigo.get("banner").getAsJsonObject();
                            boolean visto = objBanner.get("visto").getAsBoolean();

                            //valid codes
                            if (codigo > 0) {
                                aCodigos.add(String.valueOf(codigo));
                                if (!visto) aCodigosNoViews.add(String.valueOf(codigo));
                            }
                            //with unregister codes
                            else {
                                String pathImage = objBanner.get("imagen").getAsString();
                                aImages.add(pathImage);
                            }
                        }

                        if (!aImages.isEmpty()) {
                            Log.e("aImages", aImages.toString());
                            //descargar las imágenes de los banners
                            new DownloadImgsBanners(MainActivity.this, onAsyncResponse, jsnBanners).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aImages);
                        }

                        /*
                         * Usar esto para ver los banners uno por uno
                         * */
                        if (!aCodigos.isEmpty()) {
                            // The badge shows how many positive codes exist. ivOffer's drawable
                            // must implement Animatable or the cast fails.
                            ivOffer.setVisibility(View.VISIBLE);
                            tvNotification.setVisibility(View.VISIBLE);
                            tvNotification.setText(String.valueOf(aCodigos.size()));
                            Animatable animatable = (Animatable) ivOffer.getDrawable();
                            animatable.start();

                            ivOffer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(MainActivity.this, MyBanners.class);
                                    // All positive codes are passed to MyBanners as one string
                                    // built by Str.join.
                                    intent.putExtra(MyBanners.CODIGOS_ID, Str.join(aCodigos));
                                    startActivity(intent);
                                }
                            });
                        }

                        // Unseen banners are opened in ViewsBanners only when a callback was
                        // supplied.
                        if (!aCodigosNoViews.isEmpty()) {
                            if (onAsyncResponse != null && !aCodigosNoViews.isEmpty()) {
                                showViewsBanners(jsnBanners);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        }
    }

    /**
     * Opens SliderBanner with the JSON only when Str.isJsonValid accepts it; otherwise nothing
     * happens.
     */
    private void showBanners(String jsnBanners) {
        if (Str.isJsonValid(jsnBanners)) {
            Intent intent = new Intent(MainActivity.this, SliderBanner.class);
            intent.putExtra(SliderBanner.JSON_BANNERS, jsnBanners);
            startActivity(intent);
        }
    }

    private void showViewsBanners(String jsnBanners) {
        Intent intent = new Intent(MainActivity.this, ViewsBanners.class);
        intent.putExtra(ViewsBanners.JSON_BANNERS, jsnBanners);
        startActivity(intent);
    }

    private void loadVariables() {
        soucer.getVariables(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnVariables) {
                JsonParser parser = new JsonParser();
                // Invalid JSON, or JSON that is not an object, is ignored. The string is trimmed
                // before both parses so that surrounding whitespace does not matter.
                if (!Str.isJsonValid(jsnVariables) || !parser.parse(jsnVariables.trim()).isJsonObject()) return;
                JsonObject obj = parser.parse(jsnVariables.trim()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    // Each value is read with getAsString, so the values are expected to be JSON
                    // primitives.
                    Global.variables.put(entry.getKey(), entry.getValue().getAsString());
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Fills Global.aCreditos with amounts keyed by period. Each key must be an integer string,
     * because Integer.parseInt throws on any other key.
     */
    private void loadCreditos() {
        soucer.getCreditos(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnCreditos) {
                if (Str.isJsonValid(jsnCreditos)) {
                    JsonParser parser = new JsonParser();
                    JsonObject objCreditos = parser.parse(jsnCreditos).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entryCredito : objCreditos.entrySet()) {
                        int idPeriodo = Integer.parseInt(entryCredito.getKey());
                        String monto = entryCredito.getValue().getAsString();
                        Global.aCreditos.put(idPeriodo, monto);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    private void loadPromociones() {
        // Only sets the flag; it is cleared again when a CODE_PROMOS result returns RESULT_OK.
        onPromo = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and so are unknown request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_PROMOS:
                    onPromo = false;
                    break;
            }
        }
    }

    private void loadingBanners() {
        // Skipped while onPromo is true. Otherwise the callback opens SliderBanner with the JSON
        // it receives.
        if (!onPromo) {
            loadBanners(new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String jsnBanners) {
                    Log.e("jsnBanners", jsnBanners);
                    showBanners(jsnBanners);
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        }
    }

    /**
     * When a valid notice holds "montoMinimo", it stores that amount in Global.variables under
     * "monto-minimo-aviso". It then offers the available credit, formatted by Str.format to 2
     * decimals, with its date range. "disponible", "desde" and "hasta" must be present once
     * "montoMinimo" is. Confirming opens Pedido with the extra modo set to "credito".
     */
    private void showCredito() {
        soucer.getCurrentAviso(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String jsnAviso) {
                JsonParser parser = new JsonParser();
                if (Str.isJsonValid(jsnAviso)) {
                    JsonObject objAviso = parser.parse(jsnAviso).getAsJsonObject();
                    if (objAviso.has("montoMinimo")) {
                        String montoMinimo = objAviso.get("montoMinimo").getAsString();
                        String disponible = Str.format(objAviso.get("disponible").getAsFloat(), 2);
                        String desde = objAviso.get("desde").getAsString();
                        String hasta = objAviso.get("hasta").getAsString();

                        Global.variables.put("monto-minimo-aviso", montoMinimo);

                        String mensaje = "Ud tiene un crédito disponible de S/ " + disponible + " \r\n" +
                                "Desde " + desde + " hasta " + hasta + " \t\n" +
                                "¿Desea usarlo?";
                        Aviso.confirm(MainActivity.this, "Crédito Aprobado", mensaje, new OnOKResponse() {
                            @Override
                            public void onOK() {
                                Intent intent = new Intent(MainActivity.this, Pedido.class);
                                intent.putExtra("modo", "credito");
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }
}
