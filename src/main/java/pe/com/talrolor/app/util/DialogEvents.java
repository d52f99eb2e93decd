/*
 * Lists events fetched through Soucer.getEvents in a dialog 120 px smaller than the screen in each
 * direction, with a transparent window background. Each JSON item becomes an inflated row whose
 * height is a share of the dialog height. An item with a logo shows the image file of that name
 * from the adapter's directory, and tapping the logo opens the Casacor activity with the item id.
 * A logo whose file arrives later is filled in by a receiver listening for "upload-logo", which
 * finds the row's ImageView in the logos map shared with fill. The receiver is registered in
 * onCreate and unregistered in onStop. Tapping the wrapper dismisses the dialog.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.HashMap;

import pe.com.talrolor.app.Casacor;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;

public class DialogEvents extends Dialog {

    private LinearLayout llEvents;
    private Soucer soucer;
    private Context context;
    private File dir;
    /**
     * Maps an event id to its logo view. fill writes the entries and the receiver reads them; only
     * items with a logo are entered.
     */
    private HashMap<Integer, ImageView> logos;
    /**
     * Set by setSize and read when rows are sized. It stays 0 if the window is null, which gives
     * every row a height of 0.
     */
    private int dialogHeight;
    private BroadcastReceiver receiver;

    public DialogEvents(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_events);
        logos = new HashMap<>();
        soucer = new Soucer(context);
        llEvents = findViewById(R.id.llEvents);
        dir = CollectionViewPager2Adapter.getDir(context);
        Window window = getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The receiver hands over a Pair, read here as the logo id (getT) and the image file name
        // (getS).
        receiver = new EventLogoUploadBroadcast(new OnActionResponse<Pair<Integer, String>>() {
            @Override
            public void onAction(Pair<Integer, String> response) {
                int logoId = response.getT();
                String nameImage = response.getS();
                // Ids not yet rendered, or rendered without a logo, are ignored. A broadcast that
                // arrives before getEvents answers is lost for that row, though fill itself still
                // loads any file already on disk.
                if (logos.containsKey(logoId)) {
                    File image = new File(dir, nameImage);
                    if (image.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(image.getAbsolutePath());
                        ImageView imageView = logos.get(logoId);
                        imageView.setImageBitmap(bm);
                    }
                }
            }
        });
        // The receiver is registered on the outer context, not the dialog, and is unregistered in
        // onStop, when the dialog is dismissed.
        context.registerReceiver(receiver, new IntentFilter("upload-logo"), Context.RECEIVER_NOT_EXPORTED);
        // setSize must run before fill, so that dialogHeight is set when the response sizes the
        // rows.
        setSize();
        fill();

        findViewById(R.id.llWrapperEvents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    private void fill(){
        soucer.getEvents(new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String s) {
                // Invalid JSON leaves the list empty without notice, as does a failed request.
                if (Str.isJsonValid(s)){
                    JsonArray array = JsonParser.parseString(s).getAsJsonArray();
                    int size = array.size();
                    // Up to three items share the full height. With more items the factor is 3.5,
                    // so three and a half rows fill the height and the rest lie below. Example: a
                    // height of 1800 with 5 items gives round(1800 / 3.5) = 514 px per row. With
                    // no items the value is never used.
                    float factor = size <= 3 ? size : 3.5f;
                    int rowHeight = Math.round(dialogHeight / factor);
                    Log.e("he", ""+rowHeight);
                    for (int i=0; i<size; i++){
                        JsonObject item = array.get(i).getAsJsonObject();
                        // id is read without a has check, unlike logo.
                        final int id = item.get("id").getAsInt();
                        String logo = null;
                        if (item.has("logo")) logo = item.get("logo").getAsString();
                        // The row is inflated without a parent, so its layout params are set
                        // explicitly on the next line.
                        View itemView = LayoutInflater.from(context).inflate(R.layout.dialog_event_item, null, false);
                        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                        ImageView ivLogo = itemView.findViewById(R.id.ivLogo);
                        // Only an item with a logo is registered for later updates and opens
                        // its page, whether its file exists now or arrives by broadcast.
                        if (logo != null) {
                            // A duplicate id overwrites the earlier entry, so later broadcasts
                            // update only the last row with that id.
                            logos.put(id, ivLogo);
                            File image = new File(dir, logo);
                            if (image.exists()){
                                Bitmap bm = BitmapFactory.decodeFile(image.getAbsolutePath());
                                ivLogo.setImageBitmap(bm);
                            }
                            ivLogo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, Casacor.class);
                                    // The id captured from this item is sent under the "id" extra.
                                    intent.putExtra("id", id);
                                    context.startActivity(intent);

                                }
                            });
                        }
                        llEvents.addView(itemView);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onCreate, on the same context.
        context.unregisterReceiver(receiver);
    }

    private void setSize() {
        // Obtén la ventana del diálogo
        Window window = getWindow();
        if (window != null) {
            // Copying the current attributes keeps the other window settings, so only width and
            // height change.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());

            // Obtén la resolución del dispositivo
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Example: a 1080 × 2340 screen gives a 960 × 2220 dialog. The offset is in pixels,
            // not dp.
            int height = displayMetrics.heightPixels - 120;
            dialogHeight = height;
            int width = displayMetrics.widthPixels - 120;

            // Establece el ancho y la altura de la ventana
            layoutParams.width = width;
            layoutParams.height = height;

            window.setAttributes(layoutParams);
        }
    }

}
