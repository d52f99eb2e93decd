// Stand-in for the company's servers (test/dev only): answers every data-server action the app calls through util/Soucer.
package stubs;

import static stubs.Data.b;
import static stubs.Data.dmy;
import static stubs.Data.i;
import static stubs.Data.now;
import static stubs.Data.s;
import static stubs.Data.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiPredicate;

public class Actions {
    private static final String[] ESTADOS = {"recibido", "cotizado", "facturado", "importando", "en_camino", "entregado", "no_entregado"};
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
    private static final String[] CLIENT_KEYS = {"cliente", "ruc", "email", "direccion", "frecuente", "distribuidorAutorizado", "hasSorteos", "hasWorkshops",
            "cvTipo", "cvTipoValues", "cvImpDir", "cvLinea", "cvLineaValues", "cvUso", "cvUsoValues", "cvRepStock", "cvNuevo", "showCalc"};

    private final Data d;
    private final Hub hub;

    Actions(Data d, Hub hub) {
        this.d = d;
        this.hub = hub;
    }

    String handle(String action, Map<String, String> p) {
        synchronized (d) {
            String c = p.getOrDefault("c", "");
            return switch (action) {
                case "get_cyc" -> getCyc(p.get("androidID"), p.get("version"));
                case "valid_client" -> validClient(p);
                case "get_colaborador_by_dni" -> colaboradorByDni(c, p.get("dni"));
                case "reg_clie_colaborador" -> regColaborador(p.get("androidID"), c, p.get("colId"));
                case "get_profile" -> profile(c, p.get("col"));
                case "confirm_delete_app_account" -> deleteAccount(p.get("cid"));
                case "get_new_opciones_atencion" -> d.arr("opciones").toString();
                case "get_app_version" -> s(d.db, "appVersion");
                case "get_variables" -> d.obj("variables").toString();
                case "reg_ing" -> log("ingresos", p, "c", "fyh", "modo", "art");
                case "get_vendedor" -> vendedorText(c);
                case "get_creditos" -> part(c, "creditos", "{}");
                case "get_creditos_disponibles" -> part(c, "credito", "{\"creditoDisponible\":0,\"modosCredito\":[]}");
                case "get_current_aviso" -> part(c, "aviso", "{}");
                case "save_pedido" -> savePedido(c, p);
                case "update_pedido" -> updatePedido(p);
                case "set_entrega" -> setFecha(p, "fechaEntrega");
                case "set_recojo" -> setFecha(p, "fechaRecojo");
                case "activate_pedido" -> activate(p);
                case "get_pedidos" -> pedidos(c);
                case "get_pedido" -> pedido(p.get("idp"));
                case "anular_pedido" -> anular(p.get("idp"));
                case "upload_voucher_pedido" -> voucherPedido(p.get("pedID"), p.get("base64"));
                case "delete_voucher_pedido" -> voucherPedido(p.get("pedID"), null);
                case "get_app_estados" -> estados(p.get("pedId"));
                case "get_stock" -> stock(p.get("ida"));
                case "get_compras" -> compras(c);
                case "get_compra" -> compra(p.get("tipoDoc"), p.get("nroDoc"));
                case "get_letras" -> json(filter("letras", "factura", p.get("factura")));
                case "get_cpps" -> json(filter("cpps", "cliente", c));
                case "get_vencidos" -> vencidos(c);
                case "upload_voucher_cpp" -> uploadCpp(p.get("tipoDoc"), p.get("nroDoc"), p.get("base64"));
                case "get_cpp_vouchers" -> json(cppVouchers(p.get("tipoDoc"), p.get("nroDoc")));
                case "delete_cpp_voucher" -> deleteCpp(p.get("tipoDoc"), p.get("nroDoc"), p.get("item"));
                case "new_search_disenos_catalogo" -> searchCatalog(p);
                case "get_advanced_disenos_mix_search" -> advancedSearch(p);
                case "get_advanced_data" -> advancedData();
                case "get_new_gallery_with_versions" -> galleryVersions();
                case "get_disenos" -> disenos();
                case "get_colores" -> d.arr("colores").toString();
                case "find_server_arts" -> findArts((a, dis) -> (p.getOrDefault("disID", "").isEmpty() || s(a, "diseno").equals(p.get("disID")))
                        && (p.getOrDefault("colID", "").isEmpty() || s(a, "color").equals(p.get("colID"))));
                case "search" -> findArts((a, dis) -> matches(a, dis, p.getOrDefault("q", "")));
                case "get_server_articulo" -> serverArt(p.get("ida"));
                case "get_new_coleccion" -> newColeccion();
                case "get_coleccion" -> coleccion();
                case "get_casacor_title" -> s(d.db, "casacorTitle");
                case "get_cuentas" -> d.arr("cuentas").toString();
                case "get_company" -> d.obj("company").toString();
                case "get_company_urls" -> d.obj("companyUrls").toString();
                case "get_publicidades_of_col" -> publicidades(p.get("col_id"));
                case "set_pub_visto" -> pubVisto(p.get("pub_id"), p.get("col_id"));
                case "set_visto" -> log("bannersVistos", p, "ids", "colaborador");
                case "get_events" -> events(c);
                case "get_event" -> event(p.get("evt_id"));
                case "get_all_videos" -> allVideos();
                case "get_premios_by_cliente" -> premios(c);
                case "save_sorteo" -> saveSorteo(c, p);
                case "get_his_sorteos_by_month" -> hisSorteos(p);
                case "update_image_sorteo" -> updateImageSorteo(p);
                case "get_workshops" -> workshops(p.get("col_id"));
                case "save_workshop" -> saveWorkshop(c, p);
                case "new_save_whatsapp" -> saveWhatsapp(p);
                default -> "";
            };
        }
    }

