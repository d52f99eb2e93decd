/*
 * Exercises the contact screen's WhatsApp request dialog, the company contact data, the map
 * screens and account deletion through AppTest's host. Fields are filled with setText, which fires
 * the dialog's watchers and document lookups. waitUntil then polls until the server's answers
 * enable the next field or show a warning. Subjects are radio buttons nested in llSubjects and are
 * found by their text. Failure paths stop the server or rewrite seed.json through editSeed, then
 * restart the server on the same data folder.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;

import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogInit;
import pe.com.talrolor.app.util.DialogWhatsapp;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.Loader;
import stubs.StubServer;

/** WhatsApp request to an adviser, company contact, map screens and deleting the account. */
public class ContactTest extends AppTest {

    /** From Contacto: the bound client's form comes filled as a company, passes the same checks and goes out; as a person a wrong name is marked. */
    @Test
    public void whatsappRequestFromContacto() {
        // openContacto logs the bound device in, so the form opens with empresa already ticked and
        // the collaborator checked against the server.
        Activity contacto = openContacto();
        contacto.findViewById(R.id.tvWhatsapp).performClick();
        Dialog form = lastDialog();
        assertTrue(form instanceof DialogWhatsapp);
        assertTrue(((RadioButton) form.findViewById(R.id.rbEmpresa)).isChecked());
        // Waits until both the collaborator's check mark and the subject options have loaded.
        waitUntil(() -> visible(form, R.id.ivColNameCheck) && find(form.findViewById(R.id.llSubjects), "Pagos") != null);
        choose(form, "Pagos");
        choose(form, "Enviar comprobante");
        // The listener is set up before the send so the whatsapp-msg notice is caught. listen
        // sleeps 500 ms to let the subscription settle.
        List<HashMap<String, String>> notices = listen("whatsapp-msg");
        form.findViewById(R.id.btInit).performClick();
        // The send goes out as an ACTION_SEND to the WhatsApp package and is taken from the
        // application's queue of started activities.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("*Razón social:* Textiles Demo S.A.C.\n*RUC:* 20100000001\n*Colaborador:* Ana Torres Vega\n*DNI:* 45678901\n"
                + "*Nro Whatsapp:* 987654321\n\n*Elija una opción de la atención que necesita:*\n- Pagos\n*¿Qué desea hacer?:*\n- Enviar comprobante",
                send.getStringExtra(Intent.EXTRA_TEXT));
        waitUntil(() -> !form.isShowing());
        waitUntil(() -> !notices.isEmpty());
        // The saved request is the first entry of whatsapps, linked to collaborator id 1.
        assertEquals(1, db("whatsapps").get(0).getAsJsonObject().get("colId").getAsInt());

