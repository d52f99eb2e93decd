/*
 * Shows up to two videos in a swipeable pager with a dot indicator. getGallery builds a list of
 * (url, path, hash) trios from the same intent extras that Video defines, and VideosAdapter turns
 * each trio into a page. The TabLayoutMediator links the dots to the pager pages.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;

import java.util.ArrayList;

import pe.com.talrolor.app.adapters.VideosAdapter;
import pe.com.talrolor.app.util.Str;
import pe.com.talrolor.app.util.Trio;

public class Videos extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        setInsets(R.id.llVideos);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());

        ArrayList<Trio<String, String, String>> videos = getGallery();
        Log.e("videos", new Gson().toJson(videos));

        ViewPager2 vp2Videos = findViewById(R.id.vp2Videos);
        TabLayout tlVideosDots = findViewById(R.id.tlVideosDots);

        VideosAdapter galleryAdapter = new VideosAdapter(this, videos);
        vp2Videos.setAdapter(galleryAdapter);

        // Tabs get no text, so each one serves only as a dot; the true argument lets the mediator
        // rebuild the tabs when the adapter's data changes.
        new TabLayoutMediator(tlVideosDots, vp2Videos, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {

            }
        }).attach();
    }

    /**
     * A video is added only when Str.isVoid reports neither its URL nor its path as void, so the
     * list holds zero, one or two entries, first video before second; the hash is not checked.
     */
    private ArrayList<Trio<String, String, String>> getGallery() {
        Intent intent = getIntent();
        ArrayList<Trio<String, String, String>> gallery = new ArrayList<>();

        String video_url = intent.getStringExtra(Video.VIDEO_URL);
        String video_path = intent.getStringExtra(Video.VIDEO_PATH);
        String video_hash = intent.getStringExtra(Video.VIDEO_HASH);
        String video2_url = intent.getStringExtra(Video.VIDEO2_URL);
        String video2_path = intent.getStringExtra(Video.VIDEO2_PATH);
        String video2_hash = intent.getStringExtra(Video.VIDEO2_HASH);

        if( !Str.isVoid(video_url) && !Str.isVoid(video_path) ) {
            Trio<String, String, String> trio = new Trio<>(video_url, video_path, video_hash);
            gallery.add(trio);
        }
        if( !Str.isVoid(video2_url) && !Str.isVoid(video2_path) ) {
            Trio<String, String, String> trio = new Trio<>(video2_url, video2_path, video2_hash);
            gallery.add(trio);
        }

        return gallery;
    }
}
