/*
 * Receiver for upload_catalog_item broadcasts that joins the ida and ext extras with a dot and
 * passes the result to onAction; for example, ida 120 and ext jpg give 120.jpg. A missing extra
 * appears as the text null.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CatalogUploadBroadcast extends BroadcastReceiver {
    private OnActionResponse<String> onAction;
    public CatalogUploadBroadcast(OnActionResponse<String> onAction) {
        this.onAction = onAction;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("upload_catalog_item")) {
            if(onAction != null) {
                String ida = intent.getStringExtra("ida");
                String ext = intent.getStringExtra("ext");
                Log.e("idaext", ida +"."+ ext);
                onAction.onAction(ida +"."+ ext);
            }
        }
    }
}
