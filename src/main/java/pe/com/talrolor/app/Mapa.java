/*
 * Activity that only inflates the activity_mapa layout.
 */
package pe.com.talrolor.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class Mapa extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);
    }
}
