/*
 * Process-wide singleton that shows a DisconnectedDialog while the device is offline and at least
 * one tracked activity is resumed. Activities report resume and pause here, and connectivity
 * arrives through setConnected, which flips isConnected only on a real change and then
 * re-evaluates the dialog on the main thread. At most one dialog reference is kept, and it is
 * dropped whenever the dialog is dismissed here.
 */
package pe.com.talrolor.app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class NetworkOverlayManager
{

    private static NetworkOverlayManager INSTANCE;
    private final Set<Activity> activeActivities = new HashSet<>();
    /**
     * Starts true, so a first report of connected changes nothing but firstCheckDone, while a
     * first report of disconnected shows the dialog.
     */
    private boolean isConnected = true;
    private DisconnectedDialog disconnectedDialog;

    /**
     * Becomes true on the first setConnected call whatever its value, and never returns to false.
     */
    private boolean firstCheckDone = false;


    private NetworkOverlayManager()
    {
        // Constructor privado
    }

    public static synchronized NetworkOverlayManager getInstance()
    {
        if (INSTANCE == null) INSTANCE = new NetworkOverlayManager();
        return INSTANCE;
    }

    public boolean isFirstCheckNeeded()
    {
        return !firstCheckDone;
    }

    public void onActivityResumed(Activity activity)
    {
        activeActivities.add(activity);
        // Re-evaluating here lets an activity resumed while offline get the dialog if none is
        // showing.
        updateOverlayState();
    }

    public void onActivityPaused(Activity activity)
    {
        activeActivities.remove(activity);
        if (activeActivities.isEmpty())
        {
            // Si no hay actividades activas, ocultar el diálogo
            if (disconnectedDialog != null && disconnectedDialog.isShowing())
            {
                disconnectedDialog.dismiss();
                disconnectedDialog = null;
            }
        }
    }

    public void setConnected(boolean connected)
    {
        firstCheckDone = true;
        if (this.isConnected != connected)
        {
            this.isConnected = connected;
            Log.e("NetworkOverlay", "Estado red: " + (connected ? "ON" : "OFF"));
            // Network callbacks run on a system thread; the overlay and the activity set belong
            // to the main thread.
            new Handler(Looper.getMainLooper()).post(this::updateOverlayState);
        }
    }

    private void updateOverlayState()
    {
        if (!isConnected && !activeActivities.isEmpty())
        {
            // Mostrar diálogo en la última actividad resumed
            Activity lastActivity = getLastActiveActivity();
            if (lastActivity != null &&
                    !lastActivity.isFinishing() &&
                    !lastActivity.isDestroyed())
            {
                // Checking isShowing keeps a second dialog from stacking when the state is
                // re-evaluated while one is already up.
                if (disconnectedDialog == null || !disconnectedDialog.isShowing())
                {
                    disconnectedDialog = new DisconnectedDialog(lastActivity);
                    disconnectedDialog.show();
                }
            }

        }
        else
        {
            // Ocultar diálogo si hay conexión o no hay actividades activas
            if (disconnectedDialog != null && disconnectedDialog.isShowing())
            {
                disconnectedDialog.dismiss();
                disconnectedDialog = null;
            }
        }
    }

    private Activity getLastActiveActivity()
    {
        // Obtener el último elemento del conjunto de actividades activas
        Activity[] activities = activeActivities.toArray(new Activity[0]);
        return activities.length > 0 ? activities[activities.length - 1] : null;
    }

    public boolean isConnected() { return isConnected; }

}
