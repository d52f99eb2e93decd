/*
 * Robolectric tests that drive real activities against the server field inherited from AppTest.
 * Each test logs in, opens an activity directly or by clicking through MainActivity, waits for
 * asynchronous loads, then checks view text, visibility and launched intents. The private helpers
 * chain together: openCtasPagar opens the payables list, openPay taps a row's pay button, sheet
 * taps a source in the add-voucher sheet, and pick returns the intent that tap started so a result
 * can be fed back with receiveResult.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.entities.Compra;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

/** Purchases, bills of exchange, accounts payable and their payment vouchers. */
public class AccountsTest extends AppTest {

    /** Compras → Buy → Letras for a purchase paid by bills of exchange. */
    @Test
    public void purchaseDetailAndItsBills() {
        logIn();
        open(MainActivity.class).findViewById(R.id.btnCompras).performClick();
        Activity compras = next();
        ListView list = compras.findViewById(R.id.lvCompras);
        // The list fills asynchronously, so the test waits for four purchases before reading the
        // last one at index 3.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("D4567", ((Compra) list.getAdapter().getItem(3)).getDocumento());
        click(list, 0);
        Activity buy = next();
        // Waiting on the payment-form text makes sure the detail request has filled the screen
        // before any other field is read.
        waitUntil(() -> text(buy, R.id.tvBuyFP).equals("Letras"));
        assertEquals("F001-00012345", text(buy, R.id.tvBuyDocumento));
        assertEquals("Textiles Demo S.A.C.", text(buy, R.id.tvBuyCliente));
        assertEquals("Delivery", text(buy, R.id.tvBuyFE));
        assertEquals("Carlos Mendoza", text(buy, R.id.tvBuyVendedor));
        assertEquals("Total: S/ 885.00", text(buy, R.id.tvTotal));
        buy.findViewById(R.id.btnBuyViewDetails).performClick();
        Activity letras = next();
        ListView bills = letras.findViewById(R.id.lvLetras);
        // The adapter is only set once the bills arrive, so a null adapter still means loading.
        waitUntil(() -> bills.getAdapter() != null);
        assertEquals(2, bills.getAdapter().getCount());
        // Rows are built straight from the adapter with no convertView, so their content does not
        // depend on the ListView being laid out.
        View paid = bills.getAdapter().getView(0, null, bills), open = bills.getAdapter().getView(1, null, bills);
        assertEquals("L-0001 / BCP / Nro Único: 0012345678", text(paid, R.id.tvCCDoc));
        assertEquals("CANCELADO", text(paid, R.id.tvCCSituacion));
        // The paid bill shows bank and unique number after its code; the open bill shows its code
        // alone.
        assertEquals("L-0002", text(open, R.id.tvCCDoc));
        // The open bill's balance of 442.50 is half of the 885.00 purchase total.
        assertEquals("442.50", text(open, R.id.tvCCFecSaldo));
    }

    /** Only a purchase paid by bills shows "ver detalle"; a cash one and a DDV load by their own type. */
    @Test
    public void purchaseNotByBillsHasNoBills() {
        logIn();
        // Buy is opened directly with a document extra, which skips the list.
        Activity buy = open(Buy.class, new Intent(app, Buy.class).putExtra(Buy.DOC, "B001-00001234"));
        waitUntil(() -> text(buy, R.id.tvBuyFP).equals("Contado"));
        assertEquals("En Tienda", text(buy, R.id.tvBuyFE));
        // The details button is hidden for a cash purchase, and clicking it anyway must start no
        // activity.
        assertEquals(View.GONE, buy.findViewById(R.id.btnBuyViewDetails).getVisibility());
        buy.findViewById(R.id.btnBuyViewDetails).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Activity ddv = open(Buy.class, new Intent(app, Buy.class).putExtra(Buy.DOC, "D4567"));
        waitUntil(() -> text(ddv, R.id.tvTotal).equals("Total: S/ 35.00"));
    }

    /** A failed request closes the loader of Compras, Letras and CtasPagar and shows their (empty) list. */
    @Test
    public void listsStopLoadingWhenTheRequestFails() {
        logIn();
        // Stopping the server makes every following request fail, which is the case under test.
        server.stop();
        ListView compras = open(Compras.class).findViewById(R.id.lvCompras);
        // A visible list means the loader was closed on the failure path, even though the list
        // stays empty.
        waitUntil(() -> compras.getVisibility() == View.VISIBLE);
        Activity letras = open(Letras.class, new Intent(app, Letras.class).putExtra(Letras.FACTURA, "F001-00012345"));
        waitUntil(() -> letras.findViewById(R.id.lvLetras).getVisibility() == View.VISIBLE);
        // Letras has its own loading layout, which must also be hidden after the failure.
        assertEquals(View.GONE, letras.findViewById(R.id.llLetsLoading).getVisibility());
        ListView cpps = open(CtasPagar.class).findViewById(R.id.lvCPP);
        waitUntil(() -> cpps.getVisibility() == View.VISIBLE);
        assertNull(shown(CofesaLoader.class));
    }

