/*
 * RecyclerView adapter for a slider of image files given by path. onBindViewHolder decodes the
 * file at the position into a bitmap and sets it on the page's ImageView, skipping missing files.
 * An out-of-range position is caught and ignored. The list is held by reference, so changes need a
 * notify call.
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

public class PortadaAdapter extends RecyclerView.Adapter<PortadaAdapter.SliderViewHolder> {

    private Context context;
    private ArrayList<String> gallery;

    public PortadaAdapter(Context context, ArrayList<String> gallery) {
        this.context = context;
        this.gallery= gallery;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.slider_portada, parent, false);
        return new SliderViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        try {
            // gallery.get throws IndexOutOfBoundsException for a position past the end. The catch
            // below swallows it and leaves the holder as it was.
            File imgFile = new File(this.gallery.get(position));
            Log.e("imgFile", imgFile.getAbsolutePath());
            // A missing file draws nothing, so a recycled holder keeps its earlier image.
            if(imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                holder.item.setImageBitmap(myBitmap);
            }
        } catch (IndexOutOfBoundsException e){

        }
    }
    @Override
    public int getItemCount() {
        return gallery.size();
    }

    static class SliderViewHolder extends RecyclerView.ViewHolder {
        private ImageView item;

        SliderViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.ivPortadaItem);
        }
    }
}
