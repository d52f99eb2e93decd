/*
 * Exercises the app's side parts under Robolectric: the publications carousel and its dialog
 * fragment, the publication, init, upload and Casacor services, the banner and bar-code screens,
 * the store carousel, the older Logo splash and the disconnected-network overlay. Each test drives
 * screens through the AppTest helpers (open, waitUntil, get, db, logIn, setDevice), which also
 * query the test server, and uses EventsTest.page and EventsTest.same to reach pager pages and
 * compare files. The private network helper fires every registered ConnectivityManager callback
 * and then idles the main looper. Because of that idle, overlays can count the DisconnectedDialog
 * instances right after each network change.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.com.talrolor.app.EventsTest.page;
import static pe.com.talrolor.app.EventsTest.same;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import pe.com.talrolor.app.util.CasacorService;
import pe.com.talrolor.app.util.CollecionUploadService;
import pe.com.talrolor.app.util.ConnectivityService;
import pe.com.talrolor.app.util.DialogFragmentPublicidad;
import pe.com.talrolor.app.util.DialogPublicidad;
import pe.com.talrolor.app.util.DisconnectedDialog;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.InitDataService;
import pe.com.talrolor.app.util.NetworkOverlayManager;
import pe.com.talrolor.app.util.PublicacionService;

/** Publications carousel, banner and store screens, the older splash, network loss, and parts nothing starts. */
public class PartsTest extends AppTest {
    /**
     * Server query for the publications still to be shown; tests poll it to see pages drop out
     * once the app reports them as seen.
     */
    private static final String PUBS = "app.php?action=get_publicidades_of_col&c=0000001&col_id=1";

