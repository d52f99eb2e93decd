/*
 * Receives the logo broadcasts sent by EventsService and passes each event id and logo file name
 * to an OnActionResponse as a Pair.
 */
package pe.com.talrolor.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventLogoUploadBroadcast extends BroadcastReceiver {

    private OnActionResponse<Pair<Integer, String>> onAction;

    public EventLogoUploadBroadcast(OnActionResponse<Pair<Integer, String>> onAction) {
        this.onAction = onAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and so is this one when no handler was given.
        if (intent.getAction().equals(EventsService.ACTION_UPLOAD_LOGO_EVENT)) {
            if (onAction != null) {
                // An intent without the id extra gives 0.
                int id = intent.getIntExtra(EventsService.ID, 0);
                String filename = intent.getStringExtra(EventsService.FILE_NAME);
                onAction.onAction(new Pair<>(id, filename));
            }
        }
    }
}
