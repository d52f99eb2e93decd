/*
 * Shows one article image (ARTICULO_ID) full screen, taken from a local file or downloaded first,
 * and can return the article to the caller for adding. onCreate reads the id, an extension that
 * defaults to "jpg", and several flags from the intent. It shows the warning and restock icons
 * when asked. In ADD mode it wires the button to copy the article extras into a RESULT_OK result.
 * loadImage decodes the file if it exists. Otherwise it hides the content, shows the loader and
 * downloads into the gallery directory, switching back to the UI thread before touching views.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DownloadImages;
import pe.com.talrolor.app.util.Downloader;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

public class Photo extends BaseActivity {
    private String ida;
    private String ext;
    /**
     * The key doubles as the name of the flag it sets. When the flag is false the add button is
     * removed with GONE.
     */
    public static final String ADD = "ADD";
    private boolean add=false;
    public static final String FROM_PHOTO = "from_photo";
    private boolean fromPedido=false;
    public static final String IS_WARNING = "is_warning";

    private Button btnAddToPedido;
    private LinearLayout llPhotoContent;
    private ImageView imgView;

    private ImageView ivWarning;
    private ImageView ivRepStock;

    CofesaLoader loader;
    ActivityResultLauncher<Intent> searchResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setInsets(R.id.llPhoto);
        // FLAG_SECURE applies to the whole window. It blocks screenshots and screen recordings of
        // this image, and the window shows blank on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setActionBar(this, this.getLayoutInflater(), getSupportActionBar());

        //Load Screen
        loader = new CofesaLoader(this);
        //Get Values from intent
        Intent intent = getIntent();
        ida = intent.getStringExtra("ARTICULO_ID");
        // Without ARTICULO_EXT, both the local lookup and the download use "<id>.jpg".
        ext = intent.hasExtra("ARTICULO_EXT") ? intent.getStringExtra("ARTICULO_EXT") : "jpg";
        // The hasExtra checks keep the field initializers' false when the extras are absent.
        if(intent.hasExtra(ADD)) add = intent.getBooleanExtra(ADD, false);
        if(intent.hasExtra("from_pedido")) fromPedido = intent.getBooleanExtra("from_pedido", false);
        Log.e("Photo.fromPedido", String.valueOf(fromPedido));
        //Link Components
        ImageView ivClose = findViewById(R.id.ivClose);
        llPhotoContent = findViewById(R.id.llPhotoContent);
        imgView = findViewById(R.id.viewPhoto);
        btnAddToPedido = findViewById(R.id.btnAddToPedido);
        ivWarning = findViewById(R.id.ivWarning);
        ivRepStock= findViewById(R.id.ivRepStock);

        // Both icons stay in their layout state unless the caller passes true for these extras.
        if (intent.getBooleanExtra(IS_WARNING, false)) {
            ivWarning.setVisibility(View.VISIBLE);
        }

        if (intent.getBooleanExtra("REPOSICION_STOCK", false)) {
            ivRepStock.setVisibility(View.VISIBLE);
        }


        //Action on Component
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if(add){
            // Read once and captured as finals, so the result echoes exactly what the caller
            // passed in. Numeric extras that are absent come back as 0.
            final float stock = intent.getFloatExtra("ARTICULO_STOCK",0);
            final float handupStock = intent.getFloatExtra("ARTICULO_HANDUP_STOCK",0);
            Log.e("Photo.handupStock: ", handupStock + "");
            final String cat = intent.getStringExtra("ARTICULO_CAT");
            final int tipo = intent.getIntExtra("ARTICULO_TIPO", 0);
            final String codigo = intent.getStringExtra("ARTICULO_CODIGO");
            final float precio = intent.getFloatExtra("ARTICULO_PRECIO", 0f);
            final boolean impDir = intent.getBooleanExtra("IMPORTACION_DIRECTA", false);
            Log.e("photo.oncreate.impDir", String.valueOf(impDir));

            btnAddToPedido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("add.fromPedido", String.valueOf(fromPedido));
                    Intent i = new Intent();
                    
                    i.putExtra("ARTICULO_ID",ida);
                    i.putExtra("ARTICULO_STOCK",stock);
                    i.putExtra("ARTICULO_HANDUP_STOCK",handupStock);
                    i.putExtra("ARTICULO_CAT",cat);
                    i.putExtra("ARTICULO_TIPO",tipo);
                    i.putExtra("ARTICULO_CODIGO",codigo);
                    i.putExtra("ARTICULO_PRECIO",precio);
                    i.putExtra("IMPORTACION_DIRECTA",impDir);
                    // FROM_PHOTO set to true travels with the echoed article extras. setResult
                    // must come before finish for the caller to receive this intent.
                    i.putExtra(FROM_PHOTO, true);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
        }else{
            btnAddToPedido.setVisibility(View.GONE);
        }
        loadImage();

    }
    
    
    /**
     * A file found by ArtFinderAdapter.getFileFromArt is decoded on the main thread with no
     * loader. Only the download path shows the loader and hides llPhotoContent.
     */
    private void loadImage(){

        File file = ArtFinderAdapter.getFileFromArt(this, ida, ext);
        if(file.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imgView.setImageBitmap(bitmap);
        }else {
            Soucer.setIP(this);
            loader.show();
            llPhotoContent.setVisibility(View.GONE);
            String urlImage = DownloadImages.getURL(this, ida, ext, "webarticles");
            Log.e("urlImage", urlImage);
            File gallery = ArtFinderAdapter.getGalleryDir(this);
            // The download target is named from the id and extension. For example, id "123" with
            // the default extension gives "123.jpg" in the gallery directory.
            final File file2 = new File(gallery, ida + "." + ext);

            Downloader.download(urlImage, file2, new OnAsyncResponse<Downloader.Result>() {
                @Override
                public void onSuccess(Downloader.Result result) {
                    // Downloader callbacks may arrive off the main thread, so every view change is
                    // posted with runOnUiThread.
                    runOnUiThread(new Runnable() { @Override public void run() {
                    // Only SUCCESS decodes the file. Any other Result still shows the content and
                    // cancels the loader, leaving the ImageView without a bitmap.
                    if(result== Downloader.Result.SUCCESS) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
                        imgView.setImageBitmap(bitmap);
                    }
                    llPhotoContent.setVisibility(View.VISIBLE);
                    loader.cancel();
                    }});
                }

                @Override
                public void onFailure(Exception e) {
                    // A failure restores the content area and closes the loader, the same as a
                    // non-success result.
                    runOnUiThread(new Runnable() { @Override public void run() {
                    llPhotoContent.setVisibility(View.VISIBLE);
                    loader.cancel();
                    }});
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen like ivClose, without setting a result,
        // so the caller receives RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
