/*
 * Drives the app's event and media screens under Robolectric against a local HTTP server, checking
 * both what the user sees and which files end up in the app's files directory. Each test logs in
 * or starts services, then blocks in waitUntil on a condition, because downloads and broadcasts
 * finish on their own schedule. Downloaded files are judged complete by comparing their MD5 with
 * the seed files under SEED. Static state such as Coleccion.loadings and
 * MainActivity.portadaGallery is read or set directly, so tests that put entries there clear or
 * remove them. The helpers at the end reach into ViewPager2's inner RecyclerView, VideoView
 * shadows and registered receivers.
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
import android.media.MediaPlayer;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.CollecionUploadService;
import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogEvents;
import pe.com.talrolor.app.util.EventsService;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.GalleryVersions;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.ImagesServices;
import pe.com.talrolor.app.util.Trio;
import pe.com.talrolor.app.util.VideosService;
import stubs.StubServer;

/** Events and media: event list, event page, galleries, videos, and the downloads they rest on. */
public class EventsTest extends AppTest {
    /**
     * The path is relative, so it resolves against the JVM working directory. same() and the first
     * test prefix it to gallery paths such as casacor/1/1/sala-video.mp4.
     */
    private static final String SEED = "stubs/data/gallery/";

    @Test
    public void browseEventsToGalleryComingSoonAndVideos() throws Exception {
        // Coleccion.loadings is static and outlives a single test. Clearing it means the wait on
        // item 1 below depends only on this run.
        Coleccion.loadings.clear();
        logIn();
        MainActivity main = open(MainActivity.class);
        LinearLayout events = openEvents(main);
        // the first time, the logos arrive later by the upload-logo broadcast of EventsService, and open their page
        waitUntil(() -> events.getChildCount() == 3 && logo(events, 0).getDrawable() instanceof BitmapDrawable);
        logo(events, 0).performClick();
        Casacor casacor = (Casacor) next();
        LinearLayout items = casacor.findViewById(R.id.llList);
        // getOrDefault(1, true) treats a missing entry as still loading. The wait therefore holds
        // until an entry for key 1 exists and is false, and the item count alone is not enough.
        waitUntil(() -> items.getChildCount() == 2 && !Coleccion.loadings.getOrDefault(1, true));
        assertEquals("Casa Diseño 2025", text(casacor, R.id.tvTitle));
        assertEquals("Lucía Ferrer", text(items.getChildAt(0), R.id.tvItemDesigners));
        assertTrue(((ImageView) items.getChildAt(0).findViewById(R.id.ivItemPhoto)).getDrawable() instanceof BitmapDrawable);

        items.getChildAt(0).performClick();
        // Clicking the first item starts the gallery screen, whose pager must hold both of that
        // item's photos.
        ViewPager2 pager = next().findViewById(R.id.vp2Coleccion);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertTrue(((ImageView) page(pager, 0).findViewById(R.id.ivColeccionItem)).getDrawable() instanceof BitmapDrawable);

        items.getChildAt(1).performClick();
        assertTrue(next() instanceof Soon);
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.ivItemPlay).getVisibility());

        // play: not on the phone yet, so streamed and downloaded; then the local copy plays
        File video = new File(main.getFilesDir(), "collection/sala-video.mp4");
        // The seed's hash is computed once so the waits below can tell a finished download from a
        // partly written file that already exists.
        String hash = Filer.getMD5(new File(SEED + "casacor/1/1/sala-video.mp4"));
        items.getChildAt(0).findViewById(R.id.ivItemPlay).performClick();
        // With no local copy the player gets a URL. The trailing "?" checks that a query string
        // follows the gallery path.
        assertTrue(player(next()).getVideoURIString().contains("/gallery/casacor/1/1/sala-video.mp4?"));
        waitUntil(() -> video.exists() && hash.equals(Filer.getMD5(video)));
        items.getChildAt(0).findViewById(R.id.ivItemPlay).performClick();
        // Once the copy's MD5 matches, the same click hands the player a file path instead of a
        // URI.
        assertEquals(video.getAbsolutePath(), player(next()).getVideoPath());
        // a damaged local copy (MD5 differs) is streamed again and replaced
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        items.getChildAt(0).findViewById(R.id.ivItemPlay).performClick();
        // A non-null URI shows that the damaged copy was not played and the video was streamed
        // again.
        assertNotNull(player(next()).getVideoURIString());
        waitUntil(() -> hash.equals(Filer.getMD5(video)));
    }

    @Test
    public void eventsDialogLetsGoOfItsReceiverWhenClosed() {
        logIn();
        MainActivity main = open(MainActivity.class);
        // Opening and closing twice checks that neither opening leaves a receiver behind, not only
        // the latest one.
        for (int i = 0; i < 2; i++) {
            openEvents(main);
            shown(DialogEvents.class).findViewById(R.id.llWrapperEvents).performClick();
        }
        // getRegisteredReceivers lists every receiver still registered on the application, and
        // none of them may listen for upload-logo.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().hasAction("upload-logo"));
        }
    }

    @Test
    public void eventPageEndsItsWaitWhenTheEventCannotBeFetched() {
        logIn();
        // With the server stopped, the event fetch fails. The page must then show the network
        // alert and no loader dialog.
        server.stop();
        open(Casacor.class, new Intent(app, Casacor.class).putExtra("id", 1));
        waitUntil(() -> "Ha ocurrido un error en su servicio de Internet".equals(message(DialogAlert.class)));
        assertNull(shown(CofesaLoader.class));
    }

    @Test
    public void eventsServiceStopsOnceTheLogosAreIn() {
        logIn();
        EventsService service = Robolectric.buildService(EventsService.class).create().get();
        // buildService().create() does not deliver a start command, so onStartCommand is called by
        // hand with start id 1. isStoppedBySelf turns true only once the service stops itself.
        service.onStartCommand(new Intent(app, EventsService.class), 0, 1);
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // The logo file must already be on disk when the service has stopped, not merely
        // requested.
        assertTrue(new File(app.getFilesDir(), "collection/logo-evento3.png").exists());
    }

    @Test
    public void clientEventOpensOnlyTheClientsOwnItems() {
        // This test logs in with the given account. With it, event 3 lists one item the account
        // owns and one it does not.
        logIn("a1b2c3d4e5f60002");
        Casacor casacor = open(Casacor.class, new Intent(app, Casacor.class).putExtra("id", 3));
        LinearLayout items = casacor.findViewById(R.id.llList);
        waitUntil(() -> items.getChildCount() == 2);
        View own = items.getChildAt(0), other = items.getChildAt(1);
        assertEquals("Hecho por Tapicería Lima", text(own, R.id.tvItemDesigners));
        assertEquals(View.GONE, other.findViewById(R.id.ivItemPlay).getVisibility());
        other.performClick();
        assertEquals("Solo puede ver la gallería de \"Tapicería Lima E.I.R.L.\"", message(DialogAlert.class));
        // getNextStartedActivity pops the started-activity queue. Null here means the click on the
        // other item started nothing, so the intent read after the own click is that click's.
        assertNull(shadowOf(app).getNextStartedActivity());
        lastDialog().findViewById(R.id.btnOK).performClick();
        own.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Coleccion.class.getName(), intent.getComponent().getClassName());
        // The item's photo names travel to the gallery screen as a JSON array string.
        assertEquals("[\"vitrina-g1.jpg\"]", intent.getStringExtra(Coleccion.JSON_GALLERY));
    }

    @Test
    public void backgroundDownloadsLandWhereTheScreensReadThem() throws Exception {
        logIn();
        // The three services run at once, so this test checks that their outputs don't overwrite
        // each other and that they land where the screens read them.
        app.startService(new Intent(app, VideosService.class));
        app.startService(new Intent(app, CollecionUploadService.class));
        app.startService(new Intent(app, ImagesServices.class));
        File col = new File(app.getFilesDir(), "collection");
        // Videos from different events and items end up side by side in one flat collection
        // directory.
        waitUntil(() -> same(new File(col, "sala-video.mp4"), "casacor/1/1/sala-video.mp4")
                && same(new File(col, "estudio-video.mp4"), "casacor/3/5/estudio-video.mp4"));
        waitUntil(() -> Filer.exists(app, "portada-gallery.txt") && Filer.exists(app, "inicial-gallery.txt"));
        // portadaGallery is a static list filled by the upload run. Each of its paths must match
        // the seed file of the same base name under collections/.
        assertEquals(3, MainActivity.portadaGallery.size());
        for (String path : MainActivity.portadaGallery) assertTrue(same(new File(path), "collections/" + new File(path).getName()));
        assertTrue(same(new File(Filer.read(app, "inicial-gallery.txt")), "collections/inicial.jpg"));
        assertEquals("1", Filer.read(app, "portada-ver.txt"));

        // get() fetches the same list ImagesServices reads. Each entry carries id, ext and hash,
        // and its photo is saved as id.ext in the gallery directory.
        JsonElement list = JsonParser.parseString(get("app.php?action=get_new_gallery_with_versions"));
        File gal = new File(app.getFilesDir(), "gallery");
        // A versions file with as many entries as the list means every entry has been recorded.
        waitUntil(() -> GalleryVersions.existFile(app) && GalleryVersions.getVersions(app).size() == list.getAsJsonArray().size());
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            File f = new File(gal, o.get("id").getAsString() + "." + o.get("ext").getAsString());
            assertEquals(o.get("hash").getAsString(), Filer.getMD5(f));
        }
    }

    @Test
    public void galleryVersionsDecideWhichPhotosAreFetchedAgain() throws Exception {
        File gal = new File(app.getFilesDir(), "gallery");
        gal.mkdirs();
        // first run (no versions file): a file on the phone counts only when its MD5 matches
        Files.copy(new File(SEED + "webarticles/1001.jpg").toPath(), new File(gal, "1001.jpg").toPath());
        new File(gal, "1001.jpg").setLastModified(1000);
        Files.write(new File(gal, "1002.jpg").toPath(), new byte[]{9});
        app.startService(new Intent(app, ImagesServices.class));
        // n is the number of list entries the first run has to record.
        int n = JsonParser.parseString(get("app.php?action=get_new_gallery_with_versions")).getAsJsonArray().size();
        waitUntil(() -> GalleryVersions.existFile(app) && GalleryVersions.getVersions(app).size() == n);
        assertTrue(same(new File(gal, "1002.jpg"), "webarticles/1002.jpg"));
        // An unchanged modification time shows that the matching copy of 1001 was kept, not
        // written again.
        assertEquals(1000, new File(gal, "1001.jpg").lastModified());
        // later runs compare versions only: an older recorded version is fetched again, an equal one is kept
        HashMap<String, Trio<String, Integer, Boolean>> versions = GalleryVersions.getVersions(app);
        // Recording version 0 for 1003 makes its saved version older than the server's, so the
        // next run fetches it again. The other saved entries stay equal to the server's.
        versions.put("1003", new Trio<>("jpg", 0, true));
        GalleryVersions.save(app, versions);
        Files.write(new File(gal, "1003.jpg").toPath(), new byte[]{9});
        Files.write(new File(gal, "1004.jpg").toPath(), new byte[]{9});
        app.startService(new Intent(app, ImagesServices.class));
        // The wait ends when the saved entry for 1003 no longer holds the 0 written above.
        waitUntil(() -> GalleryVersions.getVersions(app).getOrDefault("1003", versions.get("1003")).getS() == 1);
        assertTrue(same(new File(gal, "1003.jpg"), "webarticles/1003.jpg"));
        // 1004 keeps its one-byte content even though its MD5 differs, because later runs do not
        // hash.
        assertEquals(1, new File(gal, "1004.jpg").length());
    }

    @Test
    public void galleryVersionsOfARunAreSavedWhenItsLastPhotoFails() throws Exception {
        get("app.php?action=get_new_gallery_with_versions");
        // the photo changes on the server after the list was made; 1009 is the last one the service takes
        Files.write(data.resolve("gallery/webarticles/1009.webp"), new byte[]{9});
        app.startService(new Intent(app, ImagesServices.class));
        waitUntil(() -> GalleryVersions.existFile(app));
        // The other entries of the run are still saved, while the failed 1009 is left out so a
        // later run fetches it again.
        assertEquals(9, GalleryVersions.getVersions(app).size());
        assertFalse(GalleryVersions.getVersions(app).containsKey("1009"));
    }

    @Test
    public void singleVideoScreenStreamsThenPlaysItsCopy() {
        // VIDEO_PATH names where the screen saves its copy of the streamed video.
        File copy = new File(app.getFilesDir(), "v.mp4");
        Intent intent = new Intent(app, Video.class)
                .putExtra(Video.VIDEO_URL, "http://" + Global.globalIP + ":8082/gallery/casacor/1/1/sala-video.mp4")
                .putExtra(Video.VIDEO_PATH, copy.getAbsolutePath());
        Video first = open(Video.class, intent);
        ShadowVideoView streamed = shadowOf((VideoView) first.findViewById(R.id.vivVideo));
        assertEquals(intent.getStringExtra(Video.VIDEO_URL), streamed.getVideoURIString());
        // START means playback was started on the streamed URI.
        assertEquals(ShadowVideoView.START, streamed.getCurrentVideoState());
        waitUntil(() -> same(copy, "casacor/1/1/sala-video.mp4"));
        // Reopening with the same intent finds the finished copy and plays it from disk.
        Video second = open(Video.class, intent);
        assertEquals(copy.getAbsolutePath(), shadowOf((VideoView) second.findViewById(R.id.vivVideo)).getVideoPath());
        // the events' video pager takes a second video when its extras are given, each page on its own copy
        Intent two = new Intent(app, Videos.class).putExtras(intent).putExtra(Video.VIDEO_HASH, Filer.getMD5(copy))
                .putExtra(Video.VIDEO2_URL, intent.getStringExtra(Video.VIDEO_URL))
                .putExtra(Video.VIDEO2_PATH, copy.getAbsolutePath()).putExtra(Video.VIDEO2_HASH, Filer.getMD5(copy));
        ViewPager2 pager = open(Videos.class, two).findViewById(R.id.vp2Videos);
        assertEquals(2, pager.getAdapter().getItemCount());
        // Switching without animation lets the second page be laid out and bound before page()
        // reads it.
        pager.setCurrentItem(1, false);
        assertEquals(copy.getAbsolutePath(), shadowOf((VideoView) page(pager, 1).findViewById(R.id.vivVideo)).getVideoPath());
    }

    @Test
    public void videoLoadersCloseWhenTheStreamFails() {
        server.stop();
        Intent intent = new Intent(app, Video.class)
                .putExtra(Video.VIDEO_URL, "http://" + Global.globalIP + ":8082/gallery/casacor/1/1/sala-video.mp4")
                .putExtra(Video.VIDEO_PATH, new File(app.getFilesDir(), "v.mp4").getAbsolutePath());
        Video video = open(Video.class, intent);
        // The loader is shown while the stream is being opened.
        assertNotNull(shown(CofesaLoader.class));
        // the player reports that the stream can't be played
        failStream(video.findViewById(R.id.vivVideo));
        assertNull(shown(CofesaLoader.class));
        Videos videos = open(Videos.class, new Intent(app, Videos.class).putExtras(intent).putExtra(Video.VIDEO_HASH, "0"));
        assertNotNull(shown(CofesaLoader.class));
        failStream(page(videos.findViewById(R.id.vp2Videos), 0).findViewById(R.id.vivVideo));
        assertNull(shown(CofesaLoader.class));
    }

    @Test
    public void eventListClosesItsLoaderWhenItsRequestFailsAndLoadsOnTheNextSignal() throws Exception {
        logIn();
        server.stop();
        Casacor casacor = open(Casacor.class, new Intent(app, Casacor.class).putExtra("id", 1));
        // the event's downloads end and CasacorService signals, as it does
        app.sendBroadcast(new Intent("upload_casacor_desginers"));
        // The first signal comes while the server is down, so the list request fails and the
        // loader must close.
        waitUntil(() -> shown(CofesaLoader.class) == null);
        // The server is restarted on the same data, so the next signal loads both items.
        server = StubServer.start(data);
        app.sendBroadcast(new Intent("upload_casacor_desginers"));
        LinearLayout items = casacor.findViewById(R.id.llList);
        waitUntil(() -> items.getChildCount() == 2);
    }

    @Test
    public void gallerySlideDropsItsLoaderWhenTheDownloadFails() {
        logIn();
        server.stop();
        ViewPager2 pager = open(Coleccion.class, new Intent(app, Coleccion.class).putExtra(Coleccion.EVT_ID, 1)
                .putExtra(Coleccion.ITEM_ID, 1).putExtra(Coleccion.JSON_GALLERY, "[\"sala-g1.jpg\"]")).findViewById(R.id.vp2Coleccion);
        ImageView slide = page(pager, 0).findViewById(R.id.ivColeccionItem);
        // The slide ends with no drawable at all once its download fails.
        waitUntil(() -> slide.getDrawable() == null);
    }

    @Test
    public void eventScreensDropTheirListenersWhenClosed() {
        logIn();
        ActivityController<Casacor> casacor = Robolectric.buildActivity(Casacor.class, new Intent(app, Casacor.class).putExtra("id", 1)).setup();
        // Setting up the event page registers exactly one receiver for its upload signal, and
        // destroying it must remove that receiver.
        assertEquals(1, listeners("upload_casacor_desginers"));
        casacor.pause().stop().destroy();
        assertEquals(0, listeners("upload_casacor_desginers"));
        // Item 99 is marked as still loading, the case in which the gallery screen registers for
        // upload_casacor_gallery. It is removed at the end because the map is static.
        Coleccion.loadings.put(99, true);
        ActivityController<Coleccion> coleccion = Robolectric.buildActivity(Coleccion.class, new Intent(app, Coleccion.class)
                .putExtra(Coleccion.EVT_ID, 1).putExtra(Coleccion.ITEM_ID, 99).putExtra(Coleccion.JSON_GALLERY, "[]")).setup();
        assertEquals(1, listeners("upload_casacor_gallery"));
        coleccion.pause().stop().destroy();
        assertEquals(0, listeners("upload_casacor_gallery"));
        Coleccion.loadings.remove(99);
    }

    @Test
    public void coverTurnsOnePageAtATimeAndStopsWithTheHomeScreen() {
        logIn();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager2 cover = home.get().findViewById(R.id.vp2Portada);
        app.startService(new Intent(app, CollecionUploadService.class));
        waitUntil(() -> cover.getVisibility() == View.VISIBLE);
        // a second notice of the uploads shows the cover again
        app.sendBroadcast(new Intent("all_upload_service"));
        // idle() delivers the broadcast. idleFor then moves the clock 3000 ms, in which time the
        // cover must turn exactly one page.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, cover.getCurrentItem());
        home.pause().stop().destroy();
        assertEquals(0, listeners("all_upload_service"));
        // After the home screen is destroyed, another 6000 ms must not turn the cover, which shows
        // its timer stopped with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(1, cover.getCurrentItem());
    }

    /**
     * Clicking the collection button shows DialogEvents, and this helper returns the list that
     * holds the event logos.
     */
    private LinearLayout openEvents(MainActivity main) {
        main.findViewById(R.id.btnColeccion).performClick();
        return shown(DialogEvents.class).findViewById(R.id.llEvents);
    }

    private static ImageView logo(LinearLayout events, int i) {
        return events.getChildAt(i).findViewById(R.id.ivLogo);
    }

    /**
     * ViewPager2 keeps its pages in a RecyclerView that is its first child. Idling the main looper
     * first lets layout and binding run, since a holder exists only for a page that has been laid
     * out.
     */
    static View page(ViewPager2 pager, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The media player reports that the video can't be played. */
    private static void failStream(VideoView v) {
        // The shadow never plays media, so the screens' error listeners receive a null player and
        // can act only on the error codes.
        shadowOf(v).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }

    /**
     * This counts the receivers registered on the application that would get an intent with the
     * given action.
     */
    private int listeners(String action) {
        return shadowOf(app).getReceiversForIntent(new Intent(action)).size();
    }

    /**
     * The video pager's first page holds the VideoView whose shadow reports what was handed to the
     * player.
     */
    private static ShadowVideoView player(Activity videos) {
        return shadowOf((VideoView) page(videos.findViewById(R.id.vp2Videos), 0).findViewById(R.id.vivVideo));
    }

    /** The file is the stand-in's file of that gallery path, byte for byte (by MD5). */
    static boolean same(File file, String seedPath) {
        // The existence check comes first, so a missing file gives false before any hashing. The
        // seed's MD5 is recomputed on every call.
        return file.exists() && Filer.getMD5(new File(SEED + seedPath)).equals(Filer.getMD5(file));
    }
}
