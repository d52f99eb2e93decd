/*
 * Feeds a RecyclerView-based pager with collection images given as local file paths. When a slide
 * is bound, an existing file is shown at once. Otherwise an animated WebP loader is shown and a
 * DownImgFromURL task is submitted to a thread pool. That task fetches the URL built by
 * CasacorService.getURL from id, itemId and the file name, and writes it to that path; the
 * callback then decodes the file into the same holder while it still shows that slide. getDir
 * provides the "collection" folder under internal storage.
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

import androidx.recyclerview.widget.RecyclerView;

import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.github.penfeizhou.animation.webp.WebPDrawable;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.util.CasacorService;
import pe.com.talrolor.app.util.DownImgFromURL;
import pe.com.talrolor.app.util.OnAsyncResponse;

public class CollectionViewPager2Adapter extends RecyclerView.Adapter<CollectionViewPager2Adapter.ViewHolder> {

    private Context context;
    private ArrayList<String> gallery;
    private int id;
    private int itemId;
    private ExecutorService executorService;

    public CollectionViewPager2Adapter(Context context, ArrayList<String> imgs, int id, int itemId){
        this.context = context;
        this.gallery = imgs;
        this.id = id;
        this.itemId = itemId;
        // Each adapter gets its own cached pool, which adds threads as downloads are submitted and
        // reuses idle ones.
        executorService = Executors.newCachedThreadPool();
        Log.e("this.gallery", new Gson().toJson(this.gallery));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.slider_coleccion, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Each gallery entry is a full file path; its file name is also the name requested
            // from the server.
            File imgFile = new File(gallery.get(position));
            Log.e("imgFile", imgFile.getAbsolutePath());
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                holder.item.setImageBitmap(myBitmap);
            } else {
                Log.e("loader", "glide");
                ResourceStreamLoader loader = new ResourceStreamLoader(context, R.drawable.col_loader_webp);
                WebPDrawable drawable = new WebPDrawable(loader);
                holder.item.setImageDrawable(drawable);

                String src = CasacorService.getURL(id, itemId, imgFile.getName());

                executorService.submit(new DownImgFromURL(src, imgFile, new OnAsyncResponse<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        holder.item.post(new Runnable() { @Override public void run() {
                        // The holder may show another slide by now, recycled while this one
                        // downloaded.
                        if (holder.getBindingAdapterPosition() != position) return;
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // Clearing the drawable first removes the WebP loader before the
                        // downloaded bitmap replaces it.
                        holder.item.setImageDrawable(null);
                        holder.item.setImageBitmap(myBitmap);
                        }});
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // As on success, the loader gives way, leaving the slide empty.
                        holder.item.post(new Runnable() { @Override public void run() {
                        if (holder.getBindingAdapterPosition() == position) holder.item.setImageDrawable(null);
                        }});
                    }
                }));

            }
        }catch (IndexOutOfBoundsException e){
            // A position beyond the gallery list is caught here and logged, leaving the holder's
            // image unchanged.
            e.printStackTrace();
        }
    }

    public static File getDir(Context ctx){
        File col = new File(ctx.getFilesDir() + File.separator + "collection");
        // mkdir creates only the last folder level; its parent is the app's files directory.
        if(!col.exists())
            col.mkdir();
        return col;
    }

    @Override
    public int getItemCount() {
        return gallery.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * The single ImageView (ivColeccionItem) that each slide shows.
         */
        public ImageView item;

        public ViewHolder(android.view.View v){
            super(v);
            item = v.findViewById(R.id.ivColeccionItem);
        }
    }

}
