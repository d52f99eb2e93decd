/*
 * Notice dialog whose single button closes it and sends the user to this app's own store page,
 * found by package name. openStore first looks for an installed activity from one specific store
 * package that handles the market: URI and opens it directly. If none is found, it falls back to
 * the web listing.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import pe.com.talrolor.app.R;

// New version notice; the button opens the store listing
public class DialogVersion extends Dialog {
    public DialogVersion(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_version);
        findViewById(R.id.btnGo).setOnClickListener(v -> {
            dismiss();
            openStore();
        });
    }

    private void openStore() {
        Context context = getContext();
        String id = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        // queryIntentActivities lists every app able to handle the market: URI. The loop stops at
        // the first whose package matches and returns, so the web fallback runs only when none
        // matches.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activityInfo = info.activityInfo;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The explicit component skips any chooser, so the matched store app opens
                // directly.
                intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                context.startActivity(intent);
                return;
            }
        }
        // If nothing handles the https link either, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
    }
}
