/*
 * Calls WishListHelper's jobs directly against the Robolectric application context. These jobs
 * download a newer wish-list file, match an item's instance plugs against wish-list rolls, and
 * build a trait-to-enhanced-trait map from the game database and load it back. The helper answers
 * asynchronously. waitFor sleeps and drains the main looper until a condition holds or ten seconds
 * pass, and each callback asserts that it runs on the main looper. Version numbers put into
 * user_preferences make the should... checks ask for work, and each test waits for that check to
 * turn false as its sign that the job finished.
 */
package com.zenlenia.whereisxur.databaseobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import gameapi.LocalGameApiServer;

@RunWith(RobolectricTestRunner.class)
public class WishListHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. This is the same store the helper reads its URL and version values
     * from.
     */
    private final SharedPreferences mPreferences = mContext.getSharedPreferences("user_preferences", 0);
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own helper.
     */
    private final WishListHelper mWishListHelper = new WishListHelper();

    @Test
    public void newerWishListVersionIsDownloadedIntoTheFilesDirAndRecorded() throws Exception {
        // The local game API server serves the file named by the URL below. It must be running
        // before the download starts.
        LocalGameApiServer.start();
        try {
            // Advertising version 2 with nothing recorded yet makes shouldDownloadWishListFile
            // return true.
            mPreferences.edit().putString("android_wish_list_url", "http://localhost:8780/wishlist.txt")
                    .putLong("android_wish_list_version", 2).commit();
            assertTrue(mWishListHelper.shouldDownloadWishListFile(mContext));

            mWishListHelper.downloadWishListFile(mContext);
            // downloadWishListFile returns before the download is done. The check turning false is
            // taken as the sign that the helper recorded the new version.
            waitFor(() -> !mWishListHelper.shouldDownloadWishListFile(mContext));
            // The file saved in the files directory must match the served stub byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gameapi/wishlist.txt")),
                    Files.readAllBytes(new File(mContext.getFilesDir(), "wish_list.txt").toPath()));
        } finally {
            // Stopping in finally frees the server even when an assert fails, so later tests can
            // start it again.
            LocalGameApiServer.stop();
        }
    }

    @Test
    public void godRollMarksTheInstancePlugsOfAMatchingRollOnly() throws Exception {
        // item 3856705927: a roll of barrel 1001 and trait 2001, whose enhanced version is 2002
        Files.write(new File(mContext.getFilesDir(), "wish_list.txt").toPath(), ("//notes\n"
                + "dimwishlist:item=3856705927&perks=1001,2001\n"
                + "dimwishlist:item=123&perks=1003,2003\n").getBytes());
        // Base trait 2001 maps to enhanced 2002. The item holds the enhanced 2002, not the 2001
        // the roll lists.
        HashMap<String, Long> traitMap = new HashMap<>();
        traitMap.put("2001", 2002L);
        Set<Long> instancePlugs = new HashSet<>(Arrays.asList(1001L, 1002L, 2002L, 3001L));

        // The roll is 1001 and 2001. The instance holds 1001, 1002, 2002 and 3001. 1001 matches
        // directly and 2002 matches through the map, while 1002 and 3001 are outside the roll,
        // which gives {1001, 2002}.
        assertEquals(new HashSet<>(Arrays.asList(1001L, 2002L)), godRoll(instancePlugs, traitMap, 3856705927L));
        // Item 123's roll (1003, 2003) is not held at all, so the answer is null, not an empty
        // set.
        assertNull(godRoll(instancePlugs, traitMap, 123L));
        // Without a trait map the same item also gives null.
        assertNull(godRoll(instancePlugs, null, 3856705927L));
    }

    @Test
    public void traitMapIsComputedFromTheGameDatabaseAndLoadedBack() throws Exception {
        // Before any map has been computed, loading it back yields null.
        assertNull(loadTraitMap());

        // ids stored as signed 32-bit: -1294967296 is 3000000000, -1294967295 is 3000000001
        SQLiteDatabase db = mContext.openOrCreateDatabase("destiny2db", 0, null);
        // Only the id and json columns that the trait-map job reads are created. Ids are stored
        // signed, as the comment above shows.
        db.execSQL("CREATE TABLE DestinyInventoryItemDefinition (id INTEGER, json BLOB)");
        insertItem(db, -1294967296, "Trait", "Outlaw");
        insertItem(db, -1294967295, "Enhanced Trait", "Outlaw");
        insertItem(db, 4001, "Trait", "Rampage");
        insertItem(db, 4002, "Enhanced Trait", "Kill Clip");
        db.setVersion(26);
        db.close();
        SqlLiteOpenHelper.removeDB();

        // Advertising map version 1 with none recorded makes the update check return true.
        mPreferences.edit().putLong("android_enhanced_trait_map_version", 1).commit();
        assertTrue(mWishListHelper.shouldUpdateTraitToEnhancedTraitMap(mContext));
        mWishListHelper.updateTraitToEnhancedTraitMap(mContext);
        waitFor(() -> !mWishListHelper.shouldUpdateTraitToEnhancedTraitMap(mContext));

        // Only Outlaw has both a Trait and an Enhanced Trait row. Rampage has no enhanced row and
        // Kill Clip no base row, so neither appears. The key is the base id as an unsigned decimal
        // string: stored -1294967296 becomes "3000000000", paired with 3000000001.
        HashMap<String, Long> expected = new HashMap<>();
        expected.put("3000000000", 3000000001L);
        assertEquals(expected, loadTraitMap());
    }

    /**
     * The JSON is built by string concatenation with no escaping, so name and type must not
     * contain quotes. It is stored as bytes in the BLOB column.
     */
    private static void insertItem(SQLiteDatabase db, long id, String type, String name) {
        db.execSQL("INSERT INTO DestinyInventoryItemDefinition VALUES (?, ?)", new Object[]{id,
                ("{\"displayProperties\":{\"name\":\"" + name + "\"},\"itemTypeDisplayName\":\"" + type + "\"}").getBytes()});
    }

    /**
     * Gathers every callback result in a list, waits for the first one, and insists there was
     * exactly one call before returning it.
     */
    private Set<Long> godRoll(Set<Long> perkHashes, HashMap<String, Long> traitMap, Long itemHash) throws Exception {
        List<Set<Long>> answers = new ArrayList<>();
        mWishListHelper.checkForGodRollPerks(mContext, perkHashes, traitMap, itemHash, plugHashes -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(plugHashes);
        });
        waitFor(() -> !answers.isEmpty());
        // A second callback would mean the helper answered twice for one request.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private HashMap<String, Long> loadTraitMap() throws Exception {
        List<HashMap<String, Long>> answers = new ArrayList<>();
        mWishListHelper.loadTraitToEnhancedTraitMapAsync(mContext, traitMap -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answers.add(traitMap);
        });
        waitFor(() -> !answers.isEmpty());
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /**
     * Polls every 20 ms for up to 10 s. The final assert turns a timeout into a test failure
     * instead of a silent return.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Robolectric's main looper only runs posted tasks when told to. idle() delivers the
            // callbacks that background work posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
