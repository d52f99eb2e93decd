/*
 * Started service that runs one PublicacionesLoader.upload per start command and stops itself once
 * the upload reports success or failure; the loaded list is not used here.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import pe.com.talrolor.app.entities.Publicacion;

public class PublicacionService extends Service
{


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        new PublicacionesLoader(this).upload(new OnAsyncResponse<ArrayList<Publicacion>>()
        {
            @Override
            public void onSuccess(ArrayList<Publicacion> resp)
            {
                stopSelf();
            }
            @Override
            public void onFailure(Exception ex)
            {
                stopSelf();
            }
        });
        // START_STICKY asks the system to recreate the service after it is killed, which runs a
        // fresh upload.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

}
