/*
 * Receiver that calls onAction.onSuccess when an intent with action "initial_upload_service"
 * arrives; other actions, and a receiver built with a null callback, do nothing.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InicialUploadedBroadcast extends BroadcastReceiver {

    private OnResponse onAction;

    public InicialUploadedBroadcast(OnResponse onAction) {
        this.onAction = onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("initial_upload_service")) {
            if (onAction != null) {
                onAction.onSuccess();
            }
        }
    }
}
