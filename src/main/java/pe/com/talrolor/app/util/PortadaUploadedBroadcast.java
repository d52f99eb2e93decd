/*
 * Receiver that calls onSuccess on its OnResponse when an intent with action "all_upload_service"
 * arrives; other actions and a null callback are ignored.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PortadaUploadedBroadcast extends BroadcastReceiver
{
    private OnResponse onAction;

    public PortadaUploadedBroadcast(OnResponse onAction)
    {
        this.onAction =onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("all_upload_service"))
        {
            if (onAction != null) onAction.onSuccess();
        }
    }
}
