/*
 * Static helpers for user messages: custom-layout toasts, a larger centred yellow toast, and alert
 * and confirm dialogs built by DialogAlert and DialogConfirm. The shorter overloads fill in
 * defaults: show without y uses an offset of 40, and noInternet reuses alert with a fixed Spanish
 * title and message.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pe.com.talrolor.app.R;

public class Aviso {
    public static void show(Context context, String text) {
        show(context, text, 40);
    }

    /**
     * Inflates R.layout.toast, puts text into its tvText, and shows it for the long duration. y is
     * the offset in pixels upward from the bottom centre, so the default 40 lifts the toast 40
     * pixels.
     */
    public static void show(Context context, String text, int y) {
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView tv = toastRoot.findViewById(R.id.tvText);
        tv.setText(text);

        Toast toast = new Toast(context);
        toast.setView(toastRoot);
        int gravity = Gravity.BOTTOM | Gravity.CENTER;
        // y == -1 centers the toast on screen
        if(y == -1) {
            y = 0;
            gravity = Gravity.CENTER;
        }
        toast.setGravity(gravity, 0, y);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Enlarges the stock toast's first child to 18sp yellow centred text when a view exists, and
     * places the toast in the centre of the screen in either case.
     */
    public static void showBig(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        // Android 11+ gives a text toast no view to style (null), and it shows as a plain toast.
        if(toastLayout != null && toastLayout.getChildCount() > 0) {
            TextView tv = (TextView) toastLayout.getChildAt(0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            tv.setTextColor(Color.YELLOW);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void alert(Context context, String title, String msg) {
        alert(context, title, msg, null);
    }

    /**
     * Hands the response to DialogAlert unchanged; it may be null, which the three-argument
     * overload passes.
     */
    public static void alert(Context context, String title, String msg, OnOKResponse response) {
        new DialogAlert(context, title, msg, response).show();
    }

    public static void confirm(Context context, String title, String msg, OnOKResponse response) {
        new DialogConfirm(context, title, msg, response).show();
    }

    public static void confirm(Context context, String title, String msg, OnConfirmResponse response) {
        new DialogConfirm(context, title, msg, response).show();
    }

    public static void noInternet(Context context, OnOKResponse response) {
        alert(context, "Aviso", "No se encuentra disponible su servicio de Internet", response);
    }

    public static void noInternet(Context context) {
        noInternet(context, null);
    }
}
