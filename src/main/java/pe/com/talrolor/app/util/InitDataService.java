/*
 * Started service that runs InitData.load once per start command and records the outcome in
 * Global.initEnabled. On a true result it also broadcasts a "load_user" action and, if the
 * starting intent carried a Messenger under that same key, sends it a message with what set to 1.
 * A false result only clears the flag, and a load failure changes nothing.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

public class InitDataService extends Service
{
    public static final String ACTION_LOAD_USER_EVENT           = "load_user";
    private Messenger activityMessenger;

    @Override
    public void onCreate()
    {
        Log.e("InitDataSercvice", "running");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e("IDS.oSC", "true");

        // START_STICKY restarts can deliver a null intent, so the Messenger is then null and no
        // message is sent.
        activityMessenger = intent == null ? null : intent.getParcelableExtra(ACTION_LOAD_USER_EVENT);

        InitData.load(this, new OnAsyncResponse<Boolean>()
        {
            @Override
            public void onSuccess(Boolean resp)
            {
                Log.e("initData.resp", String.valueOf(resp));
                if (resp) setEnabled();
                else setDisabled();
            }
            @Override
            public void onFailure(Exception ex) {}
        });
        return START_STICKY;
    }

    public InitDataService() {}

    private void setEnabled()
    {
        Global.initEnabled = true;
        sendBroadcast(new Intent(ACTION_LOAD_USER_EVENT));
        if (activityMessenger != null)
        {
            Message msg = Message.obtain();
            msg.what = 1;
            try
            {
                activityMessenger.send(msg);
            }catch (RemoteException e)
            {
                // A failed send is rethrown unchecked rather than ignored.
                throw new RuntimeException(e);
            }
        }
    }

    private void setDisabled()
    {
        Global.initEnabled = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
