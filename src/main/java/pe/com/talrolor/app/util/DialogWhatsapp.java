/*
 * Shows a form dialog that collects a person or company identity, an optional collaborator, a
 * mobile number and a chain of service-option choices, then passes a composed text to a messaging
 * app and records the request. The fields unlock one after another: a full-length DNI or RUC
 * triggers an ApiPeru lookup, the typed name is matched against the returned name, companies then
 * enter a collaborator DNI and name, and a valid 9-digit number opens the first option group. Each
 * step's check result is kept in a validate flag, and any later edit to that step or an earlier
 * one clears it. saveAndGo proceeds only when every flag needed for the chosen tipo is true, and
 * it reads the parallel lists that hold one entry per answered option group.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.entities.OpcionAtencion;
import pe.com.talrolor.app.entities.User;

/**
 * Built from a Context alone; all prefill data comes from Global.user and Global.colaborador,
 * which are read in onCreate.
 */
public class DialogWhatsapp extends Dialog {
    /**
     * Lowest similarity accepted between a typed name and validName; the test is >=, so a score of
     * exactly 0.5 passes.
     */
    private final static double MIN_SIM = .5;
    private static final String SELECT = "[Selecciona]";
    /**
     * Length of the number text at the last change that was handled; the number watcher acts only
     * when the length differs from this value.
     */
    private int nroLastLen = 0;
    /**
     * When true, number changes rebuild or clear the option groups; it is set false after a
     * rejected send so that correcting the number keeps the choices already made.
     */
    private boolean removeSubject = true;
    /**
     * The four tipo lists are indexed by tipo (0 persona natural, 1 empresa) and filled by
     * estTipos before setTipo reads them.
     */
    private final List<String> tipoLabels = new ArrayList<>();
    private final List<Integer> maxLengths = new ArrayList<>();
    private final List<String> norsLabels = new ArrayList<>();
    private final List<Integer> tipoWidths = new ArrayList<>();
    private Context context;
    private ImageView ivClose;
    private TextView etNORZ, tvDoc, tvDocWrong, tvNameWrong, tvColDocWrong, tvColNameWrong, tvWhatsappWrong;
    private EditText etDoc, etName, etColDoc, etColName, etWhatsApp;
    private String closeMessage = null;
    private ImageView ivDocCheck, ivNameCheck, ivColDocCheck, ivColNameCheck, ivWhatsAppCheck;
    /**
     * Name returned by the last successful DNI lookup, for either the main document or the
     * collaborator DNI; both name checks compare against it, so a collaborator lookup replaces the
     * value that etName was checked against.
     */
    private String validName = "";
    private RadioButton rbPersonaNatural, rbEmpresa;
    private LinearLayout llCol, llSubjects;
    private ScrollView svForm;
    private Button btInit;
    private User user;
    private Colaborador colaborador;
    /**
     * Shared option maps: subjectMap finds any option by id, rootList holds the top level and
     * parentsList holds options that have children. subjectList is the map the next addConsult
     * renders, and it is swapped as the user moves down the levels.
     */
    private final LinkedHashMap<Integer, OpcionAtencion> subjectMap = Global.subjectMap;
    private LinkedHashMap<Integer, OpcionAtencion> subjectList = Global.subjectList;
    private final LinkedHashMap<Integer, OpcionAtencion> rootList = Global.subjectList;
    private final LinkedHashMap<Integer, OpcionAtencion> parentsList = Global.parentsList;
    /**
     * Collaborator id sent with the save; it stays 0 unless fillData finds both a user and a
     * collaborator.
     */
    private int colId = 0;
    /**
     * Parallel lists with one entry per answered option group, in group order: the chosen id, the
     * plain text line, the HTML line and that group's radios. A choice in group k cuts them back
     * to k entries before appending.
     */
    private List<Integer> oaIds = new ArrayList<>();
    private List<String> aSubs = new ArrayList<>(), sSubs = new ArrayList<>();
    private List<List<RadioButton>> allRadios = new ArrayList<>();
    /**
     * Set by addComment when the final option asks for free text; saveAndGo then requires comment
     * to be non-empty and appends titleComment and comment to both outputs.
     */
    private boolean hasComment = false;
    private String titleComment = "", comment = "";
    private EditText etComment = null;
    /**
     * Check results for each step; an upstream edit clears the flags of that step and every later
     * one, so saveAndGo only trusts checks that still match the current text.
     */
    private boolean validateDoc = false, validateName = false, validateColDNI = false, validateColName = false,
            validateNro = false;
    private Soucer soucer;
    /**
     * Main-thread handler that schedules and cancels the 60-second reminder in saveAndGo.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DialogWhatsapp(@NonNull Context context) {
        super(context);
    }

    /**
     * Order matters here. Views are bound first because estTipos reads etName's context. estTipos
     * must fill the tipo lists before fillData calls setTipo. fillData runs after the listeners
     * are attached, so its prefilled texts go through the same watchers and lookups as typed ones.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_whatsapp);
        setCanceledOnTouchOutside(false);
        setSize();

        ivClose = findViewById(R.id.ivClose);
        svForm = findViewById(R.id.svForm);
        rbPersonaNatural = findViewById(R.id.rbPersonaNatural);
        rbEmpresa = findViewById(R.id.rbEmpresa);
        etNORZ = findViewById(R.id.etNORZ);
        etName = findViewById(R.id.etName);
        ivNameCheck = findViewById(R.id.ivNameCheck);
        tvNameWrong = findViewById(R.id.tvNameWrong);
        tvDoc = findViewById(R.id.tvDoc);
        etDoc = findViewById(R.id.etDoc);
        ivDocCheck = findViewById(R.id.ivDocCheck);
        tvDocWrong = findViewById(R.id.tvDocWrong);
        llCol = findViewById(R.id.llCol);
        etColDoc = findViewById(R.id.etColDoc);
        ivColDocCheck = findViewById(R.id.ivColDocCheck);
        tvColDocWrong = findViewById(R.id.tvColDocWrong);
        etColName = findViewById(R.id.etColName);
        ivColNameCheck = findViewById(R.id.ivColNameCheck);
        tvColNameWrong = findViewById(R.id.tvColNameWrong);
        etWhatsApp = findViewById(R.id.etWhatsApp);
        ivWhatsAppCheck = findViewById(R.id.ivWhatsAppCheck);
        tvWhatsappWrong = findViewById(R.id.tvWhatsappWrong);
        llSubjects = findViewById(R.id.llSubjects);
        btInit = findViewById(R.id.btInit);

        context = getContext();

        estTipos();
        setEvents();

        // Each global is copied only when present; fillData prefills only when both are set.
        if (Global.user != null) {
            user = Global.user;
        }

        if (Global.colaborador != null) {
            colaborador = Global.colaborador;
        }

        // Only rbPersonaNatural is watched; switching in either direction toggles its state, so
        // each switch calls setTipo exactly once with the new tipo.
        rbPersonaNatural.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTipo(isChecked ? 0 : 1);
            }
        });

        etDoc.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the document invalidates every later step.
                validateDoc = false;
                validateName = false;
                validateColDNI = false;
                validateColName = false;
                validateNro = false;

                String doc = etDoc.getText().toString().trim();
                int l = doc.length();

                // tipo is read now and captured by the callback, so a lookup result is applied for
                // the tipo that was active when the request was sent.
                int tipo = getTipo();
                String dnirucString = tipo == 0 ? "dni" : "ruc";
                int dnirucLen = tipo == 0 ? 8 : 11;

                // The lookup runs only at the exact length: 8 characters for a DNI or 11 for a
                // RUC, and the length filter set in setTipo stops the text from growing past that.
                // The field is disabled while the request runs so the number cannot change under
                // it.
                if (dnirucLen == l) {
                    etDoc.setEnabled(false);
                    ApiPeru.get(dnirucString, doc, new OnAsyncResponse<String>() {
                        @Override
                        public void onSuccess(String result) {
                            etDoc.setEnabled(true);
                            ivDocCheck.setVisibility(View.VISIBLE);
                            // A null result means no match. For a DNI, the returned name becomes
                            // validName and the user must type a matching name; for a RUC, the
                            // name is filled in directly and counts as valid, and the flow moves
                            // on to the collaborator DNI.
                            if (result != null) {
                                validateDoc = true;
                                ivDocCheck.setImageResource(R.drawable.check_green);
                                tvDocWrong.setVisibility(View.GONE);
                                if (tipo == 0) {
                                    validName = result;
                                    etName.setEnabled(true);
                                    etName.requestFocus();
                                } else {
                                    validateName = true;
                                    // etName is left disabled for a RUC, so its watcher skips the
                                    // reset and validateName stays true.
                                    etName.setText(result);
                                    etColDoc.setEnabled(true);
                                    etColDoc.requestFocus();
                                }
                            } else {
                                ivDocCheck.setImageResource(R.drawable.wron_red);
                                tvDocWrong.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            validateDoc = false;
                            etDoc.setEnabled(true);
                            ivDocCheck.setVisibility(View.VISIBLE);
                            ivDocCheck.setImageResource(R.drawable.wron_red);
                            tvDocWrong.setVisibility(View.VISIBLE);
                        }
                    });

                } else {
                    // Any other length hides the result marks without running a lookup.
                    ivDocCheck.setVisibility(View.GONE);
                    tvDocWrong.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etName.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guarded by isEnabled so that programmatic fills of the disabled field, such as
                // the RUC name, do not clear the flags.
                if (etName.isEnabled()) {
                    validateName = false;
                    validateColDNI = false;
                    validateColName = false;
                    validateNro = false;

                    ivNameCheck.setVisibility(View.GONE);
                    tvNameWrong.setVisibility(View.GONE);

                    // The later inputs stay locked until validateName accepts the new text.
                    etWhatsApp.setEnabled(false);
                    etColDoc.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Done, Go or an Enter key-down runs the name check; returning false leaves the default
        // editor handling in place.
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    validateName();
                }
                return false;
            }
        });

        // Leaving the field also runs the check, so tapping elsewhere counts as confirming the
        // name.
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateName();
                }
            }
        });

        etColDoc.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Collaborator DNI changes clear only the collaborator and number steps; the
                // document and company name stay valid.
                validateColDNI = false;
                validateColName = false;
                validateNro = false;

                String doc = etColDoc.getText().toString().trim();
                int l = doc.length();

                // Collaborator documents are always DNIs of 8 characters.
                int dnirucLen = 8;

                if (dnirucLen == l) {
                    etColDoc.setEnabled(false);
                    ApiPeru.get("dni", doc, new OnAsyncResponse<String>() {
                        @Override
                        public void onSuccess(String result) {
                            etColDoc.setEnabled(true);
                            ivColDocCheck.setVisibility(View.VISIBLE);
                            // On success the collaborator's name is stored in validName, where
                            // validateColName compares against it.
                            if (result != null) {
                                validateColDNI = true;
                                ivColDocCheck.setImageResource(R.drawable.check_green);
                                tvColDocWrong.setVisibility(View.GONE);
                                validName = result;
                                etColName.setEnabled(true);
                                etColName.requestFocus();
                                // A name already there, as fillData's, is checked at once.
                                if (!Str.isVoid(etColName.getText().toString())) validateColName();
                            } else {
                                validateColDNI = false;
                                ivColDocCheck.setImageResource(R.drawable.wron_red);
                                tvColDocWrong.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            etColDoc.setEnabled(true);
                            ivColDocCheck.setVisibility(View.VISIBLE);
                            ivColDocCheck.setImageResource(R.drawable.wron_red);
                            tvColDocWrong.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    ivColDocCheck.setVisibility(View.GONE);
                    tvColDocWrong.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Editing the collaborator name clears its check and locks the number field until
        // validateColName passes again.
        etColName.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateColName = false;
                validateNro = false;

                ivColNameCheck.setVisibility(View.GONE);
                tvColNameWrong.setVisibility(View.GONE);

                etWhatsApp.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same confirm triggers as the main name field.
        etColName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    validateColName();
                }
                return false;
            }
        });

        etColName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateColName();
                }
            }
        });

        etWhatsApp.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change clears the number flag first; it is set again only when a
                // 9-character text passes Str.isMobile.
                validateNro = false;
                String nro = etWhatsApp.getText().toString().trim();
                int l = nro.length();

                // Example: typing the ninth digit moves the length from 8 to 9 and runs the check;
                // deleting one digit moves it back to 8 and, while removeSubject is true, clears
                // the option groups.
                if (nroLastLen != l) {
                    nroLastLen = l;
                    if (l == 9) {
                        if (Str.isMobile(nro)) {
                            validateNro = true;
                            // subjectList goes back to the root options, and addConsult(-1, ...)
                            // removes all groups before adding the first one, so a newly valid
                            // number restarts the choice chain.
                            if (removeSubject) {
                                subjectList = rootList;
                                ivWhatsAppCheck.setVisibility(View.VISIBLE);
                                ivWhatsAppCheck.setImageResource(R.drawable.check_green);
                                addConsult(-1, "Elija una opción de la atención que necesita");
                            }
                            tvWhatsappWrong.setVisibility(View.GONE);
                        } else {
                            if (removeSubject)
                                clearSubjects();
                            ivWhatsAppCheck.setVisibility(View.VISIBLE);
                            ivWhatsAppCheck.setImageResource(R.drawable.wron_red);
                            tvWhatsappWrong.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (removeSubject)
                            clearSubjects();
                        ivWhatsAppCheck.setVisibility(View.GONE);
                        tvWhatsappWrong.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        fillData();

        soucer = new Soucer(context);

        etDoc.requestFocus();
    }

    /**
     * 0 for persona natural and 1 for empresa; this is the index into the tipo lists.
     */
    private int getTipo() {
        return rbPersonaNatural.isChecked() ? 0 : 1;
    }