    @Test
    public void publicationsCarouselAtStartMarksEachPageSeen() {
        setDevice(BOUND_DEVICE);
        open(Intro.class);
        // The dialog only appears after the app has loaded its data in the background, so the test
        // waits rather than reading it at once.
        waitUntil(() -> shown(DialogPublicidad.class) != null);
        DialogPublicidad dialog = shown(DialogPublicidad.class);
        ViewPager2 pager = dialog.findViewById(R.id.vp2PubCol);
        // Two pages are expected: an image page first and a video page second, as the checks below
        // show.
        assertEquals(2, pager.getAdapter().getItemCount());
        View image = page(pager, 0);
        assertTrue(((ImageView) image.findViewById(R.id.ivColeccionItem)).getDrawable() instanceof BitmapDrawable);
        // Showing page 0 makes the app report it as seen, so id 1 leaves the list; the trailing
        // comma keeps the pattern from matching ids such as 10 or 12.
        waitUntil(() -> !get(PUBS).contains("\"id\":1,"));
        // Passing false switches pages without a scroll animation, so page 1 can be read straight
        // away.
        pager.setCurrentItem(1, false);
        View video = page(pager, 1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.rlVideo).getVisibility());
        // The video must play from the local copy under files/banners, so the test compares
        // against that absolute path.
        assertEquals(new File(app.getFilesDir(), "banners/promo-video.mp4").getAbsolutePath(),
                shadowOf((VideoView) video.findViewById(R.id.vivVideo)).getVideoURIString());
        // Once both pages have been shown, the server's list is empty.
        waitUntil(() -> get(PUBS).equals("[]"));
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void publicationsDialogFragmentPagesItsItems() {
        Tienda screen = open(Tienda.class);
        // Path of an image file in the test working directory, handed to the fragment as its only
        // item.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(new File("stubs/data/gallery/banners/promo-telas.png").getAbsolutePath()));
        DialogFragmentPublicidad fragment = DialogFragmentPublicidad.newInstance(paths);
        fragment.show(screen.getSupportFragmentManager(), "publicidad");
        // Idling lets the fragment transaction commit, so the dialog exists and shows before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getDialog().isShowing());
        ViewPager2 pager = fragment.getDialog().findViewById(R.id.vp2PubCol);
        assertEquals(1, pager.getAdapter().getItemCount());
        assertTrue(((ImageView) page(pager, 0).findViewById(R.id.ivColeccionItem)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void publicationServiceKeepsOnlyCheckedCopiesOfCurrentAds() throws Exception {
        logIn();
        File dir = new File(app.getFilesDir(), "banners");
        dir.mkdirs();
        // Both files are seeded with one wrong byte: promo-telas is a current ad whose copy must
        // be replaced, and retirada is not in the list and must be deleted.
        Files.write(new File(dir, "promo-telas.png").toPath(), new byte[]{1});
        Files.write(new File(dir, "retirada.png").toPath(), new byte[]{1});
        app.startService(new Intent(app, PublicacionService.class));
        // The removal of the stale file is the point the test waits for; after it, the kept copies
        // must match the server's files byte for byte.
        waitUntil(() -> !new File(dir, "retirada.png").exists());
        assertTrue(same(new File(dir, "promo-telas.png"), "banners/promo-telas.png"));
        assertTrue(same(new File(dir, "promo-video.mp4"), "banners/promo-video.mp4"));
    }

    @Test
    public void publicationServiceStopsWhenTheListCannotBeFetched() {
        logIn();
        // With the server down, the list request fails, and the service is expected to stop
        // itself.
        server.stop();
        PublicacionService service = Robolectric.buildService(PublicacionService.class).create().get();
        // buildService().create() does not start the service, so onStartCommand is called by hand.
        service.onStartCommand(new Intent(app, PublicacionService.class), 0, 1);
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stickyServicesRestartedWithoutTheirIntentCarryOn() {
        setDevice(BOUND_DEVICE);
        // A null intent is what Android passes when it restarts a START_STICKY service; each
        // service must still do its work (InitDataService fills Global.user, and
        // CollecionUploadService writes portada-gallery.txt).
        Robolectric.buildService(InitDataService.class).create().get().onStartCommand(null, 0, 1);
        waitUntil(() -> Global.user != null);
        Robolectric.buildService(CollecionUploadService.class).create().get().onStartCommand(null, 0, 1);
        waitUntil(() -> Filer.exists(app, "portada-gallery.txt"));
        CasacorService casacor = Robolectric.buildService(CasacorService.class).create().get();
        casacor.onStartCommand(null, 0, 1);
        // Checked without waiting, so CasacorService must stop itself inside onStartCommand.
        assertTrue(shadowOf(casacor).isStoppedBySelf());
    }

    @Test
    public void bannerScreensShowWhatTheirExtrasCarry() throws Exception {
        logIn();
        // Two banners with ids 3 and 7, passed as a JSON string extra.
        String json = "[{\"id\":3,\"banner\":{\"id\":0,\"imagen\":\"a.png\"}},{\"id\":7,\"banner\":{\"id\":5,\"imagen\":\"b.png\"}}]";
        open(ViewsBanners.class, new Intent(app, ViewsBanners.class).putExtra(ViewsBanners.JSON_BANNERS, json));
        // ViewsBanners records the banners shown as a single row: the ids joined as "3,7" and the
        // collaborator "1".
        waitUntil(() -> db("bannersVistos").size() == 1);
        JsonObject seen = db("bannersVistos").get(0).getAsJsonObject();
        assertEquals("3,7", seen.get("ids").getAsString());
        assertEquals("1", seen.get("colaborador").getAsString());
        // SliderBanner, given the same JSON, must stay open rather than finish itself.
        assertFalse(open(SliderBanner.class, new Intent(app, SliderBanner.class).putExtra(SliderBanner.JSON_BANNERS, json)).isFinishing());
        // MyBanners and BannerCodes are only opened; the test passes as long as they start without
        // throwing.
        open(MyBanners.class, new Intent(app, MyBanners.class).putExtra(MyBanners.CODIGOS_ID, "3,7"));
        open(BannerCodes.class);

        BarCode code = open(BarCode.class, new Intent(app, BarCode.class).putExtra(BarCode.DESCUENTO, 10)
                .putExtra(BarCode.MONTO_MINIMO, 150f).putExtra(BarCode.DISENOS, "").putExtra(BarCode.INICIO, "01/06/2025")
                .putExtra(BarCode.FIN, "01/06/2025").putExtra(BarCode.CONTADO, 10).putExtra(BarCode.CREDITO, 4).putExtra(BarCode.DELIVERY, 3));
        assertEquals("10% de descuento", text(code, R.id.tvDescuento));
        assertEquals("En todos los diseños", text(code, R.id.tvDisenos));
        assertEquals("Válido el 01/06/2025", text(code, R.id.tvValido));
        assertEquals("Por compras al contado; en efectivo, con tarjeta de crédito y a credito; mediante letras", text(code, R.id.tvFormaPago));
        assertEquals("Monto mínimo : S/ 150.00", text(code, R.id.tvMontoMinimo));
        assertEquals("En Tienda y por Delivery", text(code, R.id.tvLugar));
        code.findViewById(R.id.btnReturn).performClick();
        assertTrue(code.isFinishing());
    }

    @Test
    public void storeCarouselLogsTheVisitAndStopsAtBothEnds() throws Exception {
        logIn();
        Tienda store = open(Tienda.class);
        // Entering the store logs an ingreso row whose modo is "5".
        waitUntil(() -> db("ingresos").toString().contains("\"modo\":\"5\""));
        View left = store.findViewById(R.id.ivLeft), right = store.findViewById(R.id.ivRight);
        assertEquals(View.GONE, left.getVisibility());
        // Seven clicks from the first image reach the eighth, tv_8, where the right arrow hides;
        // the left arrow is hidden on the first image.
        for (int i = 0; i < 7; i++) right.performClick();
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(R.drawable.tv_8, shadowOf(((ImageView) store.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        left.performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void olderSplashStartsOnceTheBankLogosAreIn() {
        // A device other than BOUND_DEVICE; its Start button leads to SetCode instead of
        // MainActivity.
        setDevice("e5e5e5e5e5e50015");
        // Cleared so that the later assertion proves Logo itself set the collection title.
        Coleccion.colTitle = null;
        Logo logo = open(Logo.class);
        Button start = logo.findViewById(R.id.btnComenzar);
        assertFalse(start.isEnabled());
        // The button is enabled only after the three bank accounts and their logo files have been
        // loaded.
        waitUntil(start::isEnabled);
        assertEquals(3, Global.cuentas.size());
        assertEquals("Colección Otoño", Coleccion.colTitle);
        assertTrue(new File(app.getFilesDir(), "logos/bcp.png").exists());
        start.performClick();
        assertEquals(SetCode.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The device id stored by the first run is removed before switching to BOUND_DEVICE, so
        // the second Logo starts from the new device.
        new File(app.getFilesDir(), "device-id.txt").delete();
        setDevice(BOUND_DEVICE);
        Logo again = open(Logo.class);
        Button start2 = again.findViewById(R.id.btnComenzar);
        waitUntil(start2::isEnabled);
        assertEquals("¡Hola Ana Torres!", text(again, R.id.tvHello));
        start2.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostNetworkCoversTheVisibleScreenUntilItReturns() throws Exception {
        // NetworkOverlayManager keeps a static INSTANCE; clearing it by reflection makes the
        // manager start fresh, without callbacks or screens left by earlier tests.
        Field instance = NetworkOverlayManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Tienda screen = open(Tienda.class);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The same Network object is passed to both onLost and onAvailable, so the callbacks see a
        // single network going down and coming back.
        Network net = cm.getActiveNetwork();
        network(cm, net, false);
        assertEquals(1, overlays(screen));
        network(cm, net, true);
        assertEquals(0, overlays(screen));
        // ConnectivityService, started as registered, also tells of the loss over the visible screen, once however often it is started
        ServiceController<ConnectivityService> service = Robolectric.buildService(ConnectivityService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Baseline count, so that only toasts raised from here on are compared.
        int toasts = ShadowToast.shownToastCount();
        network(cm, net, false);
        assertEquals(1, overlays(screen));
        assertEquals("Se ha perdido la conexión a Internet", lastToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        network(cm, net, true);
        assertEquals(0, overlays(screen));
        // After destroy the service must not toast again, while the overlay itself still comes
        // from the manager.
        service.destroy();
        network(cm, net, false);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        network(cm, net, true);

        // the system tells of the loss on its own thread: the overlay still goes up on the main thread
        HandlerThread system = new HandlerThread("ConnectivityThread");
        system.start();
        new Handler(system.getLooper()).post(() -> {
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(net);
        });
        // quitSafely plus join make sure the posted onLost has run before the main looper is idled
        // to process what it posted there.
        system.quitSafely();
        system.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlays(screen));
        // The overlay's window handler must belong to the main looper, even though the loss was
        // reported on another thread.
        assertSame(Looper.getMainLooper(), shown(DisconnectedDialog.class).getWindow().getDecorView().getHandler().getLooper());
    }

    @Test
    public void partsNothingStartsAreRegistered() throws Exception {
        // getServiceInfo throws NameNotFoundException for a component the manifest does not
        // declare, which fails the test.
        for (Class<?> c : new Class<?>[]{ClienteLocationService.class, ConnectivityService.class, PublicacionService.class}) {
            app.getPackageManager().getServiceInfo(new ComponentName(app, c), 0);
        }
        app.getPackageManager().getReceiverInfo(new ComponentName(app, InitReceiver.class), 0);
        ClienteLocationService location = Robolectric.buildService(ClienteLocationService.class).create().get();
        // ClienteLocationService asks Android to restart it if it is killed.
        assertEquals(Service.START_STICKY, location.onStartCommand(new Intent(app, ClienteLocationService.class), 0, 1));
    }

    /**
     * Fires onAvailable or onLost on every callback the app has registered, then idles the main
     * looper so that posted UI work (overlay, toast) runs.
     */
    private static void network(ConnectivityManager cm, Network net, boolean on) {
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (on) cb.onAvailable(net);
            else cb.onLost(net);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Disconnected overlays showing, each checked to sit over the given screen. */
    private static int overlays(android.app.Activity screen) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof DisconnectedDialog) || !d.isShowing()) continue;
            // The overlay's context wraps the activity in a ContextThemeWrapper, so its base
            // context identifies the screen it sits over.
            assertSame(screen, ((ContextThemeWrapper) d.getContext()).getBaseContext());
            n++;
        }
        return n;
    }
}
