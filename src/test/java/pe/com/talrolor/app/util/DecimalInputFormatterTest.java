/*
 * Checks that DecimalInputFormatter, set to two decimals, rewrites an EditText's text when focus
 * leaves it.
 */
package pe.com.talrolor.app.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFormatterTest {

    /**
     * Sets the text directly, then calls the focus callback with hasFocus false as leaving the
     * field would, and returns what the field holds.
     */
    private String typedThenBlurred(String text) {
        EditText et = new EditText(RuntimeEnvironment.getApplication());
        DecimalInputFormatter f = new DecimalInputFormatter(et, 2);
        et.setText(text);
        f.onFocusChange(et, false);
        return et.getText().toString();
    }

    @Test
    public void cutsExtraDecimalsAndCompletesOnBlur() {
        // 12.3456 becomes 12.34, not 12.35, so extra decimals are cut rather than rounded. Short
        // or missing decimals are padded with zeros, and an empty field stays empty.
        assertEquals("12.34", typedThenBlurred("12.3456"));
        assertEquals("5.00", typedThenBlurred("5"));
        assertEquals("5.10", typedThenBlurred("5.1"));
        assertEquals("5.00", typedThenBlurred("5."));
        assertEquals("", typedThenBlurred(""));
    }
}
