/*
 * Shows a full-screen start dialog with a greeting, an optional initial image, a start button and
 * cards that open outside links. onCreate binds the views and fills in the greeting and image. It
 * then makes the window transparent, full size and edge to edge, and wires every click handler.
 * The start button routes by the shared Global state: with no user it goes to SetCode, with a user
 * but no colaborador it goes to RegColaborador, and otherwise it goes to MainActivity. A receiver
 * registered for the "load_user" action is given callbacks that run enabled on success and
 * disabled on failure.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;

import pe.com.talrolor.app.MainActivity;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.RegColaborador;
import pe.com.talrolor.app.SetCode;

public class DialogInit extends Dialog {
/**
 * Static, so a path can be set before any dialog exists. onCreate calls showInicial, so a path set
 * earlier is still shown once the views are bound.
 */
public static String inicialImgPath;
    /**
     * Called from the show listener once the fade-in has started; it may be null.
     */
    private OnResponse onShow;

    private ImageView ivInicial;
    private TextView tvHello;
    private Button btInit;
    private CardView cvWeb, cvWhatsapp, cvTiktok, cvFacebook, cvInstagram;

    /**
     * Touching outside the dialog does not cancel it.
     */
    public DialogInit(Context context, OnResponse onShow) {
        super(context, R.style.InitDialogTheme);
        this.onShow = onShow;

        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_init);

        ivInicial = findViewById(R.id.ivInicial);
        tvHello = findViewById(R.id.tvHello);
        btInit = findViewById(R.id.btInit);

        cvWeb = findViewById(R.id.cvWeb);
        cvWhatsapp = findViewById(R.id.cvWhatsapp);
        cvTiktok = findViewById(R.id.cvTiktok);
        cvFacebook = findViewById(R.id.cvFacebook);
        cvInstagram = findViewById(R.id.cvInstagram);

        // Captured once here; every listener below starts its activity or intent with this
        // context.
        Context context = getContext();
        // Runs before any broadcast arrives, so the greeting is filled and the button is usable
        // from the first frame.
        enabled();
        showInicial();

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);

            //Edge to edge setting (display)
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // With the decor no longer fitting system windows, content would draw under the status
            // and navigation bars. Padding the content root by the system-bar insets keeps it
            // clear of them while the transparent window still fills the screen.
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                    Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return windowInsets;
                });
            }
        }

        btInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked in this order on every click, so a missing user wins even when a
                // colaborador is set. With both set, MainActivity opens.
                if (Global.user == null) {
                    Intent i = new Intent(context, SetCode.class);
                    context.startActivity(i);
                } else if (Global.colaborador == null) {
                    Intent i = new Intent(context, RegColaborador.class);
                    context.startActivity(i);
                } else {
                    Intent i = new Intent(context, MainActivity.class);
                    context.startActivity(i);
                }
            }
        });

        // Darkens the button to half-opaque black while pressed and back to the lighter 0x4C alpha
        // on release or cancel. Returning false leaves the event unconsumed, so the click listener
        // above still fires.
        btInit.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btInit.setBackgroundColor(0x80000000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    btInit.setBackgroundColor(0x4C000000);
                    break;
            }
            return false;
        });

        cvWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the fixed site address in whichever app handles ACTION_VIEW for web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company-site.example"));
                context.startActivity(browserIntent);
            }
        });

        cvWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens another dialog on top of this one instead of leaving the app.
                DialogWhatsapp dw = new DialogWhatsapp(getContext());
                dw.show();
            }
        });

        cvTiktok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the entry under key "tiktok" is missing or does not contain
                // "tiktok.com".
                String tiktokURL = Global.socialURLs.get("tiktok");
                if (tiktokURL == null) return;
                if (!tiktokURL.contains("tiktok.com")) return;
                int beginIndex = tiktokURL.lastIndexOf("@");
                // A link without a user name (no at-sign) opens as it is, as when the app is missing.
                if (beginIndex < 0) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tiktokURL)));
                    return;
                }
                String tiktokUser = tiktokURL.substring(beginIndex);
                Log.e("tiktokUser", tiktokUser);
                // Pinning the package makes startActivity throw ActivityNotFoundException when
                // that app is not installed, and the catch then opens the plain web link instead.
                try {
                    Intent tiktokIntent = new Intent(Intent.ACTION_VIEW);
                    tiktokIntent.setData(Uri.parse("tiktok://user/" + tiktokUser));
                    tiktokIntent.setPackage("com.zhiliaoapp.musically");
                    context.startActivity(tiktokIntent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(tiktokURL));
                    context.startActivity(intent);
                }
            }
        });

        cvFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String facebookPageUrl = Global.socialURLs.get("facebook");
                if (facebookPageUrl == null) return;
                if (!facebookPageUrl.contains("facebook.com")) return;
                // Dropping a trailing slash keeps the last segment taken below from being empty.
                // For example, a link ending in "/mypage/" yields fbId "mypage".
                if (facebookPageUrl.endsWith("/")) facebookPageUrl = facebookPageUrl.substring(0, facebookPageUrl.length() - 1);
                Log.e("facebookPageUrl", facebookPageUrl);

                int beginIndex = facebookPageUrl.lastIndexOf("/");
                String fbId = facebookPageUrl.substring(beginIndex + 1);
                Log.e("fbId", fbId);

                // Here the app's presence is tested through PackageManager. getPackageInfo throws
                // NameNotFoundException when the package is absent, which leads to the web link;
                // the page intent itself has no package set.
                try {
                    PackageManager packageManager = context.getPackageManager();
                    packageManager.getPackageInfo("com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("fb://page/" + fbId));
                    context.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPageUrl));
                    context.startActivity(intent);
                }
            }
        });

        cvInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String instagramProfileUrl = Global.socialURLs.get("instagram");
                if (instagramProfileUrl == null) return;
                if (!instagramProfileUrl.contains("instagram.com")) return;
                // The trailing slash is removed the same way, so a link ending in "/someone/"
                // yields the username "someone".
                if (instagramProfileUrl.endsWith("/")) instagramProfileUrl = instagramProfileUrl.substring(0, instagramProfileUrl.length() - 1);
                Log.e("instagramProfileUrl", instagramProfileUrl);

                int beginIndex = instagramProfileUrl.lastIndexOf("/");
                String instagramUsername = instagramProfileUrl.substring(beginIndex + 1);
                // Same fallback as the "tiktok" card: the pinned package throws when the app is
                // absent, and the web profile opens instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("instagram://user?username=" + instagramUsername));
                    intent.setPackage("com.instagram.android");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramProfileUrl));
                    context.startActivity(intent);
                }
            }
        });

        // Fades the whole window in over 500 ms by starting the decor view at alpha 0 and
        // animating it to 1, then notifies onShow.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(500);

                getWindow().getDecorView().setAlpha(0);
                getWindow().getDecorView().animate()
                        .alpha(1)
                        .setDuration(500)
                        .start();

                if (onShow != null) {
                    onShow.onSuccess();
                }
            }
        });

        // Callbacks handed to the receiver. Success reruns enabled, which also rebuilds the
        // greeting with the current colaborador name; failure greys the button out.
        OnResponse onLoad = new OnResponse() {
            @Override
            public void onSuccess() {
                enabled();
            }

            @Override
            public void onFailure() {
                disabled();
            }
        };

        InitBroadcast receiver = new InitBroadcast(onLoad);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        context.registerReceiver(receiver, new IntentFilter("load_user"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The name from Str.getName is added only when a colaborador with a non-null name is loaded,
     * so the text reads either "¡Hola!" or "¡Hola" plus a space, the name and "!". Full opacity
     * and enabled state are restored in both cases.
     */
    private void enabled() {
        String userPrefix = "¡Hola";
        if(Global.colaborador != null && Global.colaborador.getNombre() != null) {
            String name = Str.getName(Global.colaborador.getNombre());
            userPrefix += " " + name;
        }
        userPrefix += "!";
        tvHello.setText(userPrefix);
        btInit.setEnabled(true);
        btInit.setAlpha(1f);
    }

    /**
     * The button stays visible at 20% opacity but ignores clicks until enabled runs again.
     */
    private void disabled() {
        btInit.setEnabled(false);
        btInit.setAlpha(0.2f);
    }

    /**
     * Does nothing when no path is set, the file is absent or the dialog is not created yet (onCreate shows it then).
     */
    public void showInicial(){
        if(inicialImgPath == null || ivInicial == null) return;

        File initialFile = new File(inicialImgPath);
        if(!initialFile.exists()) return;

        Log.e("showInicial", inicialImgPath);
        Bitmap inicialBmp = BitmapFactory.decodeFile(inicialImgPath);
        ivInicial.setImageBitmap(inicialBmp);
    }
}
