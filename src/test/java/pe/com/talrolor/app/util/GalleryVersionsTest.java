/*
 * Checks that GalleryVersions saves a map from id to a Trio of String, Integer and Boolean, and
 * reads back each entry with its types.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GalleryVersionsTest {

    @Test
    public void emptyWithoutFileAndRoundTripsTypedEntries() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(GalleryVersions.existFile(ctx));
        // Without a saved file, getVersions gives an empty map, not null.
        assertTrue(GalleryVersions.getVersions(ctx).isEmpty());

        HashMap<String, Trio<String, Integer, Boolean>> v = new HashMap<>();
        v.put("12", new Trio<>("jpg", 3, true));
        v.put("15", new Trio<>("png", 1, false));
        GalleryVersions.save(ctx, v);

        // After save the file exists and both entries come back unchanged, including the false
        // flag.
        assertTrue(GalleryVersions.existFile(ctx));
        HashMap<String, Trio<String, Integer, Boolean>> r = GalleryVersions.getVersions(ctx);
        assertEquals(2, r.size());
        assertEquals("jpg", r.get("12").getT());
        assertEquals(Integer.valueOf(3), r.get("12").getS());
        assertEquals(Boolean.TRUE, r.get("12").getR());
        assertEquals(Boolean.FALSE, r.get("15").getR());
    }
}
