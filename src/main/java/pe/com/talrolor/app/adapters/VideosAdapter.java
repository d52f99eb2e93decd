/*
 * Plays one looping video per RecyclerView item, each described by a Trio of checksum, local path
 * and URL. If the file exists on disk and its MD5 matches, the video plays from the path.
 * Otherwise the URL is streamed behind a loader while DownImgFromURL saves the video to that path
 * on a shared thread pool. Playback starts when a holder is attached and restarts on completion.
 */
package pe.com.talrolor.app.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DownImgFromURL;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Trio;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    private final Context context;
    /**
     * The Trio parts are read as getR for the checksum, getS for the local path and getT for the
     * URL.
     */
    private final ArrayList<Trio<String,String,String>> gallery;
    private final ExecutorService executorService;

    public VideosAdapter(Context context, ArrayList<Trio<String,String,String>> gallery) {
        this.context = context;
        this.gallery = gallery;
        // A cached pool creates threads as downloads are submitted and reuses idle ones, so
        // downloads run off the main thread.
        this.executorService = Executors.newCachedThreadPool();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.slider_videos, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Trio<String,String,String> trio = gallery.get(position);

        final String url = trio.getT();
        final String path = trio.getS();
        String checkSum = trio.getR();

        // A new loader is made per bind. It is only shown on the download path, and dismissed when
        // the stream is prepared or fails.
        CofesaLoader loader = new CofesaLoader(context);

        File file = new File(trio.getS());

        // exists() is tested first so the hash is only computed for a file that is on disk. A file
        // whose hash does not match is streamed and fetched again.
        if (file.exists() && checkSum.equals(Filer.getMD5(file))){
            Log.e("item: "+position, "exist");
            holder.vivVideo.setVideoPath(path);
        }
        else {
            Log.e("item: "+position, "no exist");
            holder.vivVideo.setVideoURI(Uri.parse(url));
            loader.show();

            // The download writes to the same path checked above, so a later bind can play the
            // local copy once its hash matches.
            executorService.submit(new DownImgFromURL(url, file, new OnAsyncResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {

                }

                @Override
                public void onFailure(Exception e) {

                }
            }));

            holder.vivVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loader.cancel();
                }
            });
        }

        holder.vivVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                holder.vivVideo.start();
            }
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own. The loader is dismissed here so it does not stay on screen after a failed stream.
        holder.vivVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("video", "setOnErrorListener ");
                loader.cancel();
                return true;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // VideoView keeps this start request until the video is prepared, so it can be called
        // before loading finishes.
        holder.vivVideo.start();
    }

    @Override
    public int getItemCount() {
        return gallery.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public VideoView vivVideo;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vivVideo = itemView.findViewById(R.id.vivVideo);
        }
    }
}
