/*
 * Runs an Android order screen where a customer builds an order of up to seven articles. The
 * customer chooses cash or credit payment with a sub-mode, an invoice or receipt document, and
 * delivery or pickup with a date, then attaches a payment voucher and sends the order. Items live
 * in the ordered map pedidoItems, and every add, quantity change or delete rebuilds the list
 * adapter and posts the whole order through Soucer, whose numeric reply becomes pedidoID and
 * enables sending. Header changes on an order that is already saved and editable go through update
 * instead. An order opened by id is shown read-only from tmpPedItems until continuar copies those
 * items back into pedidoItems, and a successful send moves them back out and locks the screen. The
 * two action buttons dispatch on their current label text, so each state change is made by
 * relabeling them.
 */
package pe.com.talrolor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.adapters.PedAdapter;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.Cuenta;
import pe.com.talrolor.app.entities.PedidoItem;
import pe.com.talrolor.app.util.ArtInfo;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DatePickerFragment;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.ImagePicker;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.OnConfirmResponse;
import pe.com.talrolor.app.util.OnDialogResponse;
import pe.com.talrolor.app.util.OnOKResponse;
import pe.com.talrolor.app.util.OnPickDate;
import pe.com.talrolor.app.util.OnResponse;
import pe.com.talrolor.app.util.SignToast;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;
import pe.com.talrolor.app.util.WSManager;

/**
 * The radio buttons are the source that save, update and estHead read. The pedido* fields hold a
 * snapshot of that header, which setHead uses to redraw it after the screen is rebuilt, for
 * example when addItem runs.
 */
public class Pedido extends BaseActivity {

    /**
     * Intent extra sent to Catalog. It is true only when the order already has a server id and is
     * not a direct-import order.
     */
    public static final String NO_IMP_DIR = "NO_IMP_DIR";
    /**
     * Intent extra that marks the catalog and direct-import searches as launched from this screen.
     */
    public static final String FROM_PEDIDO = "from_pedido";

    /**
     * Extra key for an order id. Reading it in onCreate opens that order through setPedido, and
     * the voucher preview passes pedidoID to Voucher under the same key.
     */
    public static final String IDP = "PEDIDO_ID";
    /**
     * Only the presence of this extra matters. It makes onCreate clear the id, items and header
     * fields before drawing an empty order.
     */
    public static final String PEDIDO_NUEVO = "PEDIDO_NUEVO";

    /**
     * Request code that onActivityResult routes to addItem. It is separate from the permission
     * request codes even where the values match, because Android keeps permission and
     * activity-result codes apart.
     */
    public static final int REQUEST_CODE = 1;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * Request code that onActivityResult routes to saveVoucher when an image comes back through
     * the legacy result path.
     */
    private static final int PICK_IMAGE_ID = 234;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 11;

    /**
     * Every server round trip in this screen (save, update, dates, stock, credit, voucher) goes
     * through this instance.
     */
    private Soucer soucer;
    private CofesaLoader loader;

    private TextView tvFecha, tvLblFechaAtencion, tvFechaAtencion, tvPedido, tvCliente, tvDireccion, tvColaborador,
            tvVendedorAsignado, tvCredDisponible, tvTotal, tvFechaEntrega, tvFechaRecojo;
    private SwitchCompat swtImpDir;
    private LinearLayout llContado, llCredito, llCuentas, llFecEntrega, llFecRecojo;
    private RadioButton rbContado, rbCredito, rbEfectivo, rbDeposito, rbTransferencia,
            rbASF, rbLetras, rbCheques, rbFactura, rbBoleta, rbDelivery, rbTienda;
    private RadioGroup rgContado, rgCredito;
    private ListView lvItems;
    private Button btnSetDate, btnSetDateRecojo, btnActivate, btnContinue;
    private RelativeLayout rlVoucher;
    private Button btnVoucherPreview, btnVoucherDelete;
    private BottomSheetDialog bottomSheetDialog;

    private ActivityResultLauncher<Intent> cameraResultLauncher;
    private ActivityResultLauncher<Intent> galleryResultLauncher;
    private ActivityResultLauncher<Intent> searchResultLauncher;

    private List<String> modosCredito;

    private PedAdapter adapter;

    /**
     * btnActivate and btnContinue switch on their displayed text. Any text set on those buttons
     * must equal one of these constants exactly, or a tap does nothing.
     */
    private final String NUEVO = "NUEVO",
            ADJUNTAR_VOUCHER = "ADJUNTAR VOUCHER",
            ENVIAR_PEDIDO = "ENVIAR PEDIDO",
            RENOVAR = "RENOVAR",
            VOLVER = "VOLVER",
            CONTINUAR = "CONTINUAR",
            AGREGAR_ITEM = "AGREGAR ITEM";

    /**
     * False while an order is shown read-only (setPedido) and after it has been sent (activate).
     * It gates update, changeCantidad and delItem, and only continuar sets it back to true.
     */
    private boolean editable = true;
    /**
     * Set just before each PedAdapter is built: true in fillingList, false for the read-only lists
     * in setPedido and activate.
     */
    public boolean deleteable = true;

    /**
     * Zero means no saved order yet. The save reply replaces it with the server id, and
     * canSending, update, the item click and delItem all test it for being greater than zero.
     */
    private int pedidoID = 0;
    private String pedidoFecha = null;
    /**
     * 1 means cash (contado) and 2 means credit, the same codes that getFormaPago returns and
     * setHead accepts.
     */
    private int pedidoFP = 1;
    private String pedidoTipoDoc = "FAC";
    private boolean pedidoDelivery = true;
    private String pedidoFechaEntrega = null, pedidoFechaRecojo = null;
    /**
     * pedidoTotal is the cache that setTotal refreshes and getTotal returns. credito is the
     * available credit parsed by hasCredito; it stays 0 until that reply arrives, and checkCredito
     * treats 0 as "no credit".
     */
    private float pedidoTotal = 0.0f, credito = 0;
    /**
     * The map keeps insertion order, so ListView row i is the i-th value and its key is the i-th
     * key. Item clicks, delItem and getList rely on this. Keys come from getMaxKey, or from 0
     * upward when items are copied back from tmpPedItems.
     */
    private final LinkedHashMap<Integer, PedidoItem> pedidoItems = new LinkedHashMap<>();
    /**
     * Items of an order shown read-only, either loaded by setPedido or moved here by activate.
     * continuar and renovar copy them back into pedidoItems.
     */
    private ArrayList<PedidoItem> tmpPedItems = new ArrayList<>();

