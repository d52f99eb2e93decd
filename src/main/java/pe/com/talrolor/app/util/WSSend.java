/*
 * Request holder built by one of two constructors. The first sets token, data and params; the
 * second sets source, token, body and params. Whichever fields a constructor skips stay null.
 */
package pe.com.talrolor.app.util;

import java.util.HashMap;

public class WSSend {
    private String source;
    private final String token;
    private String data;
    private String body;
    private final HashMap<String, String> params;

    public WSSend(String token, String data, HashMap<String, String> params) {
        this.token = token;
        this.data = data;
        this.params = params;
    }

    public WSSend(String source, String token, String body, HashMap<String, String> params) {
        this.source = source;
        this.token = token;
        this.body = body;
        this.params = params;
    }
}
