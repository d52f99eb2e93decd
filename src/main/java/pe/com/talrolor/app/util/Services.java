/*
 * Tells whether a service of the given class is running by comparing its fully qualified name with
 * each entry ActivityManager reports. It returns true at the first match.
 */
package pe.com.talrolor.app.util;

import android.app.ActivityManager;
import android.content.Context;

public class Services {
    public static boolean isRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }
}
