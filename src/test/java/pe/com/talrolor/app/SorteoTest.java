/*
 * Drives the raffle registration screen and the raffle history screen end to end against the test
 * server. It uses helpers inherited from AppTest to log in, open screens, wait on conditions and
 * feed camera or gallery results. The registration tests fill the form step by step and check each
 * refusal through says, then read the server's history and stored receipt image back to prove what
 * was saved. The history tests switch the month spinner, view and replace a rejected
 * registration's receipt, and check that the row's state survives a cancelled camera, a network
 * failure, a rotation and list recycling. Network loss is simulated by stopping server and
 * restarting it with StubServer.start(data).
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogPhoto;
import pe.com.talrolor.app.util.Global;
import stubs.StubServer;

/** Raffle: register with a receipt photo, history with receipt view and re-upload. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SorteoTest extends AppTest {

    /**
     * Confirms whichever dialog was shown last by tapping its OK button; says calls it to close
     * each alert it has checked, so the next check starts with the alert dismissed.
     */
    static void ok() {
        lastDialog().findViewById(R.id.btnOK).performClick();
    }

    /**
     * Asks the server's gallery on port 8082 for a stored image and decodes only its header. With
     * inJustDecodeBounds set, outMimeType, outWidth and outHeight are filled in but no pixels are
     * loaded, which is all the size checks need.
     */
    private BitmapFactory.Options served(String path) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The stream is closed by try-with-resources even if decoding throws.
        try (InputStream in = new java.net.URL("http://" + Global.globalIP + ":8082/gallery/" + path).openStream()) {
            BitmapFactory.decodeStream(in, null, o);
        }
        return o;
    }

    /**
     * Logs in, reaches RegSorteo through the main screen's menu, and returns only once the raffle
     * spinner has an adapter, so callers can read and select raffles at once.
     */
    private RegSorteo openRegSorteo() {
        logIn();
        pickMenu(open(MainActivity.class), R.id.menu_sorteo);
        RegSorteo a = (RegSorteo) next();
        waitUntil(() -> ((Spinner) a.findViewById(R.id.spiSorteos)).getAdapter() != null);
        return a;
    }

    /**
     * Types a document number and taps validate without waiting. Callers wait on tvCFNombre being
     * filled when they expect success.
     */
    private void validate(Activity a, String doc) {
        ((TextView) a.findViewById(R.id.etCFDoc)).setText(doc);
        a.findViewById(R.id.btValidar).performClick();
    }

    /**
     * Taps a button, waits for a DialogAlert, asserts its exact text and dismisses it. Every
     * refusal checked in this class goes through this helper.
     */
    private void says(Activity a, int button, String msg) {
        a.findViewById(button).performClick();
        waitUntil(() -> message(DialogAlert.class) != null);
        assertEquals(msg, message(DialogAlert.class));
        ok();
    }

    @Test
    public void registersForTheRaffleWithAReceiptPhoto() throws Exception {
        // Notices on the "new-reg-sorteo" channel are collected from here on, so the single notice
        // counted at the end can only come from this save.
        List<HashMap<String, String>> notices = listen("new-reg-sorteo");
        RegSorteo a = openRegSorteo();
        Spinner spinner = a.findViewById(R.id.spiSorteos);
        // Three entries: position 0 is not a raffle, since saving with it selected asks to pick
        // one, and positions 1 and 2 are raffles.
        assertEquals(3, spinner.getCount());
        assertEquals("Sorteo mensual: televisor 55 pulgadas", spinner.getAdapter().getItem(1).toString());
        assertEquals("Ana Torres Vega", text(a, R.id.tvColaborador));
        spinner.setSelection(1);
        ((TextView) a.findViewById(R.id.etCFDoc)).setText("1000000");
        says(a, R.id.btValidar, "El DNI debe tener 8 dígitos");
        validate(a, "10000001");
        TextView name = a.findViewById(R.id.tvCFNombre);
        waitUntil(() -> name.length() > 0);
        assertEquals("Pedro Castillo Núñez", name.getText().toString());
        // A successful validation disables the validate button, which locks the document in.
        assertFalse(a.findViewById(R.id.btValidar).isEnabled());
        ((TextView) a.findViewById(R.id.etCFTel)).setText("912345678");
        a.findViewById(R.id.btTakePhoto).performClick();
        // A 1600×1200 camera picture. It is checked on the server below as 1024×768: the width is
        // brought down to 1024 and the 4:3 ratio kept (1200 × 1024 / 1600 = 768).
        camera(a, picture(1600, 1200, Color.BLUE));
        assertTrue(((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable() instanceof BitmapDrawable);
        says(a, R.id.btSave, "Se ha guardado correctamente el registro.");
        // A successful save closes the screen.
        assertTrue(a.isFinishing());
        waitUntil(() -> notices.size() == 1);

        LocalDate now = LocalDate.now();
        // The history query for this collaborator and the current month must now include the new
        // registration as id 3, with the validated name and the phone typed above.
        String his = get("app.php?action=get_his_sorteos_by_month&c=0000001&col_id=1&year=" + now.getYear() + "&month=" + now.getMonthValue());
        assertTrue(his, his.contains("\"id\":3") && his.contains("Pedro Castillo Núñez") && his.contains("912345678"));
        // The receipt is stored under sorteos/<year>/<month>/ with the registration id zero-padded
        // to seven digits, converted to WebP and scaled.
        BitmapFactory.Options o = served("sorteos/" + now.getYear() + "/" + now.getMonthValue() + "/0000003.webp");
        assertEquals("image/webp", o.outMimeType);
        assertEquals(1024, o.outWidth);
        assertEquals(768, o.outHeight);
    }

    @Test
    public void theFormRefusesWhatIsMissingOrWrong() throws Exception {
        RegSorteo a = openRegSorteo();
        TextView doc = a.findViewById(R.id.etCFDoc), tel = a.findViewById(R.id.etCFTel);
        // Each save below is refused on the first thing still missing, in order: raffle, validated
        // document, phone, photo.
        says(a, R.id.btSave, "Debe seleccionar un sorteo");
        ((Spinner) a.findViewById(R.id.spiSorteos)).setSelection(2);
        says(a, R.id.btSave, "Es necesario ingresar y validar el DNI");
        // With the document field empty, validation asks for a valid DNI.
        says(a, R.id.btValidar, "Debe ingresar un DNI válido");
        doc.setText("99999999");
        // The server does not know this DNI. Both the field and the button stay enabled so another
        // number can be tried.
        says(a, R.id.btValidar, "No se ha conseguido validar el DNI ingresado");
        assertTrue(doc.isEnabled() && a.findViewById(R.id.btValidar).isEnabled());
        // Choosing the company option switches the document label to RUC and the required length
        // to 11 digits; "2050000000" has only 10.
        a.findViewById(R.id.rbCFEmpresa).performClick();
        assertEquals("RUC:", text(a, R.id.tvCFDoc));
        doc.setText("2050000000");
        says(a, R.id.btValidar, "El RUC debe tener 11 dígitos");
        validate(a, "20500000001");
        waitUntil(() -> ((TextView) a.findViewById(R.id.tvCFNombre)).length() > 0);
        // Eight digits are refused and nine are accepted, so a phone needs nine digits here.
        tel.setText("98765432");
        says(a, R.id.btSave, "Es necesario ingresar un número de teléfono válido");
        tel.setText("987654321");
        says(a, R.id.btSave, "Es necesario tomar una foto del comprobante de pago");
        a.findViewById(R.id.btTakePhoto).performClick();
        // A cancelled camera result leaves no photo, so the same refusal is expected again.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        says(a, R.id.btSave, "Es necesario tomar una foto del comprobante de pago");
        a.findViewById(R.id.btTakePhoto).performClick();
        camera(a, picture(300, 200, Color.GREEN));
        says(a, R.id.btSave, "Se ha guardado correctamente el registro.");

        // The same raffle again this month, from a new screen
        RegSorteo b = open(RegSorteo.class);
        // The first registration in this test used a RUC and this one uses a DNI. The save is
        // still refused for the same raffle in the same month, and the screen stays open with save
        // enabled.
        waitUntil(() -> ((Spinner) b.findViewById(R.id.spiSorteos)).getAdapter() != null);
        ((Spinner) b.findViewById(R.id.spiSorteos)).setSelection(2);
        validate(b, "10000001");
        waitUntil(() -> ((TextView) b.findViewById(R.id.tvCFNombre)).length() > 0);
        ((TextView) b.findViewById(R.id.etCFTel)).setText("912000111");
        b.findViewById(R.id.btTakePhoto).performClick();
        camera(b, picture(300, 200, Color.RED));
        says(b, R.id.btSave, "Ya se encuentra registrado para participar en el sorteo de este mes. Si hizo otra compra puede participar el próximo mes.");
        assertTrue(b.findViewById(R.id.btSave).isEnabled());
        assertFalse(b.isFinishing());
    }

    @Test
    public void withoutTheNetworkTheFormStillAnswers() {
        logIn();
        // The server is stopped before the screen opens, so loading the raffles fails at once with
        // the internet-error alert.
        server.stop();
        RegSorteo a = open(RegSorteo.class);
        waitUntil(() -> message(DialogAlert.class) != null);
        assertEquals("Ha ocurrido un error en su servicio de Internet", message(DialogAlert.class));
        ok();
        TextView doc = a.findViewById(R.id.etCFDoc);
        doc.setText("10000001");
        // Offline, validation fails with the same message as an unknown DNI and leaves the inputs
        // editable.
        says(a, R.id.btValidar, "No se ha conseguido validar el DNI ingresado");
        assertTrue(doc.isEnabled() && a.findViewById(R.id.btValidar).isEnabled());
        // The raffle spinner never loaded, so saving still stops at the first rule.
        says(a, R.id.btSave, "Debe seleccionar un sorteo");
    }

    @Test
    public void historyShowsTheReceiptAndTakesANewOneForARejectedRegistration() throws Exception {
        logIn();
        pickMenu(open(MainActivity.class), R.id.his_sorteo);
        HistoricoSorteos a = (HistoricoSorteos) next();
        Spinner months = a.findViewById(R.id.spiMeses);
        // Two months to choose from. Position 0 shows one approved row; position 1 is April 2025,
        // holding registration 0000001, which was rejected.
        assertEquals(2, months.getCount());
        ListView list = a.findViewById(R.id.lvRegistros);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Aprobado", text(list.getChildAt(0), R.id.tvSorteoEstadoRegistro));
        months.setSelection(1);
        // The wait matches the row's code as well as the count, so it passes only after the list
        // has swapped to the other month's row.
        waitUntil(() -> list.getChildCount() == 1 && "0000001".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tvSorteoCodigo)).getText()));
        View row = list.getChildAt(0);
        assertEquals("15/04/2025", text(row, R.id.tvSorteoFecReg));
        assertEquals("Rechazado", text(row, R.id.tvSorteoEstadoRegistro));
        assertEquals("Rechazado: foto ilegible", text(row, R.id.tvSorteoEstadoMensaje));
        // Only a rejected row shows the section for loading a new receipt.
        assertEquals(View.VISIBLE, row.findViewById(R.id.llLoadDoc).getVisibility());
        // The stored width is taken before anything is uploaded, so the viewer can be checked
        // against the old file and the upload against the new one.
        int oldWidth = served("sorteos/2025/4/0000001.webp").outWidth;

        row.findViewById(R.id.btnVerComprobante).performClick();
        waitUntil(() -> lastDialog() instanceof DialogPhoto && lastDialog().isShowing());
        Dialog photo = lastDialog();
        // The photo dialog shows the receipt currently on the server, at the same width.
        assertEquals(oldWidth, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.zvPhoto)).getDrawable()).getBitmap().getWidth());
        photo.findViewById(R.id.btnClose).performClick();

        // The camera is cancelled first: nothing to upload
        row.findViewById(R.id.btnCargarrComprobante).performClick();
        Dialog sheet = lastDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.ivCamera).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // After a cancelled camera the preview area stays hidden, so there is nothing to upload.
        assertEquals(View.GONE, row.findViewById(R.id.llDoc).getVisibility());
        // Then a picture from the gallery
        File file = new File(app.getFilesDir(), "recibo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(1500, 500, Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        row.findViewById(R.id.btnCargarrComprobante).performClick();
        sheet.findViewById(R.id.ivGallery).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // The gallery is offered through a chooser intent rather than a direct pick.
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitUntil(() -> true);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llDoc).getVisibility());
        View upload = row.findViewById(R.id.btnCargar);
        // First without the network: the button comes back for another try
        server.stop();
        upload.performClick();
        // With the server down the upload fails; the button is enabled again and the
        // internet-error alert is shown, so the same picture can be sent again.
        waitUntil(upload::isEnabled);
        assertEquals("Ha ocurrido un error en su servicio de Internet", message(DialogAlert.class));
        ok();
        server = StubServer.start(data);
        upload.performClick();
        // The button is disabled as soon as the upload starts and only re-enabled when it ends,
        // which keeps a second tap from sending twice.
        assertFalse(upload.isEnabled());
        waitUntil(upload::isEnabled);
        assertNull(message(DialogAlert.class));
        BitmapFactory.Options o = served("sorteos/2025/4/0000001.webp");
        // 1500×500 scaled to width 1024 gives 500 × 1024 / 1500 = 341.33, stored as 341 pixels
        // high.
        assertEquals(1024, o.outWidth);
        assertEquals(341, o.outHeight);

        row.findViewById(R.id.btnVerComprobante).performClick();
        // The wait requires a dialog other than the earlier one, so the width checked next comes
        // from the receipt reloaded after the upload.
        waitUntil(() -> lastDialog() instanceof DialogPhoto && lastDialog() != photo
                && lastDialog().isShowing());
        ImageView shown = lastDialog().findViewById(R.id.zvPhoto);
        assertEquals(1024, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aPhotoTakenWhileTheScreenTurnsReachesItsRow() throws Exception {
        logIn();
        ActivityController<HistoricoSorteos> screen = Robolectric.buildActivity(HistoricoSorteos.class).setup();
        HistoricoSorteos a = screen.get();
        ListView list = a.findViewById(R.id.lvRegistros);
        waitUntil(() -> list.getChildCount() == 1);
        ((Spinner) a.findViewById(R.id.spiMeses)).setSelection(1);
        waitUntil(() -> list.getChildCount() == 1 && "0000001".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tvSorteoCodigo)).getText()));
        list.getChildAt(0).findViewById(R.id.btnCargarrComprobante).performClick();
        lastDialog().findViewById(R.id.ivCamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // Writes a JPEG to the Uri the app passed in EXTRA_OUTPUT, which is what a camera app
        // would do before returning.
        try (OutputStream os = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(800, 600, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation recreates the activity, and the camera result is then delivered to the new
        // instance. The row's preview can only appear if the pending row outlived the old
        // activity.
        screen.configurationChange(turned);
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        ListView rows = screen.get().findViewById(R.id.lvRegistros);
        waitUntil(() -> rows.getChildCount() == 1 && "0000001".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.tvSorteoCodigo)).getText()));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.llDoc).getVisibility());
    }

    @Test
    public void historyWithoutTheNetworkDropsItsLoader() {
        logIn();
        server.stop();
        open(HistoricoSorteos.class);
        waitUntil(() -> message(DialogAlert.class) != null);
        // A failed history load must remove its loading overlay as well as show the alert.
        assertNull(shown(CofesaLoader.class));
    }

    @Test
    public void onlyRejectedRowsOfferANewReceiptAfterScrolling() throws Exception {
        logIn();
        // Adds twelve copies of the second seeded registration (ids 10 to 21) dated 16-04-2025, so
        // April has one rejected row followed by enough other rows to scroll.
        editSeed(seed -> {
            JsonObject db = JsonParser.parseString(seed).getAsJsonObject();
            JsonArray regs = db.getAsJsonArray("regSorteos");
            for (int id = 10; id < 22; id++) {
                JsonObject approved = regs.get(1).getAsJsonObject().deepCopy();
                approved.addProperty("id", id);
                approved.addProperty("fecRegistro", "16-04-2025 10:00:00");
                regs.add(approved);
            }
            return db.toString();
        });
        HistoricoSorteos a = open(HistoricoSorteos.class);
        ListView list = a.findViewById(R.id.lvRegistros);
        waitUntil(() -> list.getChildCount() == 1);
        ((Spinner) a.findViewById(R.id.spiMeses)).setSelection(1);
        waitUntil(() -> list.getChildCount() > 1 && "Rechazado".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tvSorteoEstadoRegistro)).getText()));
        // Ten scrolls of 300 pixels move the rejected first row out of view, so the rows now
        // showing reuse recycled views.
        for (int i = 0; i < 10; i++) {
            list.scrollListBy(300);
            waitUntil(() -> true);
        }
        assertTrue(list.getFirstVisiblePosition() > 0);
        // A recycled view that once showed the rejected row must have its reload section and
        // rejection message hidden again.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.llLoadDoc).getVisibility());
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.tvMensajeRechazado).getVisibility());
        }
    }
}