        contacto.findViewById(R.id.tvWhatsapp).performClick();
        Dialog person = lastDialog();
        // Switching to persona natural fills the document from the collaborator and enables the
        // name once it has been looked up.
        person.findViewById(R.id.rbPersonaNatural).performClick();
        waitUntil(() -> person.findViewById(R.id.etName).isEnabled());
        assertEquals("45678901", text(person, R.id.etDoc));
        // A confirmed name that does not match shows the wrong-name mark. A matching name clears
        // it and enables the number field.
        confirm(person, R.id.etName, "Ana Vargas");
        assertTrue(visible(person, R.id.tvNameWrong));
        confirm(person, R.id.etName, "Ana Torres");
        assertFalse(visible(person, R.id.tvNameWrong));
        assertTrue(person.findViewById(R.id.etWhatsApp).isEnabled());
    }

    /** The data center finds no WhatsApp on the number, then the network is lost: each time the same form can be sent again. */
    @Test
    public void whatsappRequestSentAgainAfterARejectedNumberOrALostNetwork() throws Exception {
        // The edit inserts, at the start of the root JSON object, a sinWhatsapp list holding the
        // bound number, so the server rejects that number.
        editSeed(seed -> seed.replaceFirst("\\{", "{\"sinWhatsapp\": [{\"nro\": \"987654321\"}],"));
        openContacto().findViewById(R.id.tvWhatsapp).performClick();
        Dialog form = lastDialog();
        ViewGroup subjects = form.findViewById(R.id.llSubjects);
        waitUntil(() -> visible(form, R.id.ivColNameCheck) && find(subjects, "Pagos") != null);
        choose(form, "Pagos");
        choose(form, "Enviar comprobante");
        View start = form.findViewById(R.id.btInit);
        start.performClick();
        // A rejected number shows its warning but leaves the send button and the options enabled
        // for another try.
        waitUntil(() -> visible(form, R.id.tvWhatsappWrong));
        assertTrue(start.isEnabled());
        assertTrue(find(subjects, "Enviar comprobante").isEnabled());
        // the number is typed again over the selected one, digit by digit as the keyboard does
        type(form, R.id.etWhatsApp, "9");
        type(form, R.id.etWhatsApp, "912345678");

        server.stop();
        start.performClick();
        // With the server down, the alert shows the network message. After OK, no loader is left
        // on screen.
        waitUntil(() -> "Ha ocurrido un error en su servicio de Internet".equals(message(DialogAlert.class)));
        lastDialog().findViewById(R.id.btnOK).performClick();
        assertNull(shown(Loader.class));
        assertTrue(start.isEnabled());
        // Sixty-one seconds of looper time are let pass to check that no late alert shows up
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shown(DialogAlert.class));

        // The server is restarted on the same folder, and the last saved request carries the
        // retyped number.
        server = StubServer.start(data);
        start.performClick();
        waitUntil(() -> !form.isShowing());
        JsonArray sent = db("whatsapps");
        assertEquals("912345678", sent.get(sent.size() - 1).getAsJsonObject().get("nro").getAsString());
    }

    /** On a phone without WhatsApp the request is neither sent nor saved, and the form can be sent later. */
    @Test
    public void whatsappRequestWithoutWhatsappOnThePhone() {
        Activity contacto = openContacto();
        contacto.findViewById(R.id.tvWhatsapp).performClick();
        Dialog form = lastDialog();
        waitUntil(() -> visible(form, R.id.ivColNameCheck) && find(form.findViewById(R.id.llSubjects), "Pagos") != null);
        choose(form, "Pagos");
        choose(form, "Enviar comprobante");
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a phone without WhatsApp.
        shadowOf(app).checkActivities(true);
        form.findViewById(R.id.btInit).performClick();
        assertEquals("Es necesario enviar el mensaje por whatsapp.", message(DialogAlert.class));
        assertNull(shown(Loader.class));
        assertTrue(form.findViewById(R.id.btInit).isEnabled());
        // The failed send leaves the whatsapps list empty.
        assertEquals(0, db("whatsapps").size());
    }

    /** A document lookup lost to the network leaves its field open to try again, for the collaborator and for the person. */
    @Test
    public void whatsappLookupLostToTheNetworkCanBeTriedAgain() {
        // The second seed device. Ticking empresa here enables the collaborator document field.
        logIn("a1b2c3d4e5f60002");
        open(MainActivity.class).findViewById(R.id.btnContacto).performClick();
        next().findViewById(R.id.tvWhatsapp).performClick();
        Dialog form = lastDialog();
        form.findViewById(R.id.rbEmpresa).performClick();
        waitUntil(() -> form.findViewById(R.id.etColDoc).isEnabled());
        // The server is stopped before typing, so the lookup fails. The field must show its
        // warning and stay enabled.
        server.stop();
        type(form, R.id.etColDoc, "45678901");
        waitUntil(() -> visible(form, R.id.tvColDocWrong));
        assertTrue(form.findViewById(R.id.etColDoc).isEnabled());
        form.findViewById(R.id.rbPersonaNatural).performClick();
        type(form, R.id.etDoc, "45678901");
        waitUntil(() -> visible(form, R.id.tvDocWrong));
        assertTrue(form.findViewById(R.id.etDoc).isEnabled());
    }

    /** The request from DialogInit's tile for a new user: each field's check and message, as a company with a comment. */
    @Test
    public void whatsappRequestChecksEachField() throws Exception {
        // A device id not found in the seed, so Intro shows DialogInit.
        setDevice("new-phone-11");
        open(Intro.class);
        waitUntil(() -> lastDialog() instanceof DialogInit && lastDialog().isShowing());
        lastDialog().findViewById(R.id.cvWhatsapp).performClick();
        Dialog form = lastDialog();
        // Sending an empty form gives the all-fields-required alert.
        form.findViewById(R.id.btInit).performClick();
        assertEquals("Todos los campos son obligatorios", text(lastDialog(), R.id.tvMessage));
        lastDialog().findViewById(R.id.btnOK).performClick();
        // An unknown document marks itself wrong and keeps the name field disabled.
        type(form, R.id.etDoc, "99999999");
        waitUntil(() -> visible(form, R.id.tvDocWrong));
        assertFalse(form.findViewById(R.id.etName).isEnabled());

        // Ticking empresa relabels the document as RUC. A known RUC fills the company name and
        // enables the collaborator document.
        form.findViewById(R.id.rbEmpresa).performClick();
        assertEquals("R.U.C", text(form, R.id.tvDoc));
        type(form, R.id.etDoc, "20500000001");
        waitUntil(() -> form.findViewById(R.id.etColDoc).isEnabled());
        assertEquals("Muebles del Sur S.R.L.", text(form, R.id.etName));
        type(form, R.id.etColDoc, "99999998");
        waitUntil(() -> visible(form, R.id.tvColDocWrong));
        type(form, R.id.etColDoc, "10000001");
        waitUntil(() -> form.findViewById(R.id.etColName).isEnabled());
        confirm(form, R.id.etColName, "Pedro Castillo");
        // 812345678 is marked wrong, while 912345678, typed after clearing the field, clears the
        // mark.
        type(form, R.id.etWhatsApp, "812345678");
        assertTrue(visible(form, R.id.tvWhatsappWrong));
        type(form, R.id.etWhatsApp, "");
        type(form, R.id.etWhatsApp, "912345678");
        assertFalse(visible(form, R.id.tvWhatsappWrong));
        form.findViewById(R.id.btInit).performClick();
        assertEquals("Debe seleccionar una opción de la atención que necesita", text(lastDialog(), R.id.tvMessage));
        lastDialog().findViewById(R.id.btnOK).performClick();
        choose(form, "Pedidos");
        choose(form, "Otra consulta");
        // a number cut short and completed again starts the choices over
        type(form, R.id.etWhatsApp, "91234567");
        type(form, R.id.etWhatsApp, "912345678");
        form.findViewById(R.id.btInit).performClick();
        assertEquals("Debe seleccionar una opción de la atención que necesita", text(lastDialog(), R.id.tvMessage));
        lastDialog().findViewById(R.id.btnOK).performClick();
        choose(form, "Pedidos");
        choose(form, "Otra consulta");
        form.findViewById(R.id.btInit).performClick();
        // "Otra consulta" also needs a typed query. The comment field inside llSubjects is found
        // by its id.
        assertEquals("Es necesario escribir una consulta", text(lastDialog(), R.id.tvMessage));
        lastDialog().findViewById(R.id.btnOK).performClick();
        ((EditText) find(form.findViewById(R.id.llSubjects), R.id.etComment)).setText("¿Cuándo llega?");
        form.findViewById(R.id.btInit).performClick();
        String msg = shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The message opens with the company and collaborator block and ends with the chosen
        // options and the typed query.
        assertTrue(msg, msg.startsWith("*Razón social:* Muebles del Sur S.R.L.\n*RUC:* 20500000001\n*Colaborador:* Pedro Castillo\n*DNI:* 10000001\n"));
        assertTrue(msg, msg.contains("- Pedidos\n") && msg.endsWith("- Otra consulta\n*Escriba su consulta:*\n- ¿Cuándo llega?"));
        waitUntil(() -> !form.isShowing());
    }

    /** The company's address, links, WhatsApp number and hours, and the map intent. */
    @Test
    public void companyContactAndMap() {
        Activity contacto = openContacto();
        // Waits for the contact data to arrive from the server before reading the other fields.
        waitUntil(() -> text(contacto, R.id.tvAddress).equals("Av. Los Telares 123, Lima"));
        assertEquals("900000000", text(contacto, R.id.tvWhatsapp));
        assertEquals("Lun-Vie 9:00-18:00, Sáb 9:00-13:00", text(contacto, R.id.tvHorario));
        // The email is read from the first URLSpan of the field's text, not from its visible text.
        assertEquals("mailto:ventas@textiles.example", link(contacto, R.id.tvEmail));
        assertEquals("textiles.demo", text(contacto, R.id.tvFacebook));
        assertEquals(View.VISIBLE, contacto.findViewById(R.id.llAddress).getVisibility());
        assertEquals(View.VISIBLE, contacto.findViewById(R.id.llMap).getVisibility());
        // The map button starts a geo intent aimed at the maps app. Mapa and MyMap are then opened
        // directly to check their map views.
        contacto.findViewById(R.id.btMap).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals("geo:0,0?q=-12.0464,-77.0428", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertNotNull(open(Mapa.class).findViewById(R.id.mapa));
        assertNotNull(open(MyMap.class).findViewById(R.id.map));
    }

    /** Cancel keeps the account; confirming unbinds the collaborator and exits, and the next start has none. */
    @Test
    public void deleteMyAccount() {
        Activity contacto = openContacto();
        // The account dialog shows the company, the collaborator and the DNI. Cancel closes it and
        // keeps the account.
        contacto.findViewById(R.id.btDelAccount).performClick();
        Dialog account = lastDialog();
        assertEquals("Textiles Demo S.A.C.", text(account, R.id.tvCompany));
        assertEquals("Ana Torres Vega", text(account, R.id.tvColaborator));
        assertEquals("45678901", text(account, R.id.tvDNI));
        account.findViewById(R.id.btCancel).performClick();
        assertFalse(account.isShowing());
        contacto.findViewById(R.id.btDelAccount).performClick();
        int[] exit = {-1};
        // The manager records the status and throws in checkExit, so the app's System.exit cannot
        // end the test JVM. Its empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("System.exit(" + status + ") stopped by the test");
            }
        });
        // The thrown exception can come back through the HTTP callback, so it is caught here and
        // only the recorded status is asserted.
        try {
            lastDialog().findViewById(R.id.btConfirm).performClick();
            waitUntil(() -> exit[0] != -1);
        } catch (RuntimeException stoppedExit) {
            // the app's System.exit, thrown back through the HTTP callback
        } finally {
            // The manager is removed in finally, so later code runs without it even when the click
            // throws.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        // The globals are cleared so the next logIn starts from scratch. Afterwards a user exists
        // but no collaborator, showing that the server saved the unbinding.
        Global.user = null;
        Global.colaborador = null;
        logIn();
        assertNotNull(Global.user);
        assertNull(Global.colaborador);
    }

    private Activity openContacto() {
        logIn();
        // Opens the home screen and clicks Contacto. next then opens the activity that click
        // started.
        open(MainActivity.class).findViewById(R.id.btnContacto).performClick();
        return next();
    }

    private static void type(Dialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Types a name and confirms it with the keyboard's Done key. */
    private static void confirm(Dialog form, int id, String text) {
        type(form, id, text);
        ((EditText) form.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void choose(Dialog form, String option) {
        find(form.findViewById(R.id.llSubjects), option).performClick();
    }

    /** The radio button with that text, or the view with that id (when the key is an Integer). */
    private static View find(ViewGroup group, Object key) {
        // Searches depth-first and returns the first match in child order. An Integer key matches
        // by view id; any other key matches a RadioButton by its text.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (key instanceof Integer ? v.getId() == (Integer) key : v instanceof RadioButton && ((RadioButton) v).getText().toString().equals(key)) return v;
            View found = v instanceof ViewGroup ? find((ViewGroup) v, key) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static boolean visible(Dialog form, int id) {
        return form.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String link(Activity activity, int id) {
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        // Returns null when the text is not Spanned or carries no URLSpan.
        URLSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), URLSpan.class) : new URLSpan[0];
        return spans.length == 0 ? null : spans[0].getURL();
    }
}
