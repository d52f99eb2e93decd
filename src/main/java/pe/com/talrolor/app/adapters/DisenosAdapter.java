/*
 * Renders each Diseno as a row with its title, a new badge and a horizontal gallery holding one
 * tile per Articulo. Each tile shows the code, the price, cart and warning icons driven by stock,
 * and the article photo when its file is on disk. When the file is missing, the tile gets an
 * animated placeholder and is recorded in the Catalog's noLoadeds map. The receiver registered in
 * the constructor looks up tiles in the imgs and warnings maps that getView fills by article id,
 * and swaps in the bitmap when an "upload_catalog_item" broadcast arrives. unregister() releases
 * that receiver, and getView requires the context to be a Catalog.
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

import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.github.penfeizhou.animation.webp.WebPDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pe.com.talrolor.app.Catalog;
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

public class DisenosAdapter extends ArrayAdapter<Diseno> {

    /**
     * Last photo view bound for each article id; later binds overwrite the entry, so an upload
     * updates the most recently built tile for that id.
     */
    private final HashMap<String, ImageView> imgs = new HashMap<>();
    /**
     * Holds warning icons only for articles whose stock is at or below their own minimum, keyed
     * like imgs.
     */
    private final HashMap<String, ImageView> warnings = new HashMap<>();
    private CatalogUploadBroadcast receiver;

    public DisenosAdapter(Context c, List<Diseno> objects) {
        super(c, 0, objects);

        // Listens for finished catalog uploads; the receiver is registered on the passed context
        // until unregister().
        c.registerReceiver(receiver = new CatalogUploadBroadcast(new OnActionResponse<String>() {
            @Override
            public void onAction(String idExt) {
                Log.e("idaext", idExt);
                // The payload is split on literal dots (regex [.]) into id and extension. A
                // payload with no dot has no second piece, and sidExt[1] throws.
                String[] sidExt = idExt.split("[.]");
                String id = sidExt[0];
                String ext = sidExt[1];
                // Only ids that getView has already built a tile for are touched. The file is
                // checked again because the broadcast itself carries only the name.
                if (imgs.containsKey(id)) {
                    File f = ArtFinderAdapter.getFileFromArt(c, id, ext);
                    if (f.exists()) {
                        ImageView img = imgs.get(id);
                        if (img != null) img.setImageBitmap(ArtFinderAdapter.getBitmapFromArt(f));

                        // The warning icon is shown only once the photo exists, matching the
                        // photoLoaded rule in getView.
                        if (warnings.containsKey(id)) {
                            ImageView warn = warnings.get(id);
                            if (warn != null) warn.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.e(f.getAbsolutePath(), "no existe");
                    }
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
        // Get the data item for this position
        Diseno d = getItem(position);
        ArrayList<Articulo> arts = d.getArticulos();
        final Context c = getContext();
        // getView needs the adapter's context to be a Catalog; any other context throws
        // ClassCastException here.
        final Catalog catalog = ((Catalog)c);
        boolean fromPedido = catalog.getFromPedido();

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
            convertView = LayoutInflater.from(c).inflate(R.layout.item_cat_vir_diseno, parent, false);

        TextView tvDisenoTitle = convertView.findViewById(R.id.tvDisenoTitle);
        TextView tvDisenoNew = convertView.findViewById(R.id.tvDisenoNew);
        ImageView ivUsoInterior = convertView.findViewById(R.id.ivUsoInterior);
        ImageView ivUsoExterior = convertView.findViewById(R.id.ivUsoExterior);
        ImageView ivTransito = convertView.findViewById(R.id.ivTransito);
        tvDisenoTitle.setText(d.getDescripcion());

        if (d.isNuevo()) tvDisenoNew.setVisibility(View.VISIBLE);
        else tvDisenoNew.setVisibility(View.INVISIBLE);

        // The usage and transit icons and the title's detail dialog are offered only when the
        // logged-in user's code is "0000001"; for every other user they are hidden.
        if (Global.user.getCodigo().equals("0000001")) {
            // Uso 0 shows only the interior icon, 1 only the exterior icon and 2 both; any other
            // value hides both.
            ivUsoInterior.setVisibility((d.getUso() != 0 && d.getUso() != 2) ? View.GONE : View.VISIBLE);
            ivUsoExterior.setVisibility((d.getUso() != 1 && d.getUso() != 2) ? View.GONE : View.VISIBLE);

            if (d.getTransito() != null) {
                ivTransito.setVisibility(View.VISIBLE);
                ivTransito.setImageResource(d.getTransito().getIcon());
            } else {
                ivTransito.setVisibility(View.GONE);
            }

            // The dialog receives the first article's tipo, so a design with an empty article list
            // throws here.
            final int tipo = arts.get(0).getTipo();
            tvDisenoTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DialogDiseno(c, d, tipo).show();
                }
            });
        } else {
            ivUsoInterior.setVisibility(View.GONE);
            ivUsoExterior.setVisibility(View.GONE);
            ivTransito.setVisibility(View.GONE);
        }

        LinearLayout llGallery = convertView.findViewById(R.id.llGallery);

        // A recycled row still holds the previous design's tiles, so the gallery is cleared before
        // one tile per article is added.
        llGallery.removeAllViews();
        for (final Articulo art : arts) {
            int stockMin = ArtInfo.getMinStockByTipo(art.getTipo(),
                    art.isImportacionDirecta(),
                    art.getHandupStock(),
                    art.isHandupAuto());
            // Services always count as in stock. Other articles need stock at or above the
            // type-based minimum from ArtInfo: stock 5 against a minimum of 10 hides the cart and
            // shows the unlike icon.
            final boolean hasStock = art.getCategoria().equals(Articulo.SERVICIOS_OFRECIDOS) || art.getStock() >= stockMin;
            // This compares against the article's own stockMin, not the minimum above, so an
            // article can be in stock and still carry a warning.
            final boolean warning = art.getStock() <= art.getStockMin();
            // Inflated without a parent because it is added to llGallery at the end of the loop.
            View v = LayoutInflater.from(c).inflate(R.layout.item_cat_vir_art, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tiles with an image open the photo screen and pass on the stock flags. Tiles
                    // without one add straight to the order when in stock, or show a notice
                    // otherwise.
                    if (art.getImagen() == 1) {
                        catalog.go2Photo(art, warning, hasStock, fromPedido);
                    } else {
                        if (hasStock) {
                            catalog.addToPedido(art);
                        } else {
                            Aviso.show(c, "No hay stock disponible");
                        }
                    }
                }
            });
            ImageView ivPhoto = v.findViewById(R.id.ivPhoto);
            TextView tvCodigo = v.findViewById(R.id.tvCodigo);
            TextView tvStock = v.findViewById(R.id.tvStock);
            TextView tvPrecio = v.findViewById(R.id.tvPrecio);
            ImageView ivStock = v.findViewById(R.id.ivStock);
            ImageView ivCart = v.findViewById(R.id.ivCart);
            ImageView ivWarning = v.findViewById(R.id.ivWarning);
            ImageView ivCalc = v.findViewById(R.id.ivCalc);
            ImageView ivRepStock = v.findViewById(R.id.ivRepStock);
            // Registered before the file check so the upload receiver can still reach this view
            // while it shows the placeholder.
            imgs.put(art.getId(), ivPhoto);
            if (warning) {
                warnings.put(art.getId(), ivWarning);
            }

            if (Global.user.isShowCalc()) {
                ivCalc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new DialogCalc(getContext(), art.getCodigo(), art.getPrecio()).show();
                    }
                });
            } else {
                ivCalc.setVisibility(View.GONE);
            }

            if (hasStock) {
                ivCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        catalog.addToPedido(art);
                    }
                });
            } else {
                ivStock.setImageResource(R.drawable.ic_unlike);
                ivCart.setVisibility(View.GONE);
            }

            boolean photoLoaded = false;
            if (art.getImagen() == 1) {
                File f = ArtFinderAdapter.getFileFromArt(c, art.getId(), art.getExt());
                Log.e("DA.path", f.getAbsolutePath());
                if (f.exists()) {
                    Log.e("DA.path.exists", "true");
                    ivPhoto.setImageDrawable(null);
                    ivPhoto.setImageBitmap(ArtFinderAdapter.getBitmapFromArt(f));
                    photoLoaded = true;
                } else {
                    Log.e("DA.path.exists", "false");
                    ResourceStreamLoader rs = new ResourceStreamLoader(getContext(), R.drawable.cacv_loader_webp);
                    ivPhoto.setImageDrawable(new WebPDrawable(rs));
                    // The missing file's absolute path is mapped to this view in the Catalog's
                    // noLoadeds map, keyed by path unlike imgs, which is keyed by id.
                    catalog.noLoadeds.put(f.getAbsolutePath(), ivPhoto);
                }
            }

            // The warning icon waits until a photo is loaded; if the photo arrives later, the
            // receiver shows the icon then.
            if (warning && photoLoaded) {
                ivWarning.setVisibility(View.VISIBLE);
            }

            if (art.isRepStock()) {
                ivRepStock.setVisibility(View.VISIBLE);
            }

            tvCodigo.setText(art.getCodigo());
            tvPrecio.setText("S/ " + Str.format(art.getPrecio(), 2));

            Log.e(art.getCodigo(), art.isImportacionDirecta() + "");

            llGallery.addView(v);
        }

        // Return items
        return convertView;
    }


}