    /**
     * When the global record already has a DNI (tipo 0) or a RUC (tipo 1), the document field is
     * prefilled and locked. The collaborator block llCol is slid up for tipo 0 and down for tipo
     * 1.
     */
    private void setDNIRUC(int tipo) {
        boolean enabled;
        if (tipo == 0) {
            enabled = Global.colaborador == null || Global.colaborador.getDni() == null;
            etDoc.setEnabled(enabled);
            if (!enabled) {
                etDoc.setText(Global.colaborador.getDni());
            }
            Effects.slideUp(llCol);
        } else {
            enabled = Global.user == null || Global.user.getRuc() == null;
            etDoc.setEnabled(enabled);
            if (!enabled) {
                etDoc.setText(Global.user.getRuc());
            }
            Effects.slideDown(llCol);
        }
    }

    /**
     * Resets the form to its starting state for the given tipo: all flags go false, the document
     * field is reconfigured from the tipo lists, every later field is emptied and disabled, and
     * focus returns to the document field. Clearing the texts fires the watchers, which find the
     * flags already false.
     */
    @SuppressLint("SetTextI18n")
    private void setTipo(int tipo) {
        Log.e("setTipo:", tipo + "");
        validateDoc = false;
        validateName = false;
        validateColDNI = false;
        validateColName = false;
        validateNro = false;

        // Example: tipo 1 caps input at 11 characters, labels the field R.U.C, names the name
        // field Razón social and uses the 115 dp width.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLengths.get(tipo));

        etDoc.setFilters(fArray);
        tvDoc.setText(tipoLabels.get(tipo));
        etNORZ.setText(norsLabels.get(tipo));

        ViewGroup.LayoutParams layoutParams = etDoc.getLayoutParams();
        layoutParams.width = tipoWidths.get(tipo);
        etDoc.setLayoutParams(layoutParams);

        etDoc.setText("");
        setDNIRUC(tipo);

        ivDocCheck.setVisibility(View.GONE);
        tvDocWrong.setVisibility(View.GONE);

        etName.setText("");
        etName.setEnabled(false);
        ivNameCheck.setVisibility(View.GONE);
        tvNameWrong.setVisibility(View.GONE);

        etColDoc.setText("");
        etColDoc.setEnabled(false);
        ivColDocCheck.setVisibility(View.GONE);
        tvColDocWrong.setVisibility(View.GONE);

        etColName.setText("");
        etColName.setEnabled(false);
        ivColNameCheck.setVisibility(View.GONE);
        tvColNameWrong.setVisibility(View.GONE);

        etWhatsApp.setText("");
        etWhatsApp.setEnabled(false);
        ivWhatsAppCheck.setVisibility(View.GONE);
        tvWhatsappWrong.setVisibility(View.GONE);

        etDoc.requestFocus();
    }

