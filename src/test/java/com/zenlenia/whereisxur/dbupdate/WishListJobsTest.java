/*
 * Follows the status screen's delayed refresh of the wish-list file and of the
 * trait-to-enhanced-trait map, then opens item details from the inventory to see the recommended
 * roll those two feed. The stored manifest and database code match the local game API, so the
 * launch skips the database update. The main looper is advanced by hand, first to just before and
 * then just past the five-second mark, and then real time is polled until both version keys are
 * recorded. Two legendary weapons are opened afterwards: Quiet Meridian, whose roll is recommended
 * through the enhanced trait, and Ashen Verdict, whose roll is not.
 */
package com.zenlenia.whereisxur.dbupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The status screen's wish-list and trait-map refresh, and the recommended roll they mark in item details. */
@RunWith(RobolectricTestRunner.class)
public class WishListJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. The refresh jobs write their downloaded and updated version keys
     * here.
     */
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("user_preferences", 0);

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void statusScreenFetchesTheWishListAndTraitMapThatMarkTheRecommendedRoll() throws Exception {
        // A manifest code equal to the served one, plus database_code 26, sends the launch
        // straight to the status screen.
        mPrefs.edit().putString("manifest_code", DatabaseUpdateTest.servedManifestCode()).putInt("database_code", 26).commit();
        Activity status = AppProcess.launch();

        // five seconds after the status screen's onCreate, the versions remote config names
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // A real 300 ms pause gives background work time to start if it had been scheduled early.
        // Neither key may exist yet at 4.9 s of looper time.
        Thread.sleep(300);
        assertFalse(mPrefs.contains("downloaded_wish_list_version") || mPrefs.contains("updated_enhanced_trait_map_version"));
        // Another 200 ms takes the looper past 5 s, so the scheduled refresh starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Polls real time for up to 10 s without idling the looper, until both jobs have stored
        // their version keys.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !(mPrefs.contains("downloaded_wish_list_version") && mPrefs.contains("updated_enhanced_trait_map_version")); ) {
            Thread.sleep(20);
        }
        // Both jobs record version 1.
        assertEquals(1, mPrefs.getLong("downloaded_wish_list_version", 0));
        assertEquals(1, mPrefs.getLong("updated_enhanced_trait_map_version", 0));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gameapi/wishlist.txt")),
                Files.readAllBytes(new File(mApp.getFilesDir(), "wish_list.txt").toPath()));

        status.findViewById(R.id.xurstatus_inventory_button).performClick();
        // follow is given the status screen and 1000 and is expected to return the inventory
        // activity the button opened.
        AppCompatActivity inventory = (AppCompatActivity) AppProcess.follow(status, 1000);

        // Quiet Meridian's roll is on the wish list with the base Patient Hunter; it holds the enhanced one
        DialogFragment quietMeridian = openDetails(inventory, 0);
        View details = quietMeridian.getView();
        assertEquals("QUIET MERIDIAN", text(details, R.id.fragment_detail_item_name));
        HashMap<String, Long> traitMap = new HashMap<>();
        traitMap.put("23306583", 3819666247L);
        traitMap.put("3573626721", 4182758253L);
        // The dialog receives the trait map through its arguments as a serializable map with these
        // two pairs.
        assertEquals(traitMap, quietMeridian.getArguments().getSerializable("bundle_trait_to_enhanced_trait_map"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.detail_tab_god_roll_layout).getVisibility());
        // The enhanced Patient Hunter is badged as recommended. Since the wish-list roll names the
        // base trait, the match went through the map.
        assertEquals(Arrays.asList("PORTED BORE | Barrel", "TACTICAL CELLS | Magazine", "PATIENT HUNTER | Enhanced Trait",
                "CASCADE | Trait"), recommendedPerks(details));
        quietMeridian.dismiss();

        // Ashen Verdict's roll lacks Cascade
        details = openDetails(inventory, 2).getView();
        assertEquals("ASHEN VERDICT", text(details, R.id.fragment_detail_item_name));
        // With no matching roll, the god-roll layout is GONE and no perk carries the badge.
        assertEquals(View.GONE, details.findViewById(R.id.detail_tab_god_roll_layout).getVisibility());
        assertEquals(new ArrayList<>(), recommendedPerks(details));
    }

    /** Taps a legendary weapon of this week's items, as the user does. */
    private static DialogFragment openDetails(AppCompatActivity inventory, int weapon) throws Exception {
        RecyclerView sections = inventory.findViewById(R.id.inventory_recyclerview);
        sections.scrollToPosition(5);
        settle();
        RecyclerView weapons = sections.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.inv_parent_child_recyclerview);
        weapons.getChildAt(weapon).findViewById(R.id.inv_child_main_layout).performClick();
        settle();
        return (DialogFragment) inventory.getSupportFragmentManager().findFragmentByTag("Sample Fragment");
    }

    /** The perks carrying the recommended badge, each tapped to read its name and the recommended note. */
    private static List<String> recommendedPerks(View details) {
        List<String> names = new ArrayList<>();
        RecyclerView columns = details.findViewById(R.id.detail_tab_perk_tree_recyclerview);
        for (int i = 0; i < columns.getChildCount(); i++) {
            RecyclerView column = (RecyclerView) columns.getChildAt(i);
            for (int j = 0; j < column.getChildCount(); j++) {
                if (column.getChildAt(j).findViewById(R.id.inventory_weapons_child_node_recommended_icon).getVisibility() == View.VISIBLE) {
                    column.getChildAt(j).findViewById(R.id.inventory_weapons_child_node_icon).performClick();
                    assertEquals(View.VISIBLE, details.findViewById(R.id.detail_tab_recommended_node_layout).getVisibility());
                    names.add(text(details, R.id.detail_tab_node_name_for_legendary));
                }
            }
        }
        return names;
    }

    /**
     * Fifteen rounds of 40 ms real sleep and 100 ms of looper time, about 0.6 s of real time and
     * 1.5 s on the looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
