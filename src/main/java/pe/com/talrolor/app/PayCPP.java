/*
 * Shows one document's type, number, dates, amount, balance and state, all passed in as intent
 * extras, and manages the payment vouchers attached to it on the server. onCreate reads the
 * extras, sets up a bottom sheet that offers camera or gallery, and registers two result launchers
 * that both pass any non-null bitmap to saveVoucher. saveVoucher uploads the image as Base64
 * through Soucer. When the server answers "true" it sends a "new-pay" message and reloads the rows
 * with fillTable. deleteItem asks for confirmation before the server delete. tipoDoc and nroDoc
 * are set once in onCreate and are the key for every server call.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DialogConfirm;
import pe.com.talrolor.app.util.ImagePicker;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnOKResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;
import pe.com.talrolor.app.util.WSManager;

public class PayCPP extends BaseActivity {
    /**
     * Intent extra keys. Callers starting this activity supply the first seven, and TIPO_DOC,
     * NRO_DOC and ITEM are reused when a row opens Voucher.
     */
    public final static String TIPO_DOC = "tipo_doc";
    public final static String NRO_DOC = "nro_doc";
    public final static String FEC_EMI = "fec_emi";
    public final static String FEC_VENC = "fec_venc";
    public final static String IMPORTE = "importe";
    public final static String SALDO = "saldo";
    public final static String ESTADO = "estado";
    public final static String ITEM = "item";
    //Elementos
    private TextView tvPCPPDoc;
    private TextView tvPCPPFecEmision;
    private TextView tvPCPPFecVenc;
    private TextView tvPCPPImporte;
    private TextView tvPCPPSaldo;
    private TextView tvPCPPEstado;
    private Button btnPCPPAddVoucher;
    private BottomSheetDialog bottomSheetDialog;
    //DataBase
    private Soucer soucer;
    //Datos
    private String tipoDoc;
    /**
     * Read from the intent in onCreate and captured by every upload, list and delete request.
     * getStringExtra leaves them null if the caller omitted the extras.
     */
    private String nroDoc;
    //Data Table of Vouchers
    LinearLayout llPCPPItems;
    //LoadScreen
    private CofesaLoader loader;


    //Result Photos
    ActivityResultLauncher<Intent> cameraResultLauncher;
    /**
     * Both launchers are registered inside onCreate because registerForActivityResult must be
     * called before the activity is started. takePhoto and openGallery only launch them later.
     */
    ActivityResultLauncher<Intent> galleryResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cpp);
        setInsets(R.id.llPayCPP);
        setActionBar(this, this.getLayoutInflater(), getSupportActionBar());
        soucer   = new Soucer(this);
        //Link Elements
        tvPCPPDoc       = findViewById(R.id.tvPCPPDoc);
        tvPCPPFecEmision= findViewById(R.id.tvPCPPFecEmision);
        tvPCPPFecVenc   = findViewById(R.id.tvPCPPFecVenc);
        tvPCPPImporte   = findViewById(R.id.tvPCPPImporte);
        tvPCPPSaldo     = findViewById(R.id.tvPCPPSaldo);
        tvPCPPEstado    = findViewById(R.id.tvPCPPEstado);
        btnPCPPAddVoucher=findViewById(R.id.btnPCPPAddVoucher);
        llPCPPItems     = findViewById(R.id.llPCPPItems);
        //Get Data from intent
        Intent i        = getIntent();
        tipoDoc = i.getStringExtra(TIPO_DOC);
        nroDoc  = i.getStringExtra(NRO_DOC);
        String fecEmi   = i.getStringExtra(FEC_EMI);
        String fecVenc  = i.getStringExtra(FEC_VENC);
        // A missing amount or balance extra falls back to 0.0 instead of failing.
        float  importe  = i.getFloatExtra(IMPORTE, 0.0f);
        float  saldo    = i.getFloatExtra(SALDO, 0.0f);
        String estado   = i.getStringExtra(ESTADO);
        //ShowData
        tvPCPPDoc.setText(Str.getDoc(tipoDoc, nroDoc));
        tvPCPPFecEmision.setText(fecEmi);
        tvPCPPFecVenc.setText(fecVenc);
        tvPCPPImporte.setText(Str.format(importe, 2));
        tvPCPPSaldo.setText(Str.format(saldo, 2));
        tvPCPPEstado.setText(estado);
        //Events
        btnPCPPAddVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               attachVoucher();
            }
        });
        //Create Dialog Modal
        bottomSheetDialog = new BottomSheetDialog(this);
        // The sheet is built once and reused. attachVoucher shows it, and each choice hides it
        // again before launching its intent.
        bottomSheetDialog.setContentView(R.layout.choicer_photo);
        ImageView ivCamera = bottomSheetDialog.findViewById(R.id.ivCamera);
        ImageView ivGallery = bottomSheetDialog.findViewById(R.id.ivGallery);
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });
        ivGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
        // Camera and gallery results go through the same ImagePicker.getImageFromResult call. A
        // null bitmap is ignored, so nothing is uploaded and the loader is never shown.
        cameraResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Bitmap image = ImagePicker.getImageFromResult(PayCPP.this, result.getResultCode(), result.getData());
                if(image!=null){
                    saveVoucher(image);
                }
            }
        });
        galleryResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Bitmap image = ImagePicker.getImageFromResult(PayCPP.this, result.getResultCode(), result.getData());
                if(image!=null){
                    saveVoucher(image);
                }
            }
        });
        // The loader is created before fillTable runs, but fillTable never shows it, so list loads
        // happen without the loading screen. Only saveVoucher uses it.
        loader = new CofesaLoader(this);
        fillTable();

    }

    private void attachVoucher(){
        bottomSheetDialog.show();
    }

    private void takePhoto(){
        // hide, unlike dismiss, keeps the dialog instance, so the next attachVoucher can show the
        // same sheet again.
        bottomSheetDialog.hide();
        Intent i = ImagePicker.getCameraIntent(this);
        cameraResultLauncher.launch(i);
    }

    private void openGallery(){
        bottomSheetDialog.hide();
        Intent i = ImagePicker.getGalleryIntent(this);
        galleryResultLauncher.launch(i);
    }

    /**
     * Shows the loader, encodes the bitmap as WEBP Base64 text and uploads it for this document.
     * Each of the three outcome branches below cancels the loader.
     */
    private void saveVoucher(Bitmap image){
        loader.show();
        String imageStr = Str.bitmap2Base64(image, Bitmap.CompressFormat.WEBP);
        soucer.uploadServerVoucherCPP(tipoDoc, nroDoc, imageStr, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
               // Only the exact reply "true" counts as success. Any other body, such as "false",
               // shows the same warning as a network failure.
               if(result.equals("true")){
                   //Send Notification
                   HashMap<String, String> data = new HashMap<>();
                   data.put("tipoDoc", tipoDoc);
                   data.put("nroDoc", nroDoc);
                   // The "new-pay" message carries tipoDoc and nroDoc and is sent before the list
                   // is refetched. The new voucher appears only once fillTable's request returns.
                   new WSManager().send("new-pay", "get", data);
                   Aviso.show(PayCPP.this, "Se ha cargado el voucher correctamente");
                   fillTable();
                   loader.cancel();
               }else{
                   Aviso.show(PayCPP.this, "No se ha conseguido cargar el voucher. Revise su conexión a Internet y vuelva a intentarlo.");
                   loader.cancel();
               }
            }
            @Override
            public void onFailure(Exception e) {
                Aviso.show(PayCPP.this, "No se ha conseguido cargar el voucher. Revise su conexión a Internet y vuelva a intentarlo.");
                loader.cancel();
            }
        });

    }

    /**
     * Fetches this document's vouchers and rebuilds llPCPPItems from scratch. removeAllViews runs
     * only on success, so a failed fetch leaves the rows already shown in place.
     */
    private void fillTable(){
        soucer.getServerCPPVouchers(tipoDoc, nroDoc, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                llPCPPItems.removeAllViews();
                // The body must be a JSON array of objects, each with item, fecha and an estado
                // object holding index and display. Gson's get returns null for a missing key, and
                // the following getAs call then throws.
                JsonArray jVouchers = JsonParser.parseString(result).getAsJsonArray();
                int len = jVouchers.size();
                for(int i=0;i<len;i++){
                    JsonObject jObject = jVouchers.get(i).getAsJsonObject();
                    // item and itemView are fresh locals in each iteration, so the listeners
                    // created below capture this row's own values. Tapping the third row therefore
                    // opens or deletes the third voucher.
                    int item    = jObject.get("item").getAsInt();
                    String fecha= jObject.get("fecha").getAsString();
                    JsonObject jObjEstado = jObject.get("estado").getAsJsonObject();
                    int estadoInt = jObjEstado.get("index").getAsInt();
                    String estadoStr = jObjEstado.get("display").getAsString();
                    View itemView = getLayoutInflater().inflate(R.layout.item_pay_cpp, null);
                    ImageView ivVoucher = itemView.findViewById(R.id.ivIPCVoucher);
                    TextView tvDate     = itemView.findViewById(R.id.tvIPCDate);
                    TextView tvStatus   = itemView.findViewById(R.id.tvIPCStatus);
                    Button   btnDelete  = itemView.findViewById(R.id.btnIPCDelete);
                    tvDate.setText(fecha);
                    tvStatus.setText(estadoStr);
                    ivVoucher.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens Voucher for this row, passing the document keys plus its item
                            // number.
                            Intent i = new Intent(PayCPP.this, Voucher.class);
                            i.putExtra(TIPO_DOC, tipoDoc);
                            i.putExtra(NRO_DOC, nroDoc);
                            i.putExtra(ITEM, item);
                            startActivity(i);
                        }
                    });
                    // Only estado index 0 allows deletion. For any other index the button is made
                    // INVISIBLE, which hides it but still keeps its space in the row.
                    if(estadoInt==0) {
                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // deleteItem shows the confirmation, and the callback here runs
                                // only after the server replies.
                                deleteItem(item, new OnAsyncResponse<String>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        if(result.equals("true")){
                                            // On a "true" reply only this row's view is removed,
                                            // with no refetch. Any other reply or a failure leaves
                                            // the row on screen.
                                            llPCPPItems.removeView(itemView);
                                        }
                                    }
                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                });
                            }
                        });
                    }else{
                        btnDelete.setVisibility(View.INVISIBLE);
                    }
                    llPCPPItems.addView(itemView);
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * The server delete is reachable only through onOK, so callback fires only if the user
     * confirms. tipoDoc and nroDoc come from the fields, and only item varies per row.
     */
    private void deleteItem(int item, OnAsyncResponse<String> callback){
        DialogConfirm dialogConfirm = new DialogConfirm(this, "Confirmación", "¿Confirma que desea eliminar este voucher?", new OnOKResponse() {
            @Override
            public void onOK() {
                soucer.deleteServerCPPVoucher(tipoDoc, nroDoc, item, callback);
            }
        });
        dialogConfirm.show();
    }

}
