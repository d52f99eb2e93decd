/*
 * Drives the catalogue screens through the host in AppTest. Each test logs a seed device in, opens
 * a screen, then types or clicks as a user would, and polls with waitUntil until the asynchronous
 * list, photo or dialog has landed before it asserts. Cards are found by scanning the ListView
 * rows that are laid out for their code text, so an assertion only sees what the list has drawn.
 * Screens started for a result are opened from the intent that started captures, and giveBack
 * passes the child's result code and intent back to its parent in launch order. Several tests stop
 * the server partway through to reach the failure paths.
 */
package pe.com.talrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import pe.com.talrolor.app.adapters.ArtFinderAdapter;
import pe.com.talrolor.app.entities.PairArticulo;
import pe.com.talrolor.app.util.ArtInfo;
import pe.com.talrolor.app.util.DialogCalc;
import pe.com.talrolor.app.util.DialogDiseno;
import pe.com.talrolor.app.util.Global;
import pe.com.talrolor.app.util.ImagesServices;

/** Catalogue search, advanced search, article photo and calculator, the design sheet and the article finder, used as a user would. */
public class CatalogTest extends AppTest {

    @Test
    public void searchesTheCatalogueFromHome() {
        // The login has to come first, because the screens read the user and collaborator that
        // InitData sets.
        logIn();
        open(MainActivity.class).findViewById(R.id.btnQuery).performClick();
        Catalog catalog = (Catalog) next();
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        // The adapter is set asynchronously, so the count can only be read once it exists. The
        // unfiltered seed gives six articles for the bound device.
        waitUntil(() -> lv.getAdapter() != null);
        assertEquals(6, lv.getAdapter().getCount());
        // Setting the text fires the screen's text watcher, which reloads the list. The wait
        // targets the card rather than the count, so nothing is asserted on the previous list.
        type(catalog, R.id.etQuery, "chenille fl");
        waitUntil(() -> card(lv, "CHF-AZU") != null);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("S/ 35.00", text(card(lv, "CHF-AZU"), R.id.tvPrecio));
        // Before the image service has run, the card shows no downloaded bitmap.
        assertFalse(photo(card(lv, "CHF-AZU")) instanceof BitmapDrawable);
        // The test starts the service itself. waitUntil's runServices then builds and runs it, and
        // each card's photo becomes a BitmapDrawable as its download arrives.
        app.startService(new Intent(app, ImagesServices.class));
        waitUntil(() -> photo(card(lv, "CHF-AZU")) instanceof BitmapDrawable);
        // each photo's warning shows when that photo lands
        waitUntil(() -> card(lv, "CHF-ROJ").findViewById(R.id.ivWarning).getVisibility() == View.VISIBLE);

        type(catalog, R.id.etQuery, "terc");
        waitUntil(() -> card(lv, "TER-NEG") != null);
        // Among the "terc" results, the red article shows the restock mark.
        assertEquals(View.VISIBLE, card(lv, "TER-ROJ").findViewById(R.id.ivRepStock).getVisibility());
        View noStock = card(lv, "TER-NEG");
        assertEquals(View.GONE, noStock.findViewById(R.id.ivCart).getVisibility());
        // A card without stock has no cart icon. Clicking it must only toast and leave the
        // catalogue open.
        noStock.performClick();
        assertEquals("No hay stock disponible", lastToast());
        assertFalse(catalog.isFinishing());
        // The cart icon on a card with stock starts Pedido with the article code and finishes the
        // catalogue.
        card(lv, "TER-VER").findViewById(R.id.ivCart).performClick();
        Intent pedido = shadowOf(app).getNextStartedActivity();
        assertEquals(Pedido.class.getName(), pedido.getComponent().getClassName());
        assertEquals("TER-VER", pedido.getStringExtra("ARTICULO_CODIGO"));
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void advancedSearchHandsTheArticleUpToPedido() {
        logIn();
        // from_pedido makes the catalogue return its pick as a result instead of starting Pedido.
        // The end of this test checks that result intent.
        Catalog catalog = open(Catalog.class, new Intent(app, Catalog.class).putExtra("from_pedido", true));
        catalog.findViewById(R.id.btnAdvanced).performClick();
        // Advanced is started for a result, so its intent comes from the catalogue's shadow and
        // not from the application's queue.
        Intent toAdvanced = started(catalog);
        Advanced advanced = (Advanced) open(toAdvanced);
        ListView imp = advanced.findViewById(R.id.lvImportacion);
        waitUntil(() -> imp.getAdapter() != null);
        // For the bound device all five filter lists are shown. The other client's test below
        // finds three of them hidden.
        for (int id : new int[]{R.id.lvUso, R.id.lvTipo, R.id.lvLinea, R.id.lvImportacion, R.id.lvNuevo}) {
            assertEquals(View.VISIBLE, advanced.findViewById(id).getVisibility());
        }
        // nothing ticked: everything, where the out-of-stock article without photo only warns
        advanced.findViewById(R.id.btnSearch).performClick();
        // With no filter ticked the results hold all six articles. The out-of-stock one is
        // filtered by "negro" and only toasts when clicked.
        CVAdvanced all = (CVAdvanced) open(started(advanced));
        ListView lvAll = all.findViewById(R.id.lvDisenos);
        waitUntil(() -> lvAll.getAdapter() != null && lvAll.getAdapter().getCount() == 6);
        type(all, R.id.etSearch, "negro");
        waitUntil(() -> lvAll.getAdapter().getCount() == 1 && card(lvAll, "TER-NEG") != null);
        card(lvAll, "TER-NEG").performClick();
        assertEquals("No hay stock disponible", lastToast());
        assertFalse(all.isFinishing());

        // getView is called directly on the adapter, so the row exists even if the ListView has
        // not laid it out. The click ticks the second importación option.
        View row = imp.getAdapter().getView(1, null, imp);
        row.findViewById(R.id.chkItem).performClick();
        // the ticked row recycled for another position shows that position's own tick, and back
        assertFalse(((CheckBox) imp.getAdapter().getView(0, row, imp).findViewById(R.id.chkItem)).isChecked());
        assertTrue(((CheckBox) imp.getAdapter().getView(1, row, imp).findViewById(R.id.chkItem)).isChecked());
        advanced.findViewById(R.id.btnSearch).performClick();
        Intent toResults = started(advanced);
        CVAdvanced results = (CVAdvanced) open(toResults);
        // With only the second importación option ticked, the results screen carries that option's
        // title and lists two articles.
        assertEquals("Tapices Importación Aérea Directa", text(results, R.id.tvTitle));
        ListView lv = results.findViewById(R.id.lvDisenos);
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        type(results, R.id.etSearch, "nau");
        waitUntil(() -> lv.getAdapter().getCount() == 1 && card(lv, "NAU-AZU") != null);
        card(lv, "NAU-AZU").findViewById(R.id.ivCart).performClick();
        // Results are handed back in reverse launch order: CVAdvanced to Advanced, then Advanced
        // to Catalog. Each giveBack asserts that the child has finished first.
        giveBack(advanced, toResults, results);
        giveBack(catalog, toAdvanced, advanced);
        assertTrue(catalog.isFinishing());
        Intent data = shadowOf(catalog).getResultIntent();
        assertEquals("NAU-AZU", data.getStringExtra("ARTICULO_CODIGO"));
        // The price travels as a float extra. The default of 0 makes a missing extra fail against
        // 42.
        assertEquals(42f, data.getFloatExtra("ARTICULO_PRECIO", 0), 0.001);
        assertTrue(data.getBooleanExtra("IMPORTACION_DIRECTA", false));
    }

    @Test
    public void advancedSearchWithNoUserOffersEveryFilter() {
        // There is no logIn here, so Global.user stays null from setUpHost. Every filter is
        // offered, giving counts of 3, 3, 2, 2 and 2.
        Advanced advanced = open(Advanced.class);
        ListView uso = advanced.findViewById(R.id.lvUso);
        waitUntil(() -> uso.getAdapter() != null);
        assertEquals(3, uso.getAdapter().getCount());
        assertEquals(3, ((ListView) advanced.findViewById(R.id.lvTipo)).getAdapter().getCount());
        assertEquals(2, ((ListView) advanced.findViewById(R.id.lvLinea)).getAdapter().getCount());
        assertEquals(2, ((ListView) advanced.findViewById(R.id.lvImportacion)).getAdapter().getCount());
        assertEquals(2, ((ListView) advanced.findViewById(R.id.lvNuevo)).getAdapter().getCount());
    }

    @Test
    public void searchScreensKeepOneUploadListenerAndDropItWhenClosed() {
        logIn();
        // The ActivityController is kept so the screen can later be driven through pause, stop and
        // destroy.
        ActivityController<Catalog> catalog = Robolectric.buildActivity(Catalog.class).setup();
        ListView lv = catalog.get().findViewById(R.id.lvDisenos);
        waitUntil(() -> lv.getAdapter() != null);
        type(catalog.get(), R.id.etQuery, "lino");
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        // After a search exactly one upload_catalog_item receiver is registered, and destroying
        // the screen must unregister it.
        assertEquals(1, uploadListeners());
        catalog.pause().stop().destroy();
        assertEquals(0, uploadListeners());

        // CVAdvanced is opened without filter extras and is held to the same rule about receivers.
        ActivityController<CVAdvanced> results = Robolectric.buildActivity(CVAdvanced.class).setup();
        ListView lvResults = results.get().findViewById(R.id.lvDisenos);
        waitUntil(() -> lvResults.getAdapter() != null);
        type(results.get(), R.id.etSearch, "nau");
        waitUntil(() -> lvResults.getAdapter().getCount() == 1);
        assertEquals(1, uploadListeners());
        results.pause().stop().destroy();
        assertEquals(0, uploadListeners());
    }

    @Test
    public void photoIsDownloadedAndAddsTheArticleOnlyWithStock() {
        logIn();
        // openCatalog waits for the first list, so the typed search is not replaced when the
        // initial load finishes later.
        Catalog catalog = openCatalog();
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        type(catalog, R.id.etQuery, "terc");
        waitUntil(() -> card(lv, "TER-ROJ") != null);
        card(lv, "TER-ROJ").performClick();
        // A card click opens Photo for a result. For the article without stock, the add button is
        // hidden.
        Photo noStock = (Photo) open(started(catalog));
        assertEquals(View.GONE, noStock.findViewById(R.id.btnAddToPedido).getVisibility());

        type(catalog, R.id.etQuery, "chenille fl");
        waitUntil(() -> card(lv, "CHF-AZU") != null);
        // The cache file is named from article id 1005 and the jpg extension. It must not exist
        // until the photo screen downloads it.
        File cached = ArtFinderAdapter.getFileFromArt(app, "1005", "jpg");
        assertFalse(cached.exists());
        card(lv, "CHF-AZU").performClick();
        Intent toPhoto = started(catalog);
        Photo photo = (Photo) open(toPhoto);
        // The loader dialog has to be closed and the content shown before the image is checked.
        waitUntil(() -> photo.findViewById(R.id.llPhotoContent).getVisibility() == View.VISIBLE && !lastDialog().isShowing());
        assertTrue(((ImageView) photo.findViewById(R.id.viewPhoto)).getDrawable() instanceof BitmapDrawable);
        assertTrue(cached.exists());
        // Photo's download writes the cache file but leaves the catalogue card unchanged. Only
        // btnRefresh reloads the cards, which then pick the file up.
        assertFalse(photo(card(lv, "CHF-AZU")) instanceof BitmapDrawable);
        catalog.findViewById(R.id.btnRefresh).performClick();
        assertTrue(photo(card(lv, "CHF-AZU")) instanceof BitmapDrawable);
        photo.findViewById(R.id.btnAddToPedido).performClick();
        // Photo finishes with the add choice. The catalogue reacts to that result by starting
        // Pedido with both the article id and the code.
        giveBack(catalog, toPhoto, photo);
        Intent pedido = shadowOf(app).getNextStartedActivity();
        assertEquals(Pedido.class.getName(), pedido.getComponent().getClassName());
        assertEquals("1005", pedido.getStringExtra("ARTICULO_ID"));
        assertEquals("CHF-AZU", pedido.getStringExtra("ARTICULO_CODIGO"));
    }

    @Test
    public void photoWithoutNetworkClosesItsLoader() {
        logIn();
        Catalog catalog = openCatalog();
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        type(catalog, R.id.etQuery, "chenille fl");
        waitUntil(() -> card(lv, "CHF-AZU") != null);
        // The server is stopped before Photo opens, so the download fails. The test passes only if
        // the loader still closes and the content is shown.
        server.stop();
        card(lv, "CHF-AZU").performClick();
        Photo photo = (Photo) open(started(catalog));
        waitUntil(() -> photo.findViewById(R.id.llPhotoContent).getVisibility() == View.VISIBLE && !lastDialog().isShowing());
    }

    @Test
    public void calculatorWaitsForBothValues() {
        logIn();
        Catalog catalog = openCatalog();
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        type(catalog, R.id.etQuery, "chenille fl");
        waitUntil(() -> card(lv, "CHF-AZU") != null);
        // The calculator icon on a card opens DialogCalc, whose title names that card's code.
        card(lv, "CHF-AZU").findViewById(R.id.ivCalc).performClick();
        waitUntil(() -> lastDialog() instanceof DialogCalc);
        Dialog calc = lastDialog();
        assertEquals("Precio de CHF-AZU por metro", text(calc, R.id.tvPrecioCodigo));
        View btnCalc = calc.findViewById(R.id.btnCalc);
        // The button stays disabled until both the furniture price and a nonzero metre count are
        // entered. A count of 0 keeps it off.
        assertFalse(btnCalc.isEnabled());
        ((EditText) calc.findViewById(R.id.etPrecioMueble)).setText("500");
        ((EditText) calc.findViewById(R.id.etMetrosMueble)).setText("0");
        assertFalse(btnCalc.isEnabled());
        ((EditText) calc.findViewById(R.id.etMetrosMueble)).setText("3.5");
        assertTrue(btnCalc.isEnabled());
        // The screen shows 535.00, and the difference of 35.00 equals 535.00 minus the 500 typed.
        btnCalc.performClick();
        assertEquals("535.00", text(calc, R.id.etPrecioCofesa));
        assertEquals("35.00", text(calc, R.id.etDiffCofesa));
    }

    @Test
    public void designSheetShowsTheDesignAndItsIcons() {
        logIn();
        Catalog catalog = openCatalog();
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        type(catalog, R.id.etQuery, "lino");
        waitUntil(() -> card(lv, "LIN-BEI") != null);
        // Tapping the design title of the first row opens DialogDiseno once its data arrives.
        lv.getChildAt(0).findViewById(R.id.tvDisenoTitle).performClick();
        waitUntil(() -> lastDialog() instanceof DialogDiseno);
        View sheet = lastDialog().getWindow().getDecorView();
        assertEquals("Llano", text(sheet, R.id.tvTipo));
        assertEquals("Para Interiores", text(sheet, R.id.tvUso));
        assertEquals("320 gr/m²", text(sheet, R.id.tvPeso));
        assertEquals("Medio", text(sheet, R.id.tvTransito));
        ViewGroup icons = sheet.findViewById(R.id.llIcons);
        // The design has two icon views whose drawables load later, so the wait covers both.
        assertEquals(2, icons.getChildCount());
        waitUntil(() -> ((ImageView) icons.getChildAt(0)).getDrawable() != null && ((ImageView) icons.getChildAt(1)).getDrawable() != null);
        assertEquals(View.VISIBLE, icons.getChildAt(0).getVisibility());
    }

    @Test
    public void anotherClientGetsOnlyItsFiltersAndNoCalculatorNorSheet() {
        // Another seed device, which belongs to a different client.
        logIn("a1b2c3d4e5f60002");
        // With the NO_IMP_DIR extra this client sees four articles instead of six, and "outdoor"
        // matches none of them.
        Catalog catalog = open(Catalog.class, new Intent(app, Catalog.class).putExtra("NO_IMP_DIR", true));
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        waitUntil(() -> lv.getAdapter() != null);
        assertEquals(4, lv.getAdapter().getCount());
        type(catalog, R.id.etQuery, "outdoor");
        waitUntil(() -> lv.getAdapter().getCount() == 0);
        type(catalog, R.id.etQuery, "lino");
        waitUntil(() -> card(lv, "LIN-BEI") != null);
        // For this client the calculator icon is hidden, and tapping the title opens no design
        // sheet.
        assertEquals(View.GONE, card(lv, "LIN-BEI").findViewById(R.id.ivCalc).getVisibility());
        lv.getChildAt(0).findViewById(R.id.tvDisenoTitle).performClick();
        assertFalse(lastDialog() instanceof DialogDiseno);

        catalog.findViewById(R.id.btnAdvanced).performClick();
        Advanced advanced = (Advanced) open(started(catalog));
        ListView uso = advanced.findViewById(R.id.lvUso);
        waitUntil(() -> uso.getAdapter() != null);
        // Only two uso options are offered, and the nuevo list is the only other list shown, with
        // one entry.
        assertEquals(2, uso.getAdapter().getCount());
        for (int id : new int[]{R.id.lvTipo, R.id.lvLinea, R.id.lvImportacion}) {
            assertEquals(View.GONE, advanced.findViewById(id).getVisibility());
        }
        ListView nuevo = advanced.findViewById(R.id.lvNuevo);
        assertEquals(1, nuevo.getAdapter().getCount());
        assertEquals("Tapices Nuevos", nuevo.getAdapter().getItem(0));
        // Ticking uso position 1 sends "1" in sel_usos, and that option's text becomes the results
        // title.
        tick(uso, 1);
        advanced.findViewById(R.id.btnSearch).performClick();
        Intent toResults = started(advanced);
        assertEquals("1", toResults.getStringExtra("sel_usos"));
        assertEquals("para Exterior", toResults.getStringExtra("title"));
    }

    @Test
    public void stockRuleUsesTheHandUpStockOrTheVariables() {
        logIn();
        // A min-stock-llano of 50 hides LIN-BLA's cart while LIN-GRI keeps its own. Lowering it to
        // 40 and searching again shows LIN-BLA's cart, so the threshold is read on each search.
        Global.variables.put("min-stock-llano", "50");
        Catalog catalog = openCatalog();
        ListView lv = catalog.findViewById(R.id.lvDisenos);
        type(catalog, R.id.etQuery, "lino");
        waitUntil(() -> card(lv, "LIN-BLA") != null);
        assertEquals(View.GONE, card(lv, "LIN-BLA").findViewById(R.id.ivCart).getVisibility());
        assertEquals(View.VISIBLE, card(lv, "LIN-GRI").findViewById(R.id.ivCart).getVisibility());
        Global.variables.put("min-stock-llano", "40");
        // A different query text is needed to trigger a new search. The wait covers both the
        // reload and the new visibility.
        type(catalog, R.id.etQuery, "lino n");
        waitUntil(() -> card(lv, "LIN-BLA") != null && card(lv, "LIN-BLA").findViewById(R.id.ivCart).getVisibility() == View.VISIBLE);
    }

    @Test
    public void articleFinderQueryAndArticleInfo() {
        logIn();
        ArtFinder finder = open(ArtFinder.class);
        Spinner dis = finder.findViewById(R.id.spiDisenos);
        Spinner col = finder.findViewById(R.id.spiColors);
        ListView lv = finder.findViewById(R.id.lvFinding);
        // Both spinners and the list reach seven entries once loaded.
        waitUntil(() -> dis.getCount() == 7 && col.getCount() == 7 && lv.getAdapter().getCount() == 7);
        // Design position 2 filters to one pair, with the red chenille on its first side and the
        // blue one on its second.
        dis.setSelection(2);
        waitUntil(() -> lv.getAdapter().getCount() == 1);
        PairArticulo pair = (PairArticulo) lv.getAdapter().getItem(0);
        assertEquals("CHF-ROJ", pair.getCero().getCodigo());
        assertEquals("CHF-AZU", pair.getUno().getCodigo());
        // Choosing a colour resets the design spinner to position 0 and filters to one pair with
        // NAU-AZU on its second side.
        col.setSelection(3);
        waitUntil(() -> dis.getSelectedItemPosition() == 0 && lv.getAdapter().getCount() == 1
                && "NAU-AZU".equals(((PairArticulo) lv.getAdapter().getItem(0)).getUno().getCodigo()));

        finder.findViewById(R.id.btnFinder).performClick();
        Query query = (Query) next();
        EditText txt = query.findViewById(R.id.txtQuery);
        // An empty search toasts without a request. "zzz" gives the not-found toast once the
        // server answers.
        txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Debe escribir un texto a buscar", lastToast());
        txt.setText("zzz");
        txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> "No se encontraron artículos".equals(lastToast()));
        txt.setText("chenille");
        txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = query.findViewById(R.id.listResults);
        waitUntil(() -> results.getAdapter().getCount() == 2);
        // A click on position 0 opens ArtInfo for the first result.
        results.performItemClick(null, 0, 0);
        ArtInfo info = (ArtInfo) next();
        waitUntil(() -> "CHF-ROJ".equals(text(info, R.id.tvCodigo)));
        assertEquals("S/ 35.00", text(info, R.id.tvPrecio));
        // The stock icon is identified by the resource it was created from.
        assertEquals(R.drawable.dislike24, shadowOf(((ImageView) info.findViewById(R.id.ivStock)).getDrawable()).getCreatedFromResId());
        info.findViewById(R.id.btnViewPhoto).performClick();
        Photo photo = (Photo) next();
        waitUntil(() -> photo.findViewById(R.id.llPhotoContent).getVisibility() == View.VISIBLE && !lastDialog().isShowing());
        assertTrue(((ImageView) photo.findViewById(R.id.viewPhoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void articleFinderShowsTheListAgainWhenTheSearchFails() {
        logIn();
        ArtFinder finder = open(ArtFinder.class);
        Spinner dis = finder.findViewById(R.id.spiDisenos);
        ListView lv = finder.findViewById(R.id.lvFinding);
        waitUntil(() -> dis.getCount() == 7 && lv.getAdapter().getCount() == 7);
        // The server is stopped after the lists load, so the next selection's request fails. The
        // loader must then hide and the list show again.
        server.stop();
        dis.setSelection(2);
        waitUntil(() -> "error".equals(lastToast()));
        assertEquals(View.GONE, finder.findViewById(R.id.llLoading).getVisibility());
        assertEquals(View.VISIBLE, lv.getVisibility());
    }

    // ---- helpers: the screens as a user sees them

    /** Opens the catalogue and waits for its first list, so that no typed search is overtaken by it. */
    private Catalog openCatalog() {
        // Opens the catalogue and waits until its list adapter is set, so a later typed query is
        // not overtaken by the first load.
        Catalog catalog = open(Catalog.class);
        waitUntil(() -> ((ListView) catalog.findViewById(R.id.lvDisenos)).getAdapter() != null);
        return catalog;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The article card with that code among the rows the list shows. */
    private static View card(ListView lv, String codigo) {
        // Only rows that are laid out are scanned. The null check skips any row without llGallery.
        // A null result means that no card shows the code yet, which the waitUntil conditions rely
        // on.
        for (int r = 0; r < lv.getChildCount(); r++) {
            ViewGroup gallery = lv.getChildAt(r).findViewById(R.id.llGallery);
            for (int c = 0; gallery != null && c < gallery.getChildCount(); c++) {
                if (codigo.equals(text(gallery.getChildAt(c), R.id.tvCodigo))) return gallery.getChildAt(c);
            }
        }
        return null;
    }

    private static Object photo(View card) {
        // The drawable is compared by type: a BitmapDrawable means a downloaded photo has been
        // set.
        return ((ImageView) card.findViewById(R.id.ivPhoto)).getDrawable();
    }

    /** The listeners for finished catalogue photos that the screens have registered. */
    private int uploadListeners() {
        // The receivers are counted through the shadow application by matching them against an
        // intent with that action.
        return shadowOf(app).getReceiversForIntent(new Intent("upload_catalog_item")).size();
    }

    private static void tick(ListView lv, int position) {
        // The checkbox is clicked on a view taken straight from the adapter, so this works whether
        // or not the row is on screen. It relies on the adapter keeping ticks by position.
        lv.getAdapter().getView(position, null, lv).findViewById(R.id.chkItem).performClick();
    }

    private static Intent started(Activity from) {
        // Takes the next activity that the screen started for a result. The assert fails when it
        // started none.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(r);
        return r.intent;
    }

    /** Hands a finished screen's result back to the one that launched it, as the system does. */
    private void giveBack(Activity from, Intent request, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // waitUntil with a condition that is already true only idles the main looper, so the
        // parent's work from onActivityResult runs before the next assertion.
        waitUntil(() -> true);
    }
}
