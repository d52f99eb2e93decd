/*
 * Title-less dialog showing the dialog_disconnected layout. It cannot be cancelled and has no
 * button wired, so it stays up until other code dismisses it.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import pe.com.talrolor.app.R;

// "No Internet" overlay; closed by code when the network returns
public class DisconnectedDialog extends Dialog {
    public DisconnectedDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_disconnected);
        setCancelable(false);
    }
}
