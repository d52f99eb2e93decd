/*
 * Inflates the activity_my_map layout and passes its map view to BaseActivity.fixInsets.
 */
package pe.com.talrolor.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class MyMap extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_map);
        BaseActivity.fixInsets(this, R.id.map);
    }
}
