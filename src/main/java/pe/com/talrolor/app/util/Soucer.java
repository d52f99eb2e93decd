/*
 * Wraps one shared asynchronous HTTP client to call a remote service, mostly through GET requests
 * whose query is built as "action=<name>" plus extra parameters and a random value. Most public
 * methods only assemble that parameter text or map and pass the caller's callback to getting or
 * posting, which trim the reply body and report failures. Many of them read the user and
 * colaborador objects held in Global, so these must be set before those calls. The static
 * setNetConn probes a local address over Wi-Fi and writes into Global the server address that fits
 * the current network. Device data sent to the server comes from Settings, Build and a cached ID
 * file.
 */
package pe.com.talrolor.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import pe.com.talrolor.app.entities.PedidoItem;

public class Soucer {
    /**
     * One client per instance, shared by every request this object sends, so a timeout change made
     * by any method lasts for all later calls on the same instance.
     */
    private final AsyncHttpClient http;
    /**
     * Stays null when the no-argument constructor is used; getAndroidID, getCyC and saveCliente
     * then dereference it, while isOnline treats a null context as online.
     */
    private Context context;
    /**
     * Timeout in milliseconds (10 seconds) applied to the client by both constructors.
     */
    private final int timeout = 10000;
    private boolean enabled = false;

    /**
     * Builds an instance with no context, so only the methods that never touch the context can be
     * used with it.
     */
    public Soucer() {
        http = new AsyncHttpClient();
        http.setTimeout(timeout);
    }

    public Soucer(Context context) {
        this.context = context;
        http = new AsyncHttpClient();
        http.setTimeout(timeout);
    }

    /**
     * Reads ANDROID_ID from Settings.Secure on the first call and stores it in the file
     * device-id.txt; later calls return the stored file content, so the value stays the same even
     * if the system value changes. Needs a non-null context.
     */
    private String getAndroidID (){
        String androidID;
        if(!Filer.exists(context, "device-id.txt")) {
            @SuppressLint("HardwareIds")
            String secureID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Filer.save(context, "device-id.txt", secureID);
            androidID = secureID;
        } else {
            androidID = Filer.read(context, "device-id.txt");
        }
        Log.e("androidID", androidID);
        return androidID;
    }

