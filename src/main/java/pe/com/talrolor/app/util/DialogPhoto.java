/*
 * Shows a downloaded photo in a dialog, with a loader gif until the image is ready. setImageURL
 * downloads a URL on a single background thread into a per-type folder under the app's files
 * directory and then calls the given callback. showImage later reads the file back from the same
 * folder on the main thread, shows the dialog and swaps the loader for the image. For the file to
 * be found, both calls need the same imgType, and showImage needs the name setImageURL saved
 * under.
 */
package pe.com.talrolor.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.com.talrolor.app.R;
import pe.com.talrolor.app.adapters.ArtFinderAdapter;

public class DialogPhoto extends DialogLayerBase {
    private ImageView zvPhoto;
    private LinearLayout llLoaderContent;
    private ImageView ivLoader;
    private Button btnClose;
    
    /**
     * A single worker thread, so downloads run one at a time in the order they were submitted.
     */
    private ExecutorService executorService;

    public DialogPhoto(Context context) {
        super(context);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflar el layout personalizado para el diálogo
        setContentView(R.layout.dialog_photo);

        zvPhoto = findViewById(R.id.zvPhoto);
        llLoaderContent = findViewById(R.id.llLoaderContent);
        ivLoader = findViewById(R.id.ivLoader);
        btnClose = findViewById(R.id.btnClose);

        // Configurar el listener para ajustar el tamaño del diálogo al tamaño de la imagen
        zvPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so the window is sized only once, to the photo view's
                // first laid-out width and height.
                zvPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int viewWidth = zvPhoto.getWidth();
                int viewHeight = zvPhoto.getHeight();

                adjustDialogSize(viewWidth, viewHeight);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Plays the animated loader while llLoaderContent is visible; showImage hides it.
        Glide.with(getContext())
                .asGif()
                .load(R.drawable.cacv_loader)
                .into(ivLoader);
    }

    /**
     * With no window the size is left as it is.
     */
    private void adjustDialogSize(int width, int height) {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    /**
     * Creates the folder under getFilesDir on first use. mkdir makes only this last level, which
     * is enough because the files directory is its parent.
     */
    private File getDir(String directory) {
        File sistemaDir = new File(getContext().getFilesDir() + File.separator + directory);
        if (!sistemaDir.exists()) {
            sistemaDir.mkdir();
        }
        return sistemaDir;
    }

    public void setImageURL(String imageUrl, String imgType, OnAsyncResponse<Boolean> callback) {
        String filename = URL.getFilename(imageUrl);
        Log.e("Dialog.show.filename", filename);

        File outputDir = getDir(imgType);
        File outputFile = new File(outputDir, filename);
        Log.e("path", outputFile.getAbsolutePath());
        // DownImgFromURL calls this callback on the executor thread, not the main thread, so the
        // caller's callback must not touch views directly.
        Runnable downImgTask = new DownImgFromURL(imageUrl, outputFile, new OnAsyncResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean rsp) {
                Log.e("DialogPhone.show.rsp", String.valueOf(rsp));
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
        executorService.submit(downImgTask);
    }

    public void showImage(String imgType, String filename) {
        File outputDir = getDir(imgType);
        File imageFile = new File(outputDir, filename);

        // Posting to the main looper lets showImage be called from the download callback's worker
        // thread, since show and the view updates must run on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                show();
                llLoaderContent.setVisibility(View.GONE);
                zvPhoto.setVisibility(View.VISIBLE);
                zvPhoto.setImageBitmap(ArtFinderAdapter.getBitmapFromArt(imageFile));
            }
        });

    }
}
