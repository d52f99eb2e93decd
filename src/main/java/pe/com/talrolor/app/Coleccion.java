/*
 * Shows one collection's gallery images in a swipeable pager with dot tabs. The image names arrive
 * as a JSON array in the launching intent and become absolute paths under the adapter's directory.
 * If the static loadings map marks this item as still downloading, a loader is shown and the pager
 * is built only when a broadcast with a matching id arrives. Otherwise the pager is built at once.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import pe.com.talrolor.app.adapters.CollectionViewPager2Adapter;
import pe.com.talrolor.app.util.CasacorGalleryBroadcast;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.OnActionResponse;
import pe.com.talrolor.app.util.Str;

public class Coleccion extends BaseActivity {

	/**
	 * Intent extra keys read by loadGallery.
	 */
	public static final String EVT_ID = "evt_id";
	public static final String ITEM_ID = "item_id";
	public static final String JSON_GALLERY = "json_gallery";
	public static String portada = "";
	public static String colTitle;
	/**
	 * Maps an item id to whether its gallery is still downloading; onCreate reads it to decide
	 * whether to wait.
	 */
	public static HashMap<Integer, Boolean> loadings = new HashMap<>();

	private ViewPager2 vp2Coleccion;
	private TabLayout tlDots;
	private ArrayList<String> colGallery = new ArrayList<>();

	private int evtId;
	private int id;
	private CofesaLoader loader;
	private CasacorGalleryBroadcast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coleccion);
		setInsets(R.id.llColeccion);
		setActionBar(this, getLayoutInflater(), getSupportActionBar());
		this.loader = new CofesaLoader(this);
		this.vp2Coleccion = findViewById(R.id.vp2Coleccion);
		this.tlDots = findViewById(R.id.tlDots);

		// Must run before the loadings check, because it sets this.id from the intent.
		this.loadGallery();
		// While this item is still downloading, waits for the "upload_casacor_gallery" broadcast
		// with a matching id; the receiver is unregistered in onDestroy.
		if(Coleccion.loadings != null && Coleccion.loadings.containsKey(this.id) && Coleccion.loadings.get(this.id)) {
			loader.show();
			registerReceiver(
					receiver = new CasacorGalleryBroadcast(new OnActionResponse<Integer>() {
						@Override
						public void onAction(Integer id) {
							if(id == Coleccion.this.id) {
								Coleccion.this.showGallery();
							}
						}
					}),
					new IntentFilter("upload_casacor_gallery"),
					RECEIVER_NOT_EXPORTED);
		} else {
			this.showGallery();
		}
	}

	private void loadGallery() {
		File colGaleryDir = CollectionViewPager2Adapter.getDir(this);
		Intent intent = getIntent();
		// Both ids default to 0 when the extra is absent.
		this.evtId = intent.getIntExtra(Coleccion.EVT_ID,0);
		this.id = intent.getIntExtra(Coleccion.ITEM_ID,0);
		final String jsonGallery = intent.getStringExtra(Coleccion.JSON_GALLERY);
		Log.e(JSON_GALLERY, jsonGallery);
		// If the string is not valid JSON, colGallery stays empty and the pager gets no pages.
		if(Str.isJsonValid(jsonGallery)) {
			final JsonArray jaGallery = JsonParser.parseString(jsonGallery).getAsJsonArray();
			for(int i = 0, sz = jaGallery.size(); i < sz; i++) {
				final String img = jaGallery.get(i).getAsString();
				// A path is built whether or not the file exists yet; the adapter receives it as
				// is.
				final File image = new File(colGaleryDir,img);
				this.colGallery.add(image.getAbsolutePath());
			}
		}
	}

	private void showGallery() {
		final CollectionViewPager2Adapter adapter = new CollectionViewPager2Adapter(this, this.colGallery, this.evtId, this.id);
		this.vp2Coleccion.setAdapter(adapter);
		// One tab is created per page and nothing is set on it, so the tabs act only as position
		// dots. Passing true makes them repopulate when the adapter's data changes.
		final TabLayoutMediator tlMediator = new TabLayoutMediator(this.tlDots, this.vp2Coleccion, true, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int position) {

			}
		});
		tlMediator.attach();
		// Cancels the loader in both paths; on the direct path it was never shown.
		this.loader.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.receiver != null) unregisterReceiver(this.receiver);
	}
}
