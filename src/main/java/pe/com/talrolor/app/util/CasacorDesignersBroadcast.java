/*
 * Receiver that runs the OnResponse's onSuccess when an upload_casacor_desginers broadcast
 * arrives; CasacorService sends this action after its designer phase. Other actions and a null
 * callback are ignored.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CasacorDesignersBroadcast extends BroadcastReceiver {
    private OnResponse onAction;

    public CasacorDesignersBroadcast(OnResponse onAction) {
        this.onAction = onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("upload_casacor_desginers")) {
            if (onAction != null) {
                onAction.onSuccess();
            }
        }
    }
}
