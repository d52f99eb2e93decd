/*
 * Two-button confirmation dialog whose constructor picks the callback style. An OnOKResponse hears
 * only acceptance, while an OnConfirmResponse hears both acceptance and cancellation. Each
 * constructor leaves the other callback field null, so only one of the two fires.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import pe.com.talrolor.app.R;

// Yes/No box; Cancel (or Back) calls onCancel of an OnConfirmResponse
public class DialogConfirm extends Dialog {
    private final String title;
    private final String msg;
    private OnOKResponse okResponse;
    private OnConfirmResponse confirmResponse;

    public DialogConfirm(Context context, String title, String msg, OnOKResponse response) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.okResponse = response;
    }

    public DialogConfirm(Context context, String title, String msg, OnConfirmResponse response) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.confirmResponse = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        TextView tvAlerta = findViewById(R.id.tvAlerta);
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvAlerta.setText(title);
        tvMessage.setText(msg);
        // Accept calls dismiss rather than cancel, so the cancel listener set below is not
        // triggered on this path.
        findViewById(R.id.btnAceptar).setOnClickListener(v -> {
            dismiss();
            if (okResponse != null) okResponse.onOK();
            if (confirmResponse != null) confirmResponse.onConfirm();
        });
        // Sending the button through cancel() instead of dismiss() is what lets it reach the
        // cancel listener, the same path Back takes. An OnOKResponse caller gets no signal on
        // either.
        findViewById(R.id.btnCancel).setOnClickListener(v -> cancel());
        setOnCancelListener(d -> {
            if (confirmResponse != null) confirmResponse.onCancel();
        });
    }
}
