/*
 * Shows the catalog screen. Text typed in the query box runs a remote search, and its JSON reply
 * is grouped into designs, each holding its articles, and listed through DisenosAdapter. An
 * article is picked through addToPedido, either directly or after the photo screen or the advanced
 * search screen returns one. The fromPedido flag, read from the launching intent, decides where
 * the article goes: it is handed back as this activity's result, or it opens Pedido in a new
 * activity, and in both cases this activity finishes. Photos that were not on disk yet are kept in
 * noLoadeds and retried by the refresh button, which stays disabled while a search or retry runs.
 */
package pe.com.talrolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.adapters.DisenosAdapter;
import pe.com.talrolor.app.entities.Articulo;
import pe.com.talrolor.app.entities.Diseno;
import pe.com.talrolor.app.entities.User;
import pe.com.talrolor.app.util.CofesaLoader;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.OnAsyncResponse;
import pe.com.talrolor.app.util.Soucer;
import pe.com.talrolor.app.util.Str;

public class Catalog extends BaseActivity {

	/**
	 * Set from the "from_pedido" extra. When true, a chosen article is returned with setResult
	 * instead of starting Pedido.
	 */
	private boolean fromPedido = false;
	/**
	 * Set from the "NO_IMP_DIR" extra and passed unchanged to every catalog search.
	 */
	private boolean noImpDir = false;

