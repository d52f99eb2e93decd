/*
 * Renders each design (Diseno) as a row with its title, badges and a horizontal gallery of article
 * cards, one card per Articulo. For each card it works out stock flags and sends clicks to the
 * hosting CVAdvanced screen, which must be the context passed in. Photo ImageViews are stored in a
 * map keyed by article id. A broadcast receiver registered in the constructor, until unregister(),
 * listens for "upload_catalog_item" messages carrying "id.ext" and, once that file is on disk, loads
 * it into the matching ImageView. Until then, cards with no local file show an animated loader.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.CVAdvanced;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.Diseno;
import pe.com.talrolor.app.util.ArtInfo;
import pe.com.talrolor.app.util.Aviso;
import pe.com.talrolor.app.util.CatalogUploadBroadcast;
import pe.com.talrolor.app.util.DialogCalc;
import pe.com.talrolor.app.util.DialogDiseno;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnActionResponse;
import pe.com.talrolor.app.util.Str;

public class AdvancedAdapter extends ArrayAdapter<Diseno> {
    /**
     * Maps an article id to the photo view most recently bound for it; a later bind of the same id
     * replaces the entry.
     */
    private final HashMap<String, ImageView> imgs = new HashMap<>();
    private final CVAdvanced cvAdvanced;
    private CatalogUploadBroadcast receiver;

    public AdvancedAdapter(Context context, List<Diseno> disenos){
        super(context, 0, disenos);
        // The cast requires the context to be a CVAdvanced; any other context throws
        // ClassCastException here.
        cvAdvanced = (CVAdvanced) context;

        context.registerReceiver(receiver = new CatalogUploadBroadcast(new OnActionResponse<String>() {
            @Override
            public void onAction(String idExt) {
                Log.e("idaext", idExt);
                // The payload is split on dots, with the id before the first dot and the extension
                // after it. For example, "A12.jpg" gives id "A12" and ext "jpg".
                String[] arr = idExt.split("[.]");

                String id = arr[0];
                String ext = arr[1];

                // Only ids that some getView call has registered are refreshed; others are
                // ignored.
                if (imgs.containsKey(id)) {
                    File f = ArtFinderAdapter.getFileFromArt(context, id, ext);
                    if (f.exists()) {
                        ImageView iv = imgs.get(id);
                        iv.setImageBitmap(ArtFinderAdapter.getBitmapFromArt(f));
                    }else Log.e(f.getAbsolutePath(), "no existe");
                }
            }
        }), new IntentFilter("upload_catalog_item"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Stops the upload updates; the screen calls it when it replaces this adapter or is destroyed. */
    public void unregister() {
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Diseno dis = getItem(position);
        ArrayList<Articulo> arts = dis.getArticulos();
        final Context context = getContext();
        // Read once per bind and captured by the card click listeners, so a click passes the value
        // current at bind time.
        final boolean fromPedido = cvAdvanced.getFromPedido();

        Log.e("AA.getView.fromPedido", String.valueOf(fromPedido));

        if(convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.item_cat_vir_diseno, parent, false);

        TextView tvDisenoTitle = convertView.findViewById(R.id.tvDisenoTitle);
        TextView tvDisenoNew = convertView.findViewById(R.id.tvDisenoNew);
        ImageView ivUsoInterior = convertView.findViewById(R.id.ivUsoInterior);
        ImageView ivUsoExterior = convertView.findViewById(R.id.ivUsoExterior);
        ImageView ivTransito = convertView.findViewById(R.id.ivTransito);

        tvDisenoTitle.setText(dis.getDescripcion());

        if(dis.isNuevo()) tvDisenoNew.setVisibility(View.VISIBLE);
        else tvDisenoNew.setVisibility(View.INVISIBLE);

        // Usage icons, the transit icon and the design dialog are shown only for the user whose
        // code equals "0000001". For everyone else these icons are hidden.
        if(Global.user.getCodigo().equals("0000001")){
            // uso 0 shows only the interior icon, 1 only the exterior icon, and 2 both.
            ivUsoInterior.setVisibility(dis.getUso() == 0 || dis.getUso() == 2 ? View.VISIBLE : View.GONE);
            ivUsoExterior.setVisibility(dis.getUso() == 1 || dis.getUso() == 2 ? View.VISIBLE : View.GONE);

            if(dis.getTransito() != null) {
                ivTransito.setVisibility(View.VISIBLE);
                ivTransito.setImageResource(dis.getTransito().getIcon());
            }else ivTransito.setVisibility(View.GONE);

            // tipo is taken from the first article, so arts must be non-empty in this branch.
            final int tipo = arts.get(0).getTipo();

            tvDisenoTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogDiseno dialogDiseno = new DialogDiseno(context, dis, tipo);
                    dialogDiseno.show();
                }
            });

        }else{
            ivUsoInterior.setVisibility(View.GONE);
            ivUsoExterior.setVisibility(View.GONE);
            ivTransito.setVisibility(View.GONE);
        }

        LinearLayout llGallery = convertView.findViewById(R.id.llGallery);
        // convertView may be recycled and still hold cards from another design, so the gallery is
        // cleared before refilling.
        llGallery.removeAllViews();

        for(final Articulo art : arts){
            int minByTipo = ArtInfo.getMinStockByTipo(art.getTipo(), art.isImportacionDirecta(),
                    art.getHandupStock(), art.isHandupAuto());
            // Category "05" counts as in stock whatever the quantity; other articles need stock of
            // at least minByTipo. Example: minByTipo 10 and stock 12 give hasStock true; with stockMin 15 the
            // card is also marked as last units.
            final boolean hasStock = art.getCategoria().equals(Articulo.SERVICIOS_OFRECIDOS) || art.getStock() >= minByTipo;

            final boolean isLastUnits = hasStock && art.getStock() <= art.getStockMin();
            // A fresh card is inflated on every bind, so visibility set on it below starts from
            // the layout defaults.
            View v = LayoutInflater.from(context).inflate(R.layout.item_cat_vir_art, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Articles with an image always open the photo screen, passing the stock flags
                    // along. Articles without one go straight to the result only when in stock.
                    if(art.getImagen() == 1){
                        cvAdvanced.go2Photo(art, isLastUnits, hasStock, fromPedido);
                    }else{
                        if(hasStock) cvAdvanced.go2Result(art);
                        else Aviso.show(context, "No hay stock disponible");
                    }
                }
            });

            final ImageView ivPhoto = v.findViewById(R.id.ivPhoto);
            final TextView tvCodigo = v.findViewById(R.id.tvCodigo);
            final TextView tvPrecio = v.findViewById(R.id.tvPrecio);
            final TextView tvStock = v.findViewById(R.id.tvStock);
            final ImageView ivStock = v.findViewById(R.id.ivStock);
            final ImageView ivCart = v.findViewById(R.id.ivCart);
            final ImageView ivWarning = v.findViewById(R.id.ivWarning);
            final ImageView ivCalc = v.findViewById(R.id.ivCalc);
            final ImageView ivRepStock = v.findViewById(R.id.ivRepStock);

            // Registering the view lets the upload broadcast fill in this photo later.
            imgs.put(art.getId(), ivPhoto);

            if(Global.user.isShowCalc()) {
                ivCalc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogCalc calc = new DialogCalc(getContext(), art.getCodigo(), art.getPrecio());
                        calc.show();
                    }
                });
            }else ivCalc.setVisibility(View.GONE);

            // Out-of-stock cards get the unlike icon and lose the cart button.
            if(hasStock) ivCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvAdvanced.go2Result(art);
                }
            });
            else {
                ivStock.setImageResource(R.drawable.ic_unlike);
                ivCart.setVisibility(View.GONE);
            }

            // With no local file, Glide plays the GIF loader until the upload broadcast replaces
            // it with the decoded bitmap.
            if(art.getImagen() == 1){
                File path = ArtFinderAdapter.getFileFromArt(context, art.getId(), art.getExt());
                Log.e("DA.path", path.getAbsolutePath());
                if(path.exists()) {
                    Log.e("DA.path.exists", "true");
                    ivPhoto.setImageBitmap(ArtFinderAdapter.getBitmapFromArt(path));
                }else {
                    Log.e("DA.path.exists", "false");
                    try {
                        Glide.with(context).asGif().load(R.drawable.cacv_loader).into(ivPhoto);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            if(isLastUnits) ivWarning.setVisibility(View.VISIBLE);
            if(art.isRepStock()) ivRepStock.setVisibility(View.VISIBLE);

            tvCodigo.setText(art.getCodigo());
            // Price is shown after "S/ " with two decimals.
            tvPrecio.setText("S/ " + Str.format(art.getPrecio(), 2));

            llGallery.addView(v);
        }

        return convertView;
    }
}
