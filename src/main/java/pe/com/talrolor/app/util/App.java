/*
 * Application subclass that passes the connectivity service and application context to
 * NetWork.isAvailable when the process starts. On termination it unregisters networkCallback, but
 * only when both that field and the manager are non-null.
 */
package pe.com.talrolor.app.util;

import android.app.Application;
import android.net.ConnectivityManager;

public class App extends Application {
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate() {
        super.onCreate();

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetWork.isAvailable(manager, getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (networkCallback != null) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
        }
    }
}