    /**
     * With both a user and a collaborator present, the form starts as empresa and prefills the
     * names, the collaborator DNI and the first phone, locking the last two. Otherwise it starts
     * as persona natural. The watchers check these texts as they do typed ones.
     */
    private void fillData() {
        if (user != null && colaborador != null) {
            colId = colaborador.getId();
            // rbPersonaNatural's listener runs setTipo(1).
            rbEmpresa.setChecked(true);

            if (!Str.isVoid(user.getNombre())) {
                etName.setText(user.getNombre());
            }

            if (!Str.isVoid(colaborador.getNombre())) {
                etColName.setText(colaborador.getNombre());
            }

            if (!Str.isVoid(colaborador.getDni())) {
                etColDoc.setText(colaborador.getDni());
                etColDoc.setEnabled(false);
            }

            // Only the first stored phone is used.
            if (colaborador.getTelefonos() != null && !colaborador.getTelefonos().isEmpty()) {
                etWhatsApp.setText(colaborador.getTelefonos().get(0));
                etWhatsApp.setEnabled(false);
            }

        } else {
            setTipo(0);
        }
    }

    /**
     * Must run before setTipo. Widths convert dp to pixels with rounding: at density 2.75, 90 dp
     * gives (int)(247.5 + 0.5) = 248 px and 115 dp gives (int)(316.25 + 0.5) = 316 px.
     */
    private void estTipos() {
        tipoLabels.add("D.N.I.");
        tipoLabels.add("R.U.C");

        maxLengths.add(8);
        maxLengths.add(11);

        norsLabels.add("Nombre");
        norsLabels.add("Razón social");

        float scale = etName.getContext().getResources().getDisplayMetrics().density;
        tipoWidths.add((int) (90 * scale + 0.5f));
        tipoWidths.add((int) (115 * scale + 0.5f));
    }

