/*
 * Plays one video URL full screen in a dialog, streaming it through a disk cache. onCreate builds
 * an ExoPlayer whose media source reads through a CacheDataSource. That source sits over an OkHttp
 * upstream, with the cache and client both obtained from CacheSingleton. Playback starts as soon
 * as the dialog is created, and dismiss releases the player.
 */
package pe.com.talrolor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import okhttp3.OkHttpClient;

import pe.com.talrolor.app.R;

public class DialogVideo extends Dialog {
    private final String videoURL;
    /**
     * Created in onCreate and set back to null in dismiss once released.
     */
    ExoPlayer player;
    public DialogVideo(@NonNull Context context, String videoURL) {
        super(context, R.style.InitDialogTheme);
        this.videoURL = videoURL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video);

        Window w = getWindow();
        if(w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        PlayerView pvVideo = findViewById(R.id.pvVideo);
        Context context = getContext();
        SimpleCache cache = CacheSingleton.getCacheInstance(context);
        OkHttpClient client = CacheSingleton.getHttpClientInstance();

        OkHttpDataSource.Factory upstreamFactory = new OkHttpDataSource.Factory(client);
        // Reads are served from the cache when possible. Otherwise they go to the network through
        // the OkHttp factory, with the data written into the cache as it streams.
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoURL));
        this.player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory))
                .build();

        pvVideo.setPlayer(player);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    @Override
    public void dismiss() {
        // Releasing frees the player's decoder and network resources. Clearing the field makes a
        // second dismiss skip the release.
        super.dismiss();
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

}