    // ---- devices, clients and collaborators

    private JsonObject device(String androidID, boolean create) {
        JsonObject dev = d.find("devices", "androidID", androidID);
        if (dev == null && create && androidID != null && !androidID.isEmpty()) {
            dev = new JsonObject();
            dev.addProperty("id", d.nextId("devices"));
            dev.addProperty("androidID", androidID);
            dev.addProperty("cliente", "");
            dev.addProperty("colaborador", 0);
            d.arr("devices").add(dev);
        }
        return dev;
    }

    private JsonObject client(String c) {
        return d.find("clientes", "codigo", c);
    }

    private JsonObject colab(String c, Object id) {
        JsonObject col = d.find("colaboradores", "id", id);
        return col != null && (c == null || c.equals(s(col, "cliente"))) ? col : null;
    }

    private String getCyc(String androidID, String version) {
        JsonObject dev = device(androidID, true);
        JsonObject r = new JsonObject();
        if (dev == null) {
            r.addProperty("response", "no_device");
            return r.toString();
        }
        dev.addProperty("appVersion", version);
        d.save();
        r.addProperty("deviceId", i(dev, "id"));
        JsonObject cli = client(s(dev, "cliente"));
        if (cli == null) {
            r.addProperty("response", "no_client");
            return r.toString();
        }
        r.addProperty("idCliente", s(cli, "codigo"));
        for (String k : CLIENT_KEYS) if (cli.has(k)) r.add(k, cli.get(k));
        JsonObject col = colab(s(cli, "codigo"), s(dev, "colaborador"));
        r.addProperty("colID", col == null ? 0 : i(col, "id"));
        if (col != null) {
            r.addProperty("colaborador", s(col, "nombre"));
            r.addProperty("dni", s(col, "dni"));
            JsonArray tels = new JsonArray();
            if (!s(col, "telefono").isEmpty()) tels.add(s(col, "telefono"));
            r.add("telefonos", tels);
        }
        r.add("mesesSorteo", mesesSorteo(col == null ? "" : s(col, "id")));
        return r.toString();
    }

    private JsonArray mesesSorteo(String colId) {
        TreeSet<Integer> months = new TreeSet<>(Comparator.reverseOrder());
        for (JsonObject reg : filter("regSorteos", "colaborador", colId)) months.add(mes(reg));
        JsonArray r = new JsonArray();
        for (int ym : months) {
            JsonObject m = new JsonObject();
            m.addProperty("anio", ym / 100);
            m.addProperty("mes", ym % 100);
            m.addProperty("titulo", MESES[ym % 100 - 1] + " " + ym / 100);
            r.add(m);
        }
        return r;
    }

    private String validClient(Map<String, String> p) {
        String code = p.getOrDefault("code", "").trim();
        JsonObject cli = null;
        for (JsonElement e : d.arr("clientes")) {
            JsonObject o = e.getAsJsonObject();
            if (code.equalsIgnoreCase(s(o, "code")) || code.equals(s(o, "codigo"))) cli = o;
        }
        JsonObject dev = device(p.get("androidID"), true);
        if (cli == null || dev == null) return "";
        if (!s(cli, "codigo").equals(s(dev, "cliente"))) {
            dev.addProperty("cliente", s(cli, "codigo"));
            dev.addProperty("colaborador", 0);
        }
        dev.addProperty("modelo", p.getOrDefault("modelo", ""));
        dev.addProperty("osVersion", p.getOrDefault("version", ""));
        dev.addProperty("platform", p.getOrDefault("platform", ""));
        d.save();
        JsonObject r = new JsonObject();
        r.addProperty("id", s(cli, "codigo"));
        for (String k : new String[]{"cliente", "ruc", "email"}) r.addProperty(k, s(cli, k));
        JsonObject v = vendedor(s(cli, "codigo"));
        r.add("vendedor", v != null ? v : JsonParser.parseString("{\"nombre\":\"\",\"telefono\":\"\"}"));
        return r.toString();
    }

    private String colaboradorByDni(String c, String dni) {
        JsonObject col = d.find("colaboradores", "dni", dni);
        JsonObject r = new JsonObject();
        if (col == null || !c.equals(s(col, "cliente"))) {
            r.addProperty("id", 0);
            return r.toString();
        }
        r.addProperty("id", i(col, "id"));
        for (String k : new String[]{"nombre", "dni", "cargo", "telefono"}) r.addProperty(k, s(col, k));
        return r.toString();
    }

