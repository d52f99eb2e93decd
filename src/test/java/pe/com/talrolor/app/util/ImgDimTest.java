package pe.com.talrolor.app.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImgDimTest {

    @Test
    public void equalByWidthAndHeight() {
        ImgDim a = new ImgDim(30, 20);
        assertEquals(a, new ImgDim(30, 20));
        assertEquals(a.hashCode(), new ImgDim(30, 20).hashCode());
        assertNotEquals(a, new ImgDim(20, 30));
        assertNotEquals(a, new ImgDim(30, 21));
        assertNotEquals(a, null);
        assertNotEquals(a, "30x20");
    }
}
