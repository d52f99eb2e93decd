/*
 * Service that, when created, registers a callback with a new WSManager for del-device / set
 * messages. It compares the message's device value with Global.deviceId as text. On a match it
 * opens DeleteAccount in a new task, which a service context needs in order to start an activity;
 * failures are ignored.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Objects;

import pe.com.talrolor.app.DeleteAccount;

public class CloseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("Close Service", "onCreate");

        WSManager manager = new WSManager();
        manager.onMessage("del-device", "set", new OnAsyncResponse<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> map) {
                Log.e("close.values", new Gson().toJson(map));
                Log.e(map.get("device"), ""+ Global.deviceId);
                // Objects.equals gives false, rather than throwing, when the message has no device
                // entry.
                if(Objects.equals(map.get("device"), String.valueOf(Global.deviceId))) {
                    Intent intent = new Intent(CloseService.this, DeleteAccount.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception e) {}
        });
    }
}
