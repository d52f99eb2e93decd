/*
 * Long-running service that watches the system's default network and reports changes. On its first
 * start it registers a callback with ConnectivityManager. When a network becomes available, the
 * callback marks the overlay as connected and calls Soucer.setNetConn; when the network is lost,
 * it marks the overlay disconnected and shows a warning. Later starts return early, and onDestroy
 * unregisters the callback.
 */
package pe.com.talrolor.app.util;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

// Indicar cuando perdemos conexión o se está volviendo a recuperar
public class ConnectivityService extends Service {
    /**
     * The one callback this service registers, on its first start; it is unregistered when the
     * service is destroyed.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands return here, so the same callback is never registered twice;
        // Android throws if a registered callback is registered again.
        if (networkCallback != null) return START_STICKY;
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            /*
             *  Will be called for each connect.
             */
            @Override
            public void onAvailable(Network network) {
                // Registration itself triggers this for the current default network, so the
                // overlay state is set as soon as the service starts if a network exists.
                NetworkOverlayManager.getInstance().setConnected(true);
                Log.e("connectivity", "The default network is now: " + network);
                Soucer.setNetConn(ConnectivityService.this, new OnAsyncResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean resp) {
                        Log.e("onAvaiable", resp + "");
                        // The result is only logged, on the main thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("resp: ", resp + "");
                            }
                        });
                    }
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            }
            /*
             *  Will be called per lost and for last disconnect.
             */
            @Override
            public void onLost(Network network) {
                NetworkOverlayManager.getInstance().setConnected(false);
                Log.e("connectivity", "The application no longer has a default network. The last default network was " + network);
                // The warning uses the service as its context, and its text says the Internet
                // connection was lost.
                Aviso.show(ConnectivityService.this,"Se ha perdido la conexión a Internet");
            }
            /*
             *  Will be called for each capability changed.
             */
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                Log.e("connectivity", "The default network changed capabilities: " + networkCapabilities);
            }
            /*
             *  Will be called for each link properties changed.
             */
            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                Log.e("connectivity", "The default network changed link properties: " + linkProperties);
            }
        };
        // Tracks only the system default network, not every network, and this call needs API level
        // 24 or newer.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before any start command registered a
        // callback.
        if (networkCallback != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }
}
