/*
 * One pager page showing a single image. newInstance stores the image location in the fragment
 * arguments, and onCreateView reads it back and has Glide load it into the slider layout's
 * ImageView. Because the location is kept in the arguments, a fragment the framework recreates
 * shows the same image.
 */
package pe.com.talrolor.app.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import pe.com.talrolor.app.R;

public class ImageFragment extends Fragment {

    /**
     * Key shared by newInstance and onCreateView.
     */
    private static final String ARG_IMAGE_URI = "image_uri";

    public static ImageFragment newInstance(String imageUri) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URI, imageUri); // URI (path) de la imagen
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null unless the fragment was made through newInstance, so the read
        // below depends on that factory.
        View view = inflater.inflate(R.layout.slider_coleccion, container, false);
        ImageView imageView = view.findViewById(R.id.ivColeccionItem); // Usamos ImageView para las imágenes

        // Recuperar la URI de la imagen
        String imageUri = getArguments().getString(ARG_IMAGE_URI);

        // Usar Glide para cargar la imagen
        Glide.with(this)
                .load(imageUri)
                .into(imageView);

        return view;
    }
}
