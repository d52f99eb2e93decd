/*
 * Receiver that runs its OnResponse callback when it gets the ACTION_UPLOAD_EVENT action. Other
 * actions are ignored, and an instance built with the no-argument constructor does nothing.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CollectionUploadedBroadcast extends BroadcastReceiver {

    private OnResponse onAction;
    public CollectionUploadedBroadcast() {
    }
    public CollectionUploadedBroadcast(OnResponse onAction) {
        this.onAction = onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(CollecionUploadService.ACTION_UPLOAD_EVENT))
            if(onAction!=null) onAction.onSuccess();
    }
}
