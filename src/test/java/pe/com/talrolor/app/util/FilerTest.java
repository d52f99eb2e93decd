/*
 * Checks Filer's helpers in the app's files directory: existence, saving and reading text, and a
 * file's MD5.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void readsBackExactlyWhatWasSavedOrEmptyWhenMissing() {
        assertFalse(Filer.exists(ctx, "f.txt"));
        // A missing file reads as an empty string, not null.
        assertEquals("", Filer.read(ctx, "f.txt"));
        Filer.save(ctx, "f.txt", "una línea larga\nñandú €");
        // This save replaces the first one entirely, and reading returns its text exactly,
        // including accents and the trailing newline.
        Filer.save(ctx, "f.txt", "1{\"A\":\"Peña\"}\n");
        assertTrue(Filer.exists(ctx, "f.txt"));
        assertEquals("1{\"A\":\"Peña\"}\n", Filer.read(ctx, "f.txt"));
    }

    @Test
    public void md5IsThirtyTwoHexDigitsKeepingLeadingZeros() throws Exception {
        File f = new File(ctx.getFilesDir(), "m.bin");
        Files.write(f.toPath(), "tela453".getBytes(StandardCharsets.UTF_8));
        // The hash is 32 lower-case hex digits with leading zeros kept; a file that does not exist
        // gives an empty string.
        assertEquals("000720ad05575e17508589371cd86ae1", Filer.getMD5(f));
        assertEquals("", Filer.getMD5(new File(ctx.getFilesDir(), "none")));
    }
}
