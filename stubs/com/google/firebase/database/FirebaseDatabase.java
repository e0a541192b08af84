// Stands in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): a
// small local database held in the app process. It starts from the "database" section of
// /sample-data.json on the class path; writes stay in the tree for the rest of the process.
package com.google.firebase.database;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private final Application mApplication;
    // Inner nodes are TreeMaps in key order; leaves are String, Long, Double or Boolean.
    private Map<String, Object> mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();
    private long mLastPushTime;
    private final char[] mLastPushRandom = new char[12];

    private FirebaseDatabase(Application application) {
        mApplication = application;
        mRoot = new TreeMap<>(DataSnapshot.KEY_ORDER);
        Object seed = toData(readSampleData("database"));
        if (seed instanceof Map) mRoot.putAll((Map<String, Object>) seed);
    }

    /**
     * One database per app process: a new Application object (a new process, or a new
     * Robolectric test) starts again from the sample data.
     */
    public static synchronized FirebaseDatabase getInstance() {
        Application application = currentApplication();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseDatabase(application);
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Reads one section of /sample-data.json; null when the file or section is missing. */
    static Object readSampleData(String section) {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/sample-data.json")) {
            if (in == null) {
                Log.w("FirebaseDatabase", "/sample-data.json is not on the class path");
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).opt(section);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read /sample-data.json", e);
        }
    }

    /**
     * Turns JSON values, maps, lists, arrays, model objects and plain values into the stored
     * form. Numbers become Long, or Double when not whole; empty nodes become null (absent).
     */
    static Object toData(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return number == Math.rint(number) && Math.abs(number) < 9.2e18 ? (Object) (long) number : (Object) number;
            }
            return ((Number) value).longValue();
        }
        Map<String, Object> node = new TreeMap<>(DataSnapshot.KEY_ORDER);
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putData(node, key, object.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) putData(node, String.valueOf(i), array.opt(i));
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putData(node, entry.getKey().toString(), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putData(node, String.valueOf(i), list.get(i));
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                putData(node, String.valueOf(i), java.lang.reflect.Array.get(value, i));
            }
        } else {
            return toData(ClassMapper.toMap(value));
        }
        return node.isEmpty() ? null : node;
    }

    private static void putData(Map<String, Object> node, String key, Object value) {
        Object data = toData(value);
        if (data != null) node.put(key, data);
    }

    /** A copy of the node at path (see DataSnapshot.copy); null when there is none. */
    synchronized Object read(List<String> path) {
        Object node = mRoot;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return DataSnapshot.copy(node);
    }

    /**
     * Replaces the node at path (null deletes it), then tells the live listeners it concerns. A
     * ServerValue.increment placeholder is added to the number stored at path.
     */
    synchronized void write(List<String> path, Object data) {
        if (data instanceof Map && ((Map<String, Object>) data).get(".sv") instanceof Map) {
            Number delta = (Number) ((Map<String, Object>) ((Map<String, Object>) data).get(".sv")).get("increment");
            Object stored = read(path);
            data = !(stored instanceof Number) ? delta
                    : stored instanceof Long ? (Object) ((Long) stored + delta.longValue())
                    : toData(((Number) stored).doubleValue() + delta.doubleValue());
        }
        if (path.isEmpty()) {
            mRoot = data instanceof Map ? (Map<String, Object>) data : new TreeMap<>(DataSnapshot.KEY_ORDER);
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = mRoot;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object child = node.get(key);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER);
                    node.put(key, child);
                }
                node = (Map<String, Object>) child;
            }
            parents.add(node);
            if (data == null) node.remove(path.get(path.size() - 1));
            else node.put(path.get(path.size() - 1), data);
            // A node left with no children no longer exists.
            for (int i = parents.size() - 1; i > 0 && parents.get(i).isEmpty(); i--) {
                parents.get(i - 1).remove(path.get(i - 1));
            }
        }
        for (Registration registration : mRegistrations) {
            if (isPrefix(registration.mQuery.mPath, path) || isPrefix(path, registration.mQuery.mPath)) {
                deliverIfChanged(registration);
            }
        }
    }

    synchronized void addRegistration(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        mRegistrations.add(registration);
        deliverIfChanged(registration);
    }

    synchronized void removeRegistrations(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.mListener == listener && registration.mQuery.mPath.equals(query.mPath)) {
                registration.mActive = false;
                it.remove();
            }
        }
    }

    private void deliverIfChanged(Registration registration) {
        DataSnapshot snapshot = registration.mQuery.snapshot();
        if (registration.mDelivered && Objects.equals(snapshot.mValue, registration.mLastValue)) return;
        registration.mDelivered = true;
        registration.mLastValue = snapshot.mValue;
        postToMainThread(() -> {
            if (registration.mActive) registration.mListener.onDataChange(snapshot);
        });
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /**
     * A push key: 8 characters of the time in milliseconds, then 12 random ones, from an alphabet
     * in ASCII order, so keys sort by creation time. Within one millisecond the random part is
     * counted up by one.
     */
    synchronized String nextPushKey() {
        String alphabet = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        long now = System.currentTimeMillis();
        if (now == mLastPushTime) {
            int i = 11;
            while (i > 0 && mLastPushRandom[i] == 63) mLastPushRandom[i--] = 0;
            mLastPushRandom[i]++;
        } else {
            mLastPushTime = now;
            for (int i = 0; i < 12; i++) mLastPushRandom[i] = (char) (Math.random() * 64);
        }
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(alphabet.charAt((int) ((now >> (6 * i)) & 63)));
        for (char c : mLastPushRandom) key.append(alphabet.charAt(c));
        return key.toString();
    }

    private static class Registration {
        final Query mQuery;
        final ValueEventListener mListener;
        boolean mActive = true;
        boolean mDelivered;
        Object mLastValue;

        Registration(Query query, ValueEventListener listener) {
            mQuery = query;
            mListener = listener;
        }
    }
}
