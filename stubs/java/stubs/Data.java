// Stand-in for the company's servers (test/dev only): the data it holds, loaded from seed.json, and its gallery folder.
package stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Data {
    final Path dir;
    final Path gallery;
    final JsonObject db;
    private final Map<String, String> md5s = new ConcurrentHashMap<>();

    Data(Path dir) throws IOException {
        this.dir = dir;
        this.gallery = dir.resolve("gallery");
        this.db = JsonParser.parseString(Files.readString(dir.resolve("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        Files.createDirectories(gallery);
    }

    synchronized void save() {
        try {
            Files.writeString(dir.resolve("seed.json"), new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(db), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    JsonArray arr(String key) {
        if (!db.has(key)) db.add(key, new JsonArray());
        return db.getAsJsonArray(key);
    }

    JsonObject obj(String key) {
        if (!db.has(key)) db.add(key, new JsonObject());
        return db.getAsJsonObject(key);
    }

    JsonObject find(String key, String field, Object value) {
        if (value == null) return null;
        for (JsonElement e : arr(key)) {
            JsonObject o = e.getAsJsonObject();
            if (value.toString().equals(s(o, field))) return o;
        }
        return null;
    }

    int nextId(String key) {
        int max = 0;
        for (JsonElement e : arr(key)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static int i(JsonObject o, String k) {
        return toInt(s(o, k));
    }

    static boolean b(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    static int toInt(String v) {
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** "yyyy-MM-dd[ HH:mm[:ss]]" (or with slashes) to "dd/MM/yyyy[ HH:mm]"; other text as it is. */
    static String dmy(String v) {
        if (v == null) return "";
        String r = v.replaceFirst("^(\\d{4})[-/](\\d{2})[-/](\\d{2})", "$3/$2/$1");
        return r.length() > 16 ? r.substring(0, 16) : r;
    }

    Path file(String rel) {
        Path f = gallery.resolve(rel).normalize();
        return f.startsWith(gallery) && Files.isRegularFile(f) ? f : null;
    }

    String md5(String rel) {
        Path f = file(rel);
        if (f == null) return null;
        return md5s.computeIfAbsent(rel, k -> {
            try {
                byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f));
                StringBuilder sb = new StringBuilder();
                for (byte x : d) sb.append(String.format("%02x", x));
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    String size(String rel) {
        try {
            BufferedImage img = ImageIO.read(file(rel).toFile());
            return img.getWidth() + "," + img.getHeight();
        } catch (Exception e) {
            return null;
        }
    }

    boolean writeImage(String rel, String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64.trim().replace(' ', '+'));
            if (bytes.length == 0) return false;
            Path f = gallery.resolve(rel).normalize();
            if (!f.startsWith(gallery)) return false;
            Files.createDirectories(f.getParent());
            Files.write(f, bytes);
            md5s.remove(rel);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void delete(String rel) {
        Path f = file(rel);
        try {
            if (f != null) Files.delete(f);
        } catch (IOException ignored) {
        }
        md5s.remove(rel);
    }
}
