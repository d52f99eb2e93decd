/*
 * Subclasses get this window setup by calling super.onCreate. That call must come before their own
 * setContentView, because requestWindowFeature is rejected once content is set.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import pe.com.talrolor.app.R;

// Full-screen transparent layer for DialogPhoto and DialogPublicidad (AppCompat theme for Material views)
public class DialogLayerBase extends Dialog {
    public DialogLayerBase(Context context) {
        super(context, R.style.SimpleDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // setLayout overrides the dialog's default wrap-content size; without it the layer would
        // only be as large as its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
