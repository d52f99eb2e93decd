/*
 * Lists Sorteo records for a month chosen in a spinner, and obtains photos from the camera or
 * gallery for rows of that list. The months come from Global.colaborador.getMesesSorteo();
 * choosing one runs showRegistros, which fetches that month through Soucer, maps the reply into
 * Sorteo objects and binds them with a HisSorteosAdapter. The public getFoto records a row
 * position with its callback and opens a bottom sheet. Camera or gallery results pass through
 * ImagePicker to setFoto, which hands the bitmap to the callback of the position requested last.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import pe.com.talrolor.app.adapters.HisSorteosAdapter;
import pe.com.talrolor.app.adapters.MesesAdapter;
import pe.com.talrolor.app.entities.Mes;
import pe.com.talrolor.app.entities.Sorteo;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.ImagePicker;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class HistoricoSorteos extends BaseActivity {

    public static final String DIR = "sorteos";
    /**
     * Photo callbacks are keyed by row position. A later request for the same position replaces
     * the earlier one. They live as long as this activity, which the manifest keeps across a turn
     * of the screen.
     */
    private final HashMap<Integer, OnAsyncResponse<Bitmap>> callbacks = new HashMap<>();
    private CofesaLoader loader;
    private Spinner spiMeses;
    private ListView lvRegistros;
    private MesesAdapter mesesAdapter;
    private HisSorteosAdapter hisSorteosAdapter;
    /**
     * Position passed to the latest getFoto call; -1 until then, and since no callback is ever
     * stored under -1, setFoto does nothing before a request.
     */
    private int currPos = -1;
    private ActivityResultLauncher<Intent> cameraResultLauncher;
    private ActivityResultLauncher<Intent> galleryResultLauncher;
    private BottomSheetDialog bottomSheetDialog;
    private Soucer soucer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico_sorteos);
        setInsets(R.id.llHistoricoSorteos);
        setActionBar(HistoricoSorteos.this, getLayoutInflater(), getSupportActionBar());
        soucer = new Soucer(HistoricoSorteos.this);
        spiMeses = findViewById(R.id.spiMeses);
        lvRegistros = findViewById(R.id.lvRegistros);
        // A Spinner also reports its initial selection after layout, which is how the first month
        // loads without a tap.
        spiMeses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showRegistros(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The sheet is inflated once and reused; its camera and gallery icons each hide it and
        // start the matching picker.
        bottomSheetDialog = new BottomSheetDialog(HistoricoSorteos.this);
        bottomSheetDialog.setContentView(R.layout.choicer_photo);

        ImageView ivCamera = bottomSheetDialog.findViewById(R.id.ivCamera);
        ImageView ivGallery = bottomSheetDialog.findViewById(R.id.ivGallery);

        ivCamera.setOnClickListener(view -> {
            takePhoto();
        });
        ivGallery.setOnClickListener(view -> {
            openGallery();
        });
        // Both launchers are registered in onCreate because AndroidX requires registration before
        // the activity reaches the started state.
        cameraResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A null bitmap from ImagePicker leaves the waiting callback uncalled.
                Bitmap bitmap = ImagePicker.getImageFromResult(HistoricoSorteos.this, result.getResultCode(), result.getData());
                if (bitmap != null) {
                    setFoto(bitmap);
                }
            }
        });
        galleryResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Bitmap bitmap = ImagePicker.getImageFromResult(HistoricoSorteos.this, result.getResultCode(), result.getData());
                if (bitmap != null) {
                    setFoto(bitmap);
                }
            }
        });
        loader = new CofesaLoader(HistoricoSorteos.this);
        fillMeses();
    }

    private void fillMeses() {
        // The adapter gets the same list that showRegistros indexes, so spinner positions match
        // list indices.
        mesesAdapter = new MesesAdapter(HistoricoSorteos.this, Global.colaborador.getMesesSorteo());
        spiMeses.setAdapter(mesesAdapter);
    }

    private void showRegistros(int position) {
        Mes mes = Global.colaborador.getMesesSorteo().get(position);
        loader.show();
        // The loader stays up until the request returns, whether it succeeds or fails.
        soucer.getHisSorteosByMonth(mes.getAnio(), mes.getMes(), new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String string) {
                if (Str.isJsonValid(string)) {
                    ArrayList<Sorteo> sorteos = new ArrayList<>();
                    JsonArray jsonSorteos = JsonParser.parseString(string).getAsJsonArray();
                    for (int i = 0, size = jsonSorteos.size(); i < size; i++) {
                        JsonObject jsonSorteo = jsonSorteos.get(i).getAsJsonObject();
                        // The id is passed to Str.fillLeft with "0" and 7 to build the displayed
                        // code.
                        String cod = Str.fillLeft(jsonSorteo.get("id").getAsString(), "0", 7);
                        // Keeps the part before the first space and swaps dashes for slashes, so
                        // "YYYY-MM-DD hh:mm:ss" becomes "YYYY/MM/DD".
                        String date = jsonSorteo.get("fecRegistro").getAsString().split(" ")[0].replaceAll("-", "/");
                        String prize = jsonSorteo.get("premio").getAsString();
                        String name = jsonSorteo.get("cfNombre").getAsString();
                        String phone = jsonSorteo.get("telefono").getAsString();
                        String regStatus = jsonSorteo.get("estado").getAsJsonObject().get("label").getAsString();
                        // Every record must carry at least one entry in mensajes, because only the
                        // last entry's status label is read below.
                        JsonArray jsonMessages = jsonSorteo.get("mensajes").getAsJsonArray();
                        // Status of the most recent message
                        String sWStatus = jsonMessages.get(jsonMessages.size() - 1).getAsJsonObject().get("status").getAsJsonObject().get("label").getAsString();
                        Sorteo sorteo = new Sorteo();
                        sorteo.setCodigo(cod);
                        sorteo.setFecRegistro(date);
                        sorteo.setPremio(prize);
                        sorteo.setNombre(name);
                        sorteo.setTelefono(phone);
                        sorteo.setEstadoRegistro(regStatus);
                        sorteo.setEstadoMensaje(sWStatus);
                        sorteos.add(sorteo);
                    }
                    // A new adapter is built for each month, which replaces the rows of the
                    // previous month.
                    hisSorteosAdapter = new HisSorteosAdapter(HistoricoSorteos.this, sorteos);
                    lvRegistros.setAdapter(hisSorteosAdapter);
                }
                // The loader is dismissed even for invalid JSON, and on failure.
                loader.dismiss();
            }

            @Override
            public void onFailure(Exception e) {
                loader.dismiss();
            }
        });
    }

    /**
     * The sheet is hidden before the camera intent is launched, and openGallery does the same for
     * the gallery.
     */
    private void takePhoto() {
        bottomSheetDialog.hide();
        Intent intent = ImagePicker.getCameraIntent(HistoricoSorteos.this);
        cameraResultLauncher.launch(intent);
    }

    private void openGallery() {
        bottomSheetDialog.hide();
        Intent intent = ImagePicker.getGalleryIntent(HistoricoSorteos.this);
        galleryResultLauncher.launch(intent);
    }

    /**
     * Each call overwrites currPos, so only the row requested last can receive a bitmap; an
     * earlier callback for another row stays stored but is not reached while currPos points
     * elsewhere.
     */
    public void getFoto(int position, OnAsyncResponse<Bitmap> onAsyncResponse) {
        currPos = position;
        callbacks.put(currPos, onAsyncResponse);
        bottomSheetDialog.show();
    }

    /**
     * Delivers the bitmap to the callback stored under currPos, if there is one.
     */
    private void setFoto(Bitmap bitmap) {
        if (callbacks.containsKey(currPos)) {
            callbacks.get(currPos).onSuccess(bitmap);
        }
    }

}
