/*
 * Drives the workshop registration screen, FormRegTalleres, end to end under Robolectric against
 * the test server. It covers opening the screen from the main menu, reading the presenter cards,
 * playing a presenter video, registering, and reopening the screen read-only. The helpers wait for
 * the session cards to appear before any assertion is made. Each register call returns the
 * DialogAlert message, which the test dismisses before going on. State carries across screens
 * within a test: after one screen registers, later screens opened by the same test reflect it.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pe.com.talrolor.app.SorteoTest.ok;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.util.CacheSingleton;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DialogAlert;
import pe.com.talrolor.app.util.DialogVideo;
import pe.com.talrolor.app.util.Global;
import stubs.StubServer;

/** Workshop registration. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TallerTest extends AppTest {

    /**
     * Blocks until llSessions has at least one card, so callers never inspect a half-filled
     * screen. With no workshop this never happens, which is why noWorkshopLeavesTheScreenEmpty
     * does not use it.
     */
    private FormRegTalleres loaded(Activity a) {
        ViewGroup sessions = a.findViewById(R.id.llSessions);
        waitUntil(() -> sessions.getChildCount() > 0);
        return (FormRegTalleres) a;
    }

    /**
     * Picks the menu entry, takes the activity that pick started as given by next(), and waits for
     * its cards.
     */
    private FormRegTalleres fromMenu(Activity home) {
        pickMenu(home, R.id.reg_talleres);
        return loaded(next());
    }

    /**
     * Card i of llSessions, counted from 0 in display order; getChildAt gives null past the last
     * card.
     */
    private static View card(Activity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.llSessions)).getChildAt(i);
    }

    /** Taps the card's "Elegir" and then "Registrar"; returns the answer shown. */
    private String register(Activity a, int card) {
        card(a, card).findViewById(R.id.btSelect).performClick();
        View registrar = a.findViewById(R.id.btRegistrar);
        // Registrar is enabled only by the Elegir tap; the first test shows it disabled before any
        // choice.
        assertTrue(registrar.isEnabled());
        registrar.performClick();
        // The server answer arrives asynchronously, so the alert text is polled until it is shown.
        waitUntil(() -> message(DialogAlert.class) != null);
        return message(DialogAlert.class);
    }

    @Test
    public void registersForAWorkshopSessionAndThenSeesItReadOnly() {
        // Starts collecting new-workshop pushes before anything happens, so a notice that arrives
        // late is still counted.
        List<HashMap<String, String>> notices = listen("new-workshop");
        logIn();
        MainActivity home = open(MainActivity.class);
        FormRegTalleres a = fromMenu(home);
        assertEquals("Taller de tapicería moderna", text(a, R.id.tvTaller));
        assertEquals("45678901", text(a, R.id.tvDNI));
        assertEquals("Seleccione a un Expositor:", text(a, R.id.tvExpTitle));
        // The seeded workshop gives three sessions and three detail rows.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.llSessions)).getChildCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.llDetails)).getChildCount());
        View first = card(a, 0);
        assertEquals("Lucía\nFerrer", text(first, R.id.expName));
        assertEquals("15 años diseñando interiores.", text(first, R.id.expProfile));
        assertEquals("Showroom Miraflores", text(first, R.id.tvLocal));
        // The date is in the short Spanish form that Str.getShortDate produces.
        assertEquals("Dom. 20 Jun. 2027", text(first, R.id.tvDate));
        assertEquals("De 10:00 a 13:00", text(first, R.id.tvHorario));
        assertEquals("S/ 50.00", text(card(a, 1), R.id.tvPrice));
        // The second card shows no play button, while the first card has one.
        assertEquals(View.GONE, card(a, 1).findViewById(R.id.ivPlay).getVisibility());
        View full = card(a, 2);
        assertEquals(View.VISIBLE, full.findViewById(R.id.dtNotAvailable).getVisibility());
        // A not-available session is disabled both as a card and on its Elegir button, so it
        // cannot be chosen.
        assertFalse(full.isEnabled() || full.findViewById(R.id.btSelect).isEnabled());
        assertFalse(a.findViewById(R.id.btRegistrar).isEnabled());
        ImageView photo = first.findViewById(R.id.ivPhoto);
        // Photos load in the background, so the test waits for the first card's photo and also the
        // unavailable card's photo.
        waitUntil(() -> photo.getDrawable() != null && ((ImageView) full.findViewById(R.id.ivPhoto)).getDrawable() != null);

        // The presenter's video streams from the stand-in through the shared cache
        first.findViewById(R.id.ivPlay).performClick();
        Dialog video = lastDialog();
        assertTrue(video instanceof DialogVideo && video.isShowing());
        Player player = ((PlayerView) video.findViewById(R.id.pvVideo)).getPlayer();
        String url = "http://" + Global.globalIP + ":8082/gallery/presenters/1.mp4";
        // Being ready alone would not show caching: the shared cache must also hold bytes for this
        // exact URL.
        waitUntil(() -> player.getPlaybackState() == Player.STATE_READY
                && !CacheSingleton.getCacheInstance(app).getCachedSpans(url).isEmpty());
        assertNull(player.getPlayerError());
        video.dismiss();

        // The full session first: the server refuses it and the screen closes
        assertEquals("No se ha conseguido realizar el Registro al Taller", register(a, 1));
        ok();
        // A refused registration also closes the screen, so a new screen is opened from the menu
        // for the next try.
        assertTrue(a.isFinishing());
        FormRegTalleres b = fromMenu(home);
        assertEquals("Se ha registrado correctamente al Taller", register(b, 0));
        ok();
        assertTrue(b.isFinishing());
        // Waits for the one notice that follows the successful registration.
        waitUntil(() -> notices.size() == 1);

        FormRegTalleres c = fromMenu(home);
        // Once registered, the screen is read-only: it shows another title, only the chosen
        // session's card, and no Elegir or Registrar.
        assertEquals("Expositor seleccionado:", text(c, R.id.tvExpTitle));
        assertEquals(1, ((ViewGroup) c.findViewById(R.id.llSessions)).getChildCount());
        assertEquals("Lucía\nFerrer", text(card(c, 0), R.id.expName));
        assertEquals(View.GONE, card(c, 0).findViewById(R.id.btSelect).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.btRegistrar).getVisibility());
    }

    @Test
    public void aSecondRegistrationFromAnotherScreenIsRefused() {
        logIn();
        FormRegTalleres one = loaded(open(FormRegTalleres.class));
        // Both screens load before either one registers, so the second still offers every session
        // and the duplicate is only caught on saving.
        FormRegTalleres two = loaded(open(FormRegTalleres.class));
        assertEquals("Se ha registrado correctamente al Taller", register(one, 0));
        ok();
        // The stub's save_workshop answers 2 when the collaborator already has a registration for
        // that workshop, whatever session is picked.
        assertEquals("Se ha detecado que ya se ha registrado a este Taller", register(two, 1));
        ok();
        assertTrue(two.isFinishing());
    }

    @Test
    public void aRegistrationLostOnTheNetworkCanBeSentAgain() throws Exception {
        logIn();
        FormRegTalleres a = loaded(open(FormRegTalleres.class));
        // Stopping the server makes the save fail at the network level instead of returning an
        // answer.
        server.stop();
        assertEquals("Ha ocurrido un error en su servicio de Internet", register(a, 0));
        // No CofesaLoader may be left showing after the failure.
        assertNull(shown(CofesaLoader.class));
        ok();
        // A fresh server over the same data is started, and the same screen is reused, so the
        // network error left it open and usable.
        server = StubServer.start(data);
        assertEquals("Se ha registrado correctamente al Taller", register(a, 0));
    }

    @Test
    public void noWorkshopLeavesTheScreenEmpty() throws Exception {
        logIn();
        // The seed's workshops list is replaced by an empty array, so the server returns no
        // workshop.
        editSeed(seed -> {
            JsonObject db = JsonParser.parseString(seed).getAsJsonObject();
            db.add("workshops", new JsonArray());
            return db.toString();
        });
        FormRegTalleres a = open(FormRegTalleres.class);
        // With no card ever appearing there is nothing to wait on, so the test waits two seconds
        // of clock time instead.
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertFalse(a.isFinishing());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.llSessions)).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.llBottom).getVisibility());
    }
}
