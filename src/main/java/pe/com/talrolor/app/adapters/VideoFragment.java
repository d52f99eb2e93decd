/*
 * One pager page that plays a single video. newInstance stores the video location in the
 * arguments, and onCreateView parses it to a Uri, gives it to the VideoView from slider_videos and
 * starts playback once.
 */
package pe.com.talrolor.app.adapters;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import pe.com.talrolor.app.R;

public class VideoFragment extends Fragment {

    private static final String ARG_VIDEO_URI = "video_uri";

    public static VideoFragment newInstance(String videoUri) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URI, videoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slider_videos, container, false);
        VideoView videoView = view.findViewById(R.id.vivVideo);

        // getArguments() is null unless the fragment was made through newInstance.
        Uri videoUri = Uri.parse(getArguments().getString(ARG_VIDEO_URI));

        videoView.setVideoURI(videoUri);
        // Called before preparation; VideoView starts when the video is ready, and nothing here
        // sets looping.
        videoView.start();

        return view;
    }
}
