package com.zenlenia.whereisxur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import gameapi.LocalGameApiServer;

/**
 * What Android gives the app's process before its first screen, done for Robolectric: the data
 * directory at /data/data/&lt;package&gt; under ANDROID_DATA (the pom sets it; Robolectric keeps the
 * app's files in a temporary folder), the FirebaseApp of the manifest's FirebaseInitProvider, and
 * no database helper left from an earlier run. The game's web API is its local stand-in, which the
 * whereisxur.api_host setting points the app at. Then the launcher runs, and each screen it starts.
 */
public final class AppProcess {

    private AppProcess() {}

    public static void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Path dataDir = Files.createDirectories(Paths.get(app.getApplicationInfo().dataDir));
        Path link = Paths.get(System.getenv("ANDROID_DATA"), "data", app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, dataDir);
        SqlLiteOpenHelper.removeDB();
        FirebaseApp.clearInstancesForTest();
        // and firebase-messaging's topic queue, kept for the process on the earlier app's preferences
        ReflectionHelpers.callStaticMethod(AppProcess.class.getClassLoader(),
                "com.google.firebase.messaging.TopicsStore", "clearCaches");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        LocalGameApiServer.start();
        System.setProperty("whereisxur.api_host", "http://localhost:" + LocalGameApiServer.PORT);
    }

    public static void stop() {
        LocalGameApiServer.stop();
    }

    /** Runs the manifest's launcher activity, then follows the screens it starts (see follow). */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return follow(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), 3000);
    }

    /**
     * Lets the main thread and the app's background work run, opening each of the app's screens that
     * the current one starts, until no screen has started for quietMillis; returns the last screen.
     */
    public static Activity follow(Activity screen, long quietMillis) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // other apps' screens (a permission request, a web page) are not opened here
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                screen = open(next);
                quietSince = System.currentTimeMillis();
            }
        }
        return screen;
    }

    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Puts text that is not JSON in a definition row of the app's copy of the game database. */
    public static void breakDefinition(String table, long hash) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("destiny2db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE " + table + " SET json = ? WHERE id = ?", new Object[]{"{".getBytes(), (int) hash});
        db.close();
    }

    /** A node's value, read once through the app's database API. */
    public static Object read(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
