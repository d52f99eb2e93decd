/*
 * Plays one video in a looping VideoView. If the file at the video_path extra already exists, it
 * plays from disk. Otherwise it streams from the video_url extra while a single-thread executor
 * downloads the same URL into that file, so a later visit can play the local copy. A loader covers
 * the screen until the streamed video is prepared or fails.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DownImgFromURL;
import pe.com.talrolor.app.util.OnAsyncResponse;

public class Video extends BaseActivity {

    /**
     * Intent extra keys for up to two videos; this screen reads only the first URL and path, while
     * the gallery screen reads all six.
     */
    public static final String VIDEO_URL = "video_url";
    public static final String VIDEO_PATH = "video_path";
    public static final String VIDEO_HASH = "video_hash";
    public static final String VIDEO2_URL = "video2_url";
    public static final String VIDEO2_PATH = "video2_path";
    public static final String VIDEO2_HASH = "video2_hash";

    private LinearLayout llVideo;
    private VideoView vivVideo;
    private CofesaLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        setInsets(R.id.llVideo);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        llVideo = findViewById(R.id.llVideo);
        vivVideo = findViewById(R.id.vivVideo);
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        // Shown only on the streaming path, and dismissed in onPrepared or onError.
        loader = new CofesaLoader(this);

        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra(VIDEO_URL);
        String videoPath = intent.getStringExtra(VIDEO_PATH);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(vivVideo);
        vivVideo.setMediaController(mediaController);

        // The path extra is also the download destination, so whether the file exists decides
        // between local playback and streaming.
        File file = new File(videoPath);

        if (file.exists()) {
            Log.e("video", "exist");
            vivVideo.setVideoPath(videoPath);
        } else {
            Log.e("video", "no exist");
            Uri uri = Uri.parse(videoUrl);
            vivVideo.setVideoURI(uri);
            loader.show();

            // The download runs off the main thread and is independent of playback; its result is
            // only logged.
            executorService.submit(new DownImgFromURL(videoUrl, file, new OnAsyncResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean boolVal) {
                    Log.e("video", "downloaded");
                }

                @Override
                public void onFailure(Exception ex) {
                }
            }));

            // Set only when streaming, since local playback never shows the loader.
            vivVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    loader.cancel();
                }
            });
        }

        // Loop playback
        vivVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                vivVideo.start();
            }
        });

        vivVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("video", "setOnErrorListener ");
                loader.cancel();
                return true;
            }
        });
        vivVideo.start();
    }

    private void setBackground() {
        int color = ContextCompat.getColor(this, R.color.dark);
        llVideo.setBackgroundColor(color);
    }
}
