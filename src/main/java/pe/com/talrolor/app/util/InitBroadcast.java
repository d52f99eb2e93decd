/*
 * Receiver that calls onAction.onSuccess for intents with action "load_user"; the no-argument
 * constructor leaves onAction null, so such an instance ignores every intent.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InitBroadcast extends BroadcastReceiver {

    private OnResponse onAction;

    public InitBroadcast() {

    }

    public InitBroadcast(OnResponse onAction) {
        this.onAction = onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("load_user")) {

            if (onAction != null) {
                onAction.onSuccess();
            }
        }
    }
}
