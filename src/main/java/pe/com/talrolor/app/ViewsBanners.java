/*
 * Reads a JSON array of banner codes passed in the json_banners extra, turning each element into a
 * BannerCode with its Banner file name and collecting the numeric ids. It then reports those ids
 * to the server through setVisto. The class extends AppCompatActivity directly, so insets are
 * applied through the static BaseActivity.fixInsets and the action bar is hidden.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import pe.com.talrolor.app.entities.Banner;
import pe.com.talrolor.app.entities.BannerCode;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class ViewsBanners extends AppCompatActivity {

    public static final String JSON_BANNERS = "json_banners";

    private final ArrayList<BannerCode> bannerCodes = new ArrayList<>();
    private final ArrayList<String> ids = new ArrayList<>();

    Soucer soucer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_views_banners);
        BaseActivity.fixInsets(this, R.id.llViewsBanners);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        if( intent.hasExtra(JSON_BANNERS) ) {
            String jsonStrBanners = intent.getStringExtra(JSON_BANNERS);
            // Each element must be an object with an integer id and a banner object holding an
            // imagen string; other shapes make the Gson getters throw.
            JsonArray jsonArray = new JsonParser().parse(jsonStrBanners).getAsJsonArray();
            int size = jsonArray.size();
            for(int i=0; i<size; i++ ) {
                JsonObject bannerCodeJSON = jsonArray.get(i).getAsJsonObject();
                int id = bannerCodeJSON.get("id").getAsInt();
                ids.add(String.valueOf(id));

                BannerCode bannerCode = new BannerCode();
                bannerCode.setId(id);

                JsonObject bannerJSON = bannerCodeJSON.get("banner").getAsJsonObject();
                Banner banner = new Banner();
                banner.setFilename(bannerJSON.get("imagen").getAsString());
                bannerCode.setBanner(banner);

                bannerCodes.add(bannerCode);
            }
        }
        // Created before setVisto, which uses it.
        soucer = new Soucer(this);
        setVisto();
    }

    public void setVisto() {
        // Example: ids 3 and 7 are sent as 3,7. The response and any failure are ignored.
        String strIds = Str.join(ids, ",");
        soucer.setVisto(strIds, new OnAsyncResponse<String>() {
            @Override
            public void onSuccess(String res) {
            }
            @Override
            public void onFailure(Exception ex) { }
        });
    }
}
