/*
 * Shows a voucher image identified either by an order number or by document type, number and item.
 * Images are cached as files in a vouchers folder under the app's private files directory.
 * loadImage shows the cached file when it is present; otherwise it downloads the image from the
 * server under the same file name, saves it there and then shows it. The public static getFile
 * helpers build those cache paths.
 */
package pe.com.talrolor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.DownloadImageFromInternet;
import pe.com.talrolor.app.util.Filer;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;

public class Voucher extends BaseActivity {

    private static final String DIR = "vouchers";

    private ImageView zvVoucher;
    private LinearLayout llPhotoContent;
    private CofesaLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        setInsets(R.id.llVoucher);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());
        llPhotoContent = findViewById(R.id.llPhotoContent);
        zvVoucher = findViewById(R.id.zvVoucher);
        loader = new CofesaLoader(this);
        Intent intent = getIntent();
        // The order number takes priority. A present but non-positive PEDIDO_ID loads nothing, and
        // the document fields are used only when all three extras are present.
        if( intent.hasExtra(Pedido.IDP) ) {
            int pedido_id = intent.getIntExtra(Pedido.IDP, 0);
            if( pedido_id > 0 ) {
                loadImage(pedido_id);
            }
        } else if( intent.hasExtra("tipo_doc") && intent.hasExtra("nro_doc") && intent.hasExtra("item") ) {
            loadImage(intent.getStringExtra("tipo_doc"), intent.getStringExtra("nro_doc"), intent.getIntExtra("item", 0));
        }
    }

    /**
     * Creates the vouchers folder on first use so that files can be written into it.
     */
    private static File getDir(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + DIR);
        if( !dir.exists() ) dir.mkdirs();
        return dir;
    }

    /**
     * Defaults to png, while loading in this screen asks for webp.
     */
    public static File getFile(Context context, int pedido_id) {
        return getFile(context, pedido_id, "png");
    }

    public static File getFile(Context context, int pedido_id, String ext) {
        File dir = getDir(context);
        return new File(dir, pedido_id+"."+ext);
    }

    public static File getFile(Context context, String tipo_doc, String nro_doc, int item) {
        return getFile(context, tipo_doc, nro_doc, item, "png");
    }

    /**
     * Example: tipo_doc F, nro_doc 001, item 2 and ext webp give f-001-2.webp inside the vouchers
     * folder.
     */
    public static File getFile(Context context, String tipo_doc, String nro_doc, int item, String ext) {
        File dir = getDir(context);
        return new File(dir, tipo_doc.toLowerCase()+"-"+nro_doc.toLowerCase()+"-"+item+"."+ext);
    }

    private void loadImage(int pedido_id ) {
        File path = getFile(this, pedido_id, "webp");
        loadImage(path);
    }

    private void loadImage(String tipo_doc, String nro_doc, int item) {
        if( tipo_doc == null || nro_doc == null ) return;
        File path = getFile(this, tipo_doc, nro_doc, item, "webp");
        // Skips loading when the name built from the extras would resolve outside the vouchers
        // folder.
        if( !isInDir(getDir(this), path) ) return;
        loadImage(path);
    }

    /**
     * Compares canonical paths. The trailing separator stops a sibling folder whose name merely
     * starts with the same text from matching, and an IOException counts as outside.
     */
    private static boolean isInDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadImage(final File path) {

        if( path.exists() ) {
            Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath());
            zvVoucher.setImageBitmap(bitmap);
        } else {
            // Runs before the server address is read from Global to build the URL.
            Soucer.setIP(this);
            // The photo area stays hidden behind the loader until the download callback arrives.
            llPhotoContent.setVisibility(View.GONE);
            loader.show();

            // The rnd parameter avoids cached responses
            String url = "http://"+ Global.getCofesaIP()+":8082/gallery/vouchers/"+ path.getName()+"?rnd="+ Math.random();
            Log.e("voucher URL", url);

            new DownloadImageFromInternet(zvVoucher, new OnAsyncResponse<Bitmap>(){
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // A successful bitmap is written to the cache path, so the next visit takes
                    // the path.exists branch.
                    if (bitmap != null) Filer.saveImage(Voucher.this, bitmap, path);
                    llPhotoContent.setVisibility(View.VISIBLE);
                    loader.cancel();
                }
                @Override
                public void onFailure(Exception ex) { }
            }).execute(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