    private String regColaborador(String androidID, String c, String colId) {
        JsonObject dev = device(androidID, false);
        JsonObject col = colab(c, colId);
        if (dev == null || col == null || !c.equals(s(dev, "cliente"))) return "false";
        dev.addProperty("colaborador", i(col, "id"));
        d.save();
        return "true";
    }

    private String profile(String c, String colId) {
        JsonObject cli = client(c);
        JsonObject col = colab(c, colId);
        JsonObject r = new JsonObject();
        JsonObject rc = new JsonObject();
        for (String k : new String[]{"ruc", "email"}) rc.addProperty(k, s(cli, k));
        rc.addProperty("nombre", s(cli, "cliente"));
        JsonObject rcol = new JsonObject();
        for (String k : new String[]{"nombre", "dni", "email", "cargo"}) rcol.addProperty(k, s(col, k));
        r.add("cliente", rc);
        r.add("colaborador", rcol);
        r.add("direcciones", cli != null && cli.has("direcciones") ? cli.get("direcciones") : new JsonArray());
        return r.toString();
    }

    private String deleteAccount(String cid) {
        if (colab(null, cid) == null) return "false";
        for (JsonObject dev : filter("devices", "colaborador", cid)) dev.addProperty("colaborador", 0);
        d.save();
        return "true";
    }

    private JsonObject vendedor(String c) {
        return d.obj("vendedores").getAsJsonObject(s(client(c), "vendedor"));
    }

    private String vendedorText(String c) {
        JsonObject v = vendedor(c);
        return v == null ? "" : s(v, "nombre") + "|" + s(v, "telefono");
    }

    private String part(String c, String key, String empty) {
        JsonObject cli = client(c);
        return cli != null && cli.has(key) ? cli.get(key).toString() : empty;
    }

