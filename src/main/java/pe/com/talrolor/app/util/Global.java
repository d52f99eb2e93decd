/*
 * Process-wide static state: server hosts and URL builders, the signed-in user objects, lookup
 * tables and UI flags. Every field is public and mutable and is read directly by other classes, so
 * a write anywhere changes it for all readers.
 */
package pe.com.talrolor.app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pe.com.talrolor.app.Catalog;
import pe.com.talrolor.app.entities.Colaborador;
import pe.com.talrolor.app.entities.Cuenta;
import pe.com.talrolor.app.entities.OpcionAtencion;
import pe.com.talrolor.app.entities.User;
import pe.com.talrolor.app.entities.Vendedor;

public class Global {
    /**
     * The host comes from the talrolor.server.host system property when that is set, and otherwise
     * falls back to the loopback default.
     */
    public static String globalIP = System.getProperty("talrolor.server.host", "127.0.0.1");
    /**
     * localIP, cofesaIP and apiPeruURL copy the host once at class load, so reassigning globalIP
     * later changes none of them.
     */
    public static String localIP = globalIP;
    public static String cofesaIP = globalIP;
    public static String apiPeruURL = "http://" + globalIP + ":8082/apiperu/api/";

    public static User user;
    public static Colaborador colaborador;
    public static Vendedor vendedor;
    public static int deviceId;

    public static HashMap<String, String> variables = new HashMap<>();
    public static HashMap<Integer, String> aCreditos = new HashMap<>();
    public static ArrayList<Cuenta> cuentas = new ArrayList<>();
    public static LinkedHashMap<Integer, OpcionAtencion> subjectMap = new LinkedHashMap<>();
    public static LinkedHashMap<Integer, OpcionAtencion> subjectList = new LinkedHashMap<>();
    public static LinkedHashMap<Integer, OpcionAtencion> parentsList = new LinkedHashMap<>();
    public static HashMap<String, String> socialURLs = new HashMap<>();
    public static HashMap<String, String> images = new HashMap<>();

    public static boolean initEnabled;
    public static boolean showAlert = true;
    public static Catalog catalog;

    public static String getCofesaIP() {
        return cofesaIP;
    }

    public static String getLocalIP() {
        return localIP;
    }

    /**
     * The URL getters rebuild their string from cofesaIP on every call, so reassigning cofesaIP
     * redirects the gallery, data source and data center addresses together.
     */
    public static String getGalleryURL() {
        return "http://" + cofesaIP + ":8082/gallery";
    }

    public static String getDataSourcerServer() {
        return "http://" + cofesaIP + ":8082/app.php?";
    }

    public static String getDataCenterServer() {
        return "http://" + cofesaIP + ":8804";
    }
}
