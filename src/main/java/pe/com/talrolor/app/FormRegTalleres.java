/*
 * Fills in the company, collaborator name and ID from Global, fetches workshops through Soucer,
 * and lets the user pick a session of the first workshop and register for it. loadWorkshops parses
 * the JSON reply into the workshops list, then showSessions builds one card per session of
 * workshops.get(0) in llSessions. Tapping a card stores its id in sessSelId and enables
 * btRegistrar. saveRegister sends the workshop id with sessSelId and shows a message for the known
 * reply codes, closing the screen once that message is accepted. When the server reports an
 * already selected session, the select and register buttons are hidden.
 */
package pe.com.talrolor.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.elements.DiagonalTextView;
import pe.com.talrolor.app.entities.Workshop;
import pe.com.talrolor.app.entities.WorkshopPresenter;
import pe.com.talrolor.app.entities.WorkshopSession;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DialogVideo;
import pe.com.talrolor.app.util.DownloadImages;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnOKResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;
import pe.com.talrolor.app.util.WSManager;

public class FormRegTalleres extends BaseActivity {

    /**
     * Folder name handed to DownloadImages.getURL for both presenter photos and presenter videos.
     */
    private static final String DIR = "presenters";
    /**
     * Every card created by showSessions is appended here so a tap can reset all of them to the
     * plain border before highlighting the tapped one.
     */
    private final List<View> viewSessions = new ArrayList<>();
    /**
     * Filled by loadWorkshops; only the element at index 0 is ever shown or registered.
     */
    private final List<Workshop> workshops = new ArrayList<>();
    private CofesaLoader loader;
    private Soucer soucer;
    ScrollView svMain;
    private TextView tvTaller;
    private TextView tvExpTitle;
    private LinearLayout llSessions;
    private LinearLayout llDetails;
    private LinearLayout llBottom;
    private Button btRegistrar;
    /**
     * Id of the last tapped session card, sent by saveRegister; it stays 0 until a card is tapped.
     */
    private int sessSelId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_form_reg_talleres);
        setInsets(R.id.llRegTalleres);
        setActionBar(FormRegTalleres.this, getLayoutInflater(), getSupportActionBar());
        loader = new CofesaLoader(FormRegTalleres.this);
        soucer = new Soucer(FormRegTalleres.this);
        svMain = findViewById(R.id.svMain);
        tvTaller = findViewById(R.id.tvTaller);
        tvExpTitle = findViewById(R.id.tvExpTitle);
        llSessions = findViewById(R.id.llSessions);
        llDetails = findViewById(R.id.llDetails);
        llBottom = findViewById(R.id.llBottom);
        btRegistrar = findViewById(R.id.btRegistrar);
        // The listener is set before loading, but saveRegister reads workshops.get(0), so it
        // relies on a tap coming only after a workshop has loaded.
        btRegistrar.setOnClickListener(view -> {
            saveRegister();
        });
        // setData writes into the views found above and reads Global.user and Global.colaborador,
        // which must already be set when this screen opens.
        setData();
        loadWorkshops();
    }

    private void setData() {
        TextView tvEmpresa = findViewById(R.id.tvEmpresa);
        TextView tvColaborador = findViewById(R.id.tvColaborador);
        TextView tvDNI = findViewById(R.id.tvDNI);
        // The first line shows the Global user's name, and the next two show the collaborator's
        // name and DNI.
        tvEmpresa.setText(Global.user.getNombre());
        tvColaborador.setText(Global.colaborador.getNombre());
        tvDNI.setText(Global.colaborador.getDni());
    }

    /**
     * Each workshop object must carry id, title, description, details, selectedSession and
     * sessions, and each session its presenter, local, date, start, end, capacity, price and
     * status. A missing key makes Gson's get return null and the following getAs call throw.
     * onFailure is empty, so a failed request leaves the screen without cards.
     */
    private void loadWorkshops() {
        soucer.getWorkshops(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String string) {
                // A reply that is not valid JSON is ignored and nothing is drawn.
                if (Str.isJsonValid(string)) {
                    JsonArray jsonArray = JsonParser.parseString(string).getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject jsonWorkShop = jsonArray.get(i).getAsJsonObject();
                        // 0 means no session chosen yet; for example, with selectedSession 7 and
                        // sessions 5, 7 and 9, only session 7 reaches the list.
                        int selectedSession = jsonWorkShop.get("selectedSession").getAsInt();
                        JsonArray jsonSessions = jsonWorkShop.get("sessions").getAsJsonArray();
                        String workTitle = jsonWorkShop.get("title").getAsString();
                        Workshop workshop = new Workshop();
                        workshop.setId(jsonWorkShop.get("id").getAsInt());
                        workshop.setTitle(workTitle);
                        workshop.setDescription(jsonWorkShop.get("description").getAsString());
                        workshop.setDetails(jsonWorkShop.get("details").getAsString());
                        List<WorkshopSession> sessions = new ArrayList<>();
                        for (int j = 0; j < jsonSessions.size(); j++) {
                            JsonObject jsonSession = jsonSessions.get(j).getAsJsonObject();
                            int ssId = jsonSession.get("id").getAsInt();
                            // Once a session is chosen, only that session is kept
                            if (selectedSession == 0 || selectedSession == ssId) {
                                JsonObject jsonPresenter = jsonSession.get("presenter").getAsJsonObject();
                                WorkshopSession session = new WorkshopSession();
                                session.setId(ssId);
                                WorkshopPresenter presenter = new WorkshopPresenter();
                                presenter.setId(jsonPresenter.get("id").getAsInt());
                                presenter.setName(jsonPresenter.get("name").getAsString());
                                presenter.setSpecialty(jsonPresenter.get("specialty").getAsString());
                                presenter.setProfile(jsonPresenter.get("profile").getAsString());
                                presenter.setHasPhoto(jsonPresenter.get("hasPhoto").getAsBoolean());
                                // The video key is optional; when it is absent or JSON null the
                                // presenter keeps no video and showSessions hides its play icon.
                                if (jsonPresenter.has("video")) {
                                    JsonElement jeVideo = jsonPresenter.get("video");
                                    if (!jeVideo.isJsonNull()) {
                                        presenter.setVideo(jeVideo.getAsString());
                                        session.setPresenter(presenter);
                                    }
                                }
                                session.setPresenter(presenter);
                                session.setLocal(jsonSession.get("local").getAsString());
                                // Both date and status arrive as nested objects: the date string
                                // sits under date.date, and the status is looked up from
                                // status.index through WorkshopSession.Status.get.
                                session.setDate(jsonSession.get("date").getAsJsonObject().get("date").getAsString());
                                session.setStart(jsonSession.get("start").getAsString());
                                session.setEnd(jsonSession.get("end").getAsString());
                                session.setCapacity(jsonSession.get("capacity").getAsInt());
                                session.setPrice(jsonSession.get("price").getAsFloat());
                                session.setStatus(WorkshopSession.Status.get(jsonSession.get("status").getAsJsonObject().get("index").getAsInt()));
                                sessions.add(session);
                            }
                        }
                        workshop.setSessions(sessions);
                        // Stored so showSessions can switch between choosing mode (0) and the
                        // read-only view of an existing choice (greater than 0).
                        workshop.setSelectedSession(selectedSession);
                        workshops.add(workshop);
                    }
                    // An empty array leaves the screen empty, as showSessions needs
                    // workshops.get(0).
                    if (!workshops.isEmpty()) {
                        showSessions();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void showSessions() {
        LayoutInflater layoutInflater = LayoutInflater.from(FormRegTalleres.this);
        // Clears cards from an earlier call so they are not drawn twice.
        llSessions.removeAllViews();
        Workshop workshop = workshops.get(0);
        tvTaller.setText(workshop.getTitle());
        // The header text tells whether a presenter is already chosen or still to be chosen.
        String title = workshop.getSelectedSession() > 0 ? "Expositor seleccionado:" : "Seleccione a un Expositor:";
        tvExpTitle.setText(title);
        for (WorkshopSession session : workshop.getSessions()) {
            // Inactive sessions get no card at all, while NO_DISPONIBLE ones are still drawn but
            // disabled further down.
            if (session.getStatus() == WorkshopSession.Status.INACTIVE) {
                continue;
            }
            View itemView = layoutInflater.inflate(R.layout.workshow_item, llSessions, false);
            viewSessions.add(itemView);
            ImageView ivPhoto = itemView.findViewById(R.id.ivPhoto);
            TextView tvExpName = itemView.findViewById(R.id.expName);
            TextView tvExpSpecialty = itemView.findViewById(R.id.expSpecialty);
            TextView tvExpProfile = itemView.findViewById(R.id.expProfile);
            ImageView ivPlay = itemView.findViewById(R.id.ivPlay);
            TextView tvLocal = itemView.findViewById(R.id.tvLocal);
            TextView tvDate = itemView.findViewById(R.id.tvDate);
            TextView tvHorario = itemView.findViewById(R.id.tvHorario);
            TextView tvPrice = itemView.findViewById(R.id.tvPrice);
            Button btSelect = itemView.findViewById(R.id.btSelect);
            DiagonalTextView dtNotAvailable = itemView.findViewById(R.id.dtNotAvailable);
            WorkshopPresenter presenter = session.getPresenter();
            // With a photo, the image location comes from the presenter id, the webp extension and
            // DIR; otherwise the bundled user_blue drawable is used. Both are cropped to a circle.
            if (presenter.isHasPhoto()) {
                String destFile = DownloadImages.getURL(FormRegTalleres.this, String.valueOf(presenter.getId()), "webp", DIR);
                Glide.with(FormRegTalleres.this)
                        .load(destFile)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .into(ivPhoto);
            } else {
                Glide.with(FormRegTalleres.this)
                        .load(R.drawable.user_blue)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop()
                        .into(ivPhoto);
            }
            // Splits the name at its first space onto two lines, for example "A B C" becomes "A"
            // over "B C"; a name without spaces stays on one line.
            int iSep = presenter.getName().indexOf(" ");
            String name = iSep >= 0
                    ? presenter.getName().substring(0, iSep) + "\n" + presenter.getName().substring(iSep + 1)
                    : presenter.getName();
            tvExpName.setText(name);
            tvExpSpecialty.setText(presenter.getSpecialty());
            tvExpProfile.setText(presenter.getProfile());
            tvLocal.setText(session.getLocal());
            tvDate.setText(Str.getShortDate(session.getDate()));
            // Shows the range as "De <start> a <end>" and the price as "S/ " followed by
            // Str.mFormat with 2 as its second argument.
            tvHorario.setText("De " + session.getStart() + " a " + session.getEnd());
            tvPrice.setText("S/ " + Str.mFormat(session.getPrice(), 2));
            // Tapping a card selects its session: every card gets the plain border, this one the
            // highlight, and the register button becomes enabled and fully opaque.
            itemView.setOnClickListener(view -> {
                sessSelId = session.getId();
                Drawable borderRectVoid = ContextCompat.getDrawable(FormRegTalleres.this, R.drawable.border_rect_void);
                Drawable borderRectSelect = ContextCompat.getDrawable(FormRegTalleres.this, R.drawable.border_rect_select);
                for (View view1 : viewSessions) {
                    view1.setBackground(borderRectVoid);
                }
                itemView.setBackground(borderRectSelect);
                btRegistrar.setEnabled(true);
                btRegistrar.setAlpha(1f);
                // Scroll to the bottom so the register button comes into view
                svMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting defers the scroll until layout has run, so the last child's
                        // bottom edge is measured before the scroll target is computed.
                        View lastChild = svMain.getChildAt(svMain.getChildCount() - 1);
                        int bottom = lastChild.getBottom() + svMain.getPaddingBottom();
                        svMain.smoothScrollTo(0, bottom);
                    }
                });
            });
            Log.e("getSelectedSession", "" + workshop.getSelectedSession());
            // With a session already chosen, each card loses its select button; otherwise the
            // button forwards to the card's own click so both paths run the same selection code.
            if (workshop.getSelectedSession() > 0) {
                btSelect.setVisibility(View.GONE);
            } else {
                btSelect.setOnClickListener(view -> {
                    itemView.performClick();
                });
            }
            String video = presenter.getVideo();
            // The play icon appears only when the presenter has a video; tapping it builds the
            // video location from the video value with no extension and opens it in a DialogVideo.
            if (!Str.isVoid(video)) {
                ivPlay.setOnClickListener(view -> {
                    String downUrl = DownloadImages.getURL(FormRegTalleres.this, video, null, DIR);
                    DialogVideo dialog = new DialogVideo(FormRegTalleres.this, downUrl);
                    dialog.show();
                });
            } else {
                ivPlay.setVisibility(View.GONE);
            }
            // An unavailable session has both its button and its card disabled, so neither tap
            // path selects it. The dimming and the not-available banner appear only while no
            // session is chosen yet.
            if (session.getStatus() == WorkshopSession.Status.NO_DISPONIBLE) {
                btSelect.setEnabled(false);
                LinearLayout llSessionBox = itemView.findViewById(R.id.llSessionBox);
                if (workshop.getSelectedSession() == 0) {
                    btSelect.setAlpha(0.5f);
                    llSessionBox.setAlpha(0.5f);
                    dtNotAvailable.setVisibility(View.VISIBLE);
                }
                itemView.setEnabled(false);
            }
            llSessions.addView(itemView);
        }
        // Each line of details becomes its own item_detail row, so "x\ny" yields two rows; with
        // empty details the section keeps the visibility set in the layout.
        if (!Str.isVoid(workshop.getDetails())) {
            llDetails.setVisibility(View.VISIBLE);
            String[] details = workshop.getDetails().split("\n");
            for (String detail : details) {
                View detItem = layoutInflater.inflate(R.layout.item_detail, llDetails, false);
                TextView tvDetail = detItem.findViewById(R.id.tvDetail);
                tvDetail.setText(detail);
                llDetails.addView(detItem);
            }
        }
        // The bottom bar is revealed only after the cards are built, and the register button is
        // hidden there when a choice already exists.
        llBottom.setVisibility(View.VISIBLE);
        if (workshop.getSelectedSession() > 0) {
            btRegistrar.setVisibility(View.GONE);
        }
    }

    /**
     * Registers sessSelId under the first workshop and shows the loader until the reply arrives.
     */
    private void saveRegister() {
        int idWorkshop = workshops.get(0).getId();
        loader.show();
        soucer.saveWorkshop(idWorkshop, sessSelId, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String string) {
                Log.e("saveRegister.onSuccess:", string);
                loader.dismiss();
                String msg = null;
                // Reply "0" means the registration failed, "1" that it succeeded, and "2" that the
                // user was already registered. Any other reply leaves msg null, so no dialog
                // appears and the screen stays open.
                switch (string) {
                    case "0":
                        msg = "No se ha conseguido realizar el Registro al Taller";
                        break;
                    case "1":
                        // Only on a successful registration is the "new-workshop" message sent
                        // through WSManager.
                        new WSManager().send("new-workshop", "get");
                        msg = "Se ha registrado correctamente al Taller";
                        break;
                    case "2":
                        msg = "Se ha detecado que ya se ha registrado a este Taller";
                        break;
                }
                if (msg != null) {
                    // Accepting the alert closes this screen, whichever of the three messages was
                    // shown.
                    Aviso.alert(FormRegTalleres.this, "Aviso", msg, new OnOKResponse() {
                        @Override
                        public void onOK() {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the loader is closed with no message, and the user can tap register
                // again.
                loader.dismiss();
            }
        });
    }
}
