/*
 * Checks Num's binary breakdown and its quotient and remainder by two.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class NumTest {

    @Test
    public void base2GivesEachBitsValueLowestFirst() {
        // Each entry is the value of one bit, lowest first, or 0 when the bit is unset: 10 is
        // 0+2+0+8. An input of 0 gives a single 0, not an empty list.
        assertEquals(Arrays.asList(0, 2, 0, 8), Num.getBase2(10));
        assertEquals(Arrays.asList(1, 2, 4), Num.getBase2(7));
        assertEquals(Collections.singletonList(0), Num.getBase2(0));
    }

    @Test
    public void quotientAndRemainderOfTwo() {
        // 7 divided by 2 gives quotient 3 and remainder 1.
        Pair<Integer, Integer> qr = Num.getQyR(7);
        assertEquals(3, (int) qr.getT());
        assertEquals(1, (int) qr.getS());
    }
}
