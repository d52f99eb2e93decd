/*
 * Checks that Dater's Spanish day and month names are keyed by java.util.Calendar constants. Days
 * run from SUNDAY (1) to SATURDAY (7) and months from JANUARY (0) to DECEMBER (11).
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class DaterTest {

    @Test
    public void namesAreKeyedLikeCalendarFields() {
        assertEquals(7, Dater.days.size());
        assertEquals("Domingo", Dater.days.get(Calendar.SUNDAY));
        assertEquals("Sábado", Dater.days.get(Calendar.SATURDAY));
        assertEquals(12, Dater.months.size());
        assertEquals("Enero", Dater.months.get(Calendar.JANUARY));
        assertEquals("Diciembre", Dater.months.get(Calendar.DECEMBER));
    }
}