    /**
     * Sets the window width to the screen width minus the dialog_margin dimension on each side,
     * and caps the height at 80% of the screen once layout is done.
     */
    private void setSize() {
        Window window = getWindow();
        if (window == null) return; // Salir si no hay ventana

        // Establecer el ancho
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int margin = (int) getContext().getResources().getDimension(R.dimen.dialog_margin);
        // Example: a 1080 px wide screen with a 48 px margin gives 1080 - 96 = 984 px.
        layoutParams.width = displayMetrics.widthPixels - (margin * 2);

        window.setAttributes(layoutParams);

        // Establecer el alto máximo en 0.8 del alto de la pantalla
        int maxHeight = (int) (displayMetrics.heightPixels * 0.8);

        // Medir el alto después de que el layout se haya calculado
        getWindow().getDecorView().post(() -> {
            // Read inside the posted task because the decor view has no measured height before
            // layout. On a 2000 px tall screen, a dialog taller than 1600 px is cut down to 1600
            // px.
            int height = getWindow().getDecorView().getHeight();
            if (height > maxHeight) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
            }
        });
    }

    /**
     * Close dismisses without saving; the start button runs saveAndGo.
     */
    private void setEvents() {
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndGo();
            }
        });
    }

    /**
     * Scores the typed name against validName with Str.getJaccardIndex and accepts it at MIN_SIM
     * or above. On a pass, tipo 0 moves on to the number field and tipo 1 to the collaborator DNI;
     * on a fail, both of those fields are locked.
     */
    private void validateName() {
        double index = Str.getJaccardIndex(etName.getText().toString().trim(), validName);
        ivNameCheck.setVisibility(View.VISIBLE);
        if (index >= MIN_SIM) {
            validateName = true;
            ivNameCheck.setImageResource(R.drawable.check_green);
            tvNameWrong.setVisibility(View.GONE);

            if (getTipo() == 0) {
                etWhatsApp.setEnabled(true);
                // Focus moves 100 ms later on the main looper, outside the current editor or focus
                // callback.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etWhatsApp.requestFocus();
                    }
                }, 100);
            } else {
                etColDoc.setEnabled(true);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etColDoc.requestFocus();
                    }
                }, 100);
            }

        } else {
            validateName = false;
            ivNameCheck.setImageResource(R.drawable.wron_red);
            tvNameWrong.setVisibility(View.VISIBLE);

            etWhatsApp.setEnabled(false);
            etColDoc.setEnabled(false);
        }
    }

    /**
     * Same scoring as validateName, against the validName set by the collaborator DNI lookup; a
     * pass unlocks the number field.
     */
    private void validateColName() {
        double index = Str.getJaccardIndex(etColName.getText().toString().trim(), validName);
        ivColNameCheck.setVisibility(View.VISIBLE);
        if (index >= MIN_SIM) {
            validateColName = true;
            ivColNameCheck.setImageResource(R.drawable.check_green);
            tvColNameWrong.setVisibility(View.GONE);
            etWhatsApp.setEnabled(true);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    etWhatsApp.requestFocus();
                }
            }, 100);
        } else {
            validateColName = false;
            ivColNameCheck.setImageResource(R.drawable.wron_red);
            tvColNameWrong.setVisibility(View.VISIBLE);
            etWhatsApp.setEnabled(false);
        }
    }

    /**
     * Locks or unlocks every radio in allRadios and, when a comment box exists, that box too.
     */
    private void setSubjectEnabled(boolean enabled) {

        for (List<RadioButton> rbs : allRadios) {
            for (RadioButton rb : rbs) {
                rb.setEnabled(enabled);
            }
        }

        if (hasComment)
            etComment.setEnabled(enabled);
    }

    /**
     * Checks the flags, the choices and the comment. It then builds a plain text with *bold*
     * markers for the send intent and an HTML text for the saved record, locks the form, opens the
     * messaging app and saves through soucer. The save response decides whether the dialog closes
     * or the number field is reopened.
     */
    private void saveAndGo() {
        int tipo = getTipo();
        String doc = etDoc.getText().toString();
        String name = etName.getText().toString();
        String cName = etColName.getText().toString();
        String cDoc = etColDoc.getText().toString();
        String nro = etWhatsApp.getText().toString().trim();

        Log.e("validateDoc", validateDoc + "");
        Log.e("validateName", validateName + "");
        Log.e("validateColDNI", validateColDNI + "");
        Log.e("validateColName", validateColName + "");
        Log.e("validateNro", validateNro + "");


        // Company requests also need both collaborator checks; the number check applies to every
        // tipo.
        boolean valid = validateDoc && validateName;
        if (tipo == 1) {
            valid = valid && validateColDNI && validateColName;
        }
        valid = valid && validateNro;

        if (!valid) {
            Aviso.alert(context, "Alerta", "Todos los campos son obligatorios");
            return;
        }

        // At least one option group must be answered; oaIds is filled only by radio choices.
        if (oaIds.isEmpty()) {
            Aviso.alert(context, "Alerta", "Debe seleccionar una opción de la atención que necesita");
            return;
        }

        if (hasComment && comment.isEmpty()) {
            Aviso.alert(context, "Alerta", "Es necesario escribir una consulta");
            return;
        }

        // Each HTML line already carries its own p tags, so the lines are joined with no
        // separator.
        String html = Str.join(sSubs, "");

        if (hasComment) {
            html += "<p><strong>" + titleComment + ":</strong><span>- " + comment + "</span></p>";
        }

        // Example for tipo 0 with name N and document D: the lines *Nombre:* N and *DNI:* D,
        // followed by the number line, a blank line and one entry per chosen option.
        String msg = tipo == 0 ? "*Nombre:* " + name + "\n*DNI:* " + doc + "\n" : "*Razón social:* " + name + "\n*RUC:* " + doc + "\n*Colaborador:* " + cName + "\n*DNI:* " + cDoc + "\n";

        msg += "*Nro Whatsapp:* " + nro + "\n\n" + Str.join(aSubs, "\n");

        if (hasComment) {
            msg += "\n*" + titleComment + ":*\n- " + comment;
        }

        Loader loader = new Loader(context, R.layout.dialog_loader_green);

        // Locks all inputs, the option radios and the start button while the save is pending.
        rbPersonaNatural.setEnabled(false);
        rbEmpresa.setEnabled(false);
        etDoc.setEnabled(false);
        etName.setEnabled(false);
        etColDoc.setEnabled(false);
        etColName.setEnabled(false);
        etWhatsApp.setEnabled(false);
        setSubjectEnabled(false);
        Views.setEnabled(btInit, false);

        loader.show();

        // A plain-text send intent restricted by setPackage to one app, carrying msg and a jid
        // extra.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        intent.setPackage("com.whatsapp");
        intent.putExtra("jid", "51900000000@s.whatsapp.net");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without WhatsApp on the phone nothing is sent or saved, and the form opens again.
            loader.close();
            etWhatsApp.setEnabled(true);
            setSubjectEnabled(true);
            Views.setEnabled(btInit, true);
            Aviso.alert(context, "Alerta", "Es necesario enviar el mensaje por whatsapp.");
            return;
        }

        DialogAlert alert = new DialogAlert(context, "Alerta", "Es necesario enviar el mensaje por whatsapp.");
        DialogAlert alertTimeout = new DialogAlert(context, "Alerta", "Se ha terminado el tiempo para enviar el mensaje por whatsapp. Vuelva a intentarlo.");

        // If the save has not answered within 60 seconds, alert reminds the user to send the
        // message; a response cancels the reminder and closes it if it is already showing.
        Runnable tarea = new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        };

        handler.postDelayed(tarea, 60000);

        // Sends both name and document pairs, the number, the selected ids joined by Str.join, the
        // looked-up validName and the HTML text.
        soucer.saveWhatsapp(tipo, colId, name, doc, cName, cDoc, nro, Str.join(oaIds), validName, html, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("saveWhatsapp", result);

                handler.removeCallbacks(tarea);
                if (alert.isShowing()) alert.dismiss();
                loader.close();

                int sent;
                // sent defaults to 0 when it is missing. With 0, the number is marked wrong,
                // scrolled into view and reopened, with the options and the start button, and
                // removeSubject goes off so the option groups survive the edit. With 1, the dialog
                // closes and a whatsapp-msg get is sent through WSManager. Any other value, or text
                // that is not JSON, closes the dialog and shows alertTimeout.
                if (Str.isJsonValid(result)) {
                    JsonObject object = JsonParser.parseString(result).getAsJsonObject();
                    sent = object.has("sent") ? object.get("sent").getAsInt() : 0;
                    Log.e("sent", sent + "");
                    if (sent == 0) {
                        ivWhatsAppCheck.setVisibility(View.VISIBLE);
                        ivWhatsAppCheck.setImageResource(R.drawable.wron_red);
                        tvWhatsappWrong.setText("Ingrese un número de Whatsapp válido");
                        tvWhatsappWrong.setVisibility(View.VISIBLE);
                        svForm.post(() -> {
                            int y = etWhatsApp.getTop() + 50; // Ajustar para dar un poco de margen
                            svForm.smoothScrollTo(0, y);
                        });
                        etWhatsApp.setEnabled(true);
                        setSubjectEnabled(true);
                        Views.setEnabled(btInit, true);
                        removeSubject = false;
                        // Selecting all means the next typed digit replaces the old number.
                        etWhatsApp.selectAll();
                    } else if (sent == 1) {
                        dismiss();
                        WSManager wsManager = new WSManager();
                        wsManager.send("whatsapp-msg", "get");
                    } else {
                        dismiss();
                        alertTimeout.show();
                    }
                } else {
                    dismiss();
                    alertTimeout.show();
                }

            }

            @Override
            public void onFailure(Exception e) {
                // Soucer has shown the error; the wait ends and the same request can be sent again.
                handler.removeCallbacks(tarea);
                if (alert.isShowing()) alert.dismiss();
                loader.close();
                etWhatsApp.setEnabled(true);
                setSubjectEnabled(true);
                Views.setEnabled(btInit, true);
            }
        });
    }

    /**
     * Renders one option group after position: later groups are removed first, then a titled
     * RadioGroup listing subjectList in getOrden order is appended and scrolled into view. A
     * position of -1 clears everything, so the new group becomes the first.
     */
    private void addConsult(int position, String consult) {
        removeSubjects(position);

        View subjectsGroup = LayoutInflater.from(context).inflate(R.layout.group_consult, null);

        TextView tvTitle = subjectsGroup.findViewById(R.id.tvTitle);
        RadioGroup rgConsults = subjectsGroup.findViewById(R.id.rgConsults);

        tvTitle.setText(consult);

        // 10 dp of horizontal and 5 dp of vertical padding, converted to pixels, for each option
        // row.
        int padX = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int padY = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        List<RadioButton> radios = new ArrayList<>();

        for (Map.Entry<Integer, OpcionAtencion> item : order(subjectList).entrySet()) {
            OpcionAtencion oa = item.getValue();

            LinearLayout llSubject = new LinearLayout(context);
            llSubject.setLayoutParams(llParams);
            llSubject.setPadding(padX, padY, padX, padY);

            RadioButton radioBut = new RadioButton(context);
            radioBut.setLayoutParams(llParams);
            radioBut.setText(oa.getOpcion());
            // Each radio sits inside its own LinearLayout, so the RadioGroup does not make them
            // exclusive on its own; this listener unchecks the rest of the group's radios by hand.
            radioBut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking the other radios fires this listener for them too, which resets
                    // hasComment and comment; a new comment box sets hasComment again further
                    // down.
                    hasComment = false;

                    if (isChecked) {
                        for (RadioButton r : radios) {
                            if (r != buttonView) r.setChecked(false);
                        }

                        llSubject.setBackgroundColor(ContextCompat.getColor(context, R.color.closeMessageBGColor));

                        int opcId = oa.getId();

                        // Only root options carry the closing message; deeper choices keep the one
                        // from the latest root choice.
                        if (rootList.containsKey(opcId)) {
                            OpcionAtencion oat = rootList.get(opcId);
                            closeMessage = oat.getMensajeCierre();
                        }

                        // Example: with three groups answered, a new choice in group 0 gives
                        // groupIndex 0. The lists are cut to size 0, the new choice is appended at
                        // index 0, and the follow-up call at position 0 removes groups 1 and 2.
                        int groupIndex = llSubjects.indexOfChild(subjectsGroup);
                        if (oaIds.size() > groupIndex) {
                            oaIds = oaIds.subList(0, groupIndex);
                            aSubs = aSubs.subList(0, groupIndex);
                            sSubs = sSubs.subList(0, groupIndex);
                            allRadios = allRadios.subList(0, groupIndex);
                            etComment = null;
                        }

                        oaIds.add(opcId);
                        aSubs.add("*" + consult + ":*\n- " + oa.getOpcion());
                        sSubs.add("<p><strong>" + consult + ":</strong><span>- " + oa.getOpcion() + "</span></p>");
                        allRadios.add(radios);

                        // An option with children opens a new group listing those children. A leaf
                        // either adds a comment box or removes any later views, and then shows the
                        // closing message.
                        if (parentsList.containsKey(opcId)) {
                            OpcionAtencion oat = parentsList.get(opcId);
                            subjectList = oat.getChildren();
                            addConsult(groupIndex, oat.getConsulta());
                        } else {
                            OpcionAtencion oat = subjectMap.get(opcId);
                            if (oat.isConComentario()) {
                                addComment(groupIndex, oat.getConsulta());
                            } else {
                                removeSubjects(groupIndex);
                            }
                            showCloseMessage();
                        }
                    } else {
                        llSubject.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // Runs on every state change, so each new choice starts with an empty comment.
                    comment = "";
                }
            });

            radios.add(radioBut);
            llSubject.addView(radioBut);
            rgConsults.addView(llSubject);
        }

        llSubjects.addView(subjectsGroup);

        go2Bottom();
    }

    /**
     * Removes every view from llSubjects and forgets the choices and comment they held.
     */
    private void clearSubjects() {
        removeSubjects(-1);
        oaIds.clear();
        aSubs.clear();
        sSubs.clear();
        allRadios.clear();
        hasComment = false;
    }

    /**
     * Removes all children after index position. Example: with 4 children, position 1 gives
     * removeViews(2, 2); position -1 removes all of them.
     */
    private void removeSubjects(int position) {
        int size = llSubjects.getChildCount();
        llSubjects.removeViews(position + 1, size - position - 1);
    }

    /**
     * Replaces everything after position with a free-text box. Its trimmed text is copied into
     * comment on every change, and etComment and titleComment point at this box for saveAndGo and
     * setSubjectEnabled.
     */
    private void addComment(int position, String titleComment) {
        removeSubjects(position);

        View c = LayoutInflater.from(context).inflate(R.layout.item_comment, null);
        TextView tvTitle = c.findViewById(R.id.tvTitle);
        EditText etComment = c.findViewById(R.id.etComment);

        this.etComment = etComment;
        this.titleComment = titleComment;

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                comment = etComment.getText().toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        hasComment = true;

        tvTitle.setText(titleComment);

        llSubjects.addView(c);

        go2Bottom();

        etComment.requestFocus();
    }

    /**
     * Appends the latest closeMessage below the groups, rendered as HTML after
     * Str.cleanParagraphs, but only when its text with the HTML removed is not void.
     */
    @SuppressLint("SetTextI18n")
    private void showCloseMessage() {
        if (!Str.isVoid(Str.cleanHTML(closeMessage))) {
            View c = LayoutInflater.from(context).inflate(R.layout.close_message, null);
            TextView tvCloseMessage = c.findViewById(R.id.tvCloseMessage);
            tvCloseMessage.setText(Html.fromHtml(Str.cleanParagraphs(closeMessage), Html.FROM_HTML_MODE_LEGACY));
            llSubjects.addView(c);
            go2Bottom();
        }
    }

    /**
     * Scrolls after the pending layout pass so the view just added counts toward the scroll
     * height.
     */
    private void go2Bottom() {
        svForm.post(() -> svForm.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Returns a new map with the same entries sorted by getOrden, lowest first; the source keys
     * are unique, so the merge function never has to choose between entries.
     */
    private LinkedHashMap<Integer, OpcionAtencion> order(LinkedHashMap<Integer, OpcionAtencion> lhm) {
        return lhm.entrySet()
                .stream()
                .sorted(Comparator.comparingInt(entry -> entry.getValue().getOrden()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1, // Resolve merge conflicts by keeping the first entry
                        LinkedHashMap::new // The target map is LinkedHashMap to preserve order
                ));
    }
}
