/*
 * Shows the activity_my_banners layout, passes llMyBanners to BaseActivity.fixInsets and hides the
 * action bar; CODIGOS_ID is the extra key MainActivity uses for the joined banner codes.
 */
package pe.com.talrolor.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MyBanners extends AppCompatActivity {

    public static final String CODIGOS_ID = "codigos_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_banners);
        BaseActivity.fixInsets(MyBanners.this, R.id.llMyBanners);
        getSupportActionBar().hide();
    }
}
