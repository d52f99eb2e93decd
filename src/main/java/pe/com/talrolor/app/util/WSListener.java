/*
 * An OkHttp WebSocket listener that routes JSON text messages to callbacks registered per channel.
 * setOnMessage stores each callback in a map. onMessage parses {"channel": ..., "result": {...}},
 * turns each member of result into a string entry and passes the map to that channel's onSuccess.
 * Binary frames are only logged, and when the server starts closing the listener answers with
 * status 1000.
 */
package pe.com.talrolor.app.util;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WSListener extends WebSocketListener {

    private static final int NORMAL_CLOSURE_STATUS = 1000;
    /**
     * Static, so it is shared by every WSListener instance. Registering the same channel again
     * replaces the earlier callback.
     */
    private static HashMap<String, OnAsyncResponse<HashMap<String, String>>> MESSAGES = new HashMap<>();

    public void setOnMessage(String channel, OnAsyncResponse<HashMap<String, String>> callback) {
        MESSAGES.put(channel, callback);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
    }

    @Override
    public void onMessage(WebSocket webSocket, String json) {
        Log.e("json", json);
        HashMap<String, String> values = new HashMap<>();
        if (Str.isJsonValid(json)) {
            JsonObject message = JsonParser.parseString(json.trim()).getAsJsonObject();
            String channel = message.get("channel").getAsString();
            JsonObject result  = message.get("result").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = result.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String name  = entry.getKey();
                // getAsString works for primitive values. A nested object in result throws.
                String value = entry.getValue().getAsString();
                values.put(name, value);
            }

            // Messages for a channel with no registered callback are parsed and then dropped.
            if (MESSAGES.containsKey(channel)) {
                MESSAGES.get(channel).onSuccess(values);
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.e("Receiving bytes : ", bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answering the peer's close with 1000 (normal closure) completes the closing handshake.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e("Error", "" + t.getMessage());
    }
}
