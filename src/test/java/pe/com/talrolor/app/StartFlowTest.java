/*
 * Walks the app's start-up path across Logo, Intro, SetCode, RegColaborador, MainActivity, Profile
 * and DeleteAccount against the test server. Each test chooses a device id with setDevice before
 * the first screen opens, and that choice decides whether the device is unknown, bound to a client
 * only, or bound to a client and a collaborator. The tests then assert on what the screens show,
 * on the values the app keeps in Global, and on what the server has recorded. Permission results,
 * menu picks and started intents are driven through Robolectric shadows. The private helpers at
 * the end wrap the intro start, the permission denial, Logo's start button, a timed pause and the
 * popping of started intents.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pe.com.talrolor.app.util.CollecionUploadService;
import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogInit;
import pe.com.talrolor.app.util.DialogVersion;
import pe.com.talrolor.app.util.DialogWhatsapp;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.InitDataService;
import stubs.StubServer;

/** The start flow: splash, client code, collaborator, home, update prompt, profile, restart, removed device. */
public class StartFlowTest extends AppTest {
    /**
     * A device the server has no client for: the greeting has no name and Global.user stays null.
     */
    private static final String NEW_DEVICE = "f00dcafe00000001";
    /**
     * A device bound to client 0000002 but to no collaborator, so starting it leads to
     * RegColaborador.
     */
    private static final String NO_COLLABORATOR = "a1b2c3d4e5f60002";

    @Test
    public void splashLoadsTheDeviceRunsTheServicesAndOpensDialogInit() {
        // Network callbacks are registered by the time any test runs, before any screen is opened.
        assertFalse(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // For a fully bound device the splash work fills Global with device id, client,
        // collaborator and subjects before DialogInit appears, and greets the collaborator by
        // name.
        DialogInit dialog = startIntro(BOUND_DEVICE);
        assertEquals(1, Global.deviceId);
        assertEquals("0000001", Global.user.getCodigo());
        assertEquals(1, Global.colaborador.getId());
        assertFalse(Global.subjectList.isEmpty());
        assertEquals("¡Hola Ana Torres!", text(dialog, R.id.tvHello));
        assertTrue(dialog.findViewById(R.id.btInit).isEnabled());
        // Accounts and social links arrive later than the dialog, so they are waited for. The
        // third account's logo must also have been saved to a local file.
        waitUntil(() -> Global.cuentas.size() == 3 && Global.socialURLs.size() == 3);
        assertTrue(new File(Global.cuentas.get(2).getLogo()).exists());
        assertNull(shown(DialogVersion.class));

        dialog.findViewById(R.id.cvWeb).performClick();
        assertEquals("https://www.company-site.example", nextIntent().getDataString());
        dialog.findViewById(R.id.cvTiktok).performClick();
        assertEquals("tiktok://user/@textiles.demo", nextIntent().getDataString());
        // After the stored link is replaced, the same button opens the new one, so the dialog
        // reads Global.socialURLs at the moment of each tap.
        Global.socialURLs.put("tiktok", "https://www.tiktok.com/textiles.demo");
        dialog.findViewById(R.id.cvTiktok).performClick();
        assertEquals("https://www.tiktok.com/textiles.demo", nextIntent().getDataString());
        dialog.findViewById(R.id.cvFacebook).performClick();
        assertEquals("https://www.facebook.com/textiles.demo", nextIntent().getDataString());
        dialog.findViewById(R.id.cvInstagram).performClick();
        assertEquals("instagram://user?username=textiles.demo", nextIntent().getDataString());
        dialog.findViewById(R.id.cvWhatsapp).performClick();
        assertNotNull(shown(DialogWhatsapp.class));
    }

    @Test
    public void locationGateHoldsTheStartUntilThePermissionIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setDevice(BOUND_DEVICE);
        Intro intro = open(Intro.class);
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Three seconds with the permission still unanswered must show no dialog and load no user,
        // so start-up really waits for the answer.
        pause(3000);
        assertNull(shown(DialogInit.class));
        assertNull(Global.user);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is applied to the app first and then reported to the activity, the same order
        // the system uses.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> shown(DialogInit.class) != null);
        assertEquals("0000001", Global.user.getCodigo());
    }

