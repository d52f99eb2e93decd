/*
 * Limits an EditText's decimal input to a fixed number of fraction digits. Digits typed beyond the
 * limit are cut back as the text changes, and losing focus pads the fraction with zeros. The
 * constructor attaches the formatter to the field, so creating one is all that's needed.
 */
package pe.com.talrolor.app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class DecimalInputFormatter implements TextWatcher, View.OnFocusChangeListener {
    private final EditText editText;
    private final int maxDecimals;

    public DecimalInputFormatter(EditText editText, int maxDecimals) {
        this.editText = editText;
        this.maxDecimals = maxDecimals;
        editText.addTextChangedListener(this);
        // This replaces any focus listener already set on the field.
        editText.setOnFocusChangeListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No implementation needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No implementation needed
    }

    /**
     * Only the first dot counts. With maxDecimals 2, "3.14159" becomes "3.14"; replacing the text
     * calls this method again, and that call finds nothing to cut.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String input = s.toString();
        if (input.contains(".")) {
            int decimalPointIndex = input.indexOf(".");
            int decimals = input.length() - decimalPointIndex - 1;
            if (decimals > maxDecimals) {
                String truncatedInput = input.substring(0, decimalPointIndex + 1 + maxDecimals);
                s.replace(0, s.length(), truncatedInput);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            completeDecimals();
        }
    }

    /**
     * Examples with maxDecimals 2: "7" becomes "7.00", "7.5" becomes "7.50", and empty text is
     * left alone. setText runs only when padding changed the text.
     */
    private void completeDecimals() {
        String text = editText.getText().toString().trim();
        if (!text.isEmpty()) {
            StringBuilder completedText = new StringBuilder(text);
            if (!text.contains(".")) {
                completedText.append(".").append(zeros(maxDecimals));
            } else {
                int decimalPointIndex = text.indexOf(".");
                int decimals = text.length() - decimalPointIndex - 1;
                if (decimals < maxDecimals) {
                    completedText.append(zeros(maxDecimals - decimals));
                }
            }
            String result = completedText.toString();
            if (!result.equals(text)) {
                editText.setText(result);
                editText.setSelection(result.length()); // Mover el cursor al final
            }
        }
    }

    private String zeros(int count) {
        // A new char array is filled with '\0', which replace turns into '0', so count 3 gives
        // "000".
        return new String(new char[count]).replace('\0', '0');
    }
}
