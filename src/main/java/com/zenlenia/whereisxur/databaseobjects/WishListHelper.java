/*
 * Keeps two files in the app's files directory up to date and reads them for the item screens. One
 * is a wish list downloaded from a URL held in "user_preferences". The other is a JSON map from
 * base trait hashes to enhanced trait hashes, built from the game database. Each file has a remote
 * version and a local version in the same preferences: the should… checks compare the two, and the
 * matching update call records the local version once its file is written. All work runs on a new
 * thread, and the readers post their result to the main thread through one Handler.
 */
package com.zenlenia.whereisxur.databaseobjects;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zenlenia.whereisxur.fragments.FragmentDetailTab;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WishListHelper {

    /**
     * Both names are resolved against getFilesDir, so the writer and the reader of each file meet
     * at the same path.
     */
    private static final String WISH_LIST_FILE_NAME = "wish_list.txt";
    private static final String TRAIT_MAP_FILE_NAME = "trait_to_enhanced_trait_map.json";

    /**
     * Built on the main looper whatever thread creates the helper, so every callback posted
     * through it runs on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the map, or null, on the main thread; its keys are decimal base trait hashes, as
     * checkForGodRollPerks expects.
     */
    public interface TraitMapCallback {
        void onLoaded(HashMap<String, Long> traitToEnhancedTraitMap);
    }

    /**
     * Free space of the data partition, where the databases and the wish list are kept, in MB.
     */
    public long getAvailableDataSpace() {
        // Integer division by 1024 * 1024 bytes truncates, so 5,000,000,000 free bytes report as
        // 4768.
        return Environment.getDataDirectory().getUsableSpace() / (1024 * 1024);
    }

    /**
     * True while remote config names a newer wish list than the last one downloaded.
     */
    public boolean shouldDownloadWishListFile(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Both versions default to 0, so with no remote version stored this is false and nothing
        // is downloaded.
        return preferences.getLong("android_wish_list_version", 0) > preferences.getLong("downloaded_wish_list_version", 0);
    }

    /**
     * Downloads the wish list off the main thread into the files dir. The version is recorded only
     * once the whole file is in place.
     */
    public void downloadWishListFile(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // The URL and version are read now, on the calling thread, so the version recorded later
        // is the one that went with the URL actually fetched, even if remote config changes during
        // the download.
        String wishListUrl = preferences.getString("android_wish_list_url", "");
        long wishListVersion = preferences.getLong("android_wish_list_version", 0);
        File wishListFile = new File(context.getFilesDir(), WISH_LIST_FILE_NAME);

        new Thread(() -> {
            // Data goes to wish_list.txt.part first; checkForGodRollPerks reads only
            // wish_list.txt, so it never sees a half-written list.
            File partFile = new File(wishListFile.getPath() + ".part");
            try (InputStream input = new URL(wishListUrl).openStream(); OutputStream output = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // On any failure the partial file is removed and the version left as it was, so
                // shouldDownloadWishListFile stays true and a later call retries.
                partFile.delete();
                return;
            }
            // If the rename fails the old list stays and no version is recorded, which again
            // leaves the download due.
            if (partFile.renameTo(wishListFile)) {
                preferences.edit().putLong("downloaded_wish_list_version", wishListVersion).commit();
            }
        }).start();
    }

    /**
     * Same rule as the wish list: the remote map version must exceed the last one built, and both
     * default to 0.
     */
    public boolean shouldUpdateTraitToEnhancedTraitMap(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        return preferences.getLong("android_enhanced_trait_map_version", 0) > preferences.getLong("updated_enhanced_trait_map_version", 0);
    }

    /**
     * Rebuilds the map off the main thread from the game database: each plug of type "Trait" maps
     * to the "Enhanced Trait" plug of the same name. Keys are base plug hashes as decimal strings.
     */
    public void updateTraitToEnhancedTraitMap(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        long traitMapVersion = preferences.getLong("android_enhanced_trait_map_version", 0);
        File traitMapFile = new File(context.getFilesDir(), TRAIT_MAP_FILE_NAME);
        SqlLiteOpenHelper sqlLiteOpenHelper = SqlLiteOpenHelper.getInstance(context, "destiny2db");

        new Thread(() -> {
            HashMap<String, Long> enhancedTraitsByName = new HashMap<>();
            HashMap<Long, String> traitNames = new HashMap<>();
            try {
                SQLiteDatabase db = sqlLiteOpenHelper.getReadableDatabase();
                // Negative ids are signed 32-bit values; adding 2^32 turns them into unsigned
                // hashes, e.g. -1 becomes 4294967295. The LIKE filter only narrows which rows get
                // parsed, and the exact type test below decides.
                Cursor cursor = db.rawQuery("SELECT CASE WHEN id<0 THEN id+4294967296 ELSE id END AS id, json FROM "
                        + SqlLiteOpenHelper.ITEM_DEFINITIONS_TABLE_NAME + " WHERE json LIKE ?", new String[]{"%Trait%"});
                while (cursor.moveToNext()) {
                    // The json column holds UTF-8 bytes. A matched row without displayProperties
                    // throws and ends the rebuild before anything is written, so the version stays
                    // unrecorded.
                    JSONObject item = new JSONObject(new String(cursor.getBlob(1), "UTF-8"));
                    String type = item.optString("itemTypeDisplayName");
                    String name = item.getJSONObject("displayProperties").optString("name");
                    if (type.equals("Enhanced Trait")) {
                        // A later row with the same name replaces an earlier one, so each name
                        // keeps one enhanced hash, and several base traits sharing that name all
                        // map to it.
                        enhancedTraitsByName.put(name, cursor.getLong(0));
                    } else if (type.equals("Trait")) {
                        traitNames.put(cursor.getLong(0), name);
                    }
                }
                cursor.close();

                JSONObject traitMap = new JSONObject();
                // Base traits with no enhanced trait of the same name get no entry.
                for (Long traitHash : traitNames.keySet()) {
                    Long enhancedTraitHash = enhancedTraitsByName.get(traitNames.get(traitHash));
                    if (enhancedTraitHash != null) {
                        // JSON keys are strings, which is why checkForGodRollPerks looks hashes up
                        // with perkHash.toString().
                        traitMap.put(traitHash.toString(), enhancedTraitHash);
                    }
                }
                // The file is overwritten in place, and the version below is recorded only after
                // the write succeeds.
                try (OutputStream output = new FileOutputStream(traitMapFile)) {
                    output.write(traitMap.toString().getBytes("UTF-8"));
                }
                preferences.edit().putLong("updated_enhanced_trait_map_version", traitMapVersion).commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }).start();
    }

    /**
     * Reads the stored map off the main thread and always calls back on the main thread, with null
     * when no map is stored or it can't be read.
     */
    public void loadTraitToEnhancedTraitMapAsync(Context context, TraitMapCallback callback) {
        File traitMapFile = new File(context.getFilesDir(), TRAIT_MAP_FILE_NAME);

        new Thread(() -> {
            HashMap<String, Long> traitMap = null;
            try {
                // A missing file throws FileNotFoundException, so a device that never built the
                // map gets null.
                JSONObject json = new JSONObject(readFile(traitMapFile));
                traitMap = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    traitMap.put(key, json.getLong(key));
                }
            } catch (Exception exception) {
                // Drops a partly filled map, so callers get the whole map or nothing.
                traitMap = null;
            }
            final HashMap<String, Long> finalTraitMap = traitMap;
            // Posted on failure as well, so each call answers its callback once.
            mMainHandler.post(() -> callback.onLoaded(finalTraitMap));
        }).start();
    }

    /**
     * Looks up the wish-list rolls of itemHash off the main thread. A roll matches when each of its
     * perks is among perkHashes, a base trait also matching through its enhanced version. Calls back
     * once on the main thread with the instance's plug hashes of every matching roll, or null when
     * none matches or no wish list is stored.
     */
    public void checkForGodRollPerks(Context context, Set<Long> perkHashes, HashMap<String, Long> traitToEnhancedTraitMap,
                                     Long itemHash, FragmentDetailTab.GodRollCallback callback) {
        File wishListFile = new File(context.getFilesDir(), WISH_LIST_FILE_NAME);

        new Thread(() -> {
            Set<Long> godRollHashes = null;
            try (BufferedReader reader = new BufferedReader(new FileReader(wishListFile))) {
                // Ending the prefix with "&perks=" keeps item 12 from matching lines for item 123.
                String rollPrefix = "dimwishlist:item=" + itemHash + "&perks=";
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith(rollPrefix)) {
                        continue;
                    }
                    Set<Long> rollHashes = new HashSet<>();
                    for (String perk : line.substring(rollPrefix.length()).split(",")) {
                        // A perk that is not a number throws and ends the scan; the rolls matched
                        // before it are still delivered.
                        Long perkHash = Long.valueOf(perk.trim());
                        // With no map, only exact hashes can match.
                        Long enhancedHash = traitToEnhancedTraitMap == null ? null : traitToEnhancedTraitMap.get(perkHash.toString());
                        // Example: with perkHashes {1, 9} and the map "2"→9, perks=1,2 yields {1,
                        // 9}. With perks=1,3, the 3 matches neither way, so that roll is dropped.
                        if (perkHashes.contains(perkHash)) {
                            rollHashes.add(perkHash);
                        } else if (enhancedHash != null && perkHashes.contains(enhancedHash)) {
                            rollHashes.add(enhancedHash);
                        } else {
                            // Null marks the roll as failed for the check after the loop.
                            rollHashes = null;
                            break;
                        }
                    }
                    if (rollHashes != null) {
                        // Stays null until some roll matches, which is how the callback learns
                        // there was no match.
                        if (godRollHashes == null) {
                            godRollHashes = new HashSet<>();
                        }
                        // The hashes of all matching rolls are merged into one set, so a perk
                        // shared by several rolls appears once.
                        godRollHashes.addAll(rollHashes);
                    }
                }
            } catch (Exception exception) {
                // A missing wish list ends up here too, and the null result is still posted.
                exception.printStackTrace();
            }
            final Set<Long> finalGodRollHashes = godRollHashes;
            mMainHandler.post(() -> callback.onComplete(finalGodRollHashes));
        }).start();
    }

    /**
     * Lines are joined without separators. The map file comes from JSONObject.toString, which
     * writes no line breaks, so nothing is lost.
     */
    private static String readFile(File file) throws Exception {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        return text.toString();
    }
}