    private String log(String key, Map<String, String> p, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields) o.addProperty(f, p.getOrDefault(f, ""));
        d.arr(key).add(o);
        d.save();
        return "true";
    }

    // ---- orders

    private JsonObject order(String id) {
        return d.find("pedidos", "id", toInt(id));
    }

    private String savePedido(String c, Map<String, String> p) {
        JsonArray items = new JsonArray();
        for (JsonElement e : JsonParser.parseString(p.get("items")).getAsJsonArray()) {
            JsonObject it = e.getAsJsonObject();
            String ida = s(it.getAsJsonObject("articulo"), "id");
            JsonObject art = new JsonObject();
            art.addProperty("id", ida);
            art.addProperty("codigo", s(d.find("articulos", "id", ida), "codigo"));
            JsonObject item = new JsonObject();
            item.add("articulo", art);
            for (String k : new String[]{"cantidad", "precio", "importe"}) item.addProperty(k, it.get(k).getAsFloat());
            items.add(item);
        }
        JsonObject o = order(p.get("pedID"));
        if (o == null) {
            o = new JsonObject();
            o.addProperty("id", d.nextId("pedidos"));
            o.addProperty("cliente", c);
            o.addProperty("estado", "BORRADOR");
            o.addProperty("estadoFinal", "INICIADO");
            o.addProperty("strEstado", "Borrador");
            o.addProperty("fechaAtencion", "");
            o.addProperty("voucher", false);
            o.add("estados", new JsonObject());
            d.arr("pedidos").add(o);
        }
        o.addProperty("colaborador", toInt(p.getOrDefault("colID", "0")));
        o.addProperty("emiID", p.getOrDefault("emiID", "0"));
        o.addProperty("fecha", p.getOrDefault("fecha", now("yyyy-MM-dd HH:mm")));
        o.addProperty("fechaEntrega", p.getOrDefault("fecEntrega", ""));
        o.addProperty("fechaRecojo", p.getOrDefault("fecRecojo", ""));
        o.addProperty("importacionDirecta", "true".equals(p.get("isImpDir")));
        o.addProperty("idSinStock", "true".equals(p.get("idSinStock")));
        header(o, p);
        o.add("items", items);
        d.save();
        return s(o, "id");
    }

    private void header(JsonObject o, Map<String, String> p) {
        o.addProperty("formaPago", toInt(p.getOrDefault("fp", "0")));
        o.addProperty("tipoContado", toInt(p.getOrDefault("mco", "0")));
        o.addProperty("tipoCredito", toInt(p.getOrDefault("mc", "0")));
        o.addProperty("tipoDoc", p.getOrDefault("tipoDoc", ""));
        o.addProperty("delivery", "true".equals(p.get("delivery")));
    }

    private String updatePedido(Map<String, String> p) {
        JsonObject o = order(p.get("pedID"));
        if (o == null) return "false";
        header(o, p);
        d.save();
        return "true";
    }

    private String setFecha(Map<String, String> p, String key) {
        JsonObject o = order(p.get("idp"));
        if (o == null) return "false";
        o.addProperty(key, p.getOrDefault("fecha", ""));
        d.save();
        return "true";
    }

    private String activate(Map<String, String> p) {
        JsonObject o = order(p.get("pedID"));
        if (o == null) return "false";
        o.addProperty("estado", "EN_PROCESO");
        o.addProperty("estadoFinal", "INICIADO");
        o.addProperty("strEstado", "Enviado");
        if (!p.getOrDefault("fecEnt", "").isEmpty()) o.addProperty("fechaEntrega", p.get("fecEnt"));
        o.getAsJsonObject("estados").addProperty("recibido", now("yyyy-MM-dd HH:mm:ss"));
        d.save();
        return "true";
    }

    /** Office side (admin call): the order is quoted, and the app is told to close it. */
    String quote(String id) {
        synchronized (d) {
            JsonObject o = order(id);
            if (o == null) return "false";
            o.addProperty("estado", "COTIZADO");
            o.addProperty("estadoFinal", "ASIGNADO");
            o.addProperty("strEstado", "Cotizado");
            o.getAsJsonObject("estados").addProperty("cotizado", now("yyyy-MM-dd HH:mm:ss"));
            JsonObject v = vendedor(s(o, "cliente"));
            if (v != null) o.add("vendedorAsignado", v.deepCopy());
            d.save();
            JsonObject r = new JsonObject();
            r.addProperty("pedId", s(o, "id"));
            hub.push("close-pedido", r);
            return "true";
        }
    }

    /** Office side (admin call): the device is removed, and the app on it is told so. */
    String removeDevice(String id) {
        synchronized (d) {
            JsonObject dev = d.find("devices", "id", toInt(id));
            if (dev == null) return "false";
            d.arr("devices").remove(dev);
            d.save();
            JsonObject r = new JsonObject();
            r.addProperty("device", s(dev, "id"));
            hub.push("del-device", r);
            return "true";
        }
    }

    private String pedidos(String c) {
        List<JsonObject> list = filter("pedidos", "cliente", c);
        list.sort(Comparator.comparingInt(o -> -i(o, "id")));
        JsonArray r = new JsonArray();
        for (JsonObject o : list) {
            JsonObject x = new JsonObject();
            x.addProperty("id", s(o, "id"));
            x.addProperty("fecha", dmy(s(o, "fecha")));
            x.addProperty("strEstado", s(o, "strEstado"));
            x.addProperty("fechaAtencion", s(o, "fechaAtencion"));
            x.addProperty("importacionDirecta", b(o, "importacionDirecta"));
            r.add(x);
        }
        return r.toString();
    }

    private String pedido(String idp) {
        JsonObject o = order(idp);
        if (o == null) return "";
        JsonObject r = new JsonObject();
        r.addProperty("id", i(o, "id"));
        r.addProperty("fecha", dmy(s(o, "fecha")));
        r.addProperty("fechaAtencion", s(o, "fechaAtencion"));
        r.addProperty("fechaEntrega", dmy(s(o, "fechaEntrega")));
        r.addProperty("fechaRecojo", dmy(s(o, "fechaRecojo")));
        if (o.has("vendedorAsignado")) r.add("vendedorAsignado", o.get("vendedorAsignado"));
        for (String k : new String[]{"formaPago", "tipoContado", "tipoCredito"}) r.addProperty(k, i(o, k));
        r.addProperty("tipoDoc", s(o, "tipoDoc"));
        r.addProperty("delivery", b(o, "delivery") ? 1 : 0);
        r.addProperty("voucher", b(o, "voucher"));
        r.addProperty("importacionDirecta", b(o, "importacionDirecta"));
        r.add("items", o.get("items"));
        r.addProperty("estado", s(o, "estado"));
        r.addProperty("estadoFinal", s(o, "estadoFinal"));
        r.addProperty("strEstado", s(o, "strEstado"));
        return r.toString();
    }

    private String anular(String idp) {
        JsonObject o = order(idp);
        if (o == null) return "false";
        o.addProperty("estado", "ANULADO");
        o.addProperty("estadoFinal", "ANULADO");
        o.addProperty("strEstado", "Anulado");
        d.save();
        return "true";
    }

    private String voucherPedido(String id, String base64) {
        JsonObject o = order(id);
        if (o == null) return "false";
        String rel = "vouchers/" + s(o, "id") + ".webp";
        if (base64 == null) d.delete(rel);
        else if (!d.writeImage(rel, base64)) return "false";
        o.addProperty("voucher", base64 != null);
        d.save();
        return "true";
    }

    private String estados(String id) {
        JsonObject o = order(id);
        if (o == null) return "";
        JsonObject st = o.getAsJsonObject("estados");
        JsonObject r = new JsonObject();
        for (String k : ESTADOS) r.add(k, st.has(k) ? st.get(k) : JsonNull.INSTANCE);
        return r.toString();
    }

    private String stock(String ida) {
        JsonObject a = d.find("articulos", "id", ida);
        return a == null ? "0" : s(a, "stock");
    }

    // ---- purchases, bills and accounts payable

    private String compras(String c) {
        JsonArray r = new JsonArray();
        for (JsonObject o : filter("compras", "cliente", c)) {
            JsonObject x = new JsonObject();
            for (String k : new String[]{"documento", "fecha", "formaPago", "estado"}) x.add(k, o.get(k));
            r.add(x);
        }
        return r.toString();
    }

    private String compra(String tipoDoc, String nroDoc) {
        for (JsonObject o : filter("compras", null, null)) {
            String[] doc = s(o, "documento").split(":");
            if (!doc[0].equals(tipoDoc) || !doc[1].replace("-", "").equals(nroDoc)) continue;
            JsonObject r = new JsonObject();
            JsonObject cli = new JsonObject();
            cli.addProperty("cliente", s(client(s(o, "cliente")), "cliente"));
            r.add("cliente", cli);
            r.add("formaPago", o.get("formaPago"));
            r.addProperty("delivery", b(o, "delivery") ? 1 : 0);
            JsonObject v = d.obj("vendedores").getAsJsonObject(s(o, "vendedor"));
            r.add("vendedor", v != null ? v : JsonParser.parseString("{\"nombre\":\"-\"}"));
            r.add("items", o.get("items"));
            return r.toString();
        }
        return "";
    }

    private String vencidos(String c) {
        JsonArray r = new JsonArray();
        for (JsonObject o : filter("cpps", "cliente", c)) {
            if (!s(o, "estado").equals("VENCIDO")) continue;
            JsonObject x = new JsonObject();
            x.add("fecha", o.get("fecVenc"));
            x.add("importe", o.get("saldo"));
            for (String k : new String[]{"nroUnico", "banco"}) x.add(k, o.get(k));
            r.add(x);
        }
        return r.toString();
    }

    private List<JsonObject> cppVouchers(String tipoDoc, String nroDoc) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject v : filter("cppVouchers", "tipoDoc", tipoDoc)) if (s(v, "nroDoc").equals(nroDoc)) r.add(v);
        return r;
    }

    private static String cppFile(String tipoDoc, String nroDoc, Object item) {
        return "vouchers/" + tipoDoc.toLowerCase() + "-" + nroDoc.toLowerCase() + "-" + item + ".webp";
    }

    private String uploadCpp(String tipoDoc, String nroDoc, String base64) {
        if (tipoDoc == null || nroDoc == null || base64 == null) return "false";
        int item = 0;
        for (JsonObject v : cppVouchers(tipoDoc, nroDoc)) item = Math.max(item, i(v, "item"));
        item++;
        if (!d.writeImage(cppFile(tipoDoc, nroDoc, item), base64)) return "false";
        JsonObject v = new JsonObject();
        v.addProperty("tipoDoc", tipoDoc);
        v.addProperty("nroDoc", nroDoc);
        v.addProperty("item", item);
        v.addProperty("fecha", now("dd/MM/yyyy HH:mm"));
        v.add("estado", JsonParser.parseString("{\"index\":0,\"display\":\"Pendiente\"}"));
        d.arr("cppVouchers").add(v);
        d.save();
        return "true";
    }

    private String deleteCpp(String tipoDoc, String nroDoc, String item) {
        for (JsonObject v : cppVouchers(tipoDoc, nroDoc)) {
            if (i(v, "item") != toInt(item) || i(v.getAsJsonObject("estado"), "index") != 0) continue;
            d.arr("cppVouchers").remove(v);
            d.delete(cppFile(tipoDoc, nroDoc, i(v, "item")));
            d.save();
            return "true";
        }
        return "false";
    }

    // ---- catalog

    private static boolean matches(JsonObject art, JsonObject dis, String q) {
        q = q.trim().toLowerCase();
        return q.isEmpty() || s(art, "codigo").toLowerCase().contains(q) || s(art, "articulo").toLowerCase().contains(q)
                || s(dis, "diseno").toLowerCase().contains(q);
    }

    private String catalog(BiPredicate<JsonObject, JsonObject> keep) {
        JsonArray arts = new JsonArray();
        JsonObject disenos = new JsonObject();
        for (JsonElement e : d.arr("articulos")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject dis = d.find("disenos", "id", s(a, "diseno"));
            if (dis == null || !keep.test(a, dis)) continue;
            JsonObject x = a.deepCopy();
            JsonObject dx = new JsonObject();
            dx.addProperty("id", s(dis, "id"));
            dx.addProperty("diseno", s(dis, "diseno"));
            x.add("diseno", dx);
            arts.add(x);
            disenos.add(s(dis, "id"), dis);
        }
        JsonObject r = new JsonObject();
        r.add("articulos", arts);
        r.add("disenos", disenos);
        return r.toString();
    }

    private String searchCatalog(Map<String, String> p) {
        boolean noImpDir = "true".equals(p.get("noImpDir"));
        return catalog((a, dis) -> matches(a, dis, p.getOrDefault("q", "")) && !(noImpDir && b(dis, "importacionDirecta")));
    }

    private static boolean in(Map<String, String> p, String key, String value) {
        String list = p.getOrDefault(key, "").trim();
        return list.isEmpty() || Arrays.asList(list.split(",")).contains(value);
    }

    private String advancedSearch(Map<String, String> p) {
        String nuevos = p.getOrDefault("nuevos", "").trim();
        return catalog((a, dis) -> matches(a, dis, p.getOrDefault("s", ""))
                && in(p, "usos", s(dis, "uso")) && in(p, "tipos", s(dis, "tipoTela")) && in(p, "lineas", s(dis, "lineaId"))
                && in(p, "imps_dir", b(dis, "importacionDirecta") ? "1" : "0")
                && (nuevos.isEmpty() || in(p, "nuevos", "0") && b(a, "repStock") || in(p, "nuevos", "1") && b(dis, "nuevo")));
    }

    private String advancedData() {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"usos", "tipos", "lineas"}) r.add(k, d.arr(k));
        return r.toString();
    }

    private String galleryVersions() {
        JsonArray r = new JsonArray();
        for (JsonElement e : d.arr("articulos")) {
            JsonObject a = e.getAsJsonObject();
            String hash = d.md5("webarticles/" + s(a, "id") + "." + s(a, "ext"));
            if (i(a, "imagen") != 1 || hash == null) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", s(a, "id"));
            x.addProperty("ext", s(a, "ext"));
            x.addProperty("version", Math.max(1, i(a, "version")));
            x.addProperty("hash", hash);
            r.add(x);
        }
        return r.toString();
    }

    private String disenos() {
        JsonArray r = new JsonArray();
        for (JsonObject dis : filter("disenos", null, null)) {
            JsonObject x = new JsonObject();
            x.addProperty("id", s(dis, "id"));
            x.addProperty("descripcion", s(dis, "diseno"));
            x.addProperty("nuevo", b(dis, "nuevo"));
            r.add(x);
        }
        return r.toString();
    }

    private JsonObject artView(JsonObject a) {
        JsonObject x = new JsonObject();
        for (String k : new String[]{"id", "codigo", "articulo", "tipo", "precio", "stock", "imagen", "ext"}) x.add(k, a.get(k));
        return x;
    }

    private String findArts(BiPredicate<JsonObject, JsonObject> keep) {
        JsonArray r = new JsonArray();
        for (JsonObject a : filter("articulos", null, null)) if (keep.test(a, d.find("disenos", "id", s(a, "diseno")))) r.add(artView(a));
        return r.toString();
    }

    private String serverArt(String ida) {
        JsonObject a = d.find("articulos", "id", ida);
        return a == null ? "" : artView(a).toString();
    }

    // ---- home collection, events, publications

    private void addFile(JsonObject o, int n, String rel, String name) {
        o.addProperty("foto" + n, name);
        String size = d.size(rel);
        if (size != null) o.addProperty("size" + n, size);
        o.addProperty("hash" + n, d.md5(rel));
    }

    private String newColeccion() {
        JsonObject col = d.obj("coleccion");
        JsonObject portada = new JsonObject();
        portada.addProperty("version", Math.max(1, i(col, "version")));
        int n = 0;
        for (JsonElement f : col.getAsJsonArray("fotos")) {
            if (d.file("collections/" + f.getAsString()) != null) addFile(portada, ++n, "collections/" + f.getAsString(), f.getAsString());
        }
        JsonObject r = new JsonObject();
        r.add("colPortada", portada);
        if (d.file("collections/" + s(col, "inicial")) != null) {
            JsonObject ini = new JsonObject();
            ini.addProperty("version", Math.max(1, i(col, "inicialVersion")));
            addFile(ini, 1, "collections/" + s(col, "inicial"), s(col, "inicial"));
            r.add("inicial", ini);
        }
        return r.toString();
    }

    private String coleccion() {
        JsonObject col = d.obj("coleccion");
        JsonObject r = new JsonObject();
        r.addProperty("titulo", s(col, "titulo"));
        JsonArray fotos = col.getAsJsonArray("fotos");
        r.addProperty("portada", fotos.isEmpty() ? "" : fotos.get(0).getAsString());
        for (int n = 0; n < fotos.size(); n++) r.add("foto" + (n + 1), fotos.get(n));
        return r.toString();
    }

    private String publicidades(String colId) {
        JsonArray r = new JsonArray();
        for (JsonObject pub : filter("publicidades", null, null)) {
            boolean seen = false;
            for (JsonObject v : filter("vistos", "pub", s(pub, "id"))) seen |= s(v, "col").equals(colId);
            String md5 = d.md5("banners/" + s(pub, "archivo"));
            if (seen || md5 == null || !b(pub, "activo")) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", i(pub, "id"));
            x.addProperty("archivo", s(pub, "archivo"));
            x.addProperty("md5", md5);
            JsonObject tipo = new JsonObject();
            tipo.addProperty("index", i(pub, "tipo"));
            x.add("tipo", tipo);
            r.add(x);
        }
        return r.toString();
    }

    private String pubVisto(String pubId, String colId) {
        for (JsonObject v : filter("vistos", "pub", toInt(pubId))) if (s(v, "col").equals(colId)) return "true";
        JsonObject v = new JsonObject();
        v.addProperty("pub", toInt(pubId));
        v.addProperty("col", toInt(colId));
        d.arr("vistos").add(v);
        d.save();
        return "true";
    }

    private String events(String c) {
        JsonArray r = new JsonArray();
        for (JsonObject ev : filter("eventos", null, null)) {
            boolean visible = !b(ev, "cliente") || "0000001".equals(c);
            for (JsonElement it : ev.getAsJsonArray("items")) visible |= !c.isEmpty() && c.equals(s(it.getAsJsonObject().getAsJsonObject("client"), "idCliente"));
            if (!visible) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", i(ev, "id"));
            if (ev.has("logo")) x.add("logo", ev.get("logo"));
            r.add(x);
        }
        return r.toString();
    }

    private String event(String id) {
        JsonObject ev = d.find("eventos", "id", toInt(id));
        if (ev == null) return "";
        JsonObject r = new JsonObject();
        r.add("title", ev.get("title"));
        r.addProperty("cliente", b(ev, "cliente"));
        JsonArray items = new JsonArray();
        for (JsonElement e : ev.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject().deepCopy();
            for (String v : new String[]{"video", "video2"}) {
                if (it.has(v)) it.addProperty(v + "Hash", d.md5("casacor/" + s(ev, "id") + "/" + s(it, "id") + "/" + s(it, v)));
            }
            items.add(it);
        }
        r.add("items", items);
        return r.toString();
    }

    private String allVideos() {
        JsonObject r = new JsonObject();
        for (JsonObject ev : filter("eventos", null, null)) {
            JsonObject byItem = new JsonObject();
            for (JsonElement e : ev.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                JsonArray files = new JsonArray();
                for (String v : new String[]{"video", "video2"}) if (it.has(v)) files.add(s(it, v));
                if (!files.isEmpty()) byItem.add(s(it, "id"), files);
            }
            if (byItem.size() > 0) r.add(s(ev, "id"), byItem);
        }
        return r.toString();
    }

    // ---- prize draws

    private String premios(String c) {
        JsonArray r = new JsonArray();
        if (!b(client(c), "hasSorteos")) return r.toString();
        for (JsonObject so : filter("sorteos", null, null)) {
            if (!b(so, "activo")) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", i(so, "id"));
            x.addProperty("titulo", s(so, "titulo"));
            r.add(x);
        }
        return r.toString();
    }

    /** yyyy * 100 + MM of the registration's fecRegistro ("dd-MM-yyyy HH:mm:ss"). */
    private static int mes(JsonObject reg) {
        String[] f = s(reg, "fecRegistro").split("[- ]");
        return toInt(f[2]) * 100 + toInt(f[1]);
    }

    private static String sorteoFile(JsonObject reg) {
        return "sorteos/" + mes(reg) / 100 + "/" + mes(reg) % 100 + "/" + String.format("%07d", i(reg, "id")) + ".webp";
    }

    private String saveSorteo(String c, Map<String, String> p) {
        String col = p.getOrDefault("col_id", "0");
        for (JsonObject reg : filter("regSorteos", "colaborador", toInt(col))) {
            if (s(reg, "sorteo").equals(p.get("sorteo_id")) && mes(reg) == toInt(now("yyyyMM"))) return "-1";
        }
        if (d.find("sorteos", "id", toInt(p.getOrDefault("sorteo_id", ""))) == null || p.get("base64") == null) return "";
        JsonObject reg = new JsonObject();
        reg.addProperty("id", d.nextId("regSorteos"));
        reg.addProperty("sorteo", toInt(p.get("sorteo_id")));
        reg.addProperty("cliente", c);
        reg.addProperty("colaborador", toInt(col));
        for (String k : new String[]{"tipoDoc", "nroDoc", "name", "tel", "fuente"}) reg.addProperty(k, p.getOrDefault(k, ""));
        reg.addProperty("fecRegistro", now("dd-MM-yyyy HH:mm:ss"));
        reg.addProperty("estado", "Pendiente");
        reg.add("mensajes", JsonParser.parseString("[\"Enviado\"]"));
        if (!d.writeImage(sorteoFile(reg), p.get("base64"))) return "";
        d.arr("regSorteos").add(reg);
        d.save();
        return s(reg, "id");
    }

    private String hisSorteos(Map<String, String> p) {
        JsonArray r = new JsonArray();
        for (JsonObject reg : filter("regSorteos", "colaborador", toInt(p.getOrDefault("col_id", "0")))) {
            if (mes(reg) != toInt(p.get("year")) * 100 + toInt(p.get("month"))) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", i(reg, "id"));
            x.addProperty("fecRegistro", s(reg, "fecRegistro"));
            x.addProperty("premio", s(d.find("sorteos", "id", i(reg, "sorteo")), "titulo"));
            x.addProperty("cfNombre", s(reg, "name"));
            x.addProperty("telefono", s(reg, "tel"));
            x.add("estado", label(s(reg, "estado")));
            JsonArray msgs = new JsonArray();
            for (JsonElement m : reg.getAsJsonArray("mensajes")) {
                JsonObject st = new JsonObject();
                st.add("status", label(m.getAsString()));
                msgs.add(st);
            }
            if (msgs.isEmpty()) msgs.add(JsonParser.parseString("{\"status\":{\"label\":\"-\"}}"));
            x.add("mensajes", msgs);
            r.add(x);
        }
        return r.toString();
    }

    private static JsonObject label(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("label", text);
        return o;
    }

    private String updateImageSorteo(Map<String, String> p) {
        JsonObject reg = d.find("regSorteos", "id", toInt(p.getOrDefault("codigo", "")));
        if (reg == null || p.get("base64") == null || !d.writeImage(sorteoFile(reg), p.get("base64"))) return "false";
        reg.addProperty("estado", "Pendiente");
        d.save();
        return "true";
    }

    // ---- workshops

    private JsonObject wsReg(String col, int wsId) {
        for (JsonObject reg : filter("wsRegs", "colaborador", toInt(col))) if (i(reg, "workshop") == wsId) return reg;
        return null;
    }

    private String workshops(String col) {
        JsonArray r = new JsonArray();
        for (JsonObject w : filter("workshops", null, null)) {
            JsonObject x = w.deepCopy();
            for (JsonElement e : x.getAsJsonArray("sessions")) {
                JsonObject dt = e.getAsJsonObject().getAsJsonObject("date");
                dt.addProperty("date", s(dt, "date").replaceFirst("^(\\d{2})-(\\d{2})-(\\d{4})$", "$3-$2-$1 00:00:00.000000"));
            }
            JsonObject reg = wsReg(col, i(w, "id"));
            x.addProperty("selectedSession", reg == null ? 0 : i(reg, "session"));
            r.add(x);
        }
        return r.toString();
    }

    private String saveWorkshop(String c, Map<String, String> p) {
        JsonObject w = d.find("workshops", "id", toInt(p.getOrDefault("wsId", "")));
        if (w == null) return "0";
        if (wsReg(p.get("colId"), i(w, "id")) != null) return "2";
        int sessId = toInt(p.getOrDefault("sessId", "0"));
        for (JsonElement e : w.getAsJsonArray("sessions")) {
            JsonObject ss = e.getAsJsonObject();
            if (i(ss, "id") != sessId || i(ss.getAsJsonObject("status"), "index") != 1) continue;
            if (filter("wsRegs", "session", sessId).size() >= i(ss, "capacity")) return "0";
            JsonObject reg = new JsonObject();
            reg.addProperty("cliente", c);
            reg.addProperty("colaborador", toInt(p.getOrDefault("colId", "0")));
            reg.addProperty("workshop", i(w, "id"));
            reg.addProperty("session", sessId);
            d.arr("wsRegs").add(reg);
            d.save();
            return "1";
        }
        return "0";
    }

    // ---- data center

    private String saveWhatsapp(Map<String, String> p) {
        // A number listed in sinWhatsapp has no WhatsApp account: the data center answers sent 0.
        boolean ok = p.getOrDefault("nro", "").matches("9\\d{8}") && d.find("sinWhatsapp", "nro", p.get("nro")) == null;
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        o.addProperty("sent", ok ? 1 : 0);
        d.arr("whatsapps").add(o);
        d.save();
        return "{\"sent\":" + (ok ? 1 : 0) + "}";
    }

    String apiPeru(String type, String value) {
        synchronized (d) {
            JsonObject r = new JsonObject();
            JsonObject data = new JsonObject();
            if ("dni".equals(type)) {
                JsonObject per = d.find("personas", "dni", value);
                if (per != null) for (String k : new String[]{"nombres", "apellido_paterno", "apellido_materno"}) data.addProperty(k, s(per, k));
            } else if ("ruc".equals(type)) {
                JsonObject emp = d.find("empresas", "ruc", value);
                JsonObject cli = d.find("clientes", "ruc", value);
                String name = emp != null ? s(emp, "nombre_o_razon_social") : cli != null ? s(cli, "cliente") : null;
                if (name != null) data.addProperty("nombre_o_razon_social", name);
            }
            r.addProperty("success", data.size() > 0);
            if (data.size() > 0) r.add("data", data);
            else r.addProperty("message", "No se encontraron resultados");
            return r.toString();
        }
    }

    private static String json(List<JsonObject> list) {
        JsonArray r = new JsonArray();
        list.forEach(r::add);
        return r.toString();
    }

    /** Elements of the list under key whose field equals value (all when field is null). */
    private List<JsonObject> filter(String key, String field, Object value) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : d.arr(key)) {
            JsonObject o = e.getAsJsonObject();
            if (field == null || String.valueOf(value).equals(s(o, field))) r.add(o);
        }
        return r;
    }
}
