/*
 * Shows a simple carousel of eight fixed drawables, stepped with left and right arrows. The index
 * pos is the shared state: the click handlers change it within bounds, and setImage redraws the
 * image and arrow visibility from it. So setImage must run once after the views are found and
 * again after every change. The home button in the action bar closes the screen.
 */
package pe.com.talrolor.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import pe.com.talrolor.app.util.Soucer;

public class Tienda extends BaseActivity {

    /**
     * Index into imgs, kept between 0 and imgs.length - 1 by the click guards.
     */
    private int pos = 0;
    private ImageView imageView;
    private ImageView ivLeft;
    private ImageView ivRight;
    private final int[] imgs = new int[]{
            R.drawable.tv_1,
            R.drawable.tv_2,
            R.drawable.tv_3,
            R.drawable.tv_4,
            R.drawable.tv_5,
            R.drawable.tv_6,
            R.drawable.tv_7,
            R.drawable.tv_8,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tienda);
        setInsets(R.id.llTienda);
        setActionBar(this, getLayoutInflater(), getSupportActionBar());
        new Soucer(this).regServerIngreso(5);
        imageView = findViewById(R.id.imageView);
        ivLeft = findViewById(R.id.ivLeft);
        ivRight = findViewById(R.id.ivRight);

        setImage();

        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pos > 0) {
                    pos--;
                    setImage();
                }
            }
        });
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last index, 7 for the eight images, so imgs[pos] never goes out of
                // range.
                if (pos < imgs.length - 1) {
                    pos++;
                    setImage();
                }
            }
        });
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

    public void setImage() {
        imageView.setImageResource(imgs[pos]);

        // With eight images, pos 0 hides the left arrow, pos 7 hides the right one, and any index
        // in between shows both.
        if (pos == 0) {
            ivLeft.setVisibility(View.GONE);
            ivRight.setVisibility(View.VISIBLE);
        } else if (pos == imgs.length - 1) {
            ivLeft.setVisibility(View.VISIBLE);
            ivRight.setVisibility(View.GONE);
        } else {
            ivLeft.setVisibility(View.VISIBLE);
            ivRight.setVisibility(View.VISIBLE);
        }

    }
}
