/*
 * Shows a read-only sheet of a Diseno's properties in a centered dialog. The dialog is as wide as
 * the screen minus a 10 dp margin on each side, and the screen behind it is dimmed to 0.8. Numeric
 * codes for the type (passed separately) and for the use are mapped to fixed Spanish labels. The
 * remaining values are copied into text views, with units appended where needed. Each icon URL
 * gets its own ImageView in llIcons, loaded asynchronously by Glide with a listener that hides the
 * view when loading fails and shows it when the image arrives. The close button only dismisses the
 * dialog.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Diseno;

public class DialogDiseno extends Dialog {

    private final Diseno diseno;
    /**
     * A value of 1 maps to "Llano" and 2 to "Diseño"; any other value leaves the type label empty.
     */
    private final int tipo;

    public DialogDiseno(Context context, Diseno diseno, int tipo) {
        super(context);
        this.diseno = diseno;
        this.tipo = tipo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Quitar el título del diálogo
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_diseno);
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Same margin rule as DialogCalc: 10 dp rounded to pixels and subtracted on both
            // sides, so at density 3.0 the dialog is the screen width minus 60 px.
            int margin = (int) (10 * metrics.density + 0.5f);
            int width = metrics.widthPixels - (margin * 2);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // This sets the dim level in the window attributes. FLAG_DIM_BEHIND is what makes the
            // dimming take effect.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.8f;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        TextView tvTipo = findViewById(R.id.tvTipo);
        TextView tvGrupo = findViewById(R.id.tvGrupo);
        TextView tvLinea = findViewById(R.id.tvLinea);
        TextView tvUso = findViewById(R.id.tvUso);
        TextView tvComposicion = findViewById(R.id.tvComposicion);
        TextView tvTransito = findViewById(R.id.tvTransito);
        TextView tvPeso = findViewById(R.id.tvPeso);
        TextView tvAncho = findViewById(R.id.tvAncho);
        TextView tvDescripcion = findViewById(R.id.tvDescripcion);
        TextView tvCaracteristicas = findViewById(R.id.tvCaracteristicas);
        LinearLayout llIcons = findViewById(R.id.llIcons);
        Button btnClose = findViewById(R.id.btnClose);

        String txtTipo = "";
        if (this.tipo == 1) txtTipo = "Llano";
        else if (this.tipo == 2) txtTipo = "Diseño";
        tvTipo.setText(txtTipo);

        tvGrupo.setText(diseno.getGrupo());
        tvLinea.setText(diseno.getLinea());

        String txtUso = "";
        // Uso codes 0, 1 and 2 cover interiors, exteriors and both. Any other code shows an empty
        // line.
        if (diseno.getUso() == 0) txtUso = "Para Interiores";
        else if (diseno.getUso() == 1) txtUso = "Para Exteriores";
        else if (diseno.getUso() == 2) txtUso = "Para Interiores y Exteriores";
        tvUso.setText(txtUso);

        tvComposicion.setText(diseno.getComposicion());
        // A missing transit value shows "-" instead of calling getLabel on null.
        tvTransito.setText(diseno.getTransito() != null ? diseno.getTransito().getLabel() : "-");
        // Weight and width are joined to their units by string concatenation. The text shows
        // whatever string form getPeso and getAncho produce.
        tvPeso.setText(diseno.getPeso()+" gr/m²");
        tvAncho.setText(diseno.getAncho()+" metros");
        tvDescripcion.setText(diseno.getDescDiseno());
        tvCaracteristicas.setText(diseno.getCaracteristicas());

        // One options object is shared by all icon loads. DiskCacheStrategy.ALL caches both the
        // downloaded data and the center-cropped result, so a later load of the same URL can reuse
        // them.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();

        // Populate icons
        for (String iconUrl : diseno.getIcons()) {
            ImageView iconImageView = new ImageView(getContext());
            // LayoutParams sizes are raw pixels, not dp. The icons are 72 px squares with 32 px
            // gaps to the right and below, so they appear smaller on denser screens.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(72,72);
            params.setMargins(0, 0, 32, 32);
            iconImageView.setLayoutParams(params);
            iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Load image with Glide
            Glide.with(getContext())
                    .load(iconUrl)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The view is set to GONE rather than INVISIBLE, so a failed icon
                            // leaves no empty slot in the row. Returning false lets Glide carry on
                            // with its default failure handling.
                            if (target instanceof ImageViewTarget) {
                                ImageViewTarget<Drawable> viewTarget = (ImageViewTarget<Drawable>) target;
                                ImageView view = viewTarget.getView();
                                view.setVisibility(View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide place the drawable into the view as
                            // usual. The visibility call makes sure the view is shown once its
                            // image is ready.
                            if (target instanceof ImageViewTarget) {
                                ImageViewTarget<Drawable> viewTarget = (ImageViewTarget<Drawable>) target;
                                ImageView view = viewTarget.getView();
                                view.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(iconImageView);
            // Add the ImageView to the LinearLayout
            llIcons.addView(iconImageView);
        }

        // Cerrar el diálogo al hacer clic en el botón
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

}
