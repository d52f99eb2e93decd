// Stand-in for the company's servers (test/dev only): the publish/subscribe web socket hub at /northwind/appserver.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.websocket.WsConfig;
import io.javalin.websocket.WsContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WSSend frames: {"source":"app","token":T,"body":"set"} subscribes the connection to channel T;
 * {"token":T,"data":"get","params":{...}} is a notice, relayed to T's subscribers as
 * {"channel":T,"result":{...}}.
 */
public class Hub {
    private final Map<String, Map<String, WsContext>> channels = new ConcurrentHashMap<>();

    void configure(WsConfig ws) {
        ws.onMessage(ctx -> {
            JsonObject m = JsonParser.parseString(ctx.message()).getAsJsonObject();
            String token = Data.s(m, "token");
            if ("set".equals(Data.s(m, "body")) || "app".equals(Data.s(m, "source"))) {
                channels.computeIfAbsent(token, k -> new ConcurrentHashMap<>()).put(ctx.sessionId(), ctx);
            } else if ("get".equals(Data.s(m, "data"))) {
                JsonElement params = m.get("params");
                push(token, params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject());
            }
        });
        ws.onClose(ctx -> channels.values().forEach(subs -> subs.remove(ctx.sessionId())));
    }

    void push(String channel, JsonObject result) {
        JsonObject msg = new JsonObject();
        msg.addProperty("channel", channel);
        msg.add("result", result);
        for (WsContext ctx : channels.getOrDefault(channel, Map.of()).values()) {
            if (ctx.session.isOpen()) ctx.send(msg.toString());
        }
    }
}
