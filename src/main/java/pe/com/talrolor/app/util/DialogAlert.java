/*
 * Title and message are captured in the constructor and only pushed into the dialog_alert layout
 * in onCreate. The three-argument constructor delegates with a null callback, so the OK button
 * then only closes the dialog.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import pe.com.talrolor.app.R;

// Message box; OK dismisses and then calls response (may be null)
public class DialogAlert extends Dialog {
    private final String title;
    private final String msg;
    private final OnOKResponse response;

    public DialogAlert(Context context, String title, String msg) {
        this(context, title, msg, null);
    }

    public DialogAlert(Context context, String title, String msg, OnOKResponse response) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.response = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects the
        // feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        // Back and outside taps are ignored, so the OK button is the only way out and its callback
        // cannot be skipped.
        setCancelable(false);
        TextView tvAlerta = findViewById(R.id.tvAlerta);
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvAlerta.setText(title);
        tvMessage.setText(msg);
        findViewById(R.id.btnOK).setOnClickListener(v -> {
            dismiss();
            if (response != null) response.onOK();
        });
    }
}
