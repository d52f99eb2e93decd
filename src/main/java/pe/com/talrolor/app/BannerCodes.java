/*
 * Shows the activity_banner_codes layout under the custom action bar set up by
 * MainActivity.setActionBar.
 */
package pe.com.talrolor.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BannerCodes extends AppCompatActivity {

    public static final String CODIGOS_ID = "codigos_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_codes);
        MainActivity.setActionBar(this, this.getLayoutInflater(), this.getSupportActionBar());

    }

}
