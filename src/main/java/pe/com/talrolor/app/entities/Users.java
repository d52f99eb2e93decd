/*
 * Keeps the known users as an ordered map from code to name, plus the index of the current user,
 * loaded from and written back to idc.txt through Filer. The file holds the index followed
 * directly by the map's JSON. addUser and del rewrite the file after each change.
 */
package pe.com.talrolor.app.entities;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pe.com.talrolor.app.util.Filer;

public class Users {
    private LinkedHashMap<String, String> users;
    private int current;
    private Context context;

    private Gson gson;

    {
        users = new LinkedHashMap<>();
        // -1 means no user is selected, and getCurrentUser returns null for it.
        current = -1;
        gson = new Gson();
    }

    public Users(final Context context) {
        this.context = context;
        final String data = Filer.read(this.context, "idc.txt");
        Log.v("dData", data);
        // For example, data 0{"C1":"N1"} splits at the first brace into current 0 and a map with
        // one entry. An empty string keeps the defaults.
        if (!data.equals("")) {
            // stored as "<current index><json map of code -> name>"
            int jsonStart = data.indexOf("{");
            current = Integer.parseInt(data.substring(0, jsonStart));
            final String json = data.substring(jsonStart);
            Log.v("jsonUsers", json);
            users = gson.fromJson(json, new TypeToken<LinkedHashMap<String, String>>() {}.getType());
        }
    }

    /**
     * Putting an existing code replaces its name but keeps its place in insertion order, so
     * current then points at that earlier position.
     */
    public void addUser(String code, String name) {
        users.put(code, name);
        setCurrent(code);
        save();
    }

    private ArrayList<String> getCodes() {
        return new ArrayList<>(users.keySet());
    }

    public ArrayList<String> getNames() {
        return new ArrayList<>(users.values());
    }

    private void setCurrent(final String codigo) {
        current = getCodes().indexOf(codigo);
    }

    private void save() {
        final String data = current + gson.toJson(users);
        Filer.save(context, "idc.txt", data);
    }

    public User getCurrentUser() {
        if (current == -1) return null;
        return get(current);
    }

    /**
     * Index i follows the map's insertion order. The returned User is a new object that carries
     * only the code and name.
     */
    public User get(int i) {
        if (i < users.size()) {
            final User user = new User();
            user.setCodigo(getCodes().get(i));
            user.setNombre(getNames().get(i));
            return user;
        }
        return null;
    }

    public void del(int i) {
        users.remove(getCodes().get(i));
        save();
    }

    public int getCurrent() {
        return current;
    }

    public LinkedHashMap<String, String> getAll() {
        return users;
    }
}
