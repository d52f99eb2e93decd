/*
 * Checks Str's text helpers: number formatting and parsing, padding, date conversions and Spanish
 * names, document numbers, JSON checks, joining, name casing, null handling, bitmap encoding,
 * density conversion, similarity, phone checks and HTML cleaning. Tests that change the default
 * Locale restore it in finally, since the default is shared across the JVM.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StrTest {

    @Test
    public void formatsNumbersWithDotDecimalsWhateverTheLocale() {
        Locale def = Locale.getDefault();
        // Germany uses a comma for decimals and dots for grouping, so passing here shows that
        // format ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // format groups thousands with commas and rounds to the given decimals. mFormat gives
            // the same digits without grouping, so 1234.4 at zero decimals is 1234.
            assertEquals("1,234,567.50", Str.format(1234567.5f, 2));
            assertEquals("0.05", Str.format(0.05, 2));
            assertEquals("1234.50", Str.mFormat(1234.5, 2));
            assertEquals("1,234", Str.format(1234.4, 0));
            assertEquals("1234", Str.mFormat(1234.4, 0));
        } finally {
            Locale.setDefault(def);
        }
    }

    @Test
    public void toFloatStripsGroupingAndGivesZeroOnGarbage() {
        // Grouping commas are dropped before parsing, and unparsable text yields 0 instead of an
        // exception.
        assertEquals(1234.5f, Str.toFloat("1,234.5"), 0f);
        assertEquals(0f, Str.toFloat("abc"), 0f);
    }

    @Test
    public void padsOnTheLeftOnlyUpToTheLength() {
        // Padding only lengthens: 1234 is already longer than 3 and comes back whole, not cut.
        assertEquals("007", Str.fillLeftZeros(7, 3));
        assertEquals("1234", Str.fillLeftZeros("1234", 3));
        assertEquals("**ab", Str.fillLeft("ab", "*", 4));
        assertEquals("09", Str.f2n(9));
    }

    @Test
    public void getDateSwapsOrderAndSeparatorAndCutsSeconds() {
        // Works both ways: yyyy-MM-dd HH:mm:ss becomes dd/MM/yyyy HH:mm with the seconds dropped,
        // and dd/MM/yyyy becomes yyyy-MM-dd.
        assertEquals("05/03/2024 10:20", Str.getDate("2024-03-05 10:20:30"));
        assertEquals("2024-03-05", Str.getDate("05/03/2024"));
        // These forms give the current time, so only their shape is checked.
        assertTrue(Str.getDate(true).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Str.getDate().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void dayOfWeekAcceptsBothDateForms() {
        // Results are Calendar day constants: 5 March 2024 is a Tuesday (3) and 1 September 2024
        // is a Sunday (1).
        assertEquals(3, Str.getDayOfWeek("2024-03-05"));
        assertEquals(1, Str.getDayOfWeek("01/09/2024"));
    }

    @Test
    public void shortAndCompleteDatesUseSpanishNames() {
        // The day of month is not zero-padded here, unlike in getCompleteFormat.
        assertEquals("Dom. 1 Sep. 2024", Str.getShortDate("01-09-2024"));
        Locale def = Locale.getDefault();
        try {
            // Runs under a Spanish and a US default locale with the same expected output. The day
            // is padded to two digits and 24-hour time becomes 12-hour with lower-case am or pm,
            // so 14:30 becomes 02:30 pm.
            for (Locale locale : new Locale[]{new Locale("es", "PE"), Locale.US}) {
                Locale.setDefault(locale);
                assertEquals("Mar. 05 Mar. 09:05 am", Str.getCompleteFormat("2024-03-05 09:05"));
                assertEquals("Sáb. 07 Dic. 02:30 pm", Str.getCompleteFormat("2024-12-07 14:30"));
            }
        } finally {
            Locale.setDefault(def);
        }
    }

    @Test
    public void docGetsTypeAndHyphenBeforeLastSevenDigits() {
        // A hyphen goes before the last seven characters, and the type is prefixed with a colon:
        // F0010001234 becomes F001-0001234.
        assertEquals("FA:F001-0001234", Str.getDoc("FA", "F0010001234"));
    }

    @Test
    public void jsonValidity() {
        // Nested values of every JSON kind pass, while truncated JSON, HTML, empty text and null
        // all fail.
        assertTrue(Str.isJsonValid("{\"a\":[1,\"x\",true,null,{\"b\":2.5}]}"));
        assertTrue(Str.isJsonValid("[]"));
        assertFalse(Str.isJsonValid("{\"a\":"));
        assertFalse(Str.isJsonValid("<html>Error</html>"));
        assertFalse(Str.isJsonValid(""));
        assertFalse(Str.isJsonValid(null));
    }

    @Test
    public void joinsStringsAndIntegersOnly() {
        // The default separator is a comma. Only String and Integer elements are joined, so a list
        // of doubles gives an empty string, as an empty list does.
        assertEquals("a,b", Str.join(Arrays.asList("a", "b")));
        assertEquals("1 - 2", Str.join(Arrays.asList(1, 2), " - "));
        assertEquals("", Str.join(Arrays.asList(1.5, 2.5)));
        assertEquals("", Str.join(Collections.emptyList()));
        assertEquals("x;y", Str.join(new String[]{"x", "y"}, ";"));
    }

    @Test
    public void capitalisesNames() {
        // Upper-cases the first letter and lower-cases the rest; null passes through as null.
        assertEquals("Juan", Str.toFirstUpper("jUAN"));
        assertEquals("", Str.toFirstUpper(""));
        assertNull(Str.toFirstUpper(null));
        // getName keeps the first two words, each capitalised, however many spaces separate them;
        // a single word comes back alone.
        assertEquals("Juan Carlos", Str.getName("JUAN   carlos PEREZ"));
        assertEquals("Ana", Str.getName("ana"));
        assertEquals("nombre", Str.ulFirst("Nombre"));
    }

    @Test
    public void nullAndVoidText() {
        assertEquals("", Str.ifNull(null));
        assertEquals("-", Str.ifNull(null, "-"));
        assertEquals("x", Str.ifNull("x", "-"));
        assertTrue(Str.isVoid(null));
        assertTrue(Str.isVoid(""));
        // A single space is not void, because isVoid does not trim.
        assertFalse(Str.isVoid(" "));
    }

    @Test
    public void bitmapBecomesBase64Png() {
        Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        byte[] png = Base64.decode(Str.bitmap2Base64(bmp), Base64.DEFAULT);
        // The decoded bytes start with the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpToPxUsesDensity() {
        // xxhdpi has density 3, so 10 dp is 30 px.
        assertEquals(30, Str.dp2px(RuntimeEnvironment.getApplication(), 10));
    }

    @Test
    public void normalizeAndJaccard() {
        // Lower-cases, strips accents and punctuation, and collapses spaces; null gives an empty
        // string.
        assertEquals("animo peru", Str.normalize("  ¡Ánimo,  Perú! "));
        assertEquals("", Str.normalize(null));
        // Jaccard index over word sets: a b and b c share 1 word out of 3, giving 1/3. Case, extra
        // spaces and repeats are ignored, so the second pair scores 1.
        assertEquals(1 / 3.0, Str.getJaccardIndex("a b", "b c"), 1e-9);
        assertEquals(1.0, Str.getJaccardIndex("Tela  AZUL", "tela azul tela"), 1e-9);
        assertEquals(0.0, Str.getJaccardIndex("rojo", "verde"), 1e-9);
    }

    @Test
    public void mobileIsNineDigitsStartingWithNine() {
        // Requires exactly nine digits starting with 9; a wrong first digit, eight or ten digits,
        // or null are all rejected.
        assertTrue(Str.isMobile("987654321"));
        assertFalse(Str.isMobile("887654321"));
        assertFalse(Str.isMobile("98765432"));
        assertFalse(Str.isMobile("9876543210"));
        assertFalse(Str.isMobile(null));
    }

    @Test
    public void cleansHtml() {
        assertEquals("Hola mundo", Str.cleanHTML("<p>Hola <b>mundo</b></p>"));
        // Keeps only the trimmed contents of p elements, matched in either case and with
        // attributes, joined by br. Other tags such as h1 are dropped, and text without paragraphs
        // gives an empty string.
        assertEquals("uno<br>dos", Str.cleanParagraphs("<h1>t</h1><p> uno </p><P class=\"x\">dos</P>"));
        assertEquals("", Str.cleanParagraphs("sin parrafos"));
    }
}
