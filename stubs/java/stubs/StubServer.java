// Stand-in for the company's servers (test/dev only): data server, gallery, web socket and document lookup on one port, data center on another.
package stubs;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class StubServer {
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "webp", "image/webp", "mp4", "video/mp4", "gif", "image/gif");

    private final Javalin app;
    private final Javalin dataCenter;
    private final Actions actions;
    private final Map<String, String[]> recentPosts = new LinkedHashMap<>();

    private StubServer(Path dataDir) throws IOException {
        Data data = new Data(dataDir);
        Hub hub = new Hub();
        actions = new Actions(data, hub);
        String host = System.getProperty("stubs.host", "127.0.0.1");
        app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.http.maxRequestSize = 64L << 20;
            cfg.jetty.modifyWebSocketServletFactory(f -> f.setIdleTimeout(Duration.ofHours(12)));
        });
        app.ws("/northwind/appserver", hub::configure);
        app.get("/gallery/<path>", ctx -> gallery(ctx, data));
        app.get("/apiperu/api/{type}/{value}", ctx -> ctx.contentType("application/json").result(actions.apiPeru(ctx.pathParam("type"), ctx.pathParam("value"))));
        app.get("/admin", this::admin);
        for (String path : new String[]{"/", "/*"}) {
            app.get(path, this::dataServer);
            app.post(path, this::dataServer);
        }
        dataCenter = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.http.maxRequestSize = 64L << 20;
        });
        dataCenter.get("/", ctx -> ctx.html("<html><body>cofesa datacenter (stand-in)</body></html>"));
        dataCenter.get("/auth", this::dataServer);
        dataCenter.post("/auth", this::dataServer);
        app.start(host, 8082);
        dataCenter.start(host, 8804);
    }

    /** Starts the stand-in on dataDir (seed.json and gallery/, changed in place). */
    public static StubServer start(Path dataDir) throws IOException {
        return new StubServer(dataDir);
    }

    public void stop() {
        app.stop();
        dataCenter.stop();
    }

    /** Copies a seed folder (seed.json and gallery/) to a new temporary folder. */
    public static Path freshCopy(Path seedDir) throws IOException {
        Path target = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(seedDir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = target.resolve(seedDir.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t);
            }
        }
        return target;
    }

    /** Runs until killed, on the folder given as argument, or on a fresh copy of stubs/data. */
    public static void main(String[] args) throws Exception {
        Path dir = args.length > 0 ? Paths.get(args[0]) : freshCopy(Paths.get("stubs/data"));
        start(dir);
        System.out.println("Stand-in server running on data folder " + dir);
        Thread.currentThread().join();
    }

    private void dataServer(Context ctx) {
        Map<String, String> p = params(ctx.queryString());
        String body = ctx.method().name().equals("POST") ? new String(ctx.bodyAsBytes(), StandardCharsets.UTF_8) : "";
        p.putAll(params(body));
        String action = p.getOrDefault("action", "");
        String result;
        try {
            result = body.isEmpty() ? actions.handle(action, p) : post(action, body, p);
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = "";
        }
        ctx.contentType("text/html; charset=utf-8").result(result);
    }

    /** A POST repeated within 30 s (the app's HTTP client retries them) gets the first answer again. */
    private String post(String action, String body, Map<String, String> p) {
        String key = action + "?" + body;
        synchronized (recentPosts) {
            long now = System.currentTimeMillis();
            recentPosts.values().removeIf(v -> now - Long.parseLong(v[0]) > 30_000);
            if (recentPosts.containsKey(key)) return recentPosts.get(key)[1];
            String result = actions.handle(action, p);
            recentPosts.put(key, new String[]{String.valueOf(now), result});
            return result;
        }
    }

    private void admin(Context ctx) {
        String op = ctx.queryParam("op");
        String result = switch (op == null ? "" : op) {
            case "quote" -> actions.quote(ctx.queryParam("id"));
            case "remove-device" -> actions.removeDevice(ctx.queryParam("device"));
            default -> "ops: quote&id=N, remove-device&device=N";
        };
        ctx.result(result);
    }

    private static void gallery(Context ctx, Data data) throws IOException {
        Path f = data.file(ctx.pathParam("path"));
        if (f == null) {
            ctx.status(404).result("not found");
            return;
        }
        String name = f.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
        InputStream in = Files.newInputStream(f);
        ctx.writeSeekableStream(in, type, Files.size(f));
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
