package pe.com.talrolor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.InitData;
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
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        server = StubServer.start(StubServer.freshCopy(Paths.get("stubs/data")));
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
        InitData.load(app, new pe.com.talrolor.app.util.OnAsyncResponse<Boolean>() {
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

    /** Opens the activity that the app started last, as the system would. */
    protected Activity next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) fail("no activity started");
        return open(classOf(intent, Activity.class), intent);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static android.app.Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
