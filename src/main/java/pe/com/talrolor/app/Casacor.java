/*
 * Shows one event's items. onCreate reads the event id from the intent, shows a loader and starts
 * a background service for that id. Once the event data is fetched, fillList builds one row per
 * item. fillList can be triggered by a Messenger reply from the service, by a broadcast or
 * directly, and the loaded flag lets only one successful fetch add rows. Each row shows a cached
 * photo, a title and a designer, and opens a gallery, a placeholder screen or a video screen, with
 * access limited on client events to the matching user.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CasacorDesignersBroadcast;
import pe.com.talrolor.app.util.CasacorService;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnResponse;
import pe.com.talrolor.app.util.Services;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class Casacor extends BaseActivity {
    private TextView tvTitle;
    private LinearLayout llList;
    /**
     * Shown in onCreate and cancelled in both callbacks of the event request.
     */
    public CofesaLoader loader;
    /**
     * Set before the request starts, so a second trigger that arrives while the request is in
     * flight returns at once; it is reset to false only in onFailure.
     */
    public boolean loaded = false;
    private Soucer soucer;
    /**
     * Event id from the "id" extra, 0 when the extra is absent; it is used to start the service,
     * to fetch the event and to build video and gallery extras.
     */
    private int id = 0;
    /**
     * Set from the event's "cliente" field on a successful response and left unchanged when that
     * field is absent or null; the row click listeners read it later.
     */
    private boolean isClient = false;

    /**
     * Static, so the value is shared by all instances and outlives this activity; loadCasacor sets
     * it to true before onCreate reads it.
     */
    public static boolean loading = true;
    /**
     * A single-thread executor, so service restarts queued by loadCasacor run one after another
     * off the main thread.
     */
    ExecutorService executor;
    /**
     * Stays null unless the loading branch below registered it.
     */
    private CasacorDesignersBroadcast dBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casacor);
        setInsets(R.id.llCasacor);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());
        soucer = new Soucer(this);
        loader = new CofesaLoader(this);

        tvTitle = findViewById(R.id.tvTitle);
        llList = findViewById(R.id.llList);

        loader.show();

        executor = Executors.newSingleThreadExecutor();

        id = getIntent().getIntExtra("id", 0);

        // Called before the loading check below, which reads the flag this call sets.
        loadCasacor(id);

        Log.e("CC.loading", String.valueOf(loading));
        if (loading) {
            Log.e("CC.broadcast", "yes");
            dBroadcast = new CasacorDesignersBroadcast(new OnResponse() {
                @Override
                public void onSuccess() {
                    fillList();
                }

                @Override
                public void onFailure() {

                }
            });
            // Several paths can call fillList: this broadcast, the Messenger in loadCasacor, and
            // the else branch. The loaded flag lets only the first call build the list. The receiver
            // is unregistered in onDestroy.
            registerReceiver(dBroadcast, new IntentFilter("upload_casacor_desginers"), RECEIVER_NOT_EXPORTED);
        } else {
            Log.e("CC.broadcast", "no");
            fillList();
        }
    }

    /**
     * Builds the item rows once per activity instance. Calls after the first do nothing unless its
     * request failed, so rows are never added twice to llList.
     */
    private void fillList() {
        Log.e("fillList ", "yes");
        if (!loaded) {
            loaded = true;
            // Photos and video paths for every row resolve against this directory; a photo file
            // missing from it leaves the row's image at its layout default.
            File dir = CollectionViewPager2Adapter.getDir(this);
            soucer.getEvent(id, new OnAsyncResponse<>() {
                @Override
                public void onSuccess(String response) {
                    if (Str.isJsonValid(response)) {
                        Log.e("getEvents", response);
                        Gson gson = new Gson();
                        JsonObject jsonObject = JsonParser.parseString(response).getAsJsonObject();
                        // The title and items fields, and each item's id, photo, title and
                        // designers, are read without a has check, so the response must contain
                        // them.
                        String title = jsonObject.get("title").getAsString();
                        if (jsonObject.has("cliente") && !jsonObject.get("cliente").isJsonNull()) {
                            isClient = jsonObject.get("cliente").getAsBoolean();
                        }
                        tvTitle.setText(title);
                        JsonArray jsonArray = jsonObject.get("items").getAsJsonArray();
                        for (int i = 0, len = jsonArray.size(); i < len; i++) {
                            JsonObject object = jsonArray.get(i).getAsJsonObject();
                            int _id = object.get("id").getAsInt();
                            String photo = object.get("photo").getAsString();
                            String _title = object.get("title").getAsString();
                            // Only the nested idCliente is kept; it is compared with the current
                            // user's code further down.
                            String client = object.has("client") ? object.get("client").getAsJsonObject().get("idCliente").getAsString() : null;
                            JsonArray designers = object.get("designers").getAsJsonArray();
                            String name = "";
                            String specialty = "";
                            // Only the first designer is shown; with an empty array both texts
                            // stay empty and their views are hidden below.
                            if (!designers.isEmpty()) {
                                JsonObject designer = designers.get(0).getAsJsonObject();
                                name = designer.get("name").getAsString();
                                specialty = designer.get("specialty").getAsString();
                            }
                            // On a client event a slogan replaces the designer name. For example,
                            // with isClient true and a slogan present, the row shows the slogan
                            // even when a designer exists, while the specialty stays the
                            // designer's.
                            if (isClient && object.has("slogan")) {
                                 name = object.get("slogan").getAsString();
                            }
                            // The gallery is passed on as JSON text; an empty array serializes to
                            // "[]", which the row click sends to the Soon screen instead of the
                            // gallery.
                            String gallery = gson.toJson(object.get("gallery"));
                            String video = object.has("video") ? object.get("video").getAsString() : null;
                            String videoHash = object.has("videoHash") ? object.get("videoHash").getAsString() : null;
                            String video2 = object.has("video2") ? object.get("video2").getAsString() : null;
                            String video2Hash = object.has("video2Hash") ? object.get("video2Hash").getAsString() : null;
                            LayoutInflater inflater = LayoutInflater.from(Casacor.this);
                            // Inflated without a parent; the view is added to llList at the end of
                            // this loop iteration.
                            View view = inflater.inflate(R.layout.item_casacor_designers, null, false);

                            ImageView ivPhoto = view.findViewById(R.id.ivItemPhoto);
                            // This local shadows the header field of the same name, so the setText
                            // below changes the row title, not the event title.
                            TextView tvTitle = view.findViewById(R.id.tvItemTitle);
                            TextView tvDesigners = view.findViewById(R.id.tvItemDesigners);
                            TextView tvSpecialty = view.findViewById(R.id.tvItemSpecialty);
                            ImageView ivPlay = view.findViewById(R.id.ivItemPlay);

                            File fileImg = new File(dir, photo);
                            if (fileImg.exists()) {
                                ivPhoto.setImageBitmap(BitmapFactory.decodeFile(fileImg.getAbsolutePath()));
                            }

                            tvTitle.setText(_title);
                            if (name.isEmpty()) {
                                tvDesigners.setVisibility(View.GONE);
                            } else {
                                tvDesigners.setText(name);
                            }
                            if (specialty.isEmpty()) {
                                tvSpecialty.setVisibility(View.GONE);
                            } else {
                                tvSpecialty.setText(specialty);
                            }
                            // True when the item's client id equals the user's code, or when the
                            // user's code is the fixed value shown. For example, on a client event
                            // a user whose code differs from the item's idCliente gets false here,
                            // so the play button is hidden and a row click only shows an alert.
                            boolean eqClient = (client != null && client.equals(Global.user.getCodigo())) || Global.user.getCodigo().equals("0000001");
                            if (isClient && !eqClient) {
                                ivPlay.setVisibility(View.GONE);
                            } else {
                                // The play button is shown only when video is non-empty; a video2
                                // on its own does not show it.
                                if (Str.isVoid(video)) {
                                    ivPlay.setVisibility(View.GONE);
                                } else {
                                    ivPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String urlVideo = "";
                                            String pathVideo = "";
                                            String fileName = "";
                                            if (!Str.isVoid(video)) {
                                                urlVideo = CasacorService.getURL(id, _id, video);
                                                pathVideo = new File(dir, video).getAbsolutePath();
                                                fileName = videoHash;
                                            }
                                            // A missing second video leaves its URL, path and hash
                                            // as empty strings, so Videos always receives all six
                                            // extras.
                                            String urlVideo2 = "";
                                            String pathVideo2 = "";
                                            String fileName2 = "";
                                            if (!Str.isVoid(video2)) {
                                                urlVideo2 = CasacorService.getURL(id, _id, video2);
                                                pathVideo2 = new File(dir, video2).getAbsolutePath();
                                                fileName2 = video2Hash;
                                            }
                                            // For each video this passes the remote URL, the local
                                            // file path in dir and the hash.
                                            Intent intent = new Intent(Casacor.this, Videos.class);
                                            intent.putExtra("video_url", urlVideo);
                                            intent.putExtra("video_path", pathVideo);
                                            intent.putExtra("video_hash", fileName);
                                            intent.putExtra("video2_url", urlVideo2);
                                            intent.putExtra("video2_path", pathVideo2);
                                            intent.putExtra("video2_hash", fileName2);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same access rule as the play button: rows of other clients
                                    // stay visible but cannot be opened.
                                    if (isClient && !eqClient) {
                                        Aviso.alert(Casacor.this, "Alerta", "Solo puede ver la galler\u00eda de \"" + Global.user.getNombre() + "\"");
                                    } else {
                                        if (gallery.equals("[]")) {
                                            Intent intent = new Intent(Casacor.this, Soon.class);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(Casacor.this, Coleccion.class);
                                            intent.putExtra("evt_id", id);
                                            intent.putExtra("item_id", _id);
                                            intent.putExtra("json_gallery", gallery);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });
                            llList.addView(view);
                        }
                    }
                    // Runs even when the response is not valid JSON, so the loader is always
                    // closed on success. onFailure closes it too and lets a later call try again.
                    loader.cancel();
                }

                @Override
                public void onFailure(Exception e) {
                    loaded = false;
                    loader.cancel();
                }
            });
        }
    }

    private void loadCasacor(int id) {
        // The Handler is created on the thread that calls loadCasacor, here the main thread from
        // onCreate, so fillList triggered by a what==1 message runs on the main thread; other what
        // values are ignored but still reported as handled.
        final Messenger activityMessenger = new Messenger(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == 1) {
                    fillList();
                }
                return true;
            }
        }));
        // Set here, before the service starts, so the check in onCreate sees true.
        loading = true;
        // The Thread is only used as a Runnable: the executor runs its body and the thread itself
        // is never started.
        Thread thread = new Thread(() -> {
            Intent serviceIntent = new Intent(Casacor.this, CasacorService.class);
            serviceIntent.putExtra("id", id);
            serviceIntent.putExtra("upload_casacor_desginers", activityMessenger);
            // A running instance is stopped first, then the service is started with this intent,
            // which carries the current id and the Messenger the service can reply through.
            if (Services.isRunning(Casacor.this, CasacorService.class)) {
                stopService(serviceIntent);
            }
            startService(serviceIntent);
        });
        executor.submit(thread);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws for a receiver that was never registered, so the call is
        // skipped when onCreate took the else branch.
        if (dBroadcast != null) unregisterReceiver(dBroadcast);
    }
}
