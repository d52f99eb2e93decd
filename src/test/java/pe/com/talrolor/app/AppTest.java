package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.InitData;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.WSManager;
import stubs.StubServer;

/**
 * Base of the job tests: the stand-in server on a fresh copy of the seed, and a small host that
 * does what the phone's system does for the app (runs the services and opens the activities that
 * the app starts, delivers the main looper's work).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A device of the seed already bound to a client and a collaborator. */
    protected static final String BOUND_DEVICE = "a1b2c3d4e5f60001";
    protected StubServer server;
    /** The stand-in's data folder: it rewrites seed.json there on each change. */
    protected Path data;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        server = StubServer.start(data = StubServer.freshCopy(Paths.get("stubs/data")));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Global.user = null;
        Global.colaborador = null;
        Global.vendedor = null;
        Global.cofesaIP = Global.globalIP;
        Global.variables.clear();
        MainActivity.portadaGallery = null;
        pe.com.talrolor.app.util.DialogInit.inicialImgPath = null;
        // A new app process for each test: FileProvider keeps the previous test's cache dir as its root.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setDevice(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Logs the bound device in as the app does at start (InitData), so a screen can open. */
    protected void logIn() {
        logIn(BOUND_DEVICE);
    }

    protected void logIn(String androidId) {
        setDevice(androidId);
        final boolean[] done = {false};
        InitData.load(app, new OnAsyncResponse<Boolean>() {
            @Override public void onSuccess(Boolean ok) { done[0] = true; }
            @Override public void onFailure(Exception e) { done[0] = true; }
        });
        waitUntil(() -> done[0]);
    }

    /** Lets time pass on the main looper, as on the device, and runs started services until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runServices();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(classOf(intent, Service.class), intent).create().startCommand(0, 1);
        }
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** Opens the activity an intent names, as the system would. */
    protected Activity open(Intent intent) {
        return open(classOf(intent, Activity.class), intent);
    }

    /** Opens the activity that the app started last, as the system would. */
    protected Activity next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) fail("no activity started");
        return open(intent);
    }

    /** Text of the latest toast (Aviso's custom view), or null. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView(), R.id.tvText);
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The newest dialog of that type on screen, or null. */
    protected static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) found = type.cast(d);
        return found;
    }

    /** The message of the newest dialog of that type on screen (DialogAlert, DialogConfirm), or null. */
    protected static String message(Class<? extends Dialog> type) {
        Dialog d = shown(type);
        return d == null ? null : text(d, R.id.tvMessage);
    }

    /** The text of the TextView with that id in a view, a screen or a dialog. */
    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    protected static String text(Activity in, int id) {
        return text(in.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog in, int id) {
        return text(in.getWindow().getDecorView(), id);
    }

    /** Opens the ⋮ menu of a screen and picks an entry, as the user does; the entry must be shown. */
    protected static PopupMenu pickMenu(Activity host, int itemId) {
        host.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return popup;
    }

    protected static Bitmap picture(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The camera app: writes a picture where the intent the screen started asks and answers OK. */
    protected void camera(Activity a, Bitmap picture) throws IOException {
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        try (OutputStream os = app.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** A list the stand-in keeps, from the seed.json it rewrites on each change (empty while caught mid-write). */
    protected JsonArray db(String key) {
        try {
            JsonObject db = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            return db.has(key) ? db.getAsJsonArray(key) : new JsonArray();
        } catch (IOException | RuntimeException midWrite) {
            return new JsonArray();
        }
    }

    /** Restarts the stand-in on its seed.json as edit rewrites it. */
    protected void editSeed(UnaryOperator<String> edit) throws IOException {
        server.stop();
        Path seed = data.resolve("seed.json");
        Files.writeString(seed, edit.apply(Files.readString(seed)));
        server = StubServer.start(data);
    }

    /** A stand-in answer on port 8082, read directly (the path after the host). */
    protected static String get(String path) {
        try (InputStream in = new URL("http://" + Global.globalIP + ":8082/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Subscribes to a web-socket channel through the app's WSManager, as the office side does; the list gathers the notices. */
    protected static List<HashMap<String, String>> listen(String channel) {
        List<HashMap<String, String>> got = new CopyOnWriteArrayList<>();
        new WSManager().onMessage(channel, "set", new OnAsyncResponse<HashMap<String, String>>() {
            @Override public void onSuccess(HashMap<String, String> r) { got.add(r); }
            @Override public void onFailure(Exception e) { }
        });
        try { Thread.sleep(500); } catch (InterruptedException ignored) { }
        return got;
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
