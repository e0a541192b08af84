/*
 * Checks MainActivity's launch-time game-database update through whole-app launches. It covers
 * several cases: a stored manifest code that already matches the local game API, a new database
 * being downloaded, unzipped and recorded, a download cut mid-stream, a device without enough free
 * space, and the clean-up after an interrupted earlier update. Each test arranges user_preferences
 * (manifest_code, database_code, is_autoupdate_successful) and files in the databases folder
 * before AppProcess.launch. It then judges the result by the screen reached, the progress dialogs
 * Robolectric recorded, the preferences and byte comparisons of the database file. Each test calls
 * AppProcess.start itself, because the free-space test must swap the data folder before starting,
 * and tearDown always stops the process.
 */
package com.zenlenia.whereisxur.dbupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.mainscreens.MainActivity;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import gameapi.LocalGameApiServer;

/** MainActivity's game-database check and update, from the app's launch. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {

    /**
     * The manifest code that the failed-download and clean-up tests expect the preferences to hold
     * afterwards.
     */
    private static final String BUNDLED_MANIFEST = "236941.25.09.18.2000-1-bnet.61941/common/destiny2_content/sqlite/en/world_sql_content_a6270fe920582c8c8f7f73f3ccd77856.content";
    /**
     * The database file the update is expected to install, compared byte for byte after unzipping.
     */
    private static final Path SERVED_DATABASE = Paths.get("src/main/assets/databases/destiny2db");
    /**
     * Used as a lookup key, and cast to int as the signed row id in the item table.
     */
    private static final String SUNSPIRE = "3998188723";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("user_preferences", 0);
    private final File mDatabase = mApp.getDatabasePath("destiny2db");
    /**
     * The downloaded zip sits next to the database. Several tests assert that it is gone after
     * launch, whether the update succeeded or was cleared.
     */
    private final File mZip = new File(mDatabase.getParentFile(), "newdestiny2database.zip");

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void sameManifestAsStoredGoesStraightToTheStatusScreen() throws Exception {
        AppProcess.start();
        // A matching manifest code and database_code 26 leave nothing to update.
        mPrefs.edit().putString("manifest_code", servedManifestCode()).putInt("database_code", 26).commit();

        assertTrue(AppProcess.launch() instanceof XurStatusActivity);
        // No progress dialog means no download or unzip was started.
        assertTrue(progressDialogs().isEmpty());
    }

    @Test
    public void newManifestDownloadsAndUnzipsTheDatabaseThatTheScreensThenRead() throws Exception {
        AppProcess.start();
        // No manifest code is stored, so the one the API names counts as new.
        installOldDatabase();

        assertTrue(AppProcess.launch() instanceof XurStatusActivity);
        List<ProgressDialog> dialogs = progressDialogs();
        assertEquals(1, dialogs.size());
        // Only the start of the message is checked, since more text may follow it.
        assertTrue(shadowOf(dialogs.get(0)).getMessage().toString().startsWith("Database downloaded. Unzipping..."));
        assertTrue(shadowOf(dialogs.get(0)).hasBeenDismissed());
        assertEquals(servedManifestCode(), mPrefs.getString("manifest_code", ""));
        assertTrue(mPrefs.getBoolean("is_autoupdate_successful", false));
        // The zip is deleted once it has been unpacked.
        assertFalse(mZip.exists());
        assertArrayEquals(Files.readAllBytes(SERVED_DATABASE), Files.readAllBytes(mDatabase.toPath()));
        // The Sunspire row was deleted from the old copy. Finding it now through the app's helper
        // shows the screens read the newly installed file.
        assertNotNull(SqlLiteOpenHelper.getInstance(mApp, "destiny2db").getItemDefinitionObjectAllAtOnce(SUNSPIRE));
    }

    @Test
    public void brokenDownloadKeepsTheOldDatabaseAndGoesOnToTheStatusScreen() throws Exception {
        AppProcess.start();
        // a game API whose connection breaks in the middle of the database download
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/Platform/Destiny2/Manifest/", exchange -> {
            // With version "2" and path "/world.content", the new manifest code would be
            // "2/world.content".
            byte[] body = "{\"Response\":{\"version\":\"2\",\"mobileWorldContentPaths\":{\"en\":\"/world.content\"}}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.createContext("/world.content", exchange -> {
            // A length of 0 means a chunked body of no fixed size. After 5000 zero bytes the
            // handler throws, the exchange is dropped, and the client sees the stream break.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        api.start();
        installOldDatabase();
        byte[] oldDatabase = Files.readAllBytes(mDatabase.toPath());
        try {
            // The property holds this server's address and is set before launch.
            System.setProperty("whereisxur.api_host", "http://localhost:" + api.getAddress().getPort());

            assertTrue(AppProcess.launch() instanceof XurStatusActivity);
            assertEquals("Database update failed due to internet connection. Please try again later.", ShadowToast.getTextOfLatestToast());
            assertFalse(mZip.exists());
            // After the failure the flag is true, the manifest code is back at the bundled one and
            // the database bytes are unchanged.
            assertTrue(mPrefs.getBoolean("is_autoupdate_successful", false));
            assertEquals(BUNDLED_MANIFEST, mPrefs.getString("manifest_code", ""));
            assertArrayEquals(oldDatabase, Files.readAllBytes(mDatabase.toPath()));
        } finally {
            api.stop(0);
        }
    }

    /**
     * The device's data partition (ANDROID_DATA) is put on a 64 MB tmpfs, mounted in a user and
     * mount namespace of its own (no root needed) and reached through /proc/PID/root.
     */
    @Test
    public void lessThan350MbFreeShowsInsufficientSpaceInsteadOfDownloading() throws Exception {
        // ANDROID_DATA must be set in the environment. Paths.get(null) would throw before anything
        // is moved.
        Path data = Paths.get(System.getenv("ANDROID_DATA"));
        Path fullData = Paths.get(data + ".full");
        Path mountPoint = Files.createTempDirectory("small-data");
        // unshare -r maps the caller to root in a new user namespace, and -m gives it its own
        // mount namespace. There, a 64 MB tmpfs is mounted on mountPoint (passed as $0). "mounted"
        // is printed, and exec sleep keeps the namespace alive for up to 600 s.
        Process smallFs = new ProcessBuilder("unshare", "-rm", "sh", "-c",
                "mount -t tmpfs -o size=64m tmpfs \"$0\" && echo mounted && exec sleep 600", mountPoint.toString())
                .redirectErrorStream(true).start();
        try {
            // Blocks until the shell prints its first line. A failed mount puts its error first,
            // since stderr is merged in, so this assert fails.
            assertEquals("mounted", new BufferedReader(new InputStreamReader(smallFs.getInputStream())).readLine());
            // The real data folder is moved aside, and the symlink makes ANDROID_DATA resolve into
            // the tmpfs as seen from inside the sleeping process.
            Files.move(data, fullData);
            Files.createSymbolicLink(data, Paths.get("/proc/" + smallFs.pid() + "/root" + mountPoint));
            // The app starts only after the link exists, so its data lands on the 64 MB
            // filesystem.
            AppProcess.start();

            assertTrue(AppProcess.launch() instanceof MainActivity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Insufficient Space for Database Update",
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            Matcher free = Pattern.compile("You currently have (\\d+) MB of free space")
                    .matcher(((TextView) dialog.findViewById(android.R.id.message)).getText());
            // A 64 MB filesystem can report at most 64 MB free, well under the 350 MB the message
            // is checked against.
            assertTrue(free.find() && Long.parseLong(free.group(1)) < 350);
            // The space dialog replaces the download, so no progress dialog is shown.
            assertTrue(progressDialogs().isEmpty());
        } finally {
            // The original folder is restored only if the link was actually made. Otherwise the
            // real folder is still in place.
            if (Files.isSymbolicLink(data)) {
                Files.delete(data);
                Files.move(fullData, data);
            }
            // Ending sleep tears down the namespace and its mount. waitFor makes sure that
            // happened before the empty mount point is deleted.
            smallFs.destroy();
            smallFs.waitFor();
            Files.delete(mountPoint);
        }
    }

    /**
     * An update cut off half-way (is_autoupdate_successful false) and an older database_code: the
     * next launch, offline, clears the databases folder and the cache and goes back to the bundled
     * manifest code.
     */
    @Test
    public void interruptedUpdateAndOldDatabaseCodeAreClearedAtTheNextLaunch() throws Exception {
        AppProcess.start();
        // With the local API stopped, the launch runs offline.
        LocalGameApiServer.stop();
        // The stored code "2/world.content" differs from the bundled one, and database_code 25 is
        // below the 26 the next assert expects after launch.
        mPrefs.edit().putBoolean("is_autoupdate_successful", false).putString("manifest_code", "2/world.content")
                .putInt("database_code", 25).commit();
        // the zip of an update cut off during its download
        mDatabase.getParentFile().mkdirs();
        // 5000 zero bytes stand as the partial zip left behind.
        Files.write(mZip.toPath(), new byte[5000]);
        File cached = new File(mApp.getCacheDir(), "old_icon.png");
        Files.write(cached.toPath(), new byte[10]);

        assertTrue(AppProcess.launch() instanceof XurStatusActivity);
        assertFalse(mZip.exists());
        assertEquals(BUNDLED_MANIFEST, mPrefs.getString("manifest_code", ""));
        assertTrue(mPrefs.getBoolean("is_autoupdate_successful", false));
        // The clean-up brings database_code back to 26 along with the manifest code.
        assertEquals(26, mPrefs.getInt("database_code", 0));
        // The cache directory is emptied as well.
        assertFalse(cached.exists());
    }

    /** The database of an earlier update, without the Sunspire Revolver. */
    private void installOldDatabase() throws IOException {
        // Files.copy throws if a database file already exists, so this expects an empty databases
        // folder.
        mDatabase.getParentFile().mkdirs();
        Files.copy(SERVED_DATABASE, mDatabase.toPath());
        SQLiteDatabase old = SQLiteDatabase.openDatabase(mDatabase.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Rows are keyed by the id as a signed 32-bit int: 3998188723 − 4294967296 = −296778573.
        old.execSQL("DELETE FROM DestinyInventoryItemDefinition WHERE id = ?", new Object[]{(int) Long.parseLong(SUNSPIRE)});
        old.close();
    }

    /** The version and English database path the game API names now, as MainActivity joins them. */
    static String servedManifestCode() throws Exception {
        // Reads the manifest straight from the local game API. The version and the English path
        // are joined with no separator, so "2" and "/world.content" give "2/world.content".
        // WishListJobsTest uses it to skip the update.
        try (InputStream input = new URL("http://localhost:" + LocalGameApiServer.PORT + "/Platform/Destiny2/Manifest/").openStream()) {
            JSONObject response = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("Response");
            return response.getString("version") + response.getJSONObject("mobileWorldContentPaths").getString("en");
        }
    }

    /**
     * Keeps only the ProgressDialogs out of every dialog shown during the test.
     */
    private static List<ProgressDialog> progressDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog)
                .map(dialog -> (ProgressDialog) dialog).collect(Collectors.toList());
    }
}
