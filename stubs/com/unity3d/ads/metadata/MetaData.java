// Stand-in for Unity Ads' MetaData (com.unity3d.ads.metadata, not served here): values set are kept
// until commit, which stores them in the app's preferences for the ad SDK to read.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private final Context mContext;
    private final Map<String, Object> mEntries = new HashMap<>();

    public MetaData(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean set(String key, Object value) {
        mEntries.put(key, value);
        return true;
    }

    public void commit() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("unity_ads_metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : mEntries.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
