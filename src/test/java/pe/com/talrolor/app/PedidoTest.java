/*
 * Drives orders through their screens (Pedido, Pedidos and the screens they open) step by step,
 * and checks the results both on screen and through the server's get_pedido reply. The helpers
 * fall into two groups. User steps click a view or answer the latest dialog and then idle the main
 * looper. Office-side reads (order, item, items, status) fetch the order JSON or an HTTP status
 * from the server at Global.globalIP. The usual sequence is: home loads Global.variables, newOrder
 * opens a fresh Pedido, addItem picks an article and enters its quantity, and saved reads the
 * order id from the header. The app saves most changes in the background, so checks on stored
 * state go through waitUntil.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogConfirm;
import pe.com.talrolor.app.util.Global;

/** Orders through their screens (new order, voucher, credit offer, my orders, timeline), against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PedidoTest extends AppTest {

    @Test
    public void createAndSendOrder() throws Exception {
        // Collects the server's new-pedido notices; the test later waits for at least two of them.
        List<HashMap<String, String>> notices = listen("new-pedido");
        Pedido p = newOrder();
        addItem(p, "LIN-BEI", "");
        // An empty quantity is rejected with an alert before anything is saved.
        assertEquals("Cantidad no válida", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        // After the alert is dismissed, the quantity is retried in the latest quantity dialog.
        quantity("12");
        int id = saved(p);
        click(p, R.id.rbEfectivo);
        // Each choice is saved to the server right away, so the test polls the stored order rather
        // than the screen.
        waitUntil(() -> order(id).get("tipoContado").getAsInt() == 1);
        click(p, R.id.rbBoleta);
        waitUntil(() -> order(id).get("tipoDoc").getAsString().equals("BOL"));
        // The month argument is zero-based, so this picks 15 January 2030, stored as "15/01/2030".
        pickDate(p, R.id.btnSetDate, 15);
        waitUntil(() -> order(id).get("fechaEntrega").getAsString().equals("15/01/2030"));
        click(p, R.id.rbTienda);
        // Choosing store pickup stores delivery 0 and fills in a pickup date by default, before
        // one is picked.
        waitUntil(() -> order(id).get("delivery").getAsInt() == 0 && !order(id).get("fechaRecojo").getAsString().isEmpty());
        pickDate(p, R.id.btnSetDateRecojo, 16);
        waitUntil(() -> order(id).get("fechaRecojo").getAsString().equals("16/01/2030"));
        click(p, R.id.btnActivate);
        yes();
        // Once the order is sent, the continue button turns into NUEVO and Send is disabled.
        waitUntil(() -> text(p, R.id.btnContinue).equals("NUEVO"));
        JsonObject o = order(id);
        assertEquals("EN_PROCESO", o.get("estado").getAsString());
        assertEquals(342f, item(o, 0).get("importe").getAsFloat(), 0.01);
        assertFalse(p.findViewById(R.id.btnActivate).isEnabled());
        waitUntil(() -> notices.size() >= 2);
        get("admin?op=quote&id=" + id);
        waitUntil(() -> "Se ha cotizado su pedido".equals(message(DialogAlert.class)));
        press(DialogAlert.class, R.id.btnOK);
        assertTrue(p.isFinishing());
    }

    @Test
    public void itemRules() {
        Pedido p = newOrder();
        // 200 is above the article's stock, so the first alert is about stock.
        addItem(p, "CHF-AZU", "200");
        assertEquals("La cantidad solicitada es mayor que el stock disponible", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("5");
        // The minimum and maximum come from the server variables loaded by home; the test further
        // down shows that removing min-aceptado and min-disponible lifts them.
        assertEquals("La cantidad mínima por item es de 10.00m", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("140");
        assertEquals("La cantidad máxima disponible de este artículo es de 130.00m", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("150");
        int id = saved(p);
        // There is not enough credit, so a toast is shown and cash stays selected.
        click(p, R.id.rbCredito);
        assertEquals("No cuenta con suficiente Crédito", lastToast());
        assertTrue(checked(p, R.id.rbContado));
        ListView items = p.findViewById(R.id.lvPedItems);
        // Tapping a row opens the quantity dialog for that item again.
        items.performItemClick(null, 0, 0);
        quantity("9999");
        // The server's stock check rejects 9999 with a toast, and the dialog stays open for the
        // next try.
        waitUntil(() -> "La cantidad es mayor que el stock disponible".equals(lastToast()));
        quantity("20");
        waitUntil(() -> item(order(id), 0).get("importe").getAsFloat() == 700f);
        // The pick result is kept so that later items can replay it without opening the catalogue
        // again.
        Intent lino = addItem(p, "LIN-BEI", "10");
        waitUntil(() -> items(id) == 2);
        // getView with a null convertView builds a fresh row, whose delete icon acts on item 0.
        items.getAdapter().getView(0, null, items).findViewById(R.id.ivDel).performClick();
        yes();
        waitUntil(() -> items(id) == 1);
        items.performItemClick(null, 0, 0);
        quantity("12");
        waitUntil(() -> item(order(id), 0).get("cantidad").getAsFloat() == 12f);
        // Adds copies of the same article until the order holds 7 items; count is copied into an
        // effectively final variable for the lambda.
        for (int n = 2; n <= 7; n++) {
            pickAgain(p, lino);
            quantity("10");
            int count = n;
            waitUntil(() -> items(id) == count);
        }
        pickAgain(p, lino);
        // An eighth item is refused before any quantity is asked for.
        assertEquals("Solamente se pueden ingresar 7 items", message(DialogAlert.class));
    }

    @Test
    public void quantityChangeWithBlankStockReply() throws Exception {
        Pedido p = newOrder();
        addItem(p, "LIN-BEI", "10");
        int id = saved(p);
        // The stock in the server seed is replaced by an empty string, so the stock reply for the
        // quantity change is blank.
        editSeed(seed -> seed.replace("\"stock\": 120.5", "\"stock\": \"\""));
        ((ListView) p.findViewById(R.id.lvPedItems)).performItemClick(null, 0, 0);
        quantity("12");
        waitUntil(() -> "error".equals(lastToast()));
        // The failed change must leave the stored quantity at its first value of 10.
        assertEquals(10f, item(order(id), 0).get("cantidad").getAsFloat(), 0.01);
    }

    @Test
    public void itemWithoutTheQuantityRulesInTheVariablesHasNoLimits() {
        Pedido p = newOrder();
        // Removing both rules from Global.variables lets a quantity of 5 through, which the
        // minimum rejected in itemRules.
        Global.variables.remove("min-aceptado");
        Global.variables.remove("min-disponible");
        addItem(p, "CHF-AZU", "5");
        waitUntil(() -> item(order(saved(p)), 0).get("cantidad").getAsFloat() == 5f);
    }

    @Test
    public void orderFromCatalogForClientWithoutCreditAndEightDigitRuc() {
        // Starts from the catalogue query on home for another device, and uses the article's cart
        // icon instead of Crear pedido.
        home("a1b2c3d4e5f60013").findViewById(R.id.btnQuery).performClick();
        cart(next(), "LIN-GRI").performClick();
        Pedido p = (Pedido) next();
        quantity("10");
        int id = saved(p);
        waitUntil(() -> text(p, R.id.tvCredDisponible).equals("S/0.00"));
        // Factura is disabled for this client, and the order is stored as a boleta.
        assertFalse(p.findViewById(R.id.rbFactura).isEnabled());
        assertEquals("BOL", order(id).get("tipoDoc").getAsString());
        assertEquals(285f, item(order(id), 0).get("importe").getAsFloat(), 0.01);
        click(p, R.id.rbCredito);
        // A client with no credit gets this toast, and cash stays selected.
        waitUntil(() -> "Actualmente no cuenta con Crédito".equals(lastToast()));
        assertTrue(checked(p, R.id.rbContado));
    }

    @Test
    public void directImportOrder() {
        Pedido p = newOrder();
        // Turning on direct import before the first item is stored on the order; after an item
        // exists the switch is locked.
        click(p, R.id.swtImpDir);
        addItem(p, "NAU-AZU", "30");
        assertTrue(order(saved(p)).get("importacionDirecta").getAsBoolean());
        assertFalse(p.findViewById(R.id.swtImpDir).isEnabled());
    }

    @Test
    public void creditOffer() {
        home();
        // The credit offer appears after home loads, so the test waits for its message.
        waitUntil(() -> String.valueOf(message(DialogConfirm.class)).startsWith("Ud tiene un crédito disponible de S/ 2,500.00"));
        press(DialogConfirm.class, R.id.btnAceptar);
        Pedido p = (Pedido) next();
        // Accepting the offer opens Pedido with credit and letras already selected.
        waitUntil(() -> checked(p, R.id.rbLetras));
        assertTrue(checked(p, R.id.rbCredito));
        assertEquals(View.VISIBLE, p.findViewById(R.id.llCredito).getVisibility());
        click(p, R.id.rbASF);
        addItem(p, "CHF-AZU", "150");
        // 150 m would make the total exceed the available credit, so an alert is shown and a
        // smaller quantity is entered.
        assertEquals("El Total resulta mayor que su Crédito disponible", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("12");
        assertEquals(1, order(saved(p)).get("tipoCredito").getAsInt());
        click(p, R.id.btnActivate);
        // Sending below the minimum amount is blocked with this alert.
        assertEquals("El Monto Mínimo es de S/ 500.00", message(DialogAlert.class));
    }

    @Test
    public void paymentVoucher() throws Exception {
        logIn();
        // Opens the existing order 1 by id, which is a draft whose button reads CONTINUAR.
        Pedido p = open(Pedido.class, new Intent(app, Pedido.class).putExtra(Pedido.IDP, 1));
        waitUntil(() -> text(p, R.id.btnContinue).equals("CONTINUAR"));
        click(p, R.id.btnContinue);
        assertEquals("ADJUNTAR VOUCHER", text(p, R.id.btnActivate));
        attach(p, R.id.ivCamera);
        // camera delivers a 64x48 bitmap as if taken by the camera; the upload is stored on the
        // server as vouchers/1.webp.
        camera(p, picture(64, 48, Color.BLUE));
        waitUntil(() -> p.findViewById(R.id.rlVoucher).getVisibility() == View.VISIBLE);
        assertEquals("Se ha cargado el voucher correctamente", lastToast());
        assertEquals("ENVIAR PEDIDO", text(p, R.id.btnActivate));
        assertTrue(order(1).get("voucher").getAsBoolean());
        assertEquals(200, status("gallery/vouchers/1.webp"));
        click(p, R.id.btnVoucherPreview);
        // The preview screen shows the uploaded image at its original width of 64.
        assertEquals(64, shownImage(next()).getWidth());
        click(p, R.id.rbCredito);
        // Switching to credit while a voucher is loaded asks first; cancelling keeps cash and the
        // voucher.
        assertTrue(message(DialogConfirm.class).startsWith("Se ha encontrado que hay un voucher cargado"));
        press(DialogConfirm.class, R.id.btnCancel);
        assertTrue(checked(p, R.id.rbContado));
        assertEquals(View.VISIBLE, p.findViewById(R.id.rlVoucher).getVisibility());
        click(p, R.id.btnVoucherDelete);
        press(DialogConfirm.class, R.id.btnAceptar);
        waitUntil(() -> p.findViewById(R.id.rlVoucher).getVisibility() == View.GONE);
        assertEquals("ADJUNTAR VOUCHER", text(p, R.id.btnActivate));
        assertFalse(order(1).get("voucher").getAsBoolean());
        // Deleting the voucher also removes the server file, so it now answers 404.
        assertEquals(404, status("gallery/vouchers/1.webp"));
        File picked = new File(app.getCacheDir(), "recibo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture(32, 24, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        attach(p, R.id.ivGallery);
        // The gallery pick is answered with a result intent carrying the file URI of the PNG
        // written above.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> p.findViewById(R.id.rlVoucher).getVisibility() == View.VISIBLE);
        assertEquals(200, status("gallery/vouchers/1.webp"));
    }

    @Test
    public void myOrders() {
        home().findViewById(R.id.btnPedidos).performClick();
        ListView lv = orders(next());
        // Row 1 is order 3, which is billed; row 3 is a draft.
        assertEquals("3", rowText(lv, 1, R.id.tvPedID));
        lv.performItemClick(null, 1, 1);
        Activity billed = next();
        waitUntil(() -> text(billed, R.id.btnContinue).equals("NUEVO"));
        assertEquals("03/04/2025", text(billed, R.id.tvFechaAtencion));
        assertEquals("Carlos Mendoza Telf: 987111222", text(billed, R.id.tvVendedorAsignado));
        assertEquals(2, ((ListView) billed.findViewById(R.id.lvPedItems)).getAdapter().getCount());
        // The voucher of a billed order cannot be deleted, only previewed.
        assertFalse(billed.findViewById(R.id.btnVoucherDelete).isEnabled());
        click(billed, R.id.btnVoucherPreview);
        assertEquals(48, shownImage(next()).getWidth());
        lv.performItemClick(null, 3, 3);
        Activity draft = next();
        waitUntil(() -> text(draft, R.id.btnContinue).equals("CONTINUAR"));
        click(draft, R.id.btnContinue);
        assertEquals("AGREGAR ITEM", text(draft, R.id.btnContinue));
        assertEquals("Puede continuar con su Pedido", lastToast());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        // Long-pressing the billed row opens no dialog, so the latest alert stays the same.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        yes();
        // Cancelling row 2 updates its row text at once, and the server later stores ANULADO.
        assertEquals("Anulado", rowText(lv, 2, R.id.tvPedEstado));
        waitUntil(() -> order(2).get("estado").getAsString().equals("ANULADO"));
    }

    @Test
    public void myOrdersWhenTheServerFails() {
        logIn();
        ListView lv = orders(open(Pedidos.class));
        // The server is stopped after the list has loaded, so the cancel request fails.
        server.stop();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        yes();
        // With the request failed, the row keeps its Enviado state.
        waitUntil(() -> rowText(lv, 2, R.id.tvPedEstado).equals("Enviado"));
        ListView offline = open(Pedidos.class).findViewById(R.id.lvPedidos);
        // Reopened with no server, Pedidos still makes its list visible.
        waitUntil(() -> offline.getVisibility() == View.VISIBLE);
    }

    @Test
    public void orderInProcessRowIsMarked() throws Exception {
        // The seed marks the billed order as EN_PROCESO so that its row gets the highlight colour.
        editSeed(seed -> seed.replace("\"strEstado\": \"Facturado\"", "\"strEstado\": \"EN_PROCESO\""));
        logIn();
        Pedidos pedidos = open(Pedidos.class);
        ListView lv = orders(pedidos);
        // Passing the current child as convertView binds the row the list already shows.
        View row = lv.getAdapter().getView(1, lv.getChildAt(1), lv);
        assertEquals(Color.parseColor("#FFD1D4"), ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void orderTimeline() {
        logIn();
        ListView lv = orders(open(Pedidos.class));
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.ivViewTimeLine).performClick();
        Activity billed = next();
        waitUntil(() -> billed.findViewById(R.id.ivEntregadoCheck).getVisibility() == View.VISIBLE);
        for (int check : new int[]{R.id.ivRecibidoCheck, R.id.ivCotizadoCheck, R.id.ivFacturadoCheck, R.id.ivEnCaminoCheck}) {
            assertEquals(View.VISIBLE, billed.findViewById(check).getVisibility());
        }
        assertEquals(View.GONE, billed.findViewById(R.id.llContentImportando).getVisibility());
        assertTrue(text(billed, R.id.tvRecibido).contains(" 02 "));
        assertEquals("Entregado", text(billed, R.id.tvLabelEntregado));
        // A delivered order fills the red line completely (weight 1).
        assertEquals(1f, redWeight(billed), 0.001);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivViewTimeLine).performClick();
        Activity imported = next();
        waitUntil(() -> imported.findViewById(R.id.ivImportandoCheck).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, imported.findViewById(R.id.llContentImportando).getVisibility());
        assertTrue(imported.findViewById(R.id.ivFacturadoCheck).getVisibility() != View.VISIBLE);
        // For the importing order, the assertion expects three of six steps, less 0.01.
        assertEquals(3f / 6 - 0.01f, redWeight(imported), 0.001);
    }

    // ---- the user's steps

    /** Logs the device in and opens the home screen, which loads the order rules (server variables). */
    private Activity home(String... device) {
        // Uses the first vararg as the device id when one is given, otherwise BOUND_DEVICE.
        logIn(device.length > 0 ? device[0] : BOUND_DEVICE);
        Activity main = open(MainActivity.class);
        // min-aceptado marks that the order rules have arrived, since later quantity checks depend
        // on them.
        waitUntil(() -> Global.variables.containsKey("min-aceptado"));
        return main;
    }

    /** Home "Crear pedido": a new order, cash by deposit once the credit is known, not sendable yet. */
    private Pedido newOrder() {
        home().findViewById(R.id.btnCrearPedido).performClick();
        Pedido p = (Pedido) next();
        // The label changes only once the credit is known, so waiting on it also waits for that
        // load.
        waitUntil(() -> text(p, R.id.btnActivate).equals("ADJUNTAR VOUCHER"));
        assertFalse(p.findViewById(R.id.btnActivate).isEnabled());
        return p;
    }

    /** AGREGAR ITEM, the article's cart in the catalogue (or advanced search), back to the order, the quantity; returns the pick. */
    private Intent addItem(Pedido p, String codigo, String cantidad) {
        p.findViewById(R.id.btnContinue).performClick();
        // The picker is opened with the very intent Pedido started for a result, and its result is
        // handed back by hand.
        Intent request = shadowOf(p).getNextStartedActivityForResult().intent;
        Activity picker = open(request);
        cart(picker, codigo).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(p).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        quantity(cantidad);
        // The picker's result intent is returned for pickAgain.
        return shadowOf(picker).getResultIntent();
    }

    /** AGREGAR ITEM and the same pick again. */
    private static void pickAgain(Pedido p, Intent pick) {
        p.findViewById(R.id.btnContinue).performClick();
        // Replays the saved pick as an OK result, without opening the picker.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, pick);
    }

    /**
     * Searches every catalogue row's gallery for the article with this code and returns its cart
     * icon, failing if it is not listed.
     */
    private View cart(Activity picker, String codigo) {
        ListView lv = picker.findViewById(R.id.lvDisenos);
        // The adapter is set only after the catalogue loads.
        waitUntil(() -> lv.getAdapter() != null);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            ViewGroup gallery = lv.getAdapter().getView(i, null, lv).findViewById(R.id.llGallery);
            for (int j = 0; j < gallery.getChildCount(); j++) {
                View art = gallery.getChildAt(j);
                if (codigo.equals(text(art, R.id.tvCodigo))) return art.findViewById(R.id.ivCart);
            }
        }
        throw new AssertionError(codigo + " not listed");
    }

    /**
     * Types into the latest AlertDialog, whose custom view is the quantity EditText, presses OK
     * and idles so the app's reply (alert, toast or save) runs.
     */
    private static void quantity(String cantidad) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(cantidad);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses OK on the latest AlertDialog, such as a delete, send or cancel confirmation.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the date picker from the given button and sets a day in January 2030 (month 0).
     */
    private static void pickDate(Pedido p, int button, int day) {
        click(p, button);
        DatePickerDialog d = (DatePickerDialog) lastDialog();
        d.updateDate(2030, 0, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ADJUNTAR VOUCHER, then camera or gallery in the bottom sheet. */
    private static void attach(Pedido p, int source) {
        click(p, R.id.btnActivate);
        lastDialog().findViewById(source).performClick();
    }

    private Bitmap shownImage(Activity voucher) {
        ImageView iv = voucher.findViewById(R.id.zvVoucher);
        // The preview is read only once its drawable is set and its content is visible, meaning
        // the image has loaded.
        waitUntil(() -> iv.getDrawable() != null && voucher.findViewById(R.id.llPhotoContent).getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    private ListView orders(Activity pedidos) {
        ListView lv = pedidos.findViewById(R.id.lvPedidos);
        // The seeded client has four orders, so a count of 4 means the list is fully loaded.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        return lv;
    }

    private int saved(Pedido p) {
        // The header is an 8-character prefix followed by the id, so "Pedido: 12" gives 12; a
        // length over 8 means the id has arrived.
        waitUntil(() -> text(p, R.id.tvPedido).length() > 8);
        return Integer.parseInt(text(p, R.id.tvPedido).substring(8));
    }

    /**
     * Idling after the click lets the listener's posted work and dialogs appear before the next
     * check.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /**
     * Builds a fresh row view from the adapter, so it reflects the adapter's current data, not a
     * cached child.
     */
    private static String rowText(ListView lv, int row, int id) {
        return text(lv.getAdapter().getView(row, null, lv), id);
    }

    private static float redWeight(Activity a) {
        // Advances the main looper's clock by one second so that delayed layout updates apply
        // before the weight is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((LinearLayout.LayoutParams) a.findViewById(R.id.llLineRed).getLayoutParams()).weight;
    }

    /**
     * Presses a button on the shown app dialog of the given class, then idles.
     */
    private static void press(Class<? extends Dialog> type, int button) {
        shown(type).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the stand-in seen from outside (office side)

    private static int status(String path) throws Exception {
        // Returns the raw HTTP response code for a file on the server's port 8082, for example 200
        // when the voucher exists and 404 after it is deleted.
        return ((HttpURLConnection) new URL("http://" + Global.globalIP + ":8082/" + path).openConnection()).getResponseCode();
    }

    private static JsonObject order(int id) {
        // Reads the order as the office sees it, straight from the server rather than from the
        // app.
        return JsonParser.parseString(get("app.php?action=get_pedido&idp=" + id)).getAsJsonObject();
    }

    private static JsonObject item(JsonObject order, int i) {
        return order.getAsJsonArray("items").get(i).getAsJsonObject();
    }

    private static int items(int id) {
        return order(id).getAsJsonArray("items").size();
    }
}