    @Test
    public void aDeniedLocationStillStartsTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setDevice(BOUND_DEVICE);
        Intro intro = open(Intro.class);
        // A refusal is treated like a grant for start-up: the dialog still opens and the client is
        // loaded.
        deny(intro);
        waitUntil(() -> shown(DialogInit.class) != null);
        assertEquals("0000001", Global.user.getCodigo());
    }

    @Test
    public void logoStartsWithTheLocationDeniedNowOrBefore() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setDevice(BOUND_DEVICE);
        Logo logo = open(Logo.class);
        deny(logo);
        assertEquals(MainActivity.class, logoStart(logo));
        // With this flag set, the system reports the permission as refused once before; Logo must
        // still reach the start button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals(MainActivity.class, logoStart(open(Logo.class)));
    }

    @Test
    public void logoStartsWhenTheServerOrALogoFails() throws Exception {
        setDevice(BOUND_DEVICE);
        server.stop();
        // With the server down no client can be found for the device, so Start leads to
        // client-code entry.
        assertEquals(SetCode.class, logoStart(open(Logo.class)));
        server = StubServer.start(data);
        // One account logo file is removed from the server's gallery; the missing image must not
        // keep Logo from reaching the main screen.
        Files.delete(data.resolve("gallery/logos/interbank.png"));
        assertEquals(MainActivity.class, logoStart(open(Logo.class)));
    }

    @Test
    public void dialogInitFollowsALaterLoadOfTheDevice() throws Exception {
        DialogInit dialog = startIntro(NEW_DEVICE);
        assertEquals("¡Hola!", text(dialog, R.id.tvHello));
        get("app.php?action=valid_client&androidID=" + NEW_DEVICE + "&code=demo");
        get("app.php?action=reg_clie_colaborador&androidID=" + NEW_DEVICE + "&c=0000001&colId=1");
        // The device is bound directly on the server, then the data service is started again. The
        // greeting in the dialog already on screen must update to the collaborator's name.
        app.startService(new Intent(app, InitDataService.class));
        waitUntil(() -> "¡Hola Ana Torres!".equals(text(dialog, R.id.tvHello)));
    }

    @Test
    public void clientCodeBindsTheDevice() throws Exception {
        DialogInit dialog = startIntro(NEW_DEVICE);
        assertNull(Global.user);
        assertEquals("¡Hola!", text(dialog, R.id.tvHello));
        dialog.findViewById(R.id.btInit).performClick();
        SetCode setCode = (SetCode) next();
        EditText code = setCode.findViewById(R.id.txtCode);
        Button ing = setCode.findViewById(R.id.btnIng);
        // A one-character code is refused with a toast.
        code.setText("d");
        ing.performClick();
        assertTrue(ShadowToast.showedCustomToast("Debe escribir un Código de Cliente", R.id.tvText));
        code.setText("nadie");
        ing.performClick();
        // An unknown code is answered by the server with an alert and leaves the button usable.
        waitUntil(() -> "Código no válido".equals(message(DialogAlert.class)));
        assertTrue(ing.isEnabled());
        // Surrounding spaces and upper case are accepted for the code that is sent as "demo"
        // elsewhere.
        code.setText(" DEMO ");
        ing.performClick();
        waitUntil(() -> Global.user != null);
        assertEquals("0000001", Global.user.getCodigo());
        assertEquals("Carlos Mendoza", Global.vendedor.getNombre());
        assertTrue(setCode.isFinishing());
        assertEquals(RegColaborador.class.getName(), nextIntent().getComponent().getClassName());
        // The server's record for this device now names the client, so the binding was saved on
        // the server as well as in Global.
        assertTrue(get("app.php?action=get_cyc&androidID=" + NEW_DEVICE).contains("\"idCliente\":\"0000001\""));
    }

    @Test
    public void clientCodeCanBeSentAgainAfterANetworkError() {
        setDevice(NEW_DEVICE);
        SetCode setCode = open(SetCode.class);
        EditText code = setCode.findViewById(R.id.txtCode);
        Button ing = setCode.findViewById(R.id.btnIng);
        server.stop();
        code.setText("demo");
        ing.performClick();
        waitUntil(() -> message(DialogAlert.class) != null);
        assertEquals("Ha ocurrido un error en su servicio de Internet", message(DialogAlert.class));
        assertTrue(code.isEnabled() && ing.isEnabled());
    }

    @Test
    public void collaboratorByDniBindsTheDevice() throws Exception {
        DialogInit dialog = startIntro(NO_COLLABORATOR);
        assertNull(Global.colaborador);
        dialog.findViewById(R.id.btInit).performClick();
        RegColaborador reg = (RegColaborador) next();
        reg.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
        // Without a collaborator the workshop registration entry is hidden in the main menu.
        // profileFromThePopupMenu shows it visible once one is bound.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.reg_talleres).isVisible());
        EditText dni = reg.findViewById(R.id.etDNI);
        Button registrar = reg.findViewById(R.id.btnRegistrar);
        reg.findViewById(R.id.btnValidar).performClick();
        assertTrue(ShadowToast.showedCustomToast("Debe escribir su DNI", R.id.tvText));
        dni.setText("45678901");
        reg.findViewById(R.id.btnValidar).performClick();
        waitUntil(() -> "DNI no registrado para este cliente".equals(message(DialogAlert.class)));
        // A DNI unknown for this client keeps registration disabled. A known one fills name and
        // role and enables it.
        assertFalse(registrar.isEnabled());
        dni.setText("45678903");
        reg.findViewById(R.id.btnValidar).performClick();
        waitUntil(registrar::isEnabled);
        assertEquals("María Quispe Huamán", text(reg, R.id.etNombre));
        assertEquals("Propietaria", text(reg, R.id.tvCargo));
        registrar.performClick();
        waitUntil(() -> Global.colaborador != null);
        assertEquals(3, Global.colaborador.getId());
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(get("app.php?action=get_cyc&androidID=" + NO_COLLABORATOR).contains("\"colID\":3"));
    }

    @Test
    public void aDeviceNowOfAClientWithoutCollaboratorDropsThePreviousOne() {
        logIn();
        // Deleting the local device-id file makes the second logIn use another device. That device
        // belongs to a client with no collaborator, and the collaborator kept from the first login
        // must be cleared.
        new File(app.getFilesDir(), "device-id.txt").delete();
        logIn(NO_COLLABORATOR);
        assertEquals("0000002", Global.user.getCodigo());
        assertNull(Global.colaborador);
    }

    @Test
    public void homeShowsNamesSellerVariablesAndCover() {
        DialogInit dialog = startIntro(BOUND_DEVICE);
        // The cached cover list file is waited for, so the main screen can show the cover as soon
        // as it opens.
        waitUntil(() -> Filer.exists(app, "portada-gallery.txt"));
        dialog.findViewById(R.id.btInit).performClick();
        MainActivity main = (MainActivity) next();
        assertEquals("Textiles Demo S.A.C.", text(main, R.id.tvCliente));
        assertEquals("Ana Torres", text(main, R.id.tvColaborador));
        ViewPager2 cover = main.findViewById(R.id.vp2Portada);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(3, cover.getAdapter().getItemCount());
        // The cover moves from its first photo to the second by itself.
        waitUntil(() -> cover.getCurrentItem() == 1);
        waitUntil(() -> Global.vendedor != null && Global.variables.containsKey("precio-estandar-tela"));
        assertEquals("987111222", Global.vendedor.getTelefono());
        assertEquals("25", Global.variables.get("precio-estandar-tela"));
    }

    @Test
    public void homeWithNoCachedCoverShowsItWhenTheUploadEnds() {
        logIn();
        // Clearing the static cover list makes the main screen start with the cover hidden. It
        // appears only after the upload service finishes and hands the photos over.
        MainActivity.portadaGallery = null;
        MainActivity main = open(MainActivity.class);
        ViewPager2 cover = main.findViewById(R.id.vp2Portada);
        assertEquals(View.GONE, cover.getVisibility());
        app.startService(new Intent(app, CollecionUploadService.class));
        waitUntil(() -> cover.getVisibility() == View.VISIBLE);
        assertEquals(3, cover.getAdapter().getItemCount());
    }

    @Test
    public void homeCoverShowsThePhotosThatCameWhenOneIsGone() throws Exception {
        logIn();
        MainActivity.portadaGallery = null;
        MainActivity main = open(MainActivity.class);
        ViewPager2 cover = main.findViewById(R.id.vp2Portada);
        app.startService(new Intent(app, CollecionUploadService.class));
        runServices();
        Thread.sleep(1000); // the collection list has come back; its photos are fetched after it
        // One photo file is deleted after the list has been fetched. The cover then shows the two
        // photos that arrived, and no portada-ver.txt is written.
        Files.delete(data.resolve("gallery/collections/portada2.jpg"));
        waitUntil(() -> cover.getVisibility() == View.VISIBLE);
        assertEquals(2, cover.getAdapter().getItemCount());
        assertFalse(Filer.exists(app, "portada-ver.txt"));
    }

    @Test
    public void updatePromptWhenTheServerHasANewerVersion() throws Exception {
        // Raising the server's appVersion above the one in the seed is what makes the update
        // prompt appear, even on a device that is not bound.
        editSeed(seed -> seed.replace("\"appVersion\": \"5.00\",", "\"appVersion\": \"5.10\","));
        startIntro(NEW_DEVICE);
        waitUntil(() -> shown(DialogVersion.class) != null);
        shown(DialogVersion.class).findViewById(R.id.btnGo).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=pe.com.talrolor.app", nextIntent().getDataString());
    }

    @Test
    public void profileFromThePopupMenu() {
        logIn();
        MainActivity main = open(MainActivity.class);
        PopupMenu menu = pickMenu(main, R.id.menu_profile);
        // For a bound collaborator all six menu entries are visible, including the workshop one
        // hidden in collaboratorByDniBindsTheDevice.
        for (int id : new int[]{R.id.menu_profile, R.id.menu_sorteo, R.id.his_sorteo, R.id.reg_talleres, R.id.menu_panel, R.id.menu_close}) {
            assertTrue(menu.getMenu().findItem(id).isVisible());
        }
        Profile profile = (Profile) next();
        waitUntil(() -> text(profile, R.id.tvEmpName).length() > 0);
        assertEquals("Textiles Demo S.A.C.", text(profile, R.id.tvEmpName));
        assertEquals("Ana Torres Vega", text(profile, R.id.tvColName));
        assertEquals("45678901", text(profile, R.id.tvColDNI));
        // Two address rows are built into the profile's address container.
        assertEquals(2, ((ViewGroup) profile.findViewById(R.id.llDirecciones)).getChildCount());
    }

    @Test
    public void restartFromTheMenuLogsTheSameDeviceInAgain() {
        logIn();
        MainActivity main = open(MainActivity.class);
        // Restart finishes the main screen and goes back to Intro. The same device is recognised
        // again, and Start goes straight to the main screen.
        pickMenu(main, R.id.menu_close);
        assertTrue(main.isFinishing());
        assertTrue(next() instanceof Intro);
        waitUntil(() -> shown(DialogInit.class) != null);
        DialogInit dialog = shown(DialogInit.class);
        assertEquals("¡Hola Ana Torres!", text(dialog, R.id.tvHello));
        dialog.findViewById(R.id.btInit).performClick();
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void removedDeviceOpensDeleteAccount() throws Exception {
        startIntro(BOUND_DEVICE);
        pause(1000);
        // Removing a different device must not change this app; the 1-second pauses give it time
        // to react if it wrongly did.
        assertEquals("true", get("admin?op=remove-device&device=2"));
        pause(1000);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals("true", get("admin?op=remove-device&device=1"));
        // Removing this device makes the running app open DeleteAccount without any tap, and its
        // client is cleared from Global.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(next() instanceof DeleteAccount);
        assertNull(Global.user);
    }

    /**
     * Opens Intro with the given device and returns the DialogInit once it is shown.
     */
    private DialogInit startIntro(String device) {
        setDevice(device);
        open(Intro.class);
        waitUntil(() -> shown(DialogInit.class) != null);
        return shown(DialogInit.class);
    }

    /**
     * Checks that the last permission request was for fine location only, then answers it as
     * denied through the activity's own callback.
     */
    private void deny(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** Waits for Logo's start button and taps it; returns the screen it opens. */
    private Class<?> logoStart(Logo logo) {
        Button start = logo.findViewById(R.id.btnComenzar);
        waitUntil(() -> start.isEnabled() && start.hasOnClickListeners());
        start.performClick();
        try {
            // The class of the next started screen is found from its component name. The checked
            // exception is rethrown unchecked so callers can compare classes directly.
            return Class.forName(nextIntent().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fixed-time wait built on waitUntil, where the condition is simply the wall clock passing
     * the end time.
     */
    private void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private Intent nextIntent() {
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // started screen, unlike peekNextStartedActivity in removedDeviceOpensDeleteAccount.
        return shadowOf(app).getNextStartedActivity();
    }
}
