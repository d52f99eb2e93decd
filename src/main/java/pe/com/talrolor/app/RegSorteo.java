/*
 * Registers a customer for a prize draw. The screen loads the open draws into a spinner, looks up
 * a DNI or RUC through ApiPeru to get the holder's name, takes a photo of the payment receipt and
 * sends everything through Soucer.saveSorteo. onCreate builds the helpers and then runs
 * setElements (which also starts the draw download), setEvents, setValues and setPermissions in
 * that order. save reads four pieces of shared state: the spinner position with sorteosIds, the
 * name in tvCFNombre, the phone and fotoBase64. Each is filled by an earlier step, and save
 * refuses the form until all are present.
 */
package pe.com.talrolor.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.adapters.WSPSpinnerAdapter;
import pe.com.talrolor.app.util.ApiPeru;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.Image;
import pe.com.talrolor.app.util.ImagePicker;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnOKResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;
import pe.com.talrolor.app.util.Views;
import pe.com.talrolor.app.util.WSManager;

public class RegSorteo extends BaseActivity {

    /**
     * Request code sent with the camera permission request in setPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private Spinner spiSorteos;
    private ScrollView svContent;
    private TextView tvEmpresa,tvColaborador,tvCFDoc, tvCFLblNombre, tvCFNombre;
    private EditText etCFDoc, etCFTel;
    private Button btValidar, btTakePhoto, btSave;
    private RadioButton rbCFNatural, rbCFEmpresa;
    private ImageView ivPhoto;
    private CofesaLoader loader;
    private Soucer soucer;
    private WSPSpinnerAdapter adSorteos;
    /**
     * Base64 of the compressed receipt photo. It stays null until a photo is taken, save refuses
     * to submit while it is null, and each new photo replaces it.
     */
    private String fotoBase64 = null;
    /**
     * Draw ids kept parallel to the spinner labels, so the spinner position is also the index
     * here. Position 0 holds -1 when a "[Seleccione]" placeholder was added.
     */
    private List<Integer> sorteosIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_sorteo);
        this.setInsets(R.id.llRegSorteo);
        this.setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar());

        soucer = new Soucer(this);
        loader = new CofesaLoader(this);
        sorteosIds = new ArrayList<>();

        this.setElements();
        this.setEvents();
        this.setValues();
        this.setPermissions();
    }

    private void setElements(){
        this.svContent = this.findViewById(R.id.svContent);
        this.spiSorteos = this.findViewById(R.id.spiSorteos);

        this.tvEmpresa = this.findViewById(R.id.tvEmpresa);
        this.tvColaborador = this.findViewById(R.id.tvColaborador);

        this.rbCFNatural = this.findViewById(R.id.rbCFNatural);
        this.rbCFEmpresa = this.findViewById(R.id.rbCFEmpresa);

        this.tvCFDoc = this.findViewById(R.id.tvCFDoc);
        this.etCFDoc = this.findViewById(R.id.etCFDoc);

        this.btValidar = this.findViewById(R.id.btValidar);

        this.tvCFLblNombre = this.findViewById(R.id.tvCFLblNombre);
        this.tvCFNombre = this.findViewById(R.id.tvCFNombre);

        this.etCFTel = this.findViewById(R.id.etCFTel);

        this.btTakePhoto = this.findViewById(R.id.btTakePhoto);
        this.ivPhoto = this.findViewById(R.id.ivPhoto);

        this.btSave = this.findViewById(R.id.btSave);

        this.fillSorteos();
    }

    /**
     * Downloads the draws and fills the spinner. A placeholder with id -1 is put first only when
     * more than one draw comes back. Example: rows with ids 5 and 7 give sorteosIds [-1,5,7] and
     * three labels, while a single row with id 5 gives [5] and is preselected. A reply that is not
     * valid JSON leaves the spinner without an adapter.
     */
    private void fillSorteos(){
        soucer.getPremios(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String res) {
                if(Str.isJsonValid(res)){
                    List<String> labels = new ArrayList<>();
                    JsonArray rows = JsonParser.parseString(res).getAsJsonArray();
                    int nRows = rows.size();
                    if(nRows > 1){
                        labels.add("[Seleccione]");
                        sorteosIds.add(-1);
                    }
                    for (int i = 0; i < nRows; i++) {
                        JsonObject row = rows.get(i).getAsJsonObject();
                        int id = row.get("id").getAsInt();
                        String titulo = row.get("titulo").getAsString();
                        sorteosIds.add(id);
                        labels.add(titulo);
                    }
                    adSorteos = new WSPSpinnerAdapter(RegSorteo.this, labels);
                    spiSorteos.setAdapter(adSorteos);
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    private void setEvents(){

        // Each listener fires both when its button is checked and when it is unchecked. setTipoCF
        // reads only rbCFNatural, so running it twice for one switch gives the same labels.
        this.rbCFNatural.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setTipoCF();
            }
        });

        this.rbCFEmpresa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setTipoCF();
            }
        });

        // Checks only the length of the document: 8 characters for a DNI and 11 for a RUC, with a
        // separate message for an empty field. When the length passes, the field and this button
        // are disabled while ApiPeru looks the document up.
        this.btValidar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String tipoDoc = getCFTipoDoc();
                String doc = etCFDoc.getText().toString().trim();

                String msg = "";

                if(tipoDoc.equals("dni")) {
                    if(doc.length() == 0) msg = "Debe ingresar un DNI válido";
                    else if(doc.length() != 8) msg = "El DNI debe tener 8 dígitos";
                }else{
                    if(doc.length() == 0) msg = "Debe ingresar un RUC válido";
                    else if(doc.length() != 11) msg = "El RUC debe tener 11 dígitos";
                }

                if(!msg.equals("")){
                    Aviso.alert(RegSorteo.this, "Alerta", msg);
                    etCFDoc.requestFocus();
                    return;
                }

                View[] controls = {etCFDoc,btValidar};
                Views.setEnabled(controls,false);

                ApiPeru.get(tipoDoc, doc, new OnAsyncResponse<String>() {
                    @Override
                    public void onSuccess(String nombre) {
                        // A null name means the lookup found nothing, so the controls are enabled
                        // again for a new try. When a name comes back, the controls stay disabled
                        // and the view scrolls down to the phone field, so the shown name stays
                        // tied to the document that produced it.
                        if(nombre == null){
                            String msg = "No se ha conseguido validar el " + tipoDoc.toUpperCase() + " ingresado";
                            Views.setEnabled(controls,true);
                            Aviso.alert(RegSorteo.this, "Error", msg);
                        }else{
                            tvCFNombre.setText(nombre);
                            go2Bottom();
                            etCFTel.requestFocus();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed lookup ends as one that found nothing
                        onSuccess(null);
                    }
                });



            }
        });

        this.btTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cameraResultLauncher is assigned in setValues during onCreate, so it is set
                // before any click can reach this handler.
                Intent cameraIntent = ImagePicker.getCameraIntent(RegSorteo.this);
                cameraResultLauncher.launch(cameraIntent);
            }
        });

        this.btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

    }

    /**
     * Expects Global.user and Global.colaborador to be set before this screen opens; their names
     * fill the two header labels.
     */
    private void setValues(){

        this.tvEmpresa.setText(Global.user.getNombre());
        this.tvColaborador.setText(Global.colaborador.getNombre());

        // The launcher is registered inside onCreate, as the Activity Result API requires
        // registration before the activity starts. When ImagePicker yields no bitmap, the earlier
        // photo and fotoBase64 stay unchanged.
        cameraResultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Bitmap image = ImagePicker.getImageFromResult(RegSorteo.this,result.getResultCode(), result.getData());
                if(image != null) {
                    saveFoto(image);
                    go2Bottom();
                }
            }
        });

    }

    /**
     * Animates the ScrollView's scrollY over one second toward the view's bottom edge. This brings
     * the lower fields and the photo into sight.
     */
    private void go2Bottom(){
        ObjectAnimator anim = ObjectAnimator.ofInt(this.svContent, "scrollY", this.svContent.getBottom());
        anim.setDuration(1000).start();
    }

    /**
     * Any state other than rbCFNatural being checked counts as a RUC, including neither button
     * being checked.
     */
    private String getCFTipoDoc(){
        String out;
        if(this.rbCFNatural.isChecked()){
            out = "dni";
        }else{
            out = "ruc";
        }
        return out;
    }

    private void setTipoCF() {
        if(this.rbCFNatural.isChecked()){
            this.tvCFDoc.setText("DNI:");
            this.tvCFLblNombre.setText("Nombre");
        }else{
            this.tvCFDoc.setText("RUC:");
            this.tvCFLblNombre.setText("Razón social");
        }
    }

    ActivityResultLauncher<Intent> cameraResultLauncher;

    /**
     * The full bitmap is shown on screen. Only a copy resized by Image.maxResize with 1024,
     * compressed to WEBP at quality 80 and Base64-encoded, is kept for upload.
     */
    private void saveFoto(Bitmap image){
        this.ivPhoto.setImageBitmap(image);
        Bitmap thumb = Image.maxResize(image, 1024);
        this.fotoBase64 = Str.bitmap2Base64(thumb, Bitmap.CompressFormat.WEBP, 80);
    }

    /**
     * Validates in a fixed order and stops at the first failure. A real draw must be chosen, the
     * name must come from a successful document check, the phone needs at least 9 characters and a
     * photo must exist. Example: with ids [-1,5,7], position 2 sends id 7 and position 0 shows the
     * alert.
     */
    private void save(){

        int idx = spiSorteos.getSelectedItemPosition();
        if(idx < 0 || sorteosIds.size() > 1 && idx == 0){
            Aviso.alert(this, "Alerta", "Debe seleccionar un sorteo");
            return;
        }

        int id = sorteosIds.get(idx);

        String tipoDoc = getCFTipoDoc();
        String doc = etCFDoc.getText().toString().trim();
        // Only a successful ApiPeru lookup writes tvCFNombre, so an empty name means the document
        // was never validated.
        String name = tvCFNombre.getText().toString();
        String tel = etCFTel.getText().toString().trim();
        Log.e("name","["+name+"]");
        if(name.isEmpty()){
            Aviso.alert(this, "Alerta", "Es necesario ingresar y validar el " + tipoDoc.toUpperCase());
            return;
        }
        if(tel.length() < 9){
            Aviso.alert(this, "Alerta", "Es necesario ingresar un número de teléfono válido");
            return;
        }

        if(fotoBase64 == null){
            Aviso.alert(this, "Alerta", "Es necesario tomar una foto del comprobante de pago");
            return;
        }

        // The button is disabled before the request so a second tap cannot send the same
        // registration again.
        Views.setEnabled(btSave, false);

        loader.show();

        soucer.saveSorteo(id,tipoDoc,doc,name,tel,fotoBase64,new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String res) {
                loader.dismiss();
                // The reply is read as a code. An empty string means the save failed, and "-1"
                // means the customer is already registered for this month's draw; both re-enable
                // the button for a retry. Any other reply counts as success.
                if(res.isEmpty()) {
                    Views.setEnabled(btSave, true);
                    Aviso.alert(RegSorteo.this, "Error de registro", "No se ha conseguido guardar el registro. Inténtelo más tarde.");
                }else if(res.equals("-1")){
                    Views.setEnabled(btSave, true);
                    Aviso.alert(RegSorteo.this, "Error de registro", "Ya se encuentra registrado para participar en el sorteo de este mes. Si hizo otra compra puede participar el próximo mes.");
                }else{
                    Aviso.alert(RegSorteo.this, "Registro completo", "Se ha guardado correctamente el registro.",new OnOKResponse() {
                        @Override
                        public void onOK() {
                            // The "new-reg-sorteo" message goes out through WSManager, and the
                            // screen closes, only after the user confirms the success dialog.
                            new WSManager().send("new-reg-sorteo","get");
                            finish();
                        }
                    });
                }

            }

            @Override
            public void onFailure(Exception e) {
                // A failed request dismisses the loader and re-enables the button, the same as an
                // empty reply.
                loader.dismiss();
                Views.setEnabled(btSave, true);
                Aviso.alert(RegSorteo.this, "Error de registro", "No se ha conseguido guardar el registro. Inténtelo más tarde.");
            }
        });

    }

    /**
     * The list holds at most the camera permission, and nothing is requested when that permission
     * is already granted.
     */
    private void setPermissions(){
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> permissions = new ArrayList<>();
        if (camera != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
        if (!permissions.isEmpty()) {
            String[] requested = new String[permissions.size()];
            for(int i = 0; i < permissions.size(); i++) requested[i] = permissions.get(i);
            ActivityCompat.requestPermissions(this, requested, MY_PERMISSIONS_REQUEST_CAMERA);

        }
    }

}
