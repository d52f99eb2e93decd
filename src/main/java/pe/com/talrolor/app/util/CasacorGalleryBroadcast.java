/*
 * Receiver for the upload_casacor_gallery action, which CasacorService sends when one item's
 * gallery is finished. It passes the gal_id extra to onAction, or 0 when the extra is absent.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CasacorGalleryBroadcast extends BroadcastReceiver {
    private OnActionResponse<Integer> onAction;

    public CasacorGalleryBroadcast(OnActionResponse<Integer> onAction) {
        this.onAction = onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("upload_casacor_gallery")) {
            if (onAction != null) {
                int value = intent.getIntExtra("gal_id", 0);
                onAction.onAction(value);
            }
        }
    }
}
