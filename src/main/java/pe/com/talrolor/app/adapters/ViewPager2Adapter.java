/*
 * Pages through a fixed set of five drawable images, inflating images_holder for each page and
 * setting the image for its position.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pe.com.talrolor.app.R;

public class ViewPager2Adapter extends RecyclerView.Adapter<ViewPager2Adapter.ViewHolder>{

    /**
     * The item count is this array's length and positions index it directly, so adding a drawable
     * here adds a page with no other change.
     */
    private int[] images = {R.drawable.col_1, R.drawable.col_2, R.drawable.col_3, R.drawable.col_4, R.drawable.col_5};
    private Context context;

    public ViewPager2Adapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.images_holder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position runs from 0 to images.length - 1 as given by getItemCount, so the index stays
        // in range.
        holder.images.setImageResource(images[position]);
    }

    @Override
    public int getItemCount() {
        return images.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView images;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            images = itemView.findViewById(R.id.images);
        }
    }
}