    /**
     * Chooses the server address for the current network and reports true only when a local server
     * answers and is recognised. Off Wi-Fi it sets the global address at once and calls back with
     * false; on Wi-Fi it sends a GET to the local IP on port 8804. The callback's onSuccess is
     * called on every path, and its onFailure is never used.
     */
    public static void setNetConn(final Context context, final OnAsyncResponse<Boolean> callback) {
        if (isConnectedToWifi(context)) {
            String url = "http://" + Global.localIP + ":8804/";
            Log.e("uurl", url);
            AsyncHttpClient client = new AsyncHttpClient();
            // A one-second timeout keeps the probe short, so a missing local server quickly leads
            // to the failure branch and the global address.
            client.setTimeout(1000);
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    Global.cofesaIP = Global.globalIP;
                    callback.onSuccess(false);
                }

                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    // The reply is lowercased before matching, so both words are found in any
                    // letter case; a reply that holds only one of them counts as not local.
                    String reply = s.toLowerCase();
                    boolean isLocal =
                        reply.contains("cofesa") &&
                        reply.contains("datacenter")
                    ;
                    Log.e("isLocal", isLocal+"");
                    if (isLocal) {
                        Global.cofesaIP = Global.getLocalIP();
                    } else {
                        Global.cofesaIP = Global.globalIP;
                    }
                    Log.e("Conectado a Textilera", isLocal+"");
                    callback.onSuccess(isLocal);
                }
            });
        } else {
            // Without a Wi-Fi transport the probe is skipped entirely, and mobile data is treated
            // the same as having no connection.
            Global.cofesaIP = Global.globalIP;
            callback.onSuccess(false);
        }
    }

    /**
     * Returns true only if the active network's capabilities include the Wi-Fi transport; a
     * missing ConnectivityManager, active network or capabilities object gives false.
     */
    private static boolean isConnectedToWifi(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        );
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        }
        return false;
    }
    private String getVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private String getModelo() {
        return android.os.Build.MANUFACTURER
            + " " + android.os.Build.MODEL;
    }

    /**
     * A null context returns true, so instances built without a context always count as online and
     * hasInternet never blocks them.
     */
    public boolean isOnline(){
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        // The active NetworkInfo must exist, be available and be connected; any one of these being
        // false makes the result false.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Runs the callback only when online; otherwise it shows the no-internet notice and the
     * callback is never called, so callers must not wait on it in that case.
     */
    public void hasInternet(final OnOKResponse response) {
        if (isOnline()) {
            response.onOK();
        } else {
            Aviso.noInternet(context);
        }
    }

    // Currently does nothing.
    public static void setIP(Context context) {}

    /**
     * Same as the three-argument form with empty params, which then adds no extra "&" before the
     * rnd value.
     */
    private void getting(String action, final OnAsyncResponse<String> response) {
        getting(action, "", response);
    }

    /**
     * Builds the request URL by joining strings onto the data-sourcer base, so every params string
     * must already be in query form with any needed encoding done. Only the values the callers
     * pass through Str.URLEncode are encoded; everything else goes into the URL as it stands.
     */
    private void getting (String action, String params, final OnAsyncResponse<String> response) {
        setIP(context);
        // For example, action "get_stock" with params "ida=12" gives base +
        // "action=get_stock&ida=12&rnd=0.42..."; the random value makes each URL different, so a
        // cached reply to an earlier identical URL is not reused.
        final String url = Global.getDataSourcerServer()
            + "action="+action
            + ((params.isEmpty()) ? "" : "&"+params)
            + "&rnd="+Math.random();
        Log.e("url", url);
        http.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply is trimmed so callers can compare or parse it without worrying about
                // leading or trailing whitespace or newlines.
                response.onSuccess(responseString.trim());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The alert is shown only when the context is an Activity that is not finishing,
                // which avoids showing a dialog on a closing screen or on a non-Activity context.
                if(context instanceof Activity && !((Activity) context).isFinishing()){
                    Aviso.alert(context, "Aviso", "Ha ocurrido un error en su servicio de Internet");
                }
                Log.e("responseError: ", throwable.getMessage()+":"+http.getResponseTimeout());
                // Only the throwable's message reaches the caller, wrapped in a new Exception; the
                // status code and response body are dropped.
                response.onFailure(new Exception(throwable.getMessage()));
            }
        });
    }

    /**
     * Posts to a named endpoint on the data-center server; for example, endpoint "auth" with
     * action "new_save_whatsapp" gives base + "/auth?action=new_save_whatsapp", with the map sent
     * in the request body.
     */
    private void dataCenterPosting (String endpoint, String action, HashMap<String, String> params, final OnAsyncResponse<String> response) {
      setIP(context);
      posting(Global.getDataCenterServer() + "/" + endpoint + "?", action, params, response);
    }

    private void posting (String action, HashMap<String, String> params, final OnAsyncResponse<String> response) {
      setIP(context);
      posting(Global.getDataSourcerServer(), action, params, response);
    }

    /**
     * Only the action goes in the URL; every map entry is sent through RequestParams in the POST
     * body, which is how large values such as base64 images are kept out of the URL.
     */
    private void posting (String server, String action, HashMap<String, String> params, final OnAsyncResponse<String> response) {
      final String url = server + "action="+action;
      Log.e("url", url);
      http.post(url, new RequestParams(params), new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          response.onSuccess(responseString.trim());
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          // Here the failure callback runs before the alert, and the alert is shown whatever kind
          // of context this is, unlike getting; the Exception's message is the response body,
          // which may be null.
          Log.e("error Posting", responseString!=null?responseString:"");
          response.onFailure(new Exception(responseString));
          Aviso.alert(context, "Aviso", "Ha ocurrido un error en su servicio de Internet");
        }
      });
    }

    /**
     * Sends only the code; validateServerClient uses the same action but also sends the device ID,
     * model and OS version.
     */
    public void validateClient(String code, final OnAsyncResponse<String> response) {
        String params = "code="+code;
        Log.v("validateClient", params);
        getting("valid_client", params, response);
    }

    /**
     * Delegates to serverSearching, which puts the text into the URL without encoding and needs
     * Global.user to be set.
     */
    public void searching(String text, final OnAsyncResponse<String> response) {
        serverSearching(text, response);
    }

    public void savePedido(
    int pedId, String fecha, int fp, String tipoDoc, boolean delivery, String fecEnt,
    ArrayList<PedidoItem> items, final OnAsyncResponse<String> response
    ) {
        // Sends the whole order as a GET query, so the items list is turned into JSON with Gson
        // and URL-encoded to fit in one parameter; saveServerPedido sends the same kind of data by
        // POST with more fields.
        getting("save_pedido",
        "c=" +Global.user.getCodigo()+
        "&pedID="+pedId +
        "&fecha="+fecha +
        "&fp="+ fp +
        "&tipoDoc="+tipoDoc +
        "&delivery="+delivery +
        "&fec_ent="+fecEnt +
        "&items="+ Str.URLEncode(new Gson().toJson(items))
        , response);
    }

    /**
     * Sends no discount values and no rnd of its own; updateServerPedido adds mco and mc, and
     * getting appends rnd in both cases.
     */
    public void updatePedido(int pedId, int fp, String tipoDoc, boolean delivery, final OnAsyncResponse<String> response) {
        getting("update_pedido"
            , "pedID="+pedId
            + "&fp="+fp
            + "&tipoDoc="+tipoDoc
            + "&delivery="+delivery
            , response);
    }

    /**
     * Each of these wrappers only delegates to its server method with the same arguments and
     * passes the callback through unchanged.
     */
    public void activatePedido(int pedId, String fecEnt, final OnAsyncResponse response) {
        activateServerPedido(pedId, fecEnt, response);
    }

    public void getPedidos(String clientCode, final OnAsyncResponse response) {
        getServerPedidos(clientCode, response);
    }

    public void getPedido(int idp, final OnAsyncResponse response) {
        getServerPedido(idp, response);
    }

    public void anullPedido(int idp, final OnAsyncResponse response) {
        anullServerPedido(idp, response);
    }

    /**
     * Mode 1 logs app access with no article, and regIngArtInfo uses mode 2 with the article ID.
     */
    public void regIngAcceso() {
        regIngreso(1, "");
    }

    public void regIngArtInfo(String ida) {
        regIngreso(2, ida);
    }

    public void regIngreso(int modo) {
        regIngreso(modo, "");
    }

    /**
     * Does nothing when Global.user is null. Otherwise it builds the registration URL itself
     * instead of going through getting, so no failure alert or callback is involved.
     */
    private void regIngreso(int modo, String ida) {
        if (!(Global.user == null)) {
            // The timestamp from Str.getDate(true) is URL-encoded because it is placed straight
            // into the query string.
            String fyh = Str.URLEncode(Str.getDate(true));
            String url = Global.getDataSourcerServer()
                + "action=reg_ing"
                + "&c="+ Global.user.getCodigo()
                + "&fyh="+fyh
                + "&modo="+modo
                + "&art="+ida
                + "&rnd="+Math.random();
            Log.v("urlReg", url);
            // The request is handed to URLReader with the context, and its reply is not passed
            // back to any caller.
            new URLReader(context).execute(url);
        }
    }

    public void getVendedor(final OnAsyncResponse<String> response) {
        getServerVendedor(response);
    }

    public void getCredito(final OnAsyncResponse<String> response) {
        getServerCredito(response);
    }

    /**
     * Needs no user code; the article ID goes into the query exactly as given.
     */
    public void getStock(String ida, final OnAsyncResponse<String> response) {
        getting("get_stock"
            , "ida="+ida
            , response);
    }

    public void getCompras(final OnAsyncResponse response) {
        getServerCompras(response);
    }

    public void getCompra(String tipoDoc, String nroDoc, final OnAsyncResponse<String> response) {
        getServerCompra(tipoDoc, nroDoc, response);
    }

    public void setFechaEntrega(int idp, String fecha, final OnAsyncResponse<String> response) {
        setServerFechaEntrega(idp, fecha, response);
    }

    public void getLetras(String factura, final OnAsyncResponse<String> response) {
        getting("get_letras", "factura="+factura, response);
    }

    public void getCpps(final OnAsyncResponse<String> response) {
        // Dereferences Global.user with no check, as do most methods that send "c=", so a null
        // user throws here before any request is made.
        getting("get_cpps", "c="+Global.user.getCodigo(), response);
    }

    /**
     * Uses POST because the base64 image can be too large for a query string; tipoDoc and nroDoc
     * together identify the document the voucher belongs to.
     */
    public void uploadServerVoucherCPP(String tipoDoc, String nroDoc, String base64, final OnAsyncResponse<String> response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("tipoDoc", tipoDoc);
        map.put("nroDoc", nroDoc);
        map.put("base64", base64);
        posting("upload_voucher_cpp", map, response);
    }

    public void getServerCPPVouchers(String tipoDoc, String nroDoc, final OnAsyncResponse<String> response) {
        getting("get_cpp_vouchers", "tipoDoc="+tipoDoc+"&nroDoc="+nroDoc, response);
    }

    public void deleteServerCPPVoucher(String tipoDoc, String nroDoc, int vId, final OnAsyncResponse<String> response) {
        getting("delete_cpp_voucher", "tipoDoc="+tipoDoc+"&nroDoc="+nroDoc+"&item="+vId, response);
    }

    public void getVencidos(final OnAsyncResponse<String> response) {
        getting("get_vencidos","c="+Global.user.getCodigo(), response);
    }

    /**
     * Sends the cached device ID, the URL-encoded manufacturer and model, and the OS release
     * string, so the server can match this device to the client code.
     */
    public void validateServerClient(String code, final OnAsyncResponse<String> response) {
        getting("valid_client",
                "androidID="+ getAndroidID() +
                "&code="+code +
                "&modelo="+ Str.URLEncode(getModelo()) +
                "&version="+getVersion() +
                "&platform=Android" +
                "&rnd=" + Math.random()
            , response);
    }

    public void serverSearching(String text, final OnAsyncResponse<String> response) {
        getting("search", "c="+Global.user.getCodigo() + "&q="+text, response);
    }

    /**
     * Needs both Global.user and Global.colaborador to be set. All values go into a POST map as
     * strings, and booleans become "true" or "false".
     */
    public void saveServerPedido(
    int pedId, String fecha, int fp, int desT, int desC, String tipoDoc, boolean delivery,
    String fecEntrega, String fecRecojo, boolean impDir, ArrayList<PedidoItem> items, final OnAsyncResponse<String> response
    ) {
        HashMap<String, String> map = new HashMap<>();
        map.put("c", Global.user.getCodigo());
        map.put("pedID", String.valueOf(pedId));
        // emiID and idSinStock are always sent with the fixed values "0" and "false", whatever the
        // arguments are.
        map.put("emiID", "0");
        map.put("colID", String.valueOf(Global.colaborador.getId()));

        map.put("fecha", fecha);
        map.put("fp", String.valueOf(fp));
        // The arguments desT and desC are sent under the keys mco and mc, the same names
        // updateServerPedido uses.
        map.put("mco", String.valueOf(desT));
        map.put("mc", String.valueOf(desC));

        map.put("tipoDoc", tipoDoc);
        map.put("delivery", String.valueOf(delivery));
        map.put("fecEntrega", fecEntrega);
        map.put("fecRecojo", fecRecojo);
        map.put("isImpDir", String.valueOf(impDir));
        map.put("idSinStock", "false");
        // The items JSON is not URL-encoded here, unlike in savePedido, because RequestParams
        // encodes the body fields itself.
        map.put("items", new Gson().toJson(items));
        posting("save_pedido", map, response);
    }

    /**
     * Same update as updatePedido plus the mco and mc discount values; it adds its own rnd, and
     * getting adds another one after it.
     */
    public void updateServerPedido(
    int pedId, int fp, int desT, int desC, String tipoDoc, boolean delivery, final OnAsyncResponse<String> response
    ) {
        getting("update_pedido"
        , "pedID="+pedId
        +"&fp="+fp
        +"&mco="+desT
        +"&mc="+desC
        +"&tipoDoc="+tipoDoc
        +"&delivery="+delivery
        +"&"+"rnd="+Math.random()
        , response);
    }

    /**
     * Posts the voucher image for one order; deleteServerVoucherPedido removes it by the same
     * pedID using GET.
     */
    public void uploadServerVoucherPedido(int pedId, String base64, final OnAsyncResponse<String> response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pedID", String.valueOf(pedId));
        map.put("base64", base64);
        posting("upload_voucher_pedido", map, response);
    }

    public void deleteServerVoucherPedido(int pedId, final OnAsyncResponse<String> response) {
        getting("delete_voucher_pedido", "pedID="+pedId, response);
    }

    /**
     * The delivery date is put into the URL without encoding, so it must not contain characters
     * such as "&" or spaces.
     */
    public void activateServerPedido(int pedId, String fecEntrega, final OnAsyncResponse<String> response) {
        getting("activate_pedido",
        "pedID="+pedId+"&fecEnt="+fecEntrega+"&"+"rnd="+Math.random()
        , response);
    }

    public void getServerPedidos(String clientCode, final OnAsyncResponse<String> response) {
        getting("get_pedidos", "c="+clientCode, response);
    }

    public void getServerPedido(int idp, final OnAsyncResponse<String> response) {
        getting("get_pedido", "idp="+idp, response);
    }

    public void anullServerPedido(int idp, final OnAsyncResponse<String> response) {
        getting("anular_pedido", "idp="+idp, response);
    }

    public void regServerIngAcceso() {
        regServerIngreso(1, "");
    }

    public void regServerIngArtInfo(String ida) {
        regServerIngreso(2, ida);
    }

    public void regServerIngreso(int modo) {
        regServerIngreso(modo, "");
    }

    /**
     * Registers the access through getting and ignores the result with empty callbacks, but a
     * failure still shows getting's alert when the context is an active Activity. Like regIngreso,
     * it does nothing without a user.
     */
    private void regServerIngreso(int modo, String ida) {
        if (!(Global.user == null)) {
            String fyh = Str.URLEncode(Str.getDate(true));
            getting("reg_ing",
                    "action=reg_ing" +
                    "&c=" + Global.user.getCodigo() +
                    "&fyh=" + fyh +
                    "&modo=" + modo +
                    "&art=" + ida
                , new OnAsyncResponse<String>() {
                @Override
                public void onSuccess(String output) {
                }

                @Override
                public void onFailure(Exception e) {
                }
            });
        }
    }

    public void getServerVendedor(final OnAsyncResponse<String> response) {
        getting("get_vendedor", "c="+Global.user.getCodigo(), response);
    }

    public void getServerCredito(final OnAsyncResponse<String> response) {
        getting("get_credito", "c="+Global.user.getCodigo(), response);
    }

    public void getCreditosDisponibles(final OnAsyncResponse<String> response) {
        getting("get_creditos_disponibles", "c="+Global.user.getCodigo(), response);
    }

    public void getServerStock(String ida, final OnAsyncResponse<String> response) {
        getting("get_stock", "get_stock&ida="+ida, response);
    }

    public void getServerCompras(final OnAsyncResponse<String> response) {
        getting("get_compras","c="+ Global.user.getCodigo(), response);
    }

    public void getServerCompra(String tipoDoc, String nroDoc, final OnAsyncResponse<String> response) {
        getting("get_compra","tipoDoc="+tipoDoc+"&nroDoc="+nroDoc, response);
    }

    public void setServerFechaEntrega(int idp, String fecha, final OnAsyncResponse<String> response) {
        getting("set_entrega", "idp="+idp+"&fecha="+fecha, response);
    }

    public void setServerFechaRecojo(int idp, String fecha, final OnAsyncResponse<String> response) {
        getting("set_recojo", "idp="+idp+"&fecha="+fecha, response);
    }

    /**
     * The coordinates are joined as Java's default double text, for example -12.05 and -77.04
     * become "lat=-12.05&lng=-77.04".
     */
    public void saveClienteLoc(String cId, double lat, double lng, final OnAsyncResponse<String> response) {
        getting("save_cli_loc", "c="+cId+"&lat="+lat+"&lng="+lng, response);
    }

    /**
     * The last value is sent as-is, so the server can return only the gallery entries that come
     * after it.
     */
    public void getGallery(long last, final OnAsyncResponse<String> response) {
        getting("get_gallery", "last="+last, response);
    }

    public void getGalleryWithVersions(final OnAsyncResponse<String> response) {
        getting("get_gallery_with_versions", response);
    }

    public void getNewGalleryWithVersions(final OnAsyncResponse<String> response) {
        getting("get_new_gallery_with_versions", response);
    }

    public void getDisenos(final OnAsyncResponse<String> response) {
        getting("get_disenos", "app=1", response);
    }

    public void getColors(final OnAsyncResponse<String> response) {
        getting("get_colores", response);
    }

    public void findServerArts(String disID, String colID, final OnAsyncResponse<String> response) {
        getting("find_server_arts",
        "disID="+disID
        + "&colID="+colID
        + "&c="+Global.user.getCodigo()
        , response);
    }

    public void getServerArt(String ida, final OnAsyncResponse<String> response) {
        getting("get_server_articulo", "ida="+ida+"&c="+Global.user.getCodigo(), response);
    }

    public void searchCatalogo(String query, final OnAsyncResponse<String> response) {
        getting("search_catalogo",
        "q="+query
        +"&c="+Global.user.getCodigo()
        , response);
    }

    public void newSearchCatalogo(String query, final OnAsyncResponse<String> response) {
        getting("new_search_catalogo",
        "q="+query
        +"&c="+Global.user.getCodigo()
        , response);
    }

    /**
     * The impDir flag is sent under the key noImpDir, as "true" or "false".
     */
    public void newSearchDisenosCatalogo(String query, boolean impDir, final OnAsyncResponse<String> response) {
        getting("new_search_disenos_catalogo",
        "q="+query
        +"&c="+Global.user.getCodigo()
        +"&noImpDir="+impDir
        , response);
    }

    public void getDirecciones(final OnAsyncResponse<String> response) { //Address
        getting("get_direcciones", "c="+Global.user.getCodigo(), response);
    }

    public void getDirs(final OnAsyncResponse<String> response) { //Address
        getting("get_dirs", "c="+Global.user.getCodigo(), response);
    }

    public void getCargos(final OnAsyncResponse<String> response) {
        getting("get_cargos", response);
    }

    /**
     * Sends the device ID, the client code and the DNI, with no_reg=true; regColaborador uses the
     * same device ID and client code to register the chosen colaborador ID.
     */
    public void getColaboradorByDNI(String dni, final OnAsyncResponse<String> response) {
        getting("get_colaborador_by_dni",
        "androidID="+ getAndroidID() +
        "&c="+Global.user.getCodigo() +
        "&dni="+dni +
        "&no_reg=true"
        , response);
    }

    public void regColaborador(int colaboradorId, final OnAsyncResponse<String> response) {
        getting("reg_clie_colaborador",
        "androidID="+ getAndroidID() +
        "&c="+Global.user.getCodigo() +
        "&colId="+colaboradorId
        , response);
    }

    public void getColaborador(int id, final OnAsyncResponse<String> response) {
        getting("get_colaborador", "idc="+id, response);
    }

    /**
     * Both Global.user and Global.colaborador are dereferenced, so both must be set before the
     * banner calls.
     */
    public void getCurrentBanners(final OnAsyncResponse<String> response) {
        getting("get_current_banners",
        "c="+Global.user.getCodigo()
        +"&colaborador="+Global.colaborador.getId()
        , response);
    }

    public void getBannerCodeID(int banID, final OnAsyncResponse<String> response) {
        getting("get_banner_code_id",
        "c="+Global.user.getCodigo()
        +"&colaborador="+Global.colaborador.getId()
        +"&banner_id="+ banID
        , response);
    }


    public void getBannerCodes(String codes, final OnAsyncResponse<String> response) {
        getting("get_banner_codes", "codes="+codes, response);
    }

    public void getVariables(final OnAsyncResponse<String> response) {
        getting("get_variables", "c="+Global.user.getCodigo(), response);
    }

    /**
     * The codes string is sent as given, so the caller must already have it in the form the server
     * expects, with no unescaped "&".
     */
    public void setVisto(String codigos, final OnAsyncResponse<String> response) {
        getting("set_visto", "ids="+codigos+"&colaborador="+Global.colaborador.getId(), response);
    }

    public void getCreditos(final OnAsyncResponse<String> response) {
        getting("get_creditos", "c="+Global.user.getCodigo(), response);
    }

    public void getPromociones(final OnAsyncResponse<String> response) {
        getting("get_promociones", "c="+Global.user.getCodigo(), response);
    }

    public void getColeccion(final OnAsyncResponse<String> response) {
        getting("get_coleccion", response);
    }

    public void getNewColeccion(final OnAsyncResponse<String> response) {
        getting("get_new_coleccion", response);
    }

    /**
     * Sends the app's own versionName from the PackageManager, not the OS release that getVersion
     * gives, together with the device ID.
     */
    public void getCyC(final OnAsyncResponse<String> response) {
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is rethrown unchecked, so it reaches the caller directly and
            // never goes through the response callback.
            throw new RuntimeException(e);
        }
        getting("get_cyc",
        "androidID="+ getAndroidID() +
        "&version=" + versionName
        , response);
    }

    /**
     * Registers the client code together with this device's ID, its OS release and its URL-encoded
     * model.
     */
    public void saveCliente(String clientCode, final OnAsyncResponse<String> response) {
        getting("save_cliente",
        "androidID="+ getAndroidID() +
        "&c="+clientCode +
        "&version="+getVersion() +
        "&modelo="+Str.URLEncode(getModelo())
        , response);
    }

    public void viewPromocion(String promID, final OnAsyncResponse<String> response) {
        getting("view_promo", "prom_banner="+promID+"&c="+Global.user.getCodigo(), response);
    }

    public void getCurrentAviso(final OnAsyncResponse<String> response) {
        getting("get_current_aviso", "c="+Global.user.getCodigo(), response);
    }

    public void getCuentas(final OnAsyncResponse<String> response) {
        getting("get_cuentas", response);
    }

    public void getProfile(final OnAsyncResponse<String> response) {
        getting("get_profile",
        "c="+Global.user.getCodigo()
        +"&col="+Global.colaborador.getId()
        , response);
    }

    /**
     * Maps the arguments to server keys under different names (profID to tipo, empID to colId,
     * validName to colName, ext to validName, text to subject) and posts them to the data-center
     * "auth" endpoint.
     */
    public void saveWhatsapp(int profID, int empID, String empName, String serverRUC, String validName, String validDNI, String validPhone, String files, String ext, String text, final OnAsyncResponse<String> response){
        HashMap<String, String> map = new HashMap<>();
        map.put("tipo", String.valueOf(profID));
        map.put("colId", String.valueOf(empID));
        map.put("name", empName);
        map.put("doc", serverRUC);

        map.put("colName", validName);
        map.put("colDNI", validDNI);
        map.put("nro", validPhone);
        map.put("ids", files);

        map.put("source", "old-app");
        map.put("validName", ext);
        map.put("subject", text);
        // The five-minute timeout is set on the shared client and is never reset, so every later
        // request from this instance also uses it.
        http.setTimeout(300000);
        dataCenterPosting("auth", "new_save_whatsapp", map, response);
    }

    public void getCasacorTitle(final OnAsyncResponse<String> response) {
        getting("get_casacor_title",  response);
    }

    public void getCasacor(final OnAsyncResponse<String> response) {
        getting("get_casacor",  response);
    }

    public void getEvent(int codigo, final OnAsyncResponse<String> response) {
        getting("get_event", "evt_id="+codigo, response);
    }

    public void getEvents(final OnAsyncResponse<String> response) {
        getting("get_events", "c="+Global.user.getCodigo(), response);
    }

    public void getCompany(final OnAsyncResponse<String> response) {
        getting("get_company", response);
    }

    public void getAppVersion(final OnAsyncResponse<String> response) {
        getting("get_app_version", response);
    }

    public void getEstados(String pedID, final OnAsyncResponse<String> response) {
        getting("get_app_estados", "pedId="+pedID, response);
    }

    /**
     * When there is no user it sends an empty "c=", so it can be called before login, unlike most
     * methods.
     */
    public void getAdvancedData(final OnAsyncResponse<String> response) {
        getting("get_advanced_data", "c="+(Global.user == null ? "" : Global.user.getCodigo()), response);
    }

    /**
     * Field, value and sort go into the query without encoding, so values with spaces or "&"
     * change the URL.
     */
    public void getAdvancedSearch(String field, String value, String sort, final OnAsyncResponse<String> response) {
        getting("get_advanced_search",
        "c="+Global.user.getCodigo()
        +"&field="+field
        +"&value="+value
        +"&s="+sort
        , response);
    }

    /**
     * Each filter is a string the caller has already prepared (for example a list of IDs) and is
     * sent as it stands; impDir goes under the key imps_dir and nuevo under nuevos.
     */
    public void getAdvancedMixSearch(String usos, String tipos, String lineas, String impDir, String nuevo, String sort, final OnAsyncResponse<String> response) {
        getting("get_advanced_mix_search",
        "c="+Global.user.getCodigo()
        +"&usos="+usos
        +"&tipos="+tipos
        +"&lineas="+lineas
        +"&imps_dir="+impDir
        +"&nuevos="+nuevo
        +"&s="+sort
        , response);
    }

    public void getAdvancedDisenosMixSearch(String usos, String tipos, String lineas, String impDir, String nuevo, String sort, final OnAsyncResponse<String> response) {
        getting("get_advanced_disenos_mix_search",
        "c="+Global.user.getCodigo()
        +"&usos="+usos
        +"&tipos="+tipos
        +"&lineas="+lineas
        +"&imps_dir="+impDir
        +"&nuevos="+nuevo
        +"&s="+sort
        , response);
    }

    public void getAllVideos(final OnAsyncResponse<String> response) {
        getting("get_all_videos", response);
    }

    public void updateImportacionDirecta(int idp, boolean impDir, final OnAsyncResponse<String> response) {
        getting("update_importacion_directa", "idp="+idp+"&impDir="+impDir, response);
    }

    /**
     * Identifies the account to delete by the colaborador ID alone and does not send the user
     * code.
     */
    public void deleteAccount(final OnAsyncResponse<String> response) {
        getting("confirm_delete_app_account", "cid="+Global.colaborador.getId(), response);
    }

    /**
     * Posts the entry with the user code and colaborador ID taken from Global, a base64 image, and
     * fuente fixed at "1".
     */
    public void saveSorteo(int sorteoID, String tipoDoc, String doc, String nombre, String cel, String base64, final OnAsyncResponse<String> response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("sorteo_id", String.valueOf(sorteoID));
        map.put("c", Global.user.getCodigo());
        map.put("col_id", String.valueOf(Global.colaborador.getId()));
        map.put("tipoDoc", tipoDoc);
        map.put("nroDoc", doc);
        map.put("name", nombre);
        map.put("tel", cel);
        map.put("base64", base64);
        map.put("fuente", "1");
        posting("save_sorteo", map, response);
    }

    /**
     * Replaces the image of an existing entry, found by its code together with the year and month.
     */
    public void updateImageSorteo(String id, String year, String month, String base64, final OnAsyncResponse<String> response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("codigo", id);
        map.put("year", year);
        map.put("month", month);
        map.put("base64", base64);
        posting("update_image_sorteo", map, response);
    }

    public void getPremios(final OnAsyncResponse<String> response) {
        getting("get_premios_by_cliente", "c="+Global.user.getCodigo(), response);
    }

    /**
     * The year and month are ints and are sent as plain decimal numbers, such as
     * year=2023&month=7.
     */
    public void getHisSorteosByMonth(int year, int month, final OnAsyncResponse<String> response) {
        getting("get_his_sorteos_by_month", "c="+Global.user.getCodigo()+"&col_id="+Global.colaborador.getId()+"&year="+year+"&month="+month, response);
    }

    public void getPublicidadesOfCol(final OnAsyncResponse<String> response) {
        getting("get_publicidades_of_col", "c="+Global.user.getCodigo()+"&col_id="+Global.colaborador.getId(), response);
    }

    public void setPubVisto(int pubID, final OnAsyncResponse<String> response) {
        getting("set_pub_visto", "pub_id="+pubID+"&col_id="+Global.colaborador.getId(), response);
    }

    /**
     * Like getAdvancedData, it guards against a null user by sending an empty code.
     */
    public void getOpcionesAtencion(final OnAsyncResponse<String> response) {
        getting("get_new_opciones_atencion", "c="+ (Global.user == null ? "" : Global.user.getCodigo()), response);
    }

    public void getWorkshops(final OnAsyncResponse<String> response) {
        getting("get_workshops", "col_id="+Global.colaborador.getId(), response);
    }

    /**
     * Posts the chosen workshop and session together with the user code and colaborador ID, so
     * both globals must be set.
     */
    public void saveWorkshop(int wsId, int sessId, final OnAsyncResponse<String> response) {
        HashMap<String, String> map = new HashMap<>();
        map.put("c", Global.user.getCodigo());
        map.put("colId", String.valueOf(Global.colaborador.getId()));

        map.put("wsId", String.valueOf(wsId));
        map.put("sessId", String.valueOf(sessId));
        posting("save_workshop", map, response);
    }

    /**
     * Takes no parameters, so the URL holds only the action and the rnd value.
     */
    public void getCompanyURLs(final OnAsyncResponse<String> response) {
        getting("get_company_urls", response);
    }
}
