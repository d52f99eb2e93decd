/*
 * Shows a full-screen loading dialog that the user can't dismiss, playing an animated WebP from
 * the app's resources. The shadow flag, fixed when the dialog is built, chooses between a tinted
 * backdrop and a fully transparent one with no dimming. All window setup happens in onCreate, so
 * it takes effect when the dialog is first shown.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.github.penfeizhou.animation.webp.WebPDrawable;

import pe.com.talrolor.app.R;

public class CofesaLoader extends Dialog {

 private boolean shadow;

 public CofesaLoader(Context context) {
  this(context,false);
 }

 public CofesaLoader(Context context, boolean shadow) {
  super(context, android.R.style.Theme_Dialog);
  this.shadow = shadow;
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Must come before setContentView, because Android rejects window feature requests once content
  // has been added.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  setContentView(R.layout.cofesa_loading);
  // Back presses and outside taps are both ignored, so the caller has to dismiss the dialog
  // itself.
  setCancelable(false);
  setCanceledOnTouchOutside(false);

  // isFullScreen -----
  Window window = getWindow();
  Log.e("window",window==null?"true":"false");
  if(window!=null) {
   // background -----
   if (shadow) {
    window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33000000")));
   } else {
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Clearing the dim flag keeps the screen behind from being darkened, so only the animation
    // stands out.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
   }
   // edges -----
   WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
   // Copying the current attributes first keeps the theme's other window settings, and then only
   // width and height are forced to fill the screen.
   wlp.copyFrom(window.getAttributes());
   wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
   wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
   window.setAttributes(wlp);
  }
  ImageView iv = findViewById(R.id.ivLoading);
  ResourceStreamLoader loader = new ResourceStreamLoader(getContext(), R.drawable.ca_loader_webp);
  WebPDrawable webPDrawable = new WebPDrawable(loader);
  iv.setImageDrawable(webPDrawable);
 }
}
