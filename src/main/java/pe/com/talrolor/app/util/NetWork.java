/*
 * Registers a callback on the system's default network so that gaining or losing connectivity
 * updates NetworkOverlayManager, which shows or hides the offline dialog. On each gain it also
 * calls Soucer.setNetConn and logs the Boolean result on the main thread; failures of that call
 * are ignored. Each call registers a new callback, and nothing is registered when the manager is
 * null.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

public class NetWork
{

    public static void isAvailable(ConnectivityManager connectivityManager, Context context)
    {
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(@NonNull Network network)
            {
                // These methods run on a ConnectivityManager thread, not the main thread;
                // setConnected itself posts the dialog change to the main looper.
                NetworkOverlayManager.getInstance().setConnected(true);
                Soucer.setNetConn(context, new OnAsyncResponse<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean resp)
                    {
                        Log.e("onAvaiable", "" + resp);
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Log.e("resp: ", "" + resp);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception ex)
                    {

                    }
                });
            }

            @Override
            public void onLost(@NonNull Network network)
            {

                Log.e("connectivity", "The application no longer has a default network. The last default network was " + network);
                NetworkOverlayManager.getInstance().setConnected(false);
            }
        };
        if (connectivityManager != null) connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

}
