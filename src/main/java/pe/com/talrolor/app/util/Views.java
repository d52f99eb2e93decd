/*
 * Enables or disables views and dims disabled ones to half opacity so the state is visible.
 */
package pe.com.talrolor.app.util;

import android.view.View;

public class Views {
    public static void setEnabled(View btns[], boolean enabled) {
        for (View btn : btns) {
            setEnabled(btn, enabled);
        }
    }

    public static void setEnabled(View btn, boolean enabled) {
        btn.setEnabled(enabled);
        btn.setAlpha(enabled ? 1f : .5f);
    }
}
