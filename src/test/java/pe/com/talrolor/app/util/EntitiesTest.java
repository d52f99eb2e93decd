/*
 * Checks the logic on entity classes: Banner's delivery and payment texts, Letra's state labels,
 * code-to-enum lookups, WorkshopSession's date conversion and the saved Users list.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pe.com.talrolor.app.entities.Banner;
import pe.com.talrolor.app.entities.Diseno;
import pe.com.talrolor.app.entities.Letra;
import pe.com.talrolor.app.entities.Publicacion;
import pe.com.talrolor.app.entities.Users;
import pe.com.talrolor.app.entities.WorkshopSession;

// Robolectric: Banner logs and Users persists through a Context
@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

    @Test
    public void bannerTexts() {
        // Codes 1 to 3 each pick a delivery text; code 0 gives an empty string.
        assertEquals("Solo en Tienda", Banner.getTextDelivery(1));
        assertEquals("Solo por Delivery", Banner.getTextDelivery(2));
        assertEquals("En Tienda y por Delivery", Banner.getTextDelivery(3));
        assertEquals("", Banner.getTextDelivery(0));
        // The arguments are a cash code, then a credit code. Codes 10 and 6 each yield two
        // phrases, while 32 and 8 yield one each. When both parts are present they are joined with
        // y, and zero for both gives an empty string.
        assertEquals("al contado; en efectivo, con tarjeta de crédito", Banner.getTextFormaPago(10, 0));
        assertEquals("a credito; a sola firma, mediante letras", Banner.getTextFormaPago(0, 6));
        assertEquals("al contado; con nota de débito y a credito; con cheques", Banner.getTextFormaPago(32, 8));
        assertEquals("", Banner.getTextFormaPago(0, 0));
    }

    @Test
    public void letraEstadoLabels() {
        Letra l = new Letra();
        // States 0 to 3 have their own labels, and state 4 shows a dash.
        String[] expected = {"PENDIENTE", "CANCELADO", "VENCIDO", "PROTESTADO", "-"};
        for (int i = 0; i < expected.length; i++) {
            l.setEstado(i);
            assertEquals(expected[i], l.getTextEstado());
        }
    }

    @Test
    public void enumLookupsByServerCode() {
        // Each get maps a server code to its constant and returns null for a code with no
        // constant, rather than throwing.
        assertEquals(Diseno.Transito.MEDIO_ALTO, Diseno.Transito.get(2));
        assertEquals("Medio Alto", Diseno.Transito.get(2).getLabel());
        assertNull(Diseno.Transito.get(0));
        assertEquals(Publicacion.Tipo.VIDEO, Publicacion.Tipo.get(1));
        assertNull(Publicacion.Tipo.get(2));
        assertEquals(WorkshopSession.Status.NO_DISPONIBLE, WorkshopSession.Status.get(2));
        assertNull(WorkshopSession.Status.get(-1));
    }

    @Test
    public void sessionDateIsKeptInTheFormShortDateParses() {
        WorkshopSession s = new WorkshopSession();
        // A timestamp with microseconds is reduced to dd-MM-yyyy, the form Str.getShortDate takes.
        s.setDate("2024-09-01 18:30:00.000000");
        assertEquals("01-09-2024", s.getDate());
    }

    @Test
    public void usersPersistOrderAndCurrent() {
        Context ctx = RuntimeEnvironment.getApplication();
        Users u = new Users(ctx);
        assertNull(u.getCurrentUser());
        u.addUser("A1", "Ana");
        u.addUser("B2", "Beto");
        // Re-adding code A1 replaces its name but keeps its place ahead of B2.
        u.addUser("A1", "Ana María");
        // A second Users on the same Context reads back what the first one stored, so the list is
        // persisted and not held in memory.
        Users r = new Users(ctx);
        assertEquals(Arrays.asList("Ana María", "Beto"), r.getNames());
        assertEquals(0, r.getCurrent());
        assertEquals("A1", r.getCurrentUser().getCodigo());
        // Current is index 0, user A1, and an index past the end gives null.
        assertNull(r.get(2));
    }
}
