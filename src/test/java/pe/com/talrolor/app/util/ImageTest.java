/*
 * Checks Image's bitmap scaling and its reading of an image file's size.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    @Test
    public void maxResizeKeepsRatioAndLeavesSmallImages() {
        // The longest side is scaled to the limit with the ratio kept: 400x200 at 100 gives
        // 100x50, and 100x300 at 150 gives 50x150.
        Bitmap wide = Image.maxResize(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100);
        assertEquals(100, wide.getWidth());
        assertEquals(50, wide.getHeight());
        Bitmap tall = Image.maxResize(Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888), 150);
        assertEquals(50, tall.getWidth());
        assertEquals(150, tall.getHeight());
        Bitmap small = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // A bitmap whose longest side is already within the limit, here equal to it, is returned
        // as the same instance rather than copied.
        assertSame(small, Image.maxResize(small, 100));
    }

    @Test
    public void getSizeReadsTheFilesDimensions() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "i.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Writes a real 30x20 PNG and expects getSize to report it as an ImgDim, compared with
        // equals.
        assertEquals(new ImgDim(30, 20), Image.getSize(f.getPath()));
    }
}
