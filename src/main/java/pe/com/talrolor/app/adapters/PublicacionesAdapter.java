/*
 * Shows a slider of publication files given by path, each either a looping video or an image.
 * onBindViewHolder picks the branch by the ".mp4" suffix and shows the matching container. For a
 * video it starts playback at once and records the holder's VideoView in hshVideos under the
 * position. start(position) looks up that map to restart the VideoView last bound there. Missing
 * files leave the holder unchanged, and an out-of-range position only prints a stack trace.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import pe.com.talrolor.app.R;

public class PublicacionesAdapter extends RecyclerView.Adapter <PublicacionesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String> items;
    /**
     * Maps each position to the VideoView last bound there. Entries are overwritten on rebind and
     * never removed, so a recycled holder's view can appear under more than one position.
     */
    private HashMap<Integer, VideoView> hshVideos;

    public PublicacionesAdapter(Context context, ArrayList<String> items) {
        this.context= context;
        this.items= items;
        hshVideos= new HashMap<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(this.context).inflate(R.layout.pub_slider, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            File file = new File(this.items.get(position));
            if(file.exists()) {
                String filePath = file.getAbsolutePath();
                // The suffix check is case-sensitive, so ".MP4" goes to the image branch.
                if (filePath.endsWith(".mp4")) {
                    // Recorded before playback so start() can find this view later.
                    hshVideos.put(position, holder.videoView);
                    holder.rlImage.setVisibility(View.GONE);
                    holder.rlVideo.setVisibility(View.VISIBLE);
                    holder.videoView.setVideoURI(Uri.parse(filePath));
                    // Looping is set in onPrepared because the MediaPlayer is only handed over
                    // once the video is prepared.
                    holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                        }
                    });
                    // Called before preparation finishes; VideoView holds the request and plays
                    // once it is ready.
                    holder.videoView.start();
                    // Restarts the view each time the player reports completion.
                    holder.videoView.setOnCompletionListener(mp -> {
                        holder.videoView.start();
                    });
                } else {
                    holder.rlVideo.setVisibility(View.GONE);
                    holder.rlImage.setVisibility(View.VISIBLE);
                    // Decodes the whole image at full size; returns null if the file cannot be
                    // decoded.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    holder.imageView.setImageBitmap(bitmap);
                }
            }
        } catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Nothing happens if no video was bound at that position.
     */
    public void start(int position){
        // Uses whatever VideoView was stored by the latest video bind at this index.
        if(hshVideos.containsKey(position)){
            VideoView videoView= hshVideos.get(position);
            videoView.start();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout rlImage;
        public LinearLayout rlVideo;
        public ImageView imageView;
        public VideoView videoView;
        /**
         * Looks the four views up once per holder, so binds reuse them.
         */
        public ViewHolder(View view){
            super(view);
            rlImage= view.findViewById(R.id.rlImage);
            rlVideo= view.findViewById(R.id.rlVideo);
            imageView= view.findViewById(R.id.ivColeccionItem);
            videoView= view.findViewById(R.id.vivVideo);
        }
    }
}
