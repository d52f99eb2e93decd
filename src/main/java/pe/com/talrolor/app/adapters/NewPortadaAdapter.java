/*
 * RecyclerView adapter that shows image files, given by path, as slider pages. Each bind decodes
 * the file at that position into a full-size bitmap and sets it on the page's ImageView. Paths
 * whose file does not exist are skipped. The list is held by reference, so the caller must notify
 * the adapter after changing it.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import pe.com.talrolor.app.R;

public class NewPortadaAdapter extends RecyclerView.Adapter<NewPortadaAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<String> gallery;

    public NewPortadaAdapter(Context context, ArrayList<String> gallery) {
        this.context = context;
        this.gallery = gallery;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.slider_portada, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        File imgFile = new File(gallery.get(position));
        Log.e("imgFile", imgFile.getAbsolutePath());
        // A missing file leaves the ImageView unchanged, so a recycled holder may still show the
        // image from its previous page.
        if(imgFile.exists()){
            // decodeFile reads the whole image at full size and returns null when it cannot decode
            // the file.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            holder.item.setImageBitmap(myBitmap);
        }
    }

    @Override
    public int getItemCount() {
        return this.gallery.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView item;

        public ViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.ivPortadaItem);
        }
    }
}