    /** The accounts payable with the total balance, the overdue row marked. */
    @Test
    public void accountsPayableMarkOverdue() {
        Activity ctas = openCtasPagar();
        ListView list = ctas.findViewById(R.id.lvCPP);
        assertEquals("762.50", text(ctas, R.id.tvTotalSaldo));
        View pending = list.getAdapter().getView(0, null, list), overdue = list.getAdapter().getView(1, null, list);
        // Row 0 is still pending and row 1 is overdue; only the overdue row gets the #FFD1D4
        // background.
        assertEquals("FAC:F0010-0012345 / BCP / Nro Único: 0012345678", text(pending, R.id.tvCCDoc));
        assertEquals("FAC:F0010-0012290", text(overdue, R.id.tvCCDoc));
        assertEquals(Color.parseColor("#FFD1D4"), ((ColorDrawable) overdue.getBackground()).getColor());
        // Comparing colours rather than drawables checks that the pending row is not marked. A
        // background that is not a ColorDrawable would fail the cast instead.
        assertFalse(((ColorDrawable) pending.getBackground()).getColor() == Color.parseColor("#FFD1D4"));
    }

    /** A voucher from the camera and one from the gallery are uploaded and the new-pay notice goes out; a cancelled pick uploads nothing, a failed upload says so. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void payAccountUploadsVouchers() throws Exception {
        // Native graphics mode gives the test bitmaps real pixels, so they can be compressed,
        // uploaded and decoded.
        PayCPP pay = openPay(0);
        LinearLayout rows = pay.findViewById(R.id.llPCPPItems);
        waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Aprobado", text(rows.getChildAt(0), R.id.tvIPCStatus));
        // Row 0 holds an approved voucher whose delete button is invisible, so approved vouchers
        // cannot be removed.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.btnIPCDelete).getVisibility());
        // Notices are collected before any upload, so the one sent after the camera upload is not
        // missed.
        List<HashMap<String, String>> notices = listen("new-pay");

        sheet(pay, R.id.ivCamera);
        camera(pay, picture(40, 30, Color.BLUE));
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Se ha cargado el voucher correctamente", lastToast());
        waitUntil(() -> !notices.isEmpty());
        // The notice carries the document number without its dash, the row's F0010-0012345 sent as
        // F00100012345.
        assertEquals("F00100012345", notices.get(0).get("nroDoc"));

        IntentForResult cancelled = pick(pay, R.id.ivGallery);
        // A cancelled pick must add nothing; the row count of three after the next upload proves
        // it.
        shadowOf(pay).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        IntentForResult gallery = pick(pay, R.id.ivGallery);
        // The gallery request goes out as a chooser, the form ImagePicker.getGalleryIntent builds.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        File picked = new File(app.getFilesDir(), "picked.png");
        // The picked file is a real 40x30 PNG, so decoding it in getImageFromResult succeeds.
        writePicture(picked, Color.GREEN);
        shadowOf(pay).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("Pendiente", text(rows.getChildAt(2), R.id.tvIPCStatus));

        server.stop();
        IntentForResult offline = pick(pay, R.id.ivGallery);
        writePicture(picked, Color.RED);
        shadowOf(pay).receiveResult(offline.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waiting for the toast to change avoids reading the earlier success message left from the
        // gallery upload.
        waitUntil(() -> !"Se ha cargado el voucher correctamente".equals(lastToast()));
        assertEquals("No se ha conseguido cargar el voucher. Revise su conexión a Internet y vuelva a intentarlo.", lastToast());
        // The failed upload adds no row.
        assertEquals(3, rows.getChildCount());
    }

    /** A pending voucher opens in Voucher and is deleted after its confirmation (not on cancel). */
    @Test
    public void payAccountOpensAndDeletesVoucher() {
        PayCPP pay = openPay(1);
        LinearLayout rows = pay.findViewById(R.id.llPCPPItems);
        waitUntil(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        row.findViewById(R.id.ivIPCVoucher).performClick();
        Activity voucher = next();
        waitUntil(() -> voucher.findViewById(R.id.llPhotoContent).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) voucher.findViewById(R.id.zvVoucher)).getDrawable() instanceof BitmapDrawable);
        // Viewing the voucher also leaves a webp copy under vouchers/ in the app files.
        assertTrue(new File(app.getFilesDir(), "vouchers/fac-f00100012290-1.webp").exists());

