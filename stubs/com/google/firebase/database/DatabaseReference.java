// Stand-in for the Firebase Realtime Database client: a location in the tree kept on this device.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) childPath.add(part);
        }
        return new DatabaseReference(database, childPath);
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child with a new key that sorts after the keys pushed before it (time first, then random). */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 8; i < 20; i++) key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        return child(new String(key));
    }

    /**
     * Stores the value as the database would: objects by their fields, numbers as Long or Double,
     * lists as maps keyed by index, ServerValue.TIMESTAMP as the current time; null removes it.
     */
    public Task<Void> setValue(Object value) {
        database.set(path, value == null ? null : toTree(new Gson().toJsonTree(value)));
        return Tasks.forResult(null);
    }

    private static Object toTree(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                return d == Math.rint(d) && !p.getAsString().contains(".") ? (Object) p.getAsLong() : (Object) d;
            }
            return p.getAsString();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object v = toTree(array.get(i));
                if (v != null) map.put(String.valueOf(i), v);
            }
            return map.isEmpty() ? null : map;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.size() == 1 && object.has(".sv") && "timestamp".equals(object.get(".sv").getAsString())) {
            return System.currentTimeMillis();
        }
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            Object v = toTree(e.getValue());
            if (v != null) map.put(e.getKey(), v);
        }
        return map.isEmpty() ? null : map;
    }
}
