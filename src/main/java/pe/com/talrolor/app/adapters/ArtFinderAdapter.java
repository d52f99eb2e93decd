/*
 * Lays out search results two per row. Each PairArticulo gives a left article (cero) and an
 * optional right article (uno), each shown with its photo, code, price and a like/dislike stock
 * icon. Tapping a photo opens Photo when the article has an image; tapping the info area opens
 * ArtInfo with the article id. Static helpers find where article photos live: a "gallery" folder
 * under the app's internal files directory, with files named id.ext (jpg by default). They also
 * decode those files to bitmaps, and AdvancedAdapter uses them too.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pe.com.talrolor.app.Photo;
import pe.com.talrolor.app.R;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.PairArticulo;
import pe.com.talrolor.app.util.ArtInfo;
import pe.com.talrolor.app.util.Str;

public class ArtFinderAdapter extends ArrayAdapter<PairArticulo> {

    @SuppressWarnings("unused")
    public ArtFinderAdapter(Context context){
        super(context, 0);
    }

    public ArtFinderAdapter(Context context, ArrayList<PairArticulo> articulos){
        super(context, 0, articulos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PairArticulo pair = getItem(position);

        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_finding, parent, false);

        // When cero is null, nothing in the left half is bound.
        final Articulo cero = pair.getCero();

        if(cero != null) {

            final String ceroID = cero.getId();

            ImageView ivPhoto = convertView.findViewById(R.id.ivPhoto0);
            LinearLayout llArtInfo = convertView.findViewById(R.id.llArtInfo0);
            TextView tvCodigo = convertView.findViewById(R.id.tvCodigo0);
            ImageView ivStock = convertView.findViewById(R.id.ivStock0);
            TextView tvStock = convertView.findViewById(R.id.tvStock0);

            if(cero.getImagen() == 1) {
                // The two-argument lookup uses the default jpg extension.
                File file = getFileFromArt(getContext(), ceroID);
                if(file.exists())
                    ivPhoto.setImageBitmap(getBitmapFromArt(file));
                else{
                    // When the file is missing, an animated loading frame is shown. The cast
                    // requires that drawable to implement Animatable.
                    ivPhoto.setImageResource(R.drawable.frame_cofesa_loading);
                    Animatable anim = (Animatable) ivPhoto.getDrawable();
                    anim.start();
                }
            } else
                ivPhoto.setImageResource(R.drawable.camera);

            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The image flag is checked again at click time, so taps on articles without
                    // an image do nothing.
                    if(cero.getImagen() == 1) {
                        Intent go = new Intent(getContext(), Photo.class);
                        go.putExtra("ARTICULO_ID", ceroID);
                        getContext().startActivity(go);
                    }
                }
            });

            tvCodigo.setText(cero.getCodigo());
            // The like icon shows when stock reaches the threshold from ArtInfo.getMinStockByTipo,
            // otherwise the dislike icon; here the second argument is isRepStock.
            ivStock.setImageResource(cero.getStock() >=
                            ArtInfo.getMinStockByTipo(
                                    cero.getTipo(),
                                    cero.isRepStock(),
                                    cero.getHandupStock(),
                                    cero.isHandupAuto()) ?
                    R.drawable.like24 : R.drawable.dislike24);
            // tvStock shows the price, after "S/ " with two decimals.
            tvStock.setText("S/ " + Str.format(cero.getPrecio(), 2));
            llArtInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showArtInfo(ceroID);
                }
            });
        }

        final Articulo uno = pair.getUno();

        // The right half's visibility is set in both branches, so a recycled row hides it again
        // when uno is null.
        LinearLayout llItem1 = convertView.findViewById(R.id.llItem1);

        if(uno != null) {
            final String unoID = uno.getId();
            llItem1.setVisibility(View.VISIBLE);

            ImageView ivPhoto = convertView.findViewById(R.id.ivPhoto1);
            LinearLayout llArtInfo = convertView.findViewById(R.id.llArtInfo1);
            TextView tvCodigo = convertView.findViewById(R.id.tvCodigo1);
            ImageView ivStock = convertView.findViewById(R.id.ivStock1);
            TextView tvStock = convertView.findViewById(R.id.tvStock1);

            if(uno.getImagen() == 1) {
                File path = getFileFromArt(getContext(), unoID);
                Log.e("path: ", path.getAbsolutePath());

                if(path.exists())
                    ivPhoto.setImageBitmap(getBitmapFromArt(path));
                else{
                    ivPhoto.setImageResource(R.drawable.frame_cofesa_loading);
                    Animatable anim = (Animatable) ivPhoto.getDrawable();
                    anim.start();
                }
            } else ivPhoto.setImageResource(R.drawable.camera);

            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(uno.getImagen() == 1) {
                        Intent go = new Intent(getContext(), Photo.class);
                        go.putExtra("ARTICULO_ID", unoID);
                        getContext().startActivity(go);
                    }
                }
            });

            tvCodigo.setText(uno.getCodigo());
            ivStock.setImageResource(uno.getStock() >=
                    ArtInfo.getMinStockByTipo(
                            uno.getTipo(),
                            uno.isRepStock(),
                            uno.getHandupStock(),
                            uno.isHandupAuto()) ?
                            R.drawable.like24 : R.drawable.dislike24);
            tvStock.setText("S/ " + Str.format(uno.getPrecio(), 2));
            llArtInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showArtInfo(unoID);
                }
            });
        }else
            llItem1.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Opens ArtInfo as an activity, passing the article id under the GAL_ART_ID extra.
     */
    private void showArtInfo(String id) {
        Intent go = new Intent(getContext(), ArtInfo.class);
        go.putExtra("GAL_ART_ID", id);
        getContext().startActivity(go);
    }

    public static File getGalleryDir(Context context){
        File gallery = new File(context.getFilesDir() + File.separator + "gallery");
        // mkdirs also creates any missing parent folders. Its result is not checked, so the
        // returned File is not proven to exist.
        if(!gallery.exists()) gallery.mkdirs();
        return gallery;
    }

    public static File getFileFromArt(Context context, String id){
        return getFileFromArt(context, id, "jpg");
    }

    public static File getFileFromArt(Context context, String id, String ext){
        // For example, id "A12" with ext "png" gives gallery/A12.png inside the app's files
        // directory.
        return new File(getGalleryDir(context), id + "." + ext);
    }

    public static Bitmap getBitmapFromArt(File path){
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // target ImageView blank.
        return BitmapFactory.decodeFile(path.getAbsolutePath());
    }
}
