// Stands in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase:firebase-config,
// not served): serves the app's own defaults (an XML resource) and, once fetched, the values of
// the "remoteConfig" section of /sample-data.json on top of them. Tasks complete on the main thread.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Application mApplication;
    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActivated = new HashMap<>();

    private FirebaseRemoteConfig(Application application) {
        mApplication = application;
    }

    /** One instance per app process: a new Application object starts with nothing fetched. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new FirebaseRemoteConfig(application);
        }
        return sInstance;
    }

    /** Nothing is fetched from a server here, so there is no fetch rate to limit. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return completed(null);
    }

    /** Reads a defaults XML resource: <defaultsMap><entry><key/><value/></entry>...</defaultsMap>. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = mApplication.getResources().getXml(resourceId)) {
            String tag = null, key = null, value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) mDefaults.put(key, value);
                    if ("entry".equals(parser.getName())) { key = null; value = ""; }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the remote config defaults", e);
        }
        return completed(null);
    }

    /**
     * Fetches the "remoteConfig" section of /sample-data.json and activates it. The Task's result
     * is true when the activated values changed, false when they were already active.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/sample-data.json")) {
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                JSONObject section = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                        .optJSONObject("remoteConfig");
                for (Iterator<String> keys = section == null ? null : section.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, section.get(key).toString());
                }
            }
        } catch (Exception e) {
            TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
            new Handler(Looper.getMainLooper()).post(() -> source.setException(e));
            return source.getTask();
        }
        boolean changed = !fetched.equals(mActivated);
        mActivated.clear();
        mActivated.putAll(fetched);
        return completed(changed);
    }

    /** "1", "true", "t", "yes", "y" and "on" (any case) are true; anything else is false. */
    public boolean getBoolean(String key) {
        return Arrays.asList("1", "true", "t", "yes", "y", "on").contains(getString(key).toLowerCase(Locale.ROOT));
    }

    /** The value as a whole number; 0 when it is missing or not one. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The activated value, else the default, else "". */
    public String getString(String key) {
        String value = mActivated.get(key);
        if (value == null) value = mDefaults.get(key);
        return value == null ? "" : value;
    }

    private static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
