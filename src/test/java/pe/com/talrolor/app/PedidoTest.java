package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogConfirm;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.InitData;
import pe.com.talrolor.app.util.OnAsyncResponse;

/** Order jobs J7-J11 through their screens, against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PedidoTest extends AppTest {

    @Test
    public void createAndSendOrder() throws Exception {
        List<String> notices = listen("new-pedido");
        home().findViewById(R.id.btnCrearPedido).performClick();
        Pedido p = (Pedido) next();
        waitUntil(() -> text(p, R.id.btnActivate).equals("ADJUNTAR VOUCHER"));
        addItem(p, "LIN-BEI", "");
        assertEquals("Cantidad no válida", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("12");
        waitUntil(() -> text(p, R.id.tvPedido).length() > 8);
        int id = id(p);
        click(p, R.id.rbEfectivo);
        click(p, R.id.rbBoleta);
        pickDate(p, R.id.btnSetDate, 2030, 0, 15);
        waitUntil(() -> "15/01/2030".equals(order(id).get("fechaEntrega").getAsString()));
        click(p, R.id.rbTienda);
        pickDate(p, R.id.btnSetDateRecojo, 2030, 0, 16);
        waitUntil(() -> "16/01/2030".equals(order(id).get("fechaRecojo").getAsString()));
        click(p, R.id.btnActivate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(p, R.id.btnContinue).equals("NUEVO"));
        JsonObject o = order(id);
        assertEquals("EN_PROCESO", o.get("estado").getAsString());
        assertEquals("LIN-BEI", o.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("articulo").get("codigo").getAsString());
        assertEquals(342f, o.getAsJsonArray("items").get(0).getAsJsonObject().get("importe").getAsFloat(), 0.01);
        assertEquals(1, o.get("tipoContado").getAsInt());
        assertEquals("BOL", o.get("tipoDoc").getAsString());
        assertEquals(0, o.get("delivery").getAsInt());
        assertFalse(p.findViewById(R.id.btnActivate).isEnabled());
        waitUntil(() -> notices.size() >= 2);
        http("admin?op=quote&id=" + id);
        waitUntil(() -> "Se ha cotizado su pedido".equals(message(DialogAlert.class)));
        press(DialogAlert.class, R.id.btnOK);
        assertTrue(p.isFinishing());
    }

    @Test
    public void itemRules() throws Exception {
        home().findViewById(R.id.btnCrearPedido).performClick();
        Pedido p = (Pedido) next();
        waitUntil(() -> text(p, R.id.btnActivate).equals("ADJUNTAR VOUCHER"));
        addItem(p, "CHF-AZU", "200");
        assertEquals("La cantidad solicitada es mayor que el stock disponible", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("5");
        assertEquals("La cantidad mínima por item es de 10.00m", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("140");
        assertEquals("La cantidad máxima disponible de este artículo es de 130.00m", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("150");
        waitUntil(() -> text(p, R.id.tvPedido).length() > 8);
        int id = id(p);
        click(p, R.id.rbCredito);
        assertEquals("No cuenta con suficiente Crédito", toast());
        assertTrue(((CompoundButton) p.findViewById(R.id.rbContado)).isChecked());
        ListView items = p.findViewById(R.id.lvPedItems);
        items.performItemClick(null, 0, 0);
        quantity("9999");
        waitUntil(() -> "La cantidad es mayor que el stock disponible".equals(toast()));
        quantity("20");
        waitUntil(() -> order(id).getAsJsonArray("items").get(0).getAsJsonObject().get("importe").getAsFloat() == 700f);
        Intent[] added = addItem(p, "LIN-BEI", "10");
        waitUntil(() -> order(id).getAsJsonArray("items").size() == 2);
        items.getAdapter().getView(0, null, items).findViewById(R.id.ivDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> order(id).getAsJsonArray("items").size() == 1);
        items.performItemClick(null, 0, 0);
        quantity("12");
        waitUntil(() -> order(id).getAsJsonArray("items").get(0).getAsJsonObject().get("cantidad").getAsFloat() == 12f);
        for (int n = 1; n < 7; n++) {
            deliver(p, added[1], "10");
        }
        waitUntil(() -> order(id).getAsJsonArray("items").size() == 7);
        p.findViewById(R.id.btnContinue).performClick();
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, added[1]);
        assertEquals("Solamente se pueden ingresar 7 items", message(DialogAlert.class));
    }

    @Test
    public void clientWithoutCreditAndEightDigitRuc() {
        home("a1b2c3d4e5f60013").findViewById(R.id.btnCrearPedido).performClick();
        Pedido p = (Pedido) next();
        waitUntil(() -> text(p, R.id.tvCredDisponible).equals("S/0.00"));
        assertFalse(p.findViewById(R.id.rbFactura).isEnabled());
        assertTrue(((CompoundButton) p.findViewById(R.id.rbBoleta)).isChecked());
        click(p, R.id.rbCredito);
        waitUntil(() -> "Actualmente no cuenta con Crédito".equals(toast()));
        assertTrue(((CompoundButton) p.findViewById(R.id.rbContado)).isChecked());
    }

    @Test
    public void creditOffer() {
        home();
        waitUntil(() -> "Crédito Aprobado".equals(title(DialogConfirm.class)));
        press(DialogConfirm.class, R.id.btnAceptar);
        Pedido p = (Pedido) next();
        waitUntil(() -> ((CompoundButton) p.findViewById(R.id.rbLetras)).isChecked());
        assertTrue(((CompoundButton) p.findViewById(R.id.rbCredito)).isChecked());
        assertEquals(View.VISIBLE, p.findViewById(R.id.llCredito).getVisibility());
        click(p, R.id.rbASF);
        addItem(p, "CHF-AZU", "150");
        assertEquals("El Total resulta mayor que su Crédito disponible", message(DialogAlert.class));
        press(DialogAlert.class, R.id.btnOK);
        quantity("12");
        waitUntil(() -> text(p, R.id.tvPedido).length() > 8);
        assertEquals(1, order(id(p)).get("tipoCredito").getAsInt());
        click(p, R.id.btnActivate);
        assertEquals("El Monto Mínimo es de S/ 500.00", message(DialogAlert.class));
    }

    @Test
    public void paymentVoucher() throws Exception {
        logIn();
        Pedido p = open(Pedido.class, new Intent(app, Pedido.class).putExtra(Pedido.IDP, 1));
        waitUntil(() -> text(p, R.id.btnContinue).equals("CONTINUAR"));
        click(p, R.id.btnContinue);
        assertEquals("ADJUNTAR VOUCHER", text(p, R.id.btnActivate));
        click(p, R.id.btnActivate);
        ShadowDialog.getLatestDialog().findViewById(R.id.ivGallery).performClick();
        File picked = new File(app.getCacheDir(), "recibo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> p.findViewById(R.id.rlVoucher).getVisibility() == View.VISIBLE);
        assertEquals("Se ha cargado el voucher correctamente", toast());
        assertEquals("ENVIAR PEDIDO", text(p, R.id.btnActivate));
        assertTrue(order(1).get("voucher").getAsBoolean());
        assertEquals(200, status("gallery/vouchers/1.webp"));
        click(p, R.id.btnVoucherPreview);
        Activity voucher = next();
        waitUntil(() -> ((ImageView) voucher.findViewById(R.id.zvVoucher)).getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) ((ImageView) voucher.findViewById(R.id.zvVoucher)).getDrawable()).getBitmap().getWidth());
        click(p, R.id.rbCredito);
        assertTrue(message(DialogConfirm.class).startsWith("Se ha encontrado que hay un voucher cargado"));
        press(DialogConfirm.class, R.id.btnCancel);
        assertTrue(((CompoundButton) p.findViewById(R.id.rbContado)).isChecked());
        assertEquals(View.VISIBLE, p.findViewById(R.id.rlVoucher).getVisibility());
        click(p, R.id.btnVoucherDelete);
        press(DialogConfirm.class, R.id.btnAceptar);
        waitUntil(() -> p.findViewById(R.id.rlVoucher).getVisibility() == View.GONE);
        assertEquals("ADJUNTAR VOUCHER", text(p, R.id.btnActivate));
        assertFalse(order(1).get("voucher").getAsBoolean());
        assertEquals(404, status("gallery/vouchers/1.webp"));
    }

    @Test
    public void myOrders() throws Exception {
        home().findViewById(R.id.btnPedidos).performClick();
        Activity list = next();
        ListView lv = list.findViewById(R.id.lvPedidos);
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        assertEquals("3", rowText(lv, 1, R.id.tvPedID));
        lv.performItemClick(null, 1, 1);
        Activity billed = next();
        waitUntil(() -> text(billed, R.id.btnContinue).equals("NUEVO"));
        assertEquals("03/04/2025", text(billed, R.id.tvFechaAtencion));
        assertEquals("Carlos Mendoza Telf: 987111222", text(billed, R.id.tvVendedorAsignado));
        assertEquals(2, ((ListView) billed.findViewById(R.id.lvPedItems)).getAdapter().getCount());
        lv.performItemClick(null, 3, 3);
        Activity draft = next();
        waitUntil(() -> text(draft, R.id.btnContinue).equals("CONTINUAR"));
        click(draft, R.id.btnContinue);
        assertEquals("AGREGAR ITEM", text(draft, R.id.btnContinue));
        assertEquals("Puede continuar con su Pedido", toast());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anulado", rowText(lv, 2, R.id.tvPedEstado));
        waitUntil(() -> order(2).get("estado").getAsString().equals("ANULADO"));
        assertEquals("Facturado", order(3).get("strEstado").getAsString());
    }

    @Test
    public void orderTimeline() {
        logIn();
        Activity list = open(Pedidos.class);
        ListView lv = list.findViewById(R.id.lvPedidos);
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.ivViewTimeLine).performClick();
        Activity billed = next();
        waitUntil(() -> billed.findViewById(R.id.ivEntregadoCheck).getVisibility() == View.VISIBLE);
        for (int check : new int[]{R.id.ivRecibidoCheck, R.id.ivCotizadoCheck, R.id.ivFacturadoCheck, R.id.ivEnCaminoCheck}) {
            assertEquals(View.VISIBLE, billed.findViewById(check).getVisibility());
        }
        assertEquals(View.GONE, billed.findViewById(R.id.llContentImportando).getVisibility());
        assertTrue(text(billed, R.id.tvRecibido).contains(" 02 "));
        assertEquals("Entregado", text(billed, R.id.tvLabelEntregado));
        assertEquals(1f, redWeight(billed), 0.001);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivViewTimeLine).performClick();
        Activity imported = next();
        waitUntil(() -> imported.findViewById(R.id.ivImportandoCheck).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, imported.findViewById(R.id.llContentImportando).getVisibility());
        assertTrue(imported.findViewById(R.id.ivFacturadoCheck).getVisibility() != View.VISIBLE);
        assertEquals(3f / 6 - 0.01f, redWeight(imported), 0.001);
    }

    // ---- the host's steps

    /** Logs the bound device in and opens the home screen, which loads the order rules (server variables). */
    private Activity home() {
        return home(BOUND_DEVICE);
    }

    private Activity home(String device) {
        setDevice(device);
        boolean[] done = {false};
        InitData.load(app, new OnAsyncResponse<Boolean>() {
            @Override public void onSuccess(Boolean ok) { done[0] = true; }
            @Override public void onFailure(Exception e) { done[0] = true; }
        });
        waitUntil(() -> done[0]);
        Activity main = open(MainActivity.class);
        waitUntil(() -> Global.variables.containsKey("min-aceptado"));
        return main;
    }

    /** AGREGAR ITEM, the article's cart in the catalogue, back to the order and the quantity; returns the catalogue's request and result. */
    private Intent[] addItem(Pedido p, String codigo, String cantidad) {
        p.findViewById(R.id.btnContinue).performClick();
        Intent request = shadowOf(p).getNextStartedActivityForResult().intent;
        Catalog catalog = open(Catalog.class, request);
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        waitUntil(() -> lv.getAdapter() != null);
        View cart = null;
        for (int i = 0; cart == null && i < lv.getAdapter().getCount(); i++) {
            ViewGroup gallery = lv.getAdapter().getView(i, null, lv).findViewById(R.id.llGallery);
            for (int j = 0; j < gallery.getChildCount(); j++) {
                View art = gallery.getChildAt(j);
                if (codigo.equals(((TextView) art.findViewById(R.id.tvCodigo)).getText().toString())) cart = art.findViewById(R.id.ivCart);
            }
        }
        cart.performClick();
        assertTrue(catalog.isFinishing());
        Intent result = shadowOf(catalog).getResultIntent();
        shadowOf(p).receiveResult(request, shadowOf(catalog).getResultCode(), result);
        quantity(cantidad);
        return new Intent[]{request, result};
    }

    /** AGREGAR ITEM and the same article picked again, with the quantity. */
    private void deliver(Pedido p, Intent result, String cantidad) {
        p.findViewById(R.id.btnContinue).performClick();
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        quantity(cantidad);
        waitUntil(() -> true);
    }

    private void quantity(String cantidad) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(cantidad);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDate(Pedido p, int button, int year, int month, int day) {
        click(p, button);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int id(Pedido p) {
        return Integer.parseInt(text(p, R.id.tvPedido).substring(8));
    }

    private static String rowText(ListView lv, int row, int id) {
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    private static float redWeight(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return ((LinearLayout.LayoutParams) a.findViewById(R.id.llLineRed).getLayoutParams()).weight;
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i)) && all.get(i).isShowing()) return all.get(i);
        }
        return null;
    }

    private static String message(Class<? extends Dialog> type) {
        Dialog d = shown(type);
        return d == null ? null : ((TextView) d.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static String title(Class<? extends Dialog> type) {
        Dialog d = shown(type);
        return d == null ? null : ((TextView) d.findViewById(R.id.tvAlerta)).getText().toString();
    }

    private static void press(Class<? extends Dialog> type, int button) {
        shown(type).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the latest toast of Aviso.show (a custom view). */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvText)).getText().toString();
    }

    // ---- the stand-in seen from outside

    private static String http(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Global.globalIP + ":8082/" + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int status(String path) throws IOException {
        return ((HttpURLConnection) new URL("http://" + Global.globalIP + ":8082/" + path).openConnection()).getResponseCode();
    }

    private static JsonObject order(int id) {
        try {
            return JsonParser.parseString(http("app.php?action=get_pedido&idp=" + id)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Subscribes to a web-socket channel of the stand-in's hub, as the office side does. */
    private static List<String> listen(String channel) throws InterruptedException {
        List<String> got = new CopyOnWriteArrayList<>();
        java.util.concurrent.CountDownLatch open = new java.util.concurrent.CountDownLatch(1);
        new OkHttpClient().newWebSocket(new Request.Builder().url("ws://" + Global.globalIP + ":8082/northwind/appserver").build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                ws.send("{\"source\":\"app\",\"token\":\"" + channel + "\",\"body\":\"set\"}");
                open.countDown();
            }
            @Override public void onMessage(WebSocket ws, String text) { got.add(text); }
        });
        open.await(5, java.util.concurrent.TimeUnit.SECONDS);
        return got;
    }
}