    /**
     * Computed once after the first layout pass, and applied again by setFormaPago when the cash
     * panel is shown.
     */
    private int listHeight = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);

        setInsets(R.id.llPedido);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        loader = new CofesaLoader(this);

        llContado = findViewById(R.id.llContado);
        llCredito = findViewById(R.id.llCredito);
        llCuentas = findViewById(R.id.llCuentas);

        // dimensionar la lista -------------
        LinearLayout llMain = findViewById(R.id.llPedido);
        // The listener removes itself on its first call, so the list is sized only once. By then
        // lvItems and tvTotal have been assigned further down in onCreate, because layout runs
        // after onCreate returns.
        llMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] listLocation = new int[2];
                lvItems.getLocationOnScreen(listLocation);
                int[] totalLocation = new int[2];
                tvTotal.getLocationOnScreen(totalLocation);
                // Example: a list top at screen y=420 and a total label at y=1510 give a height of
                // 1510 - 420 - 10 = 1080 pixels.
                int topY = listLocation[1];
                int scrollThumbY = totalLocation[1];
                // Establecer la altura de lvItems para que termine justo encima del thumbY
                listHeight = scrollThumbY - topY - 10;
                // Aplicar la nueva altura
                setListHeight(listHeight);
            }
        });
        rlVoucher = findViewById(R.id.rlVoucher);
        btnVoucherPreview = findViewById(R.id.btnVoucherPreview);
        btnVoucherDelete = findViewById(R.id.btnVoucherDelete);
        // Opens the Voucher screen for the current order id.
        btnVoucherPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("IDP: ", IDP + ", " + pedidoID);
                Intent voucher = new Intent(Pedido.this, Voucher.class);
                voucher.putExtra(IDP, pedidoID);
                startActivity(voucher);
            }
        });
        btnVoucherDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion needs a confirmation. deleteVoucher() then reports the result and
                // relabels btnActivate to ADJUNTAR VOUCHER on success.
                Aviso.confirm(Pedido.this, "Confirme acción", "¿Confirma que desea eliminar este voucher?", new OnOKResponse() {
                    @Override
                    public void onOK() {
                        deleteVoucher();
                    }
                });
            }
        });

        soucer = new Soucer(this);

        tvPedido = findViewById(R.id.tvPedido);
        swtImpDir = findViewById(R.id.swtImpDir);
        tvFecha = findViewById(R.id.tvFecha);
        tvLblFechaAtencion = findViewById(R.id.tvLblFechaAtencion);
        tvFechaAtencion = findViewById(R.id.tvFechaAtencion);
        tvCliente = findViewById(R.id.tvCliente);
        tvDireccion = findViewById(R.id.tvDireccion);
        tvColaborador = findViewById(R.id.tvColaborador);
        TextView tvVendedor = findViewById(R.id.tvVendedor);
        tvVendedorAsignado = findViewById(R.id.tvVendedorAsignado);
        tvCredDisponible = findViewById(R.id.tvCredDisponible);
        rbContado = findViewById(R.id.rbContado);
        rbCredito = findViewById(R.id.rbCredito);
        rbFactura = findViewById(R.id.rbFactura);
        rbBoleta = findViewById(R.id.rbBoleta);
        rbDelivery = findViewById(R.id.rbDelivery);
        rbTienda = findViewById(R.id.rbTienda);

        rgContado = findViewById(R.id.rgContado);
        rbEfectivo = findViewById(R.id.rbEfectivo);
        rbDeposito = findViewById(R.id.rbDeposito);
        rbTransferencia = findViewById(R.id.rbTransferencia);

        // The direct-import switch stays usable only for users whose isCvImpDir() is true. save,
        // setPedido and activate disable it again once the order exists.
        if (!Global.user.isCvImpDir()) {
            swtImpDir.setEnabled(false);
        }

        // The same pair of calls is attached to all six sub-mode buttons. It refreshes the
        // activate label, because deposit and transfer need a voucher, and pushes the header. A
        // radio group fires this for both the button being unchecked and the one being checked, so
        // one change runs the pair twice.
        rbEfectivo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBtnAttachVoucher();
                update();
            }
        });
        rbDeposito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBtnAttachVoucher();
                update();
            }
        });
        rbTransferencia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBtnAttachVoucher();
                update();
            }
        });

        rgCredito = findViewById(R.id.rgCredito);
        rbASF = findViewById(R.id.rbASF);
        rbLetras = findViewById(R.id.rbLetras);
        rbCheques = findViewById(R.id.rbCheques);

        rbASF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBtnAttachVoucher();
                update();
            }
        });
        rbLetras.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBtnAttachVoucher();
                update();
            }
        });
        rbCheques.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setBtnAttachVoucher();
                update();
            }
        });

        // 0 matches none of the codes 1 to 3, so no credit sub-mode is checked at this point.
        loadCreditos(0);

        lvItems = findViewById(R.id.lvPedItems);

        tvTotal = findViewById(R.id.tvTotal);
        btnActivate = findViewById(R.id.btnActivate);
        btnContinue = findViewById(R.id.btnContinue);

        llFecEntrega = findViewById(R.id.llFecEntrega);
        tvFechaEntrega = findViewById(R.id.tvFechaEntrega);
        btnSetDate = findViewById(R.id.btnSetDate);
        // Fills the default delivery date from the cutoff rules in setCurrFecEnt and sends it for
        // the current pedidoID.
        setCurrFecEnt();

        // The picked date is shown as day/month/year and kept in pedidoFechaEntrega. It is sent to
        // the server in year-month-day order, with day and month formatted by Str.f2n.
        btnSetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(new OnPickDate() {
                    @Override
                    public void onPick(int year, int month, int day) {
                        String sday = Str.f2n(day),
                                smonth = Str.f2n(month),
                                fecha = sday + "/" + smonth + "/" + year;

                        tvFechaEntrega.setText(fecha);

                        pedidoFechaEntrega = fecha;

                        String fechaIso = year + "-" + smonth + "-" + sday;

                        setFechaEntrega(fechaIso);
                    }
                });

            }
        });


        // Pickup-date widgets, shown instead of the delivery ones when rbTienda is chosen (see
        // setVisFecentrega).
        llFecRecojo = findViewById(R.id.llFecRecojo);
        tvFechaRecojo = findViewById(R.id.tvFechaRecojo);
        btnSetDateRecojo = findViewById(R.id.btnSetDateRecojo);

        // Same flow as the delivery picker, but it stores pedidoFechaRecojo and sends the date
        // through setFechaRecojo.
        btnSetDateRecojo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(new OnPickDate() {
                    @Override
                    public void onPick(int year, int month, int day) {
                        String sday = Str.f2n(day),
                                smonth = Str.f2n(month),
                                fecha = sday + "/" + smonth + "/" + year;
                        tvFechaRecojo.setText(fecha);

                        pedidoFechaRecojo = fecha;

                        String fechaIso = year + "-" + smonth + "-" + sday;

                        setFechaRecojo(fechaIso);
                    }
                });
            }
        });


        // Builds "name Telf: phone" from Global.vendedor and leaves out any part that is null or
        // empty. When there is no vendor the label is empty, and a phone without a name gives a
        // label that starts with " Telf:".
        String vendedorStr = "";
        if (Global.vendedor != null) {
            if (Global.vendedor.getNombre() != null && !Global.vendedor.getNombre().isEmpty()) {
                vendedorStr = Global.vendedor.getNombre();
            }
            if (Global.vendedor.getTelefono() != null && !Global.vendedor.getTelefono().isEmpty()) {
                vendedorStr += " Telf: " + Global.vendedor.getTelefono();
            }
        }
        tvVendedor.setText(vendedorStr);

        // For a saved order, checkCredito checks the available credit and the current total. If it
        // falls back to cash it resets pedidoFP to 1, and the cash button is then checked again.
        // For an unsaved order, setFormaPago fetches credit data from the server first.
        rbCredito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pedidoID > 0) {
                    pedidoFP = 2;
                    checkCredito();
                    if (pedidoFP==1) {
                        rbContado.setChecked(true);
                    }
                } else {
                    pedidoFP = 2;
                    setFormaPago();
                }
            }
        });

        // Chooses one of three entry modes by checking extras in order: IDP opens an existing
        // order, ARTICULO_ID starts an order from one article, and anything else shows an empty
        // order.
        Intent intent = getIntent();

        if (intent.hasExtra(IDP)) {
            int idp = intent.getIntExtra(IDP, 0);
            setPedido(idp, true);
        } else if (intent.hasExtra("ARTICULO_ID")) {
            addItem(intent);
        } else {
            // A fresh order: clears the id, items and header snapshot, then draws the defaults
            // (today, cash, FAC, delivery). hasCredito() here is not silent, so a user without
            // credit sees a notice.
            if (intent.hasExtra(PEDIDO_NUEVO)) {
                pedidoID = 0;
                pedidoItems.clear();
                initVars();
                setTop(0);
                setHead(Str.getDate(), 1, "FAC", true, "", "");
                fillingList(new ArrayList<PedidoItem>());
                hasCredito();
            } else {
                // Same empty header without the reset. The "modo" extra set to "credito" clicks
                // the credit button, which runs the credit checks in its click listener.
                setTop(0);
                setHead(Str.getDate(), 1, "FAC", true, "", "");
                fillingList(new ArrayList<PedidoItem>());
                if (intent.hasExtra("modo")) {
                    if ("credito".equals(intent.getStringExtra("modo"))) {
                        rbCredito.performClick();
                    }
                }
            }
        }
        // Runs for every entry mode and fills tvCredDisponible and modosCredito. enabHead and
        // setCredito read that list, so they depend on this reply having arrived.
        hasCredito(true);

        // Tapping a row edits its quantity, but only for a saved and editable order. The row
        // position is turned into the map key through the insertion order of pedidoItems.
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (pedidoID > 0 && editable) {
                    ArrayList<Integer> itemIDS = new ArrayList<>(pedidoItems.keySet());
                    if (position < itemIDS.size()) {
                        int key = itemIDS.get(position);
                        PedidoItem item = new ArrayList<>(pedidoItems.values()).get(position);
                        changeCantidad(key, item);
                    }
                }
            }
        });

        // The long press is always consumed, and delItem applies its own saved-and-editable check.
        lvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            delItem(position);
            return true;
            }
        });

        // Switching to cash shows the cash panel, defaults the sub-mode to deposit if none is set,
        // and pushes the header.
        rbContado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedidoFP = 1;
                setFormaPago();
                update();
            }
        });

        // The document type field changes immediately, but only a saved and editable order sends
        // it to the server, through update.
        rbFactura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedidoTipoDoc = "FAC";
                update();
            }
        });
        rbBoleta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedidoTipoDoc = "BOL";
                update();
            }
        });

        // Shows the delivery-date row, resets both dates through setVisFecentrega, then pushes the
        // header.
        rbDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedidoDelivery = true;

                setVisFecentrega();

                update();
            }
        });
        rbTienda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedidoDelivery = false;

                setVisFecentrega();

                update();

            }
        });

        // The label decides the action: send the order, attach a voucher, close, or renew a sent
        // order.
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (btnActivate.getText().toString()) {
                    case ENVIAR_PEDIDO:
                        activate();
                        break;
                    case ADJUNTAR_VOUCHER:
                        attachVoucher();
                        break;
                    case VOLVER:
                        finish();
                        break;
                    case RENOVAR:
                        renovar();
                        break;
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (btnContinue.getText().toString()) {
                    // Starts a new instance of this screen with no extras, which gives the default
                    // empty-order path, and closes this one.
                    case NUEVO:
                        Intent it = new Intent(Pedido.this, Pedido.class);
                        startActivity(it);
                        finish();
                        break;
                    case CONTINUAR:
                        continuar();
                        break;
                    case AGREGAR_ITEM:
                        // Snapshots the header into the pedido* fields first, so addItem can
                        // redraw it from those fields when the search returns.
                        estHead();

                        // Direct-import orders search in CVAdvanced with sel_imp_dir "1". Other
                        // orders use Catalog, which is told to exclude direct-import articles once
                        // the order is saved.
                        if (isImpDir()) {
                            Intent intent = new Intent(Pedido.this, CVAdvanced.class);
                            intent.putExtra(FROM_PEDIDO, true);
                            intent.putExtra("title", "Importación Aérea Directa");
                            intent.putExtra("sel_imp_dir", "1");
                            searchResultLauncher.launch(intent);
                        } else {
                            Intent intent = new Intent(Pedido.this, Catalog.class);
                            intent.putExtra(FROM_PEDIDO, true);
                            intent.putExtra(NO_IMP_DIR, pedidoID > 0 && !isImpDir());
                            searchResultLauncher.launch(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Bottom sheet offering camera or gallery as the voucher source. attachVoucher opens it,
        // and the two icons hide it before launching.
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.choicer_photo);

        ImageView ivCamera = bottomSheetDialog.findViewById(R.id.ivCamera);
        ImageView ivGallery = bottomSheetDialog.findViewById(R.id.ivGallery);

        if (ivCamera != null) {
            ivCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takePhoto();
                }
            });
        }
        if (ivGallery != null) {
            ivGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGallery();
                }
            });
        }

        // registerForActivityResult has to run before the activity reaches STARTED, so all three
        // launchers are registered here in onCreate and never later.
        cameraResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // ImagePicker turns the result into a Bitmap. A null result, such as a
                        // cancelled capture, uploads nothing.
                        Bitmap bitmap = ImagePicker.getImageFromResult(Pedido.this, result.getResultCode(), result.getData());
                        if (bitmap != null) {
                            saveVoucher(bitmap);
                        }
                    }
                }
        );

        galleryResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Bitmap bitmap = ImagePicker.getImageFromResult(Pedido.this, result.getResultCode(), result.getData());
                        if (bitmap != null) {
                            saveVoucher(bitmap);
                        }
                    }
                }
        );

        // Only a RESULT_OK reply that carries data reaches addItem. A cancelled search leaves the
        // order unchanged.
        searchResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                addItem(data);
                            }
                        }
                    }
                }
        );

        // No voucher is visible yet, so the label depends only on whether deposit or transfer is
        // checked.
        setBtnAttachVoucher();

        // pedidoID is still 0 unless setPedido has set it, so sending starts disabled for new
        // orders.
        canSending();

        fillCuentas();

        setPermissions();

        WSManager webSocManager = new WSManager();

        // Listens for the server's "close-pedido" event. When it names this order, the user is
        // told the order was quoted, and the screen closes after OK.
        webSocManager.onMessage("close-pedido", "set", new OnAsyncResponse<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> result) {
                String pedID = result.get("pedId");

                // The id arrives as a string, so pedidoID is turned into a string for the
                // comparison. A reply without "pedId" is ignored.
                if (pedID != null && pedID.equals(String.valueOf(pedidoID))) {
                    // The socket callback posts the alert to the main thread, because dialogs must
                    // be shown there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Aviso.alert(Pedido.this, "Atención", "Se ha cotizado su pedido", new OnOKResponse() {
                                @Override
                                public void onOK() {
                                    finish();
                                }
                            });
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
     * Keeps one voucher file per order. An existing file is deleted before the new image is
     * written, then the same bitmap is uploaded as base64 WEBP. The loader stays visible until the
     * server answers.
     */
    private void saveVoucher(Bitmap bitmap) {
        if (bitmap != null) {
            loader.show();
            File voucherFile = Voucher.getFile(this, pedidoID, "webp");

            if (voucherFile.exists()) {
                voucherFile.delete();
            }

            Log.e("voucherPath", voucherFile.getAbsolutePath());

            Filer.saveImage(this, bitmap, voucherFile);

            String imgBase64 = Str.bitmap2Base64(bitmap, Bitmap.CompressFormat.WEBP);

            soucer.uploadServerVoucherPedido(pedidoID, imgBase64, new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String result) {
                    // Only the exact reply "true" counts as success. Any other text takes the same
                    // path as a network failure.
                    if (result.equals("true")) {
                        WSManager ws = new WSManager();
                        // Tells other clients over the socket that orders changed, then shows the
                        // voucher panel, which makes hasVoucher() true and sets the button to
                        // ENVIAR PEDIDO.
                        ws.send("new-pedido", "get");

                        rlVoucher.setVisibility(View.VISIBLE);
                        btnActivate.setText(ENVIAR_PEDIDO);
                        Aviso.show(Pedido.this, "Se ha cargado el voucher correctamente");
                        loader.cancel();
                    } else {
                        Aviso.show(Pedido.this, "No se ha conseguido cargar el voucher. Revise su conexión a Internet y vuelva a intentarlo.");
                        loader.cancel();
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    Aviso.show(Pedido.this, "No se ha conseguido cargar el voucher. Revise su conexión a Internet y vuelva a intentarlo.");
                    loader.cancel();
                }
            });
        }
    }

    /**
     * Sending is possible only once the order has a server id. The 0.5 alpha marks the button as
     * disabled.
     */
    private void canSending() {
        if (pedidoID == 0) {
            btnActivate.setEnabled(false);
            btnActivate.setAlpha(.5f);
        } else {
            btnActivate.setEnabled(true);
            btnActivate.setAlpha(1f);
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one request with code 12.
     * Nothing is asked when both are granted.
     */
    private void setPermissions() {
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> permissionRequested = new ArrayList<>();

        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissionRequested.add(Manifest.permission.CAMERA);
        }
        if (storage != PackageManager.PERMISSION_GRANTED) {
            permissionRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionRequested.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionRequested.toArray(new String[permissionRequested.size()]), 12);
        }
    }

    /**
     * Reads an article from the search result or the launch intent and checks stock and the
     * direct-import rules. It then opens the quantity dialog, and setCantidad adds the item once
     * the quantity passes its checks.
     */
    private void addItem(Intent intent) {
        if (intent.hasExtra("ARTICULO_ID")) {

            float stock = intent.getFloatExtra("ARTICULO_STOCK", 0),
                    stockHandup = intent.getFloatExtra("ARTICULO_HANDUP_STOCK", 0);
            String cat = intent.getStringExtra("ARTICULO_CAT");
            int tipo = intent.getIntExtra("ARTICULO_TIPO", 0);
            boolean impDir = intent.getBooleanExtra("IMPORTACION_DIRECTA", false),
                    handupAuto = intent.getBooleanExtra("ARTICULO_HANDUP_AUTO", false);

            // The minimum stock an article needs before it can be ordered depends on its type, on
            // direct import, and on the handup stock and auto flag.
            int minStock = ArtInfo.getMinStockByTipo(tipo, impDir, stockHandup, handupAuto);

            Log.e("tipo impDir handupStock", tipo + ", " + impDir + ", " + stockHandup);
            Log.e("stock min", stock + ", " + minStock);

            ArrayList<PedidoItem> prev = getList();
            boolean currImpDir = isImpDir();

            // An order cannot mix direct-import and regular articles. The first item decides, and
            // for a direct-import first item the switch is turned on here.
            if (!prev.isEmpty()) {
                if (currImpDir != impDir) {
                    Aviso.alert(this, "Aviso", (currImpDir ?
                            "Solo se puede agregar artículos de Importación Directa" :
                            "No se puede agregar artículos de Importación Directa"));
                    return;
                }
            } else {
                if (impDir) {
                    swtImpDir.setChecked(true);
                }
            }
            // Keeps an existing order date, and falls back to today for a new order.
            if (pedidoFecha == null) {
                pedidoFecha = Str.getDate();
            }

            // Redraws the header and list from the snapshot fields, so an order started directly
            // from an article (the ARTICULO_ID path in onCreate) also gets a full header.
            setTop(pedidoID);
            setHead(pedidoFecha, pedidoFP, pedidoTipoDoc, pedidoDelivery, pedidoFechaEntrega, pedidoFechaRecojo);
            fillingList(getList());

            // Example: stock 12.5 against a minimum of 10 passes. Articles in the services-offered
            // category skip the stock test entirely.
            if (stock >= minStock || Articulo.SERVICIOS_OFRECIDOS.equals(cat)) {
                // With seven items already in pedidoItems the eighth is refused, so an order holds
                // at most seven.
                if (pedidoItems.size() < 7) {
                    float precio = intent.getFloatExtra("ARTICULO_PRECIO", 0);

                    String ida = intent.getStringExtra("ARTICULO_ID"),
                            codigo = intent.getStringExtra("ARTICULO_CODIGO");

                    // A previous quantity of 0 leaves the dialog field empty. This call adds a new
                    // item and does not update an existing one.
                    setCantidad(0, stock, ida, codigo, precio);
                } else {
                    Aviso.alert(this, "Aviso", "Solamente se pueden ingresar 7 items");
                }
            } else {
                Aviso.alert(this, "Aviso", "Este código no cuenta con stock");
            }
        }
    }

    /**
     * Legacy result path: requests started with REQUEST_CODE add an item, and PICK_IMAGE_ID images
     * are uploaded as a voucher. Non-OK results are ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                addItem(data);
            } else if (requestCode == PICK_IMAGE_ID) {
                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                if (bitmap != null) {
                    saveVoucher(bitmap);
                }
            }
        }
    }

    /**
     * Restores the header snapshot defaults. pedidoID and both item collections are left as they
     * are, which activate relies on.
     */
    private void initVars() {
        pedidoFecha = null;
        pedidoFP = 1;
        pedidoTipoDoc = "FAC";
        pedidoDelivery = true;
        pedidoFechaEntrega = pedidoFechaRecojo = null;
    }

    /**
     * Server codes 1, 2 and 3 select cash, deposit and transfer. Any other value leaves the
     * current check unchanged.
     */
    private void loadContados(int modo) {
        Log.e("cdoID", "" + modo);
        if (modo == 1) {
            rbEfectivo.setChecked(true);
        } else if (modo == 2) {
            rbDeposito.setChecked(true);
        } else if (modo == 3) {
            rbTransferencia.setChecked(true);
        }
    }

    /**
     * Server codes 1, 2 and 3 select ASF, bills and cheques. Any other value, such as the 0 passed
     * in onCreate, checks nothing.
     */
    private void loadCreditos(int modo) {
        if (modo == 1) {
            rbASF.setChecked(true);
        } else if (modo == 2) {
            rbLetras.setChecked(true);
        } else if (modo == 3) {
            rbCheques.setChecked(true);
        }
    }

    /**
     * Shows exactly one of the two date rows. The hidden date is cleared on the server with an
     * empty string, and the visible one is reset to its default: the next-delivery rule for
     * delivery, or today for pickup.
     */
    private void setVisFecentrega() {
        int visEnt = rbDelivery.isChecked() ? View.VISIBLE : View.GONE;
        int visRec = rbDelivery.isChecked() ? View.GONE : View.VISIBLE;

        llFecEntrega.setVisibility(visEnt);
        llFecRecojo.setVisibility(visRec);
        tvFechaEntrega.setText("");
        tvFechaRecojo.setText("");

        Log.e("rbDelivery.isChecked", String.valueOf(rbDelivery.isChecked()));

        if (!rbDelivery.isChecked()) {
            setFechaEntrega("");
            setCurrFecRecojo();
        } else {
            setCurrFecEnt();
            setFechaRecojo("");
        }
    }

    private boolean isImpDir() {
        return swtImpDir.isChecked();
    }

    /**
     * DatePickerDialog reports months from 0, so the month is passed on from 1 to 12 and callers
     * can format it directly.
     */
    private void showDatePicker(OnPickDate onPick) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                onPick.onPick(year, (month+1), day);
            }
        };
        // Crear una nueva instancia de DatePickerFragment y mostrarla
        DatePickerFragment.newInstance(listener).show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Before the cutoff hour (12 unless "hora-cambio-entrega" sets another) delivery is today.
     * After it, the date moves ahead by the weekday rule below. The result is shown and sent to
     * the server.
     */
    private void setCurrFecEnt() {
        Calendar c = Calendar.getInstance();

        int hour_edited = 12;
        if (Global.variables.containsKey("hora-cambio-entrega")) {
            hour_edited = Integer.parseInt(Global.variables.get("hora-cambio-entrega"));
        }

        if (c.get(Calendar.HOUR_OF_DAY)>=hour_edited) {

            int add_days = 2, on_weekday = 6;

            // "delivery-days" holds two comma-separated integers: the days to add for late
            // weekdays, and the first weekday that counts as late. An empty value keeps the
            // defaults of 2 and 6.
            if (Global.variables.containsKey("delivery-days")) {

                String deliveryDays = Global.variables.get("delivery-days");

                if (!Str.isVoid(deliveryDays)) {
                    String[] sp = deliveryDays.split(",");

                    add_days = Integer.parseInt(sp[0]);
                    on_weekday = Integer.parseInt(sp[1]);

                }
            }

            // Calendar numbers Sunday as 1 and Saturday as 7. Remapping Sunday to 8 makes it count
            // as the latest day of the week.
            int day_of_week = c.get(Calendar.DAY_OF_WEEK);

            if (day_of_week == Calendar.SUNDAY) {
                day_of_week = 8;
            }

            int to_add;

            // With the defaults, Friday (6) adds 7-6+2=3, Saturday (7) adds 2 and Sunday (8) adds
            // 1, all landing on Monday. Monday to Thursday add 1, giving the next day.
            if (day_of_week >= on_weekday) {
                to_add = (7 - day_of_week + add_days);
            } else {
                to_add = 1;
            }
            c.add(Calendar.DAY_OF_MONTH, to_add);
        }

        int year = c.get(Calendar.YEAR),
            month = c.get(Calendar.MONTH) + 1,
            day = c.get(Calendar.DAY_OF_MONTH);

        String fecha = Str.f2n(day) + "/" + Str.f2n(month) + "/" + year;
        tvFechaEntrega.setText(fecha);
        setFechaEntrega(year + "-" + Str.f2n(month) + "-" + Str.f2n(day));
    }

    /**
     * Pickup defaults to today, with no cutoff rule.
     */
    private void setCurrFecRecojo() {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR),
                month = c.get(Calendar.MONTH) + 1,
                day = c.get(Calendar.DAY_OF_MONTH);

        String fecha = Str.f2n(day) + "/" + Str.f2n(month) + "/" + year;
        tvFechaRecojo.setText(fecha);
        setFechaRecojo(year + "-" + Str.f2n(month) + "-" + Str.f2n(day));
    }

    /**
     * Stores the delivery date on the server for the current pedidoID. The reply is only logged,
     * and failures are ignored without a message.
     */
    private void setFechaEntrega(String fecha) {
        soucer.setServerFechaEntrega(pedidoID, fecha, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                Log.v("resulting", result.trim());
            }

            @Override
            public void onFailure(Exception e) {}
        });
    }

    private void setFechaRecojo(String fecha) {
        soucer.setServerFechaRecojo(pedidoID, fecha, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                Log.v("resulting", result.trim());
            }

            @Override
            public void onFailure(Exception e) {}
        });
    }

    /**
     * Validates a new item's quantity in order: number format, stock, credit limit, minimum per
     * item, then maximum available. Each failed check shows an alert whose OK reopens this same
     * dialog, so the user loops until the value is valid or they cancel. A valid quantity is added
     * under a new key and saved.
     */
    public void setCantidad(float prevCant, float stock, String ida, String codigo, float precio) {
        showCantDialog(prevCant, new OnDialogResponse() {
            @Override
            public void onResponse(String output) {
                try {
                    float cant = Float.parseFloat(output);

                    if (cant <= stock) {

                        float importe = precio * cant;

                        boolean go = true,
                                impDir = isImpDir();
                        // Both limits depend on direct import, and a value of -1 turns the
                        // matching check off.
                        float minStock = ArtInfo.getMinAceptado(impDir),
                                totAvai = ArtInfo.getMinDisponible(impDir);

                        // Only credit orders are capped. Example: a total of 900, credito of 1000
                        // and 5 units at 25 give 900 + 125 = 1025, which is over the limit and is
                        // refused.
                        if (rbCredito.isChecked() && (getTotal() + importe) > credito) {
                            Aviso.alert(Pedido.this, "Alerta", "El Total resulta mayor que su Crédito disponible", new OnOKResponse() {
                                @Override
                                public void onOK() {
                                    setCantidad(prevCant, stock, ida, codigo, precio);
                                }
                            });

                            go = false;
                        }
                        if (go && minStock > -1 && cant < minStock) {
                            Aviso.alert(Pedido.this, "Alerta", "La cantidad mínima por item es de " + Str.format(minStock, 2) + "m", new OnOKResponse() {
                                @Override
                                public void onOK() {
                                    setCantidad(prevCant, stock, ida, codigo, precio);
                                }
                            });
                            go = false;
                        }
                        // Example: stock 50 with totAvai 10 gives a maximum of 40. A quantity of
                        // 45 is refused, 40 passes, and taking all 50 passes because an exact
                        // full-stock request is exempt.
                        if (go && totAvai > -1) {
                            float maxCant = stock - totAvai;

                            if (cant != stock && maxCant < cant) {
                                Aviso.alert(Pedido.this, "Alerta", "La cantidad máxima disponible de este artículo es de " + Str.format(maxCant, 2) + "m", new OnOKResponse() {
                                    @Override
                                    public void onOK() {
                                        setCantidad(prevCant, stock, ida, codigo, precio);
                                    }
                                });
                                go = false;
                            }
                        }
                        if (go) {
                            Articulo articulo = new Articulo();
                                articulo.setId(ida);
                                articulo.setCodigo(codigo);
                            PedidoItem pedItem = new PedidoItem();
                                pedItem.setArticulo(articulo);
                                pedItem.setPrecio(precio);
                                pedItem.setCantidad(cant);
                                pedItem.setImporte(importe);

                            // getMaxKey places the item after every existing key. fillList then
                            // redraws and saves the whole order.
                            pedidoItems.put(getMaxKey(), pedItem);
                            fillList();
                        }
                    } else {
                        Aviso.alert(Pedido.this, "Alerta", "La cantidad solicitada es mayor que el stock disponible", new OnOKResponse() {
                            @Override
                            public void onOK() {
                                setCantidad(prevCant, stock, ida, codigo, precio);
                            }
                        });
                    }
                } catch (NumberFormatException e) {
                    Aviso.alert(Pedido.this, "Alerta", "Cantidad no válida", new OnOKResponse() {
                        @Override
                        public void onOK() {
                            setCantidad(prevCant, stock, ida, codigo, precio);
                        }
                    });
                }
            }
            @Override
            public void onCancel() {}
        }).show();
    }

    /**
     * A stock of 0 means the stock is unknown, so the three-argument form asks the server for it
     * before checking.
     */
    public void changeCantidad(int key, PedidoItem item) {
        changeCantidad(key, item, 0);
    }

    /**
     * Edits the quantity of an existing item under the same key. The value passed as stock is
     * reused when the dialog is reopened after an error, so the server is only queried the first
     * time.
     */
    public void changeCantidad(int key, PedidoItem item, float stock) {
        if (editable) {
            showCantDialog(item.getCantidad(), new OnDialogResponse() {
                @Override
                public void onResponse(String output) {
                try {
                        String ida = item.getArticulo().getId();

                        float cant = Float.parseFloat(output);

                        // check stock
                        if (stock == 0) {
                            // The network reply comes back after the dialog callback has returned,
                            // so putCantidad runs from this callback.
                            soucer.getServerStock(ida, new OnAsyncResponse<String>() {
                                @Override
                                public void onSuccess(String response) {

                                    // A non-numeric server reply is caught here, as the
                                    // surrounding try has ended when this callback runs.
                                    try {
                                        float serverStock = Float.parseFloat(response.trim());

                                        putCantidad(key, item, cant, serverStock);
                                    } catch (NumberFormatException e) {
                                        Aviso.show(Pedido.this, "error");
                                    }
                                }
                                @Override
                                public void onFailure(Exception e) {
                                    Aviso.show(Pedido.this, "error");
                                }
                            });
                        } else {
                            putCantidad(key, item, cant, stock);
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Aviso.show(Pedido.this, "Cantidad no válida");
                        // Reopens the dialog with the same stock, so a bad entry does not fetch
                        // the stock again.
                        changeCantidad(key, item, stock);
                    }
                }
                @Override
                public void onCancel() {
                }
            }).show();
        }
    }

    /**
     * Sets a fixed pixel height on the list and asks for a new layout so the change shows right
     * away.
     */
    private void setListHeight(int height) {
        ViewGroup.LayoutParams params = lvItems.getLayoutParams();
        params.height = height;
        lvItems.setLayoutParams(params);
        lvItems.requestLayout();
    }

    /**
     * A quantity above stock reopens the dialog. For a credit order the new total replaces the
     * item's old amount before it is compared with credito. Example: total 800, old amount 200,
     * new amount 450 gives 1050, which is over a credit of 1000. A valid quantity updates the item
     * in place and saves the order.
     */
    public void putCantidad(int key, PedidoItem item, float newCant, float stock) {
        if (newCant > stock) {
            Aviso.show(Pedido.this, "La cantidad es mayor que el stock disponible");
            changeCantidad(key, item, stock);
        } else {
            float nImporte = item.getPrecio() * newCant;
            boolean go = true;
            if (rbCredito.isChecked() && (getTotal() - item.getImporte() + nImporte) > credito) {
                Aviso.show(Pedido.this, "El Total resulta mayor que su Crédito disponible");
                go = false;
                changeCantidad(key, item, stock);
            }
            Log.e("go", String.valueOf(go));
            if (go) {
                item.setCantidad(newCant);
                item.setImporte(nImporte);
                pedidoItems.put(key, item);
                fillList();
            }
        }
    }

    /**
     * Only a saved, editable order allows deletion, and a Yes/No dialog confirms it.
     */
    public void delItem(int position) {
        if (pedidoID > 0 && editable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Eliminación de Item");
            builder.setMessage("¿Confirma que desea eliminar este Item?");
            builder.setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {

                    // Rows follow the insertion order of pedidoItems, so a row position is also an
                    // index into its key list. Removing the key and refilling saves the smaller
                    // order.
                    ArrayList<Integer> itemIDS = new ArrayList<>(pedidoItems.keySet());
                    pedidoItems.remove(itemIDS.get(position));

                    fillList();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Closes the screen only when the order has no items, and otherwise does nothing.
     */
    public void cancel() {
        if (pedidoItems.isEmpty()) {
            finish();
        }
    }

    /**
     * The caller must call show() on the dialog that is returned. The field accepts decimal
     * numbers and is prefilled only when prevCant is positive. OK passes the raw text, which may
     * be empty, on to onResponse.
     */
    public AlertDialog showCantDialog(float prevCant, final OnDialogResponse onResponse) {

        final EditText resultField = new EditText(this);
        resultField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        resultField.setGravity(Gravity.CENTER);

        if (prevCant > 0) {
            resultField.setText(Str.mFormat(prevCant, 2));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Cantidad")
                .setMessage("Ingrese la Cantidad")
                .setView(resultField)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onResponse.onResponse(resultField.getText().toString());
                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onResponse.onCancel();
                    }
                });

        return builder.create();
    }

    /**
     * Sums each item's amount into pedidoTotal, the value getTotal returns for credit and
     * minimum-amount checks. Example: amounts 125 and 80 give 205, shown through Str.format with 2
     * decimals.
     */
    private void setTotal(ArrayList<PedidoItem> pedidoItems) {
        float total = 0;
        for (PedidoItem pi : pedidoItems) {
            total += pi.getImporte();
        }
        this.pedidoTotal = total;
        String totalStr = "Total: S/ " + Str.format(total, 2);
        tvTotal.setText(totalStr);
    }

    private float getTotal() {
        return pedidoTotal;
    }

    // main ---------------------------------------------------------------------

    private void fill(ArrayList<PedidoItem> pedidoItems) {
        // Every change to the items ends here: the list and total are redrawn first, then the full
        // order is posted to the server.
        fillingList(pedidoItems);
        save(pedidoItems);
    }

    /**
     * Rebuilds from the current map, so the list and the save always match pedidoItems.
     */
    private void fillList() {
        fill( getList() );
    }

    private void fillingList(ArrayList<PedidoItem> pedidoItems) {
        // fillingList marks rows as deleteable, while read-only views set deleteable false before
        // building their adapter.
        deleteable = true;
        // A new adapter is built for every refresh instead of updating the old one in place.
        adapter = new PedAdapter(Pedido.this, pedidoItems);
        lvItems.setAdapter(adapter);
        setTotal(pedidoItems);
    }

    /**
     * Returns a new list in insertion order, so callers can change it without touching the map.
     */
    private ArrayList<PedidoItem> getList() {
        return new ArrayList<>(pedidoItems.values());
    }

    /**
     * Keys {0, 1, 2} give 3, and an empty map gives 0. After key 2 is deleted from {0, 1, 2} the
     * next key is 2 again, so keys stay unique but can be reused.
     */
    public int getMaxKey() {
        if (pedidoItems.isEmpty()) {
            return 0;
        } else {
            return Collections.max(pedidoItems.keySet()) + 1;
        }
    }

    private String getFecha() {
        return tvFecha.getText().toString();
    }

    /**
     * Returns 1 for cash, 2 for credit and 0 when neither button is checked.
     */
    private int getFormaPago() {
        int cod = 0;
        if (rbContado.isChecked()) {
            cod = 1;
        } else if (rbCredito.isChecked()) {
            cod = 2;
        }
        return cod;
    }

    /**
     * Returns 1 for cash, 2 for deposit, 3 for transfer and 0 when none is checked, the same codes
     * loadContados reads.
     */
    private int getModoContado() {
        int cod = 0;
        if (rbEfectivo.isChecked()) {
            cod = 1;
        } else if (rbDeposito.isChecked()) {
            cod = 2;
        } else if (rbTransferencia.isChecked()) {
            cod = 3;
        }
        return cod;
    }

    /**
     * Returns 1 for ASF, 2 for bills, 3 for cheques and 0 when none is checked, the same codes
     * loadCreditos reads.
     */
    private int getTipoCredito() {
        int cod = 0;
        if (rbASF.isChecked()) {
            cod = 1;
        } else if (rbLetras.isChecked()) {
            cod = 2;
        } else if (rbCheques.isChecked()) {
            cod = 3;
        }
        return cod;
    }

    /**
     * Posts the whole order: header values read straight from the widgets, plus a copy of every
     * item. A numeric reply becomes pedidoID, which enables sending and the continue button and
     * locks the direct-import switch. Any other reply shows the failure toast.
     */
    private void save(ArrayList<PedidoItem> pedidoItems) {

        String fecha = Str.getDate(getFecha());
        int formaPago = getFormaPago(),
            modoContado = getModoContado(),
            tipoCredito = getTipoCredito();
        // With neither document button checked, an empty document type is sent.
        String tipoDoc = rbFactura.isChecked() ? "FAC" :
                            rbBoleta.isChecked() ? "BOL" : "";

        boolean delivery = rbDelivery.isChecked();

        String fecEnt, fecRec;

        // Only the date for the chosen mode is sent, and the other is empty. An empty label falls
        // back to the first ten characters of the converted order date.
        if (delivery) {
            String fecEntStr = tvFechaEntrega.getText().toString();

            Log.e("fecEnt", fecEntStr);

            fecEnt = !fecEntStr.isEmpty() ? Str.getDate(fecEntStr) : fecha.substring(0, 10);
            fecRec = "";
        } else {
            String fecRecStr = tvFechaRecojo.getText().toString();

            fecEnt = "";
            fecRec = !fecRecStr.isEmpty() ? Str.getDate(fecRecStr) : fecha.substring(0, 10);
        }
        boolean impDir = isImpDir();

        // Each saved item carries only the article id with quantity, price and amount, and the
        // article code is dropped.
        ArrayList<PedidoItem> savePedidoItems = new ArrayList<>();
        for (PedidoItem pi : pedidoItems) {
            Articulo articulo = pi.getArticulo();

            Articulo newArtic = new Articulo();
            newArtic.setId(articulo.getId());

            PedidoItem savePedItem = new PedidoItem();
            savePedItem.setArticulo(newArtic);
            savePedItem.setCantidad(pi.getCantidad());
            savePedItem.setPrecio(pi.getPrecio());
            savePedItem.setImporte(pi.getImporte());

            savePedidoItems.add(savePedItem);
        }
        Log.e("savePedido", "" + pedidoID);

        soucer.saveServerPedido(pedidoID, fecha, formaPago, modoContado, tipoCredito, tipoDoc,
                delivery, fecEnt, fecRec, impDir, savePedidoItems, new OnAsyncResponse<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.e("Pedido.save.result", result);
                        try {
                            // A reply that is not an integer leaves pedidoID unchanged and goes to
                            // the catch below.
                            pedidoID = Integer.parseInt(result.trim());

                            setTop(pedidoID);

                            canSending();

                            btnContinue.setEnabled(true);
                            btnContinue.setAlpha(1f);

                            Log.v("resulting", result.trim());
                            swtImpDir.setEnabled(false);

                            new SignToast(Pedido.this, true).show();

                            WSManager ws = new WSManager();
                            ws.send("new-pedido", "get");
                        } catch (NumberFormatException e) {
                            new SignToast(Pedido.this, false).show();
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        Aviso.show(Pedido.this, "error");
                    }
                }
        );
    }

    /**
     * Enables or disables every header choice together. Credit sub-modes are enabled only when
     * modosCredito lists them, so modosCredito must already be loaded by hasCredito.
     */
    public void enabHead(boolean enb) {
        rbContado.setEnabled(enb);
        rbCredito.setEnabled(enb);

        rbEfectivo.setEnabled(enb);
        rbDeposito.setEnabled(enb);
        rbTransferencia.setEnabled(enb);

        rbASF.setEnabled(enb && modosCredito.contains("asf"));
        rbLetras.setEnabled(enb && modosCredito.contains("letras"));
        rbCheques.setEnabled(enb && modosCredito.contains("cheques"));

        rbFactura.setEnabled(enb);
        rbBoleta.setEnabled(enb);
        rbDelivery.setEnabled(enb);
        rbTienda.setEnabled(enb);
    }

    /**
     * Deposit and transfer need a voucher, so the main action becomes attaching one until the
     * voucher panel is visible. Cash, any credit mode, or an attached voucher gives ENVIAR PEDIDO.
     */
    private void setBtnAttachVoucher() {
        if (!hasVoucher() && (rbDeposito.isChecked() || rbTransferencia.isChecked())) {
            btnActivate.setText(ADJUNTAR_VOUCHER);
        } else {
            btnActivate.setText(ENVIAR_PEDIDO);
        }
    }

    private void deleteVoucher() {
        deleteVoucher(false);
    }
    private void deleteVoucher(boolean silence) {
        deleteVoucher(silence, true);
    }
    /**
     * silence hides the success notice, and changeButton decides whether the main button becomes
     * ADJUNTAR VOUCHER. Both buttons are disabled while the request runs and are enabled again on
     * success, on a failed reply and on a network failure.
     */
    private void deleteVoucher(boolean silence, boolean changeButton) {
        btnContinue.setEnabled(false);
        btnContinue.setAlpha(.5f);
        btnActivate.setEnabled(false);
        btnActivate.setAlpha(.5f);
        soucer.deleteServerVoucherPedido(pedidoID, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                if (result.equals("true")) {
                    rlVoucher.setVisibility(View.GONE);
                    if (changeButton) {
                        btnActivate.setText(ADJUNTAR_VOUCHER);
                    }
                    if (!silence) {
                        Aviso.show(Pedido.this, "Se ha eliminado correctamente el voucher. Vuelva a cargar otro.");
                    }
                } else {
                    Aviso.show(Pedido.this, "No se ha conseguido eliminar el voucher");
                }
                btnContinue.setEnabled(true);
                btnContinue.setAlpha(1f);
                btnActivate.setEnabled(true);
                btnActivate.setAlpha(1f);
            }
            @Override
            public void onFailure(Exception e) {
                btnContinue.setEnabled(true);
                btnContinue.setAlpha(1f);
                btnActivate.setEnabled(true);
                btnActivate.setAlpha(1f);
                Aviso.show(Pedido.this, "No se ha conseguido eliminar el voucher");
            }
        });
    }

    /**
     * Shows the credit panel and enables only the sub-modes the server allows. Clearing the cash
     * group keeps getModoContado at 0 for credit orders.
     */
    private void setCredito() {
        Log.e("set", "credito");
        llContado.setVisibility(View.GONE);
        llCredito.setVisibility(View.VISIBLE);
        // habilitar solo las opciones disponibles
        rbASF.setEnabled(modosCredito.contains("asf"));
        rbLetras.setEnabled(modosCredito.contains("letras"));
        rbCheques.setEnabled(modosCredito.contains("cheques"));

        // check default credit if the order is new or tipo credito is not set
        if (pedidoID == 0 || getTipoCredito() == 0) {
            if (modosCredito.contains("letras")) {
                rbLetras.setChecked(true);
            } else if (modosCredito.contains("asf")) {
                rbASF.setChecked(true);
            } else if (modosCredito.contains("cheques")) {
                rbCheques.setChecked(true);
            }
        }
        // uncheck contado group
        rgContado.clearCheck();
    }

    /**
     * The panel's visibility is the only record of an attached voucher. saveVoucher, deleteVoucher
     * and setPedido keep it up to date.
     */
    private boolean hasVoucher() {
        return rlVoucher.getVisibility() == View.VISIBLE;
    }

    private void setFormaPago() {
        setFormaPago(true);
    }

    /**
     * Applies pedidoFP to the panels. For credit, a saved order that has a voucher asks before
     * deleting it, and cancelling returns to cash. Otherwise, when hasCredito is true, credit data
     * is fetched again before the panel is shown.
     */
    private void setFormaPago(boolean hasCredito) {

        boolean cred = pedidoFP == 2;

        Log.e("cred", String.valueOf(cred));

        if (cred) {
            if (pedidoID > 0 && hasVoucher()) {
                Aviso.confirm(this, "Atención", "Se ha encontrado que hay un voucher cargado. Si cambia la forma de pago a crédito se eliiminará el voucher. ¿Desea proceder?", new OnConfirmResponse() {
                    @Override
                    public void onConfirm() {
                        Log.e("confirm", "yes");
                        deleteVoucher(true, false);
                        Log.e("setCredito", "0");
                        setCredito();
                        setBtnAttachVoucher();
                        update();
                    }
                    @Override
                    public void onCancel() {
                        Log.e("confirm", "no");
                        rbContado.setChecked(true);
                        update();
                    }
                });
            } else {
                if (hasCredito) {
                    hasCredito(false, new OnResponse() {
                        @Override
                        public void onSuccess() {
                            Log.e("setCredito", "1");
                            // checkCredito inside hasCredito may already have switched back to
                            // cash for lack of credit, so the credit panel is shown only if
                            // pedidoFP is still 2.
                            if (pedidoFP == 2) {
                                setCredito();
                                update();
                            }
                        }

                        @Override
                        public void onFailure() {}
                    });
                } else {
                    Log.e("setCredito", "2");
                    setCredito();
                    update();
                }
            }
        } else {

            llContado.setVisibility(View.VISIBLE);
            llCredito.setVisibility(View.GONE);

            Log.e("vis", String.valueOf(llContado.getVisibility() == View.VISIBLE));

            rgCredito.clearCheck();
            // Showing the cash panel changes the layout, so the height measured at startup is
            // applied to the list again.
            setListHeight(listHeight);
            // A new order, or one without a cash sub-mode, defaults to deposit, which in turn
            // requires a voucher.
            if (pedidoID == 0 || getModoContado() == 0) {
                rbDeposito.setChecked(true);
            }

            update();
        }
        setBtnAttachVoucher();
    }

    /**
     * Copies the header widgets into the pedido* fields. A missing check leaves the previous value
     * of pedidoFP or pedidoTipoDoc in place.
     */
    public void estHead() {
        pedidoFecha = getFecha();

        if (rbContado.isChecked()) {
            pedidoFP = 1;
        } else if (rbCredito.isChecked()) {
            pedidoFP = 2;
        }

        if (rbFactura.isChecked()) {
            pedidoTipoDoc = "FAC";
        } else if (rbBoleta.isChecked()) {
            pedidoTipoDoc = "BOL";
        }

        pedidoDelivery = rbDelivery.isChecked();
    }

    private void checkCredito() {
        checkCredito(false);
    }
    /**
     * Falls back to cash when credito is 0 or when the current total exceeds it. Example: a total
     * of 1200 against 1000 of credit. Otherwise it shows the credit panel without fetching again.
     * silence hides the notices.
     */
    private void checkCredito(boolean silence) {
        if (credito == 0) {
            rbContado.setChecked(true);
            rbCredito.setChecked(false);
            pedidoFP = 1;
            setFormaPago();
            if (!silence) {
                Aviso.show(Pedido.this, "Actualmente no cuenta con Crédito");
            }
        } else if (getTotal() > credito) {
            rbContado.setChecked(true);
            rbCredito.setChecked(false);
            pedidoFP = 1;
            setFormaPago();
            if (!silence) {
                Aviso.show(Pedido.this, "No cuenta con suficiente Crédito");
            }
        } else {
            setFormaPago(false);
        }
    }

    public void hasCredito() { hasCredito(false); }
    public void hasCredito(boolean silence) { hasCredito(silence, null); }
    /**
     * Fetches the available credit and the allowed credit modes, applies checkCredito, then calls
     * back. An invalid JSON reply or a network failure changes nothing and never calls the
     * callback.
     */
    public void hasCredito(boolean silence, OnResponse callback) {

        soucer.getCreditosDisponibles(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                if (Str.isJsonValid(result)) {
                    JsonObject creditoObj = JsonParser.parseString(result).getAsJsonObject();
                    // The reply must hold "creditoDisponible" as a number and "modosCredito" as an
                    // array of strings such as "asf", "letras" and "cheques".
                    credito = creditoObj.get("creditoDisponible").getAsFloat();

                    String creditoStr = "S/" + Str.format(credito, 2);
                    tvCredDisponible.setText(creditoStr);

                    List<String> modos = new ArrayList<>();
                    JsonArray jmodos = creditoObj.getAsJsonArray("modosCredito");
                    int n = jmodos.size();
                    for( int i = 0; i < n; i++ ) {
                        modos.add(jmodos.get(i).getAsString());
                    }
                    modosCredito = modos;
                    checkCredito(silence);

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    // async reques ------------------------------------------------------------------------
    private void update() {
        // Header-only push for a saved, editable order. New orders send their header with the
        // first save instead.
        if (pedidoID > 0 && editable) {
            estHead();

            Log.e("pedidoFP", String.valueOf(pedidoFP));

            int modoContado = getModoContado(),
                    tipoCredito = getTipoCredito();

            estHead();

            soucer.updateServerPedido(pedidoID, pedidoFP, modoContado, tipoCredito, pedidoTipoDoc,
                    pedidoDelivery, new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.v("update", result.trim());
                }
                @Override
                public void onFailure(Exception e) {
                    Aviso.show(Pedido.this, "error");
                }
            });
        }
    }

    /**
     * Delivery orders below the minimum amount are stopped before a voucher can be attached.
     * Example: a total of 80 against a minimum of 100 shows the alert.
     */
    private void attachVoucher() {
        float total = getTotal(), montoMinimo = getMontoMinimo();

        if (pedidoDelivery && total<montoMinimo) {
            Aviso.alert(Pedido.this, "Atención", "El Monto Mínimo es de S/ " + Str.format(montoMinimo, 2));
        } else {
            bottomSheetDialog.show();
        }
    }

    /**
     * The sheet is hidden before the camera intent is launched. The image comes back through
     * cameraResultLauncher.
     */
    private void takePhoto() {
        bottomSheetDialog.hide();
        Intent intent = ImagePicker.getCameraIntent(this);
        cameraResultLauncher.launch(intent);
    }

    /**
     * Same flow as takePhoto, through the gallery intent and galleryResultLauncher.
     */
    private void openGallery() {
        bottomSheetDialog.hide();
        Intent intent = ImagePicker.getGalleryIntent(this);
        galleryResultLauncher.launch(intent);
    }

    /**
     * Starts from 100. Cash orders use "min-monto-pedido" and credit orders use
     * "min-monto-pedido-credito", when those are set. When "monto-minimo-aviso" exists and credit
     * is checked, it replaces either value.
     */
    private float getMontoMinimo() {

        int formaPago = getFormaPago();

        float montoMin = 100;

        if (formaPago == 1) {
            if (Global.variables.containsKey("min-monto-pedido")) {
                String minMonto = Global.variables.get("min-monto-pedido");
                if (minMonto != null) {
                    montoMin = Float.parseFloat(minMonto);
                }
            }
        } else if (formaPago == 2) {
            if (Global.variables.containsKey("min-monto-pedido-credito")) {
                String medMonto = Global.variables.get("min-monto-pedido-credito");
                if (medMonto != null) {
                    montoMin = Float.parseFloat(medMonto);
                }
            }
        }

        if (Global.variables.containsKey("monto-minimo-aviso")) {
            if (rbCredito.isChecked()) {
                String medMonto = Global.variables.get("monto-minimo-aviso");
                if (medMonto != null) {
                    montoMin = Float.parseFloat(medMonto);
                }
            }
        }
        return montoMin;
    }

    /**
     * Checks the minimum amount, confirms, then activates the order on the server. On success the
     * items move to tmpPedItems for a read-only list, the header and voucher delete are locked,
     * and the continue button becomes NUEVO.
     */
    private void activate() {
        float total = getTotal(), montoMinimo = getMontoMinimo();

        if (pedidoDelivery && total<montoMinimo) {
            Aviso.alert(Pedido.this, "Atención", "El Monto Mínimo es de S/ " + Str.format(montoMinimo, 2));
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pedido");
            builder.setMessage("¿Confirma que desea Enviar este Pedido?");
            builder.setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {

                    // When the delivery label equals Str.getDate(), the default delivery rule is
                    // applied again before sending, so a date entered before the cutoff hour can
                    // move forward.
                    if (tvFechaEntrega.getText().toString().equals(Str.getDate())) {
                        setCurrFecEnt();
                    }

                    String fecEnt = pedidoDelivery ? Str.getDate(tvFechaEntrega.getText().toString()) : "";

                    soucer.activateServerPedido(pedidoID, fecEnt, new OnAsyncResponse<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Log.v("activate", result.trim());
                            new SignToast(Pedido.this, R.drawable.check_circle).show();
                            // Locks the screen. pedidoItems is emptied, so cancel() and the
                            // editing handlers see no current items.
                            editable = false;
                            initVars();
                            canSending();

                            tmpPedItems = new ArrayList<>(pedidoItems.values());
                            pedidoItems.clear();
                            enabHead(false);
                            btnVoucherDelete.setEnabled(false);
                            btnVoucherDelete.setAlpha(.5f);
                            deleteable = false;
                            adapter = new PedAdapter(Pedido.this, tmpPedItems);
                            lvItems.setAdapter(adapter);

                            swtImpDir.setEnabled(false);
                            setNuevo();

                            WSManager wsManager = new WSManager();
                            wsManager.send("new-pedido", "get");

                        }
                        @Override
                        public void onFailure(Exception e) {
                            Aviso.show(Pedido.this, "error");
                        }
                    });
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Leaves only "start a new order" available and disables sending.
     */
    private void setNuevo() {
        btnContinue.setText(NUEVO);
        btnActivate.setEnabled(false);
        btnActivate.setAlpha(.5f);
    }

    /**
     * Writes "Pedido:" plus a space and the id formatted by Str.fillLeftZeros, or just "Pedido:"
     * for id 0. continuar reads the id back from this exact text.
     */
    private void setTop(int id) {
        String idStr = "Pedido:" + (id>0 ? " " + Str.fillLeftZeros(id, 6) : "");
        tvPedido.setText(idStr);
    }

    /**
     * A RUC of length 8 allows only a receipt, so Factura is disabled and BOL is returned whatever
     * def was. Example: def "FAC" with an 8-character RUC returns "BOL".
     */
    private String setComprobante(String def) {
        if (Global.user.getRuc().length() == 8) {
            rbFactura.setEnabled(false);
            def = "BOL";
        } else {
            rbFactura.setEnabled(true);
        }
        return def;
    }

    /**
     * Refreshes only the Factura enabled state and leaves the checked document as it is.
     */
    private void setComprobante() {
        rbFactura.setEnabled(!(Global.user.getRuc().length() == 8));
    }

    /**
     * Uses the order date as both the delivery and the pickup date.
     */
    private void setHead(String fecha, int formaPago, String tipoDoc, boolean delivery) {
        setHead(fecha, formaPago, tipoDoc, delivery, fecha, fecha);
    }

    /**
     * Writes the date, customer and collaborator labels and checks the payment, document and
     * delivery buttons. Only the date for the chosen mode is shown, and an empty or null date
     * leaves that label unchanged.
     */
    private void setHead(String fecha, int formaPago, String tipoDoc, boolean delivery, String fecEnt, String fecRec) {
        tvFecha.setText(fecha);

        tvCliente.setText((Global.user != null ? Global.user.getRuc() + ": " + Global.user.getNombre() : ""));
        tvDireccion.setText((Global.user != null && Global.user.getDireccion() != null ? Global.user.getDireccion() : ""));
        tvColaborador.setText((Global.colaborador != null ? Global.colaborador.getNombre() : ""));

        if (formaPago == 1) rbContado.setChecked(true);
        else if (formaPago == 2) rbCredito.setChecked(true);

        tipoDoc = setComprobante(tipoDoc);

        if (tipoDoc.equals("FAC")) rbFactura.setChecked(true);
        else if (tipoDoc.equals("BOL")) rbBoleta.setChecked(true);

        rbDelivery.setChecked(delivery);
        rbTienda.setChecked(!delivery);

        if (delivery) {
            if (fecEnt != null && !fecEnt.isEmpty()) {
                tvFechaEntrega.setText(fecEnt);
            }
        } else {
            if (fecRec != null && !fecRec.isEmpty()) {
                tvFechaRecojo.setText(fecRec);
            }
        }
    }

    /**
     * Loads an order read-only. The id and editable are set before the request, and the reply
     * fills the header, the voucher state and the items into tmpPedItems, then decides whether the
     * order can be continued. A failed request changes nothing more.
     */
    private void setPedido(int idp, boolean idAlreadySet) {

        pedidoID = idp;
        editable = false;

        soucer.getServerPedido(idp, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {

                // With idAlreadySet true the id was already set before the request.
                if (!idAlreadySet) pedidoID = idp;

                canSending();

                if (Str.isJsonValid(result)) {
                    Log.e("jsonPedido", result.trim());
                    JsonObject pedObj = JsonParser.parseString(result.trim()).getAsJsonObject();

                    String fecha = pedObj.get("fecha").getAsString();
                    String fechaAtencion = pedObj.get("fechaAtencion").getAsString();
                    String fecEnt = pedObj.get("fechaEntrega").getAsString();
                    String fecRec = pedObj.get("fechaRecojo").getAsString();
                    // A non-empty attention date is shown as the billed date, and an empty one
                    // clears both labels.
                    if (!fechaAtencion.isEmpty()) {
                        tvLblFechaAtencion.setText("Facturado:");
                        tvFechaAtencion.setText(fechaAtencion);
                    } else {
                        tvLblFechaAtencion.setText("");
                        tvFechaAtencion.setText("");
                    }

                    // The assigned vendor is optional and gets the same "name Telf: phone" format
                    // as the session vendor. When it is missing the label keeps its text.
                    JsonElement vendedorAsignadoElement = pedObj.get("vendedorAsignado");
                    if (vendedorAsignadoElement != null) {
                        JsonObject vendedorAsignadoObj = vendedorAsignadoElement.getAsJsonObject();

                        String vendedor = vendedorAsignadoObj.get("nombre").getAsString();
                        String telefono = vendedorAsignadoObj.get("telefono").getAsString();

                        if (telefono != null && !telefono.isEmpty()) {
                            vendedor += " Telf: " + telefono;
                        }
                        tvVendedorAsignado.setText(vendedor);
                    }

                    int formaPago = pedObj.get("formaPago").getAsInt();

                    int tipoContado = pedObj.get("tipoContado").getAsInt();

                    int tipoCredito = pedObj.get("tipoCredito").getAsInt();

                    if (formaPago == 1) {
                        loadContados(tipoContado);
                    } else if (formaPago == 2) {
                        loadCreditos(tipoCredito);
                    }

                    String tipoDoc = pedObj.get("tipoDoc").getAsString();
                    // An empty document type from the server falls back to FAC.
                    if (tipoDoc.isEmpty()) tipoDoc = "FAC";

                    // Delivery arrives as an integer, and only 1 means delivery.
                    int delInt = pedObj.get("delivery").getAsInt();

                    boolean delivery = (delInt==1);

                    setTop(idp);
                    setHead(fecha, formaPago, tipoDoc, delivery, fecEnt, fecRec);
                    estHead();

                    boolean voucher = pedObj.get("voucher").getAsBoolean();
                    rlVoucher.setVisibility(voucher ? View.VISIBLE : View.GONE);
                    boolean impDir = pedObj.get("importacionDirecta").getAsBoolean();
                    swtImpDir.setChecked(impDir);
                    swtImpDir.setEnabled(false);

                    tvFechaEntrega.setText(fecEnt);
                    btnSetDate.setEnabled(false);
                    btnSetDate.setAlpha(.5f);
                    tvFechaRecojo.setText(fecRec);
                    btnSetDateRecojo.setEnabled(false);
                    btnSetDateRecojo.setAlpha(.5f);

                    // The previous read-only items are cleared first, so opening an order never
                    // mixes item lists.
                    tmpPedItems.clear();

                    JsonArray items = pedObj.get("items").getAsJsonArray();
                    int n = items.size();
                    for (int i = 0; i < n; i++) {
                        JsonObject item = items.get(i).getAsJsonObject();
                        JsonObject artic = item.getAsJsonObject("articulo");
                        PedidoItem pedItem = new PedidoItem();
                        Articulo articulo = new Articulo();
                        articulo.setId(artic.get("id").getAsString());
                        articulo.setCodigo(artic.get("codigo").getAsString());
                        pedItem.setArticulo(articulo);
                        pedItem.setPrecio(item.get("precio").getAsFloat());
                        pedItem.setCantidad(item.get("cantidad").getAsFloat());
                        pedItem.setImporte(item.get("importe").getAsFloat());
                        tmpPedItems.add(pedItem);
                    }

                    setTotal(tmpPedItems);

                    deleteable = false;
                    adapter = new PedAdapter( Pedido.this, tmpPedItems );
                    lvItems.setAdapter(adapter);

                    String estado = pedObj.get("estado").getAsString();
                    String estadoFinal = pedObj.get("estadoFinal").getAsString();
                    Log.e("estado: ", estado);
                    Log.e("estado final: ", estadoFinal);
                    // Only drafts or orders in process whose final state is INICIADO or ASIGNADO
                    // can be continued. Sending stays disabled until continuar runs, and every
                    // other state offers only NUEVO.
                    if ((estadoFinal.equals("INICIADO") || estadoFinal.equals("ASIGNADO"))
                            && (estado.equals("EN_PROCESO") || estado.equals("BORRADOR"))) {
                        Log.e("continuar", "yes");
                        btnContinue.setText(CONTINUAR);
                        btnActivate.setText(ENVIAR_PEDIDO);
                        btnActivate.setEnabled(false);
                        btnActivate.setAlpha(.5f);
                    } else {
                        setNuevo();
                    }

                    btnVoucherDelete.setEnabled(false);
                    btnVoucherDelete.setAlpha(.5f);

                    // The reply runs checkCredito and shows the matching panel, then the header is
                    // locked again, because setFormaPago and checkCredito can enable widgets.
                    hasCredito(false, new OnResponse() {
                        @Override
                        public void onSuccess() {
                            setFormaPago(false);
                            enabHead(false);
                        }

                        @Override
                        public void onFailure() {}
                    });
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * After confirmation, resets the header to today, cash, FAC and delivery, copies tmpPedItems
     * back under keys from 0, and saves the order with the current pedidoID.
     */
    public void renovar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Renovación de Pedido");
        builder.setMessage("¿Confirma que desea renovar este Pedido?");
        builder.setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                setHead(Str.getDate(), 1, "FAC", true);
                estHead();

                pedidoItems.clear();
                int key = 0;
                for (PedidoItem item : tmpPedItems) {
                    pedidoItems.put(key, item);
                    key++;
                }

                fill(tmpPedItems);

                Aviso.show(Pedido.this, "Se ha renovado correctamente el Pedido");
                btnActivate.setText(ENVIAR_PEDIDO);
                enabHead(true);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Makes a loaded order editable again: restores the header controls and dates, copies
     * tmpPedItems back into pedidoItems under keys from 0, and enables the item, send and voucher
     * buttons.
     */
    private void continuar() {
        // The label has the form "Pedido: 000123", so skipping its first 8 characters ("Pedido: ")
        // leaves the padded digits, which parse to 123.
        pedidoID = Integer.parseInt( tvPedido.getText().toString().substring(8) );
        editable = true;
        estHead();
        enabHead(true);
        canSending();
        setFormaPago();

        // Applies the delivery date rule from now, replacing the date loaded from the server.
        setCurrFecEnt();

        pedidoItems.clear();
        int key = 0;
        for (PedidoItem item : tmpPedItems) {
            pedidoItems.put(key, item);
            key++;
        }
        fillingList( new ArrayList<>(pedidoItems.values()) );

        Aviso.show(this, "Puede continuar con su Pedido");
        btnContinue.setText(AGREGAR_ITEM);
        setBtnAttachVoucher();
        btnActivate.setEnabled(true);
        btnActivate.setAlpha(1f);

        btnSetDate.setEnabled(true);
        btnSetDate.setAlpha(1f);
        btnSetDateRecojo.setEnabled(true);
        btnSetDateRecojo.setAlpha(1f);
        btnVoucherPreview.setEnabled(true);
        btnVoucherPreview.setAlpha(1f);
        btnVoucherDelete.setEnabled(true);
        btnVoucherDelete.setAlpha(1f);

        // Factura availability depends on the RUC length, and enabHead(true) has just enabled it.
        setComprobante();
    }

    /**
     * Draws one row per bank account from Global.cuentas, replacing any rows already shown.
     * Nothing changes when the list is null or empty.
     */
    private void fillCuentas() {
        if (Global.cuentas!=null && !Global.cuentas.isEmpty()) {
            llCuentas.removeAllViews();
            for (Cuenta c : Global.cuentas) {
                View view = getLayoutInflater().inflate(R.layout.item_cuenta, null);
                ImageView ivLogo = view.findViewById(R.id.ivLogo);
                TextView tvCuenta = view.findViewById(R.id.tvCuenta);

                // The logo is read as a local file path, and a logo whose file does not exist
                // leaves the image empty.
                File fileNet = new File(c.getLogo());

                if (fileNet.exists()) {
                    Bitmap bitmap = ArtFinderAdapter.getBitmapFromArt(fileNet);
                    ivLogo.setImageBitmap(bitmap);
                }

                tvCuenta.setText(c.getCuenta());

                llCuentas.addView(view);
            }
        }
    }
}
