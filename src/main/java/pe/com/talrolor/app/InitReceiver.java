/*
 * Accepts any broadcast it receives and takes no action in onReceive.
 */
package pe.com.talrolor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
