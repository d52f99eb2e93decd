/*
 * Loading dialog the user cannot cancel by back press or outside touch, so only close() or
 * dismiss() ends it; resource 0 picks the default dialog_loader layout.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import pe.com.talrolor.app.R;

public class Loader extends Dialog
{
    private int resource;

    public Loader(@NonNull Context context, int resource)
    {
        super(context);
        this.resource = resource;

    }

    public Loader(@NonNull Context context) { this(context, 0); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (resource == 0) setContentView(R.layout.dialog_loader);
        else setContentView(resource);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Transparent background and no dimming leave only the layout visible over the screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void close() { dismiss(); }
}