        row.findViewById(R.id.btnIPCDelete).performClick();
        assertEquals("¿Confirma que desea eliminar este voucher?", text(lastDialog(), R.id.tvMessage));
        // Cancel is pressed first, so the second click must open a fresh dialog; only Aceptar
        // deletes.
        lastDialog().findViewById(R.id.btnCancel).performClick();
        row.findViewById(R.id.btnIPCDelete).performClick();
        lastDialog().findViewById(R.id.btnAceptar).performClick();
        waitUntil(() -> rows.getChildCount() == 0);
        // A one-element array lets the anonymous callback hand its result back to the test.
        String[] left = {null};
        new Soucer(pay).getServerCPPVouchers("FAC", "F00100012290", callback(left));
        waitUntil(() -> left[0] != null);
        // Asking the server afterwards confirms the voucher is gone there, not only from the
        // screen.
        assertEquals("[]", left[0]);
    }

    /** Alerta shows what get_vencidos answers and snoozes the alert for 6 hours; FormCtaCte shows a document from its extras. */
    @Test
    public void overdueAlertAndCurrentAccountDocument() {
        logIn();
        String[] vencidos = {null};
        new Soucer(app).getVencidos(callback(vencidos));
        waitUntil(() -> vencidos[0] != null);
        // The JSON that getVencidos returned is passed straight to Alerta as its extra.
        Activity alerta = open(Alerta.class, new Intent(app, Alerta.class).putExtra(Alerta.JSON_VENCIDOS, vencidos[0]));
        ListView list = alerta.findViewById(R.id.lvAlerta);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("01/03/2025", text(row, R.id.tvAleFecVenc));
        assertEquals("320.00", text(row, R.id.tvAleImporte));
        alerta.findViewById(R.id.btnAleAceptar).performClick();
        assertTrue(alerta.isFinishing());
        assertFalse(Global.showAlert);
        // idleFor advances the main looper's clock six hours, which runs the delayed task that
        // sets showAlert back to true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        assertTrue(Global.showAlert);

        Activity form = open(FormCtaCte.class, new Intent(app, FormCtaCte.class).putExtra(FormCtaCte.TIPO_DOC, "FAC")
                .putExtra(FormCtaCte.NRO_DOC, "F00100012345").putExtra(FormCtaCte.FEC_EMI, "03/04/2025")
                .putExtra(FormCtaCte.FEC_VENC, "").putExtra(FormCtaCte.DOCS_REF, "").putExtra(FormCtaCte.NRO_UNICO, "0012345678")
                .putExtra(FormCtaCte.IMPORTE, 885f).putExtra(FormCtaCte.SALDO, 442.5f));
        // The number F00100012345 is shown split into F0010 and 0012345 after the document type.
        assertEquals("FAC:F0010:0012345", text(form, R.id.tvDoc));
        // The amortization field starts at the 442.50 balance, not the 885 amount.
        assertEquals("442.50", text(form, R.id.tvAmortizacion));
        // An empty due-date extra hides that row, while a non-empty unique number shows its own.
        assertEquals(View.GONE, form.findViewById(R.id.llFecVenc).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.llNroUnico).getVisibility());
    }

    /**
     * Logs in, opens the payables screen from MainActivity and waits until its adapter is set, so
     * callers can read rows at once.
     */
    private Activity openCtasPagar() {
        logIn();
        open(MainActivity.class).findViewById(R.id.btnCtasPagar).performClick();
        Activity ctas = next();
        ListView list = ctas.findViewById(R.id.lvCPP);
        waitUntil(() -> list.getAdapter() != null);
        return ctas;
    }

    private PayCPP openPay(int row) {
        ListView list = openCtasPagar().findViewById(R.id.lvCPP);
        // Each row has its own pay button, so row selects which account PayCPP opens on.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btnCCPay).performClick();
        return (PayCPP) next();
    }

    /** Adds a voucher from the camera or the gallery in the sheet. */
    private static void sheet(PayCPP pay, int source) {
        pay.findViewById(R.id.btnPCPPAddVoucher).performClick();
        // The add button opens the sheet as the latest dialog, and the chosen source view inside
        // it is tapped.
        lastDialog().findViewById(source).performClick();
    }

    private IntentForResult pick(PayCPP pay, int source) {
        sheet(pay, source);
        IntentForResult request = shadowOf(pay).getNextStartedActivityForResult();
        // A null request would mean the tap started no activity for a result.
        assertNotNull(request);
        return request;
    }

    private static void writePicture(File file, int color) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the decoded pixels keep the exact colour.
            picture(40, 30, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void click(ListView list, int position) {
        // The row view is built to pass as the clicked view, and position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static OnAsyncResponse<String> callback(String[] into) {
        return new OnAsyncResponse<String>() {
            @Override public void onSuccess(String r) { into[0] = r; }
            // A failure stores the literal "failure", so a wait on non-null also ends when the
            // request fails.
            @Override public void onFailure(Exception e) { into[0] = "failure"; }
        };
    }
}
