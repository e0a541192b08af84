package com.zenlenia.whereisxur.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class APICall {

    private final Context mContext;
    private ManifestListener mManifestListener;

    public interface ManifestListener {
        void onManifestInfoReceived(String versionCode, String manifestUrl);
    }

    public APICall(Context context) {
        mContext = context;
    }

    /**
     * Host of the game's web API. The system property whereisxur.api_host points it at another
     * server, such as a local one.
     */
    public static String getApiHost() {
        return System.getProperty("whereisxur.api_host", "https://www.bungie.net");
    }

    public void setManifestListener(ManifestListener manifestListener) {
        mManifestListener = manifestListener;
    }

    /**
     * Reads the manifest off the main thread, then calls the listener once on the main thread with
     * its version and English mobile world content path, or ("failed", "failed") on any error.
     */
    public void getD2ManifestInfo() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String versionCode = "failed";
            String manifestUrl = "failed";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new URL(getApiHost() + "/Platform/Destiny2/Manifest/").openStream(), "UTF-8"))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                JSONObject response = new JSONObject(body.toString()).getJSONObject("Response");
                String version = response.getString("version");
                // versionCode is set last, so a partly read response still reports both as failed
                manifestUrl = response.getJSONObject("mobileWorldContentPaths").getString("en");
                versionCode = version;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            final String finalVersionCode = versionCode;
            final String finalManifestUrl = manifestUrl;
            mainHandler.post(() -> mManifestListener.onManifestInfoReceived(finalVersionCode, finalManifestUrl));
        }).start();
    }
}