	private EditText etQuery;
	private Button btnRefresh;
	private Button btnAdvanced;
	private ListView lvDisenos;
	private DisenosAdapter adapter;
	private Soucer soucer;
	/**
	 * Designs from the last valid search reply, keyed by design id in the order each id first
	 * appears. Rebuilt from scratch on each valid reply.
	 */
	LinkedHashMap<String, Diseno> allDisenos;
	/**
	 * Maps an image file path to the view still waiting for it; refreshPhotos retries these, and
	 * each new search resets the map; DisenosAdapter adds each photo it shows with the loader.
	 */
	public LinkedHashMap<String, ImageView> noLoadeds;
	/**
	 * Both launchers are registered inside onCreate, because AndroidX requires result launchers to
	 * be registered before the activity is started.
	 */
	private ActivityResultLauncher<Intent> advancedLauncher;
	private ActivityResultLauncher<Intent> photoResultLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog);
		setInsets(R.id.llCatalog);
		setActionBar(this, getLayoutInflater(), getSupportActionBar());

		soucer = new Soucer(this);
		etQuery = findViewById(R.id.etQuery);
		btnRefresh = findViewById(R.id.btnRefresh);
		btnAdvanced = findViewById(R.id.btnAdvanced);
		lvDisenos = findViewById(R.id.lvDisenos);

		// Every text change starts a new search without the loader dialog. The CharSequence
		// argument is ignored and the trimmed box text is read instead.
		etQuery.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String q = Catalog.this.etQuery.getText().toString().trim();
				Catalog.this.search(q);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Catalog.this.refreshPhotos();
			}
		});

		Intent intent = getIntent();
		// Each extra is read only when present, so a missing extra keeps the flag false.
		if (intent.hasExtra("from_pedido")) {
			this.fromPedido = intent.getBooleanExtra("from_pedido", false);
			Log.e("Catalog.onCreate.fromPedido", String.valueOf(this.fromPedido));
		}
		if (intent.hasExtra("NO_IMP_DIR")) {
			this.noImpDir = intent.getBooleanExtra("NO_IMP_DIR", false);
		}

		// Initial load: an empty query with the loader dialog shown.
		this.search("", true);
		// Publishes this instance globally; onDestroy sets it back to null.
		Global.catalog = this;

		photoResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == RESULT_OK) {
							Intent responseIntent = result.getData();
							// único art desde photo, se hace el addToPedido respectivo
							Articulo art = new Articulo();
							// Only these nine extras are read back. Other article fields, such as
							// ext and repStock, are not set from the reply before addToPedido
							// forwards the article.
							art.setId(responseIntent.getStringExtra("ARTICULO_ID"));
							art.setCodigo(responseIntent.getStringExtra("ARTICULO_CODIGO"));
							art.setStock(responseIntent.getFloatExtra("ARTICULO_STOCK", 0f));
							art.setHandupStock(responseIntent.getFloatExtra("ARTICULO_HANDUP_STOCK", 0f));
							art.setHandupAuto(responseIntent.getBooleanExtra("ARTICULO_HANDUP_AUTO", false));
							art.setCategoria(responseIntent.getStringExtra("ARTICULO_CAT"));
							art.setTipo(responseIntent.getIntExtra("ARTICULO_TIPO", 0));
							art.setPrecio(responseIntent.getFloatExtra("ARTICULO_PRECIO", 0f));
							art.setImportacionDirecta(responseIntent.getBooleanExtra("IMPORTACION_DIRECTA", false));

							Catalog.this.addToPedido(art);
						}
					}
				});

		advancedLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// Forwards the article chosen on the advanced screen. It becomes this
						// activity's result when opened from Pedido, or starts a new Pedido
						// activity otherwise. Nine extras are copied; ARTICULO_EXT and
						// REPOSICION_STOCK, which addToPedido sends, are not part of this copy.
						if (result.getResultCode() == RESULT_OK) {
							Log.e("result", "advancedLauncher");
							Intent data = result.getData();
							// A RESULT_OK without data leaves this screen open.
							if (data != null) {
								Intent returnIntent;
								if (Catalog.this.fromPedido) {
									returnIntent = new Intent();
								} else {
									returnIntent = new Intent(Catalog.this, Pedido.class);
								}
								returnIntent.putExtra("ARTICULO_ID", data.getStringExtra("ARTICULO_ID"));
								returnIntent.putExtra("ARTICULO_STOCK", data.getFloatExtra("ARTICULO_STOCK", 0f));
								returnIntent.putExtra("ARTICULO_HANDUP_STOCK", data.getFloatExtra("ARTICULO_HANDUP_STOCK", 0f));
								returnIntent.putExtra("ARTICULO_HANDUP_AUTO", data.getBooleanExtra("ARTICULO_HANDUP_AUTO", false));
								returnIntent.putExtra("ARTICULO_CAT", data.getStringExtra("ARTICULO_CAT"));
								returnIntent.putExtra("ARTICULO_TIPO", data.getIntExtra("ARTICULO_TIPO", 0));
								returnIntent.putExtra("ARTICULO_CODIGO", data.getStringExtra("ARTICULO_CODIGO"));
								returnIntent.putExtra("ARTICULO_PRECIO", data.getFloatExtra("ARTICULO_PRECIO", 0f));
								returnIntent.putExtra("IMPORTACION_DIRECTA", data.getBooleanExtra("IMPORTACION_DIRECTA", false));
								if (Catalog.this.fromPedido) {
									setResult(RESULT_OK, returnIntent);
								} else {
									startActivity(returnIntent);
								}
								// Runs in both branches, so the catalog always closes once an
								// advanced result is forwarded.
								finish();
							}
						}
					}
				});

		showAdvanced();
	}

	private void showAdvanced() {
		// Global.user must already be set when this screen opens, since its flags are read
		// directly.
		final User user = Global.user;
		Log.e("user",(new Gson()).toJson(user));
		// The advanced button is shown and wired only when at least one of these five flags is
		// true. Otherwise its visibility stays as the layout defines it, and it gets no click
		// listener.
		if(user.isCvUso() || user.isCvTipo() || user.isCvLinea() || user.isCvImpDir() || user.isCvNuevo()) {
			btnAdvanced.setVisibility(View.VISIBLE);
			btnAdvanced.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Catalog.this, Advanced.class);
					intent.putExtra("from_pedido",Catalog.this.fromPedido);
					advancedLauncher.launch(intent);
				}
			});
		}
	}

	public boolean getFromPedido() {
		return this.fromPedido;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult", "1");
		if (resultCode == RESULT_OK && requestCode == 1) {
			Log.e("onActivityResult", "2");
			if (data.hasExtra("from_photo")) {
				String aId = data.getStringExtra("ARTICULO_ID");
				float aStock = data.getFloatExtra("ARTICULO_STOCK", 0f);
				float aHandupStock = data.getFloatExtra("ARTICULO_HANDUP_STOCK", 0f);
				boolean aHandupAuto = data.getBooleanExtra("ARTICULO_HANDUP_AUTO", false);
				String aCat = data.getStringExtra("ARTICULO_CAT");
				int aTipo = data.getIntExtra("ARTICULO_TIPO", 0);
				String aCod = data.getStringExtra("ARTICULO_CODIGO");
				float aPrecio = data.getFloatExtra("ARTICULO_PRECIO", 0f);
				boolean aImpDir = data.getBooleanExtra("IMPORTACION_DIRECTA", false);
				Intent intent = new Intent(this, Pedido.class);
				intent.putExtra("ARTICULO_ID", aId);
				intent.putExtra("ARTICULO_STOCK", aStock);
				intent.putExtra("ARTICULO_HANDUP_STOCK", aHandupStock);
				intent.putExtra("ARTICULO_HANDUP_AUTO", aHandupAuto);
				intent.putExtra("ARTICULO_CAT", aCat);
				intent.putExtra("ARTICULO_TIPO", aTipo);
				intent.putExtra("ARTICULO_CODIGO", aCod);
				intent.putExtra("ARTICULO_PRECIO", aPrecio);
				intent.putExtra("IMPORTACION_DIRECTA", aImpDir);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Used by the text watcher: searches without the loader dialog.
	 */
	private void search(String q) {
		this.search(q, false);
	}

	/**
	 * Resets per-search state before the request: the refresh button is dimmed and disabled,
	 * pending photos are forgotten, and Global.images is replaced with an empty map. A valid JSON
	 * reply rebuilds the designs and swaps in a new adapter, while an invalid one keeps the
	 * previous list. The button is re-enabled at the end of onSuccess whether or not the reply was
	 * valid JSON.
	 */
	private void search(String q, boolean showLoader) {
		this.btnRefresh.setEnabled(false);
		this.btnRefresh.setAlpha(.5f);
		this.noLoadeds = new LinkedHashMap<>();
		final CofesaLoader loader = new CofesaLoader(this);
		if(showLoader) loader.show();
		Global.images = new HashMap<>();
		this.soucer.newSearchDisenosCatalogo(q, noImpDir, new OnAsyncResponse<String>() {
			@Override
			public void onSuccess(String result) {
				if (Str.isJsonValid(result)) {
					Log.e("json", "valid");
					Catalog.this.allDisenos = new LinkedHashMap<>();
					// The reply holds an "articulos" array and a "disenos" object keyed by design
					// id. Each article names its design through diseno.id, and that id is expected
					// as a key in disenos; if the key is missing, the lookup gives null and the
					// loop throws.
					JsonObject joResult = JsonParser.parseString(result).getAsJsonObject();
					JsonArray jaArticulos = joResult.get("articulos").getAsJsonArray();
					JsonObject joDisenos = joResult.get("disenos").getAsJsonObject();
					for (int i = 0, sz = jaArticulos.size(); i < sz; i++) {
						JsonObject joArticulo = jaArticulos.get(i).getAsJsonObject();
						JsonObject joDiseno = joArticulo.get("diseno").getAsJsonObject();
						String dId = joDiseno.get("id").getAsString();
						String dDesc0 = joDiseno.get("diseno").getAsString();
						JsonObject joDisenoDet = joDisenos.get(dId).getAsJsonObject();
						boolean dNuevo = joDisenoDet.get("nuevo").getAsBoolean();
						boolean dImportacionDirecta = joDisenoDet.get("importacionDirecta").getAsBoolean();
						String dGrupo = joDisenoDet.get("grupo").getAsString();
						String dLinea = joDisenoDet.get("linea").getAsString();
						String dDescripcion = joDisenoDet.get("descripcion").getAsString();
						String dCaracteristicas = joDisenoDet.get("caracteristicas").getAsString();
						List<String> dIcons = new ArrayList<>();
						JsonArray jaIconos = joDisenoDet.get("iconos").getAsJsonArray();
						for (int y = 0, yz = jaIconos.size(); y < yz; y++) {
							// Icon names become full URLs under the gallery's caracteristicas
							// folder.
							dIcons.add(Global.getGalleryURL() + "/caracteristicas/" + jaIconos.get(y).getAsString());
						}
						int dTransito = joDisenoDet.get("transito").getAsInt();
						String dComposicion = joDisenoDet.get("composicion").getAsJsonObject().get("descripcion").getAsString();
						int dPeso = joDisenoDet.get("peso").getAsInt();
						float dAncho = joDisenoDet.get("ancho").getAsFloat();
						int dUso = joDisenoDet.get("uso").getAsInt();
						String aId = joArticulo.get("id").getAsString();
						String aCodigo = joArticulo.get("codigo").getAsString();
						float aStock = joArticulo.get("stock").getAsFloat();
						float aStockMin = joArticulo.get("stockMin").getAsFloat();
						boolean aRepStock = joArticulo.get("repStock").getAsBoolean();
						float aHandupStock = joArticulo.get("handupStock").getAsFloat();
						boolean aHandupAuto = joArticulo.get("handupAuto").getAsBoolean();
						float aPrecio = joArticulo.get("precio").getAsFloat();
						int aImagen = joArticulo.get("imagen").getAsInt();
						String aExt = joArticulo.get("ext").getAsString();
						String aCat = joArticulo.get("categoria").getAsString();
						int aTipo = joArticulo.get("tipo").getAsInt();

						Articulo a = new Articulo();
						a.setId(aId);
						a.setCodigo(aCodigo);
						a.setStock(aStock);
						a.setStockMin(aStockMin);
						a.setHandupStock(aHandupStock);
						a.setHandupAuto(aHandupAuto);
						a.setPrecio(aPrecio);
						a.setImagen(aImagen);
						a.setExt(aExt);
						a.setCategoria(aCat);
						a.setTipo(aTipo);
						// The article takes importacionDirecta from its design's details, not from
						// the article JSON.
						a.setImportacionDirecta(dImportacionDirecta);
						a.setRepStock(aRepStock);
						Diseno d;
						ArrayList<Articulo> arts;
						// Grouping example: articles A1 (design 7), A2 (design 9) and A3 (design
						// 7) give design 7 with [A1, A3], then design 9 with [A2]. Design fields
						// come from the first article seen for that id; later articles only extend
						// the list.
						if (Catalog.this.allDisenos.containsKey(dId)) {
							d = Catalog.this.allDisenos.get(dId);
							arts = d.getArticulos();
						} else {
							d = new Diseno();
							d.setDescripcion(dDesc0);
							d.setNuevo(dNuevo);
							d.setImportacionDirecta(dImportacionDirecta);
							d.setGrupo(dGrupo);
							d.setLinea(dLinea);
							d.setDescDiseno(dDescripcion);
							d.setCaracteristicas(dCaracteristicas);
							d.setIcons(dIcons);
							d.setTransito(Diseno.Transito.get(dTransito));
							d.setComposicion(dComposicion);
							d.setPeso(dPeso);
							d.setAncho(dAncho);
							d.setUso(dUso);
							arts = new ArrayList<>();
							d.setArticulos(arts);
						}
						arts.add(a);
						d.setArticulos(arts);
						// Putting an existing key again leaves its position in the LinkedHashMap
						// unchanged, so list order follows first appearance.
						Catalog.this.allDisenos.put(dId, d);
					}

					// The old adapter is unregistered before it is replaced, as onDestroy also
					// does for the current one.
					if (Catalog.this.adapter != null) Catalog.this.adapter.unregister();
					Catalog.this.adapter = new DisenosAdapter(Catalog.this, new ArrayList<>(Catalog.this.allDisenos.values()));
					Catalog.this.lvDisenos.setAdapter(Catalog.this.adapter);
				}
				// Only a loader that was shown is cancelled here; onFailure cancels it without
				// checking showLoader.
				if(showLoader) loader.cancel();

				Catalog.this.btnRefresh.setEnabled(true);
				Catalog.this.btnRefresh.setAlpha(1f);
			}

			@Override
			public void onFailure(Exception e) {
				loader.cancel();
			}
		});
	}

	/**
	 * Copies eleven article fields into the given intent and returns that same intent.
	 */
	private Intent getArtIntent(Intent intent, Articulo a) {
		intent.putExtra("ARTICULO_ID",a.getId());
		intent.putExtra("ARTICULO_STOCK",a.getStock());
		intent.putExtra("ARTICULO_HANDUP_STOCK",a.getHandupStock());
		intent.putExtra("ARTICULO_HANDUP_AUTO",a.isHandupAuto());
		intent.putExtra("ARTICULO_CAT",a.getCategoria());
		intent.putExtra("ARTICULO_TIPO",a.getTipo());
		intent.putExtra("ARTICULO_CODIGO",a.getCodigo());
		intent.putExtra("ARTICULO_PRECIO",a.getPrecio());
		intent.putExtra("ARTICULO_EXT",a.getExt());
		intent.putExtra("IMPORTACION_DIRECTA",a.isImportacionDirecta());
		intent.putExtra("REPOSICION_STOCK",a.isRepStock());
		return intent;
	}

	/**
	 * Opens the photo screen for one article with these flags. A RESULT_OK reply reaches
	 * photoResultLauncher, which rebuilds the article and calls addToPedido.
	 */
	public void go2Photo(Articulo a, boolean isWarning, boolean add, boolean fromPedido) {

		Intent intent = new Intent(this, Photo.class);
		intent = getArtIntent(intent,a);
		intent.putExtra("ADD",add);
		intent.putExtra("from_pedido", fromPedido);
		intent.putExtra("is_warning", isWarning);
		photoResultLauncher.launch(intent);
	}

	/**
	 * Ends the catalog with the chosen article. It is returned as the result when opened from
	 * Pedido, or Pedido is started with it otherwise; finish runs in both cases.
	 */
	public void addToPedido(Articulo a) {
		if (this.fromPedido) {
			Intent intent = new Intent();
			intent = getArtIntent(intent,a);
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent(this, Pedido.class);
			intent = getArtIntent(intent,a);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Retries photos that were missing when shown. Each path that now exists on disk gets its
	 * bitmap set on its view, and the rest move into a fresh map that replaces noLoadeds. Example:
	 * with three pending paths of which two now exist, two views update and one entry remains. The
	 * work runs within this call, so the button is disabled and re-enabled in the same pass.
	 */
	private void refreshPhotos() {
		this.btnRefresh.setEnabled(false);
		this.btnRefresh.setAlpha(.5f);
		// Local map of still-missing paths; it shadows the field until it is assigned at the end.
		LinkedHashMap<String, ImageView> noLoadeds = new LinkedHashMap<>();
		for (Map.Entry<String, ImageView> entry : this.noLoadeds.entrySet()) {
			File f = new File(entry.getKey());
			if (f.exists()) {
				entry.getValue().setImageBitmap(ArtFinderAdapter.getBitmapFromArt(f));
			} else {
				noLoadeds.put(entry.getKey(), entry.getValue());
			}
		}
		this.btnRefresh.setEnabled(true);
		this.btnRefresh.setAlpha(1f);
		this.noLoadeds = noLoadeds;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the global reference to this screen, then unregisters the current adapter if one
		// exists.
		Global.catalog = null;
		if (this.adapter != null) this.adapter.unregister();
	}
}
