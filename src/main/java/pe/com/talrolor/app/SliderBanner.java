/*
 * Reads a JSON array of banner rows from the intent. For each row whose id is 0, it builds a
 * Banner from the nested banner's id and image file name, then logs the list serialized with Gson.
 * Back ends the process.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import pe.com.talrolor.app.entities.Banner;
import pe.com.talrolor.app.util.Soucer;

public class SliderBanner extends AppCompatActivity {

    public static final String JSON_BANNERS = "json_banners";

    private Soucer soucer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_banner);
        BaseActivity.fixInsets(this, R.id.llSliderBAnner);
        this.getSupportActionBar().hide();

        Intent intent = this.getIntent();
        // Without the extra, nothing is parsed.
        if(intent.hasExtra(JSON_BANNERS)){
            String json = intent.getStringExtra(JSON_BANNERS);
            JsonArray rows = new JsonParser().parse(json).getAsJsonArray();
            int nRows = rows.size();

            List<Banner> banners = new ArrayList<>();
            for (int i = 0; i < nRows; i++) {
                JsonObject row = rows.get(i).getAsJsonObject();
                int id = row.get("id").getAsInt();
                // Rows with any other id are skipped. For example, rows with ids 0, 3, 0 yield two
                // banners, each read from its nested banner object.
                if(id == 0){

                    JsonObject bannerObj = row.get("banner").getAsJsonObject();

                    int idb = bannerObj.get("id").getAsInt();
                    String filename = bannerObj.get("imagen").getAsString();

                    Banner b = new Banner();
                    b.setId(idb);
                    b.setFilename(filename);

                    banners.add(b);

                }
            }

            Gson gson = new Gson();

            Log.e("banners", gson.toJson(banners));

        }

        // Back ends the whole process with System.exit.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                System.exit(0);
            }
        });

    }
}
