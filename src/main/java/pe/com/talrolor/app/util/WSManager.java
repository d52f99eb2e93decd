/*
 * Opens a single WebSocket to the app server when constructed and sends each request over it as a
 * Gson-serialized WSSend; onMessage also passes its token and callback to the shared WSListener.
 */
package pe.com.talrolor.app.util;

import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public class WSManager {
    private Gson gson = new Gson();

    private OkHttpClient client = new OkHttpClient();
    private WebSocket ws;
    private WSListener listener;

    public WSManager(){
        // Only the host varies, read from Global.cofesaIP once here, so changing it later doesn't
        // redirect an existing instance.
        String url = "ws://" + Global.cofesaIP + ":8082/northwind/appserver";
        Log.e("webSocket URL",url);

        Request request = new Request.Builder().url(url).build();

        listener = new WSListener();
        ws = client.newWebSocket(request, listener);
        client.dispatcher().executorService().shutdown();
    }

    public void send(String token, String data){
        // Delegates with an empty map, so params is never null on this path.
        send(token, data, new HashMap<String, String>());
    }

    public void send(String token, String data, HashMap<String, String> params){
        ws.send(gson.toJson(new WSSend(token, data, params)));
    }

    public void onMessage(String token, String body, OnAsyncResponse<HashMap<String, String>> callback){
        // Unlike send, "app" goes first and the token takes the data slot, with null params.
        ws.send(gson.toJson(new WSSend("app", token, body, null)));
        listener.setOnMessage(token, callback);
    }
}
