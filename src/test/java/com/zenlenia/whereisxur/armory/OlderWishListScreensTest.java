/*
 * Starts the older armory grid screen and its wish-list results screen with hand-built intents
 * from the status screen. In the armory test, the first item in each of the four grids is
 * long-pressed and the votes are sent. The test then checks that each chosen item's count in the
 * wishlist node was written and that the next reset date was saved. The results test checks each
 * class's vote total and item shares. Each screen either opens item details or keeps its grids
 * full when a definition is broken.
 */
package com.zenlenia.whereisxur.armory;

import static com.zenlenia.whereisxur.armory.Views.find;
import static com.zenlenia.whereisxur.AppProcess.read;
import static com.zenlenia.whereisxur.armory.Views.text;
import static com.zenlenia.whereisxur.armory.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.mainscreens.ExoticArmoryActivity;
import com.zenlenia.whereisxur.mainscreens.WishListResultsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The older armory and wish-list results screens, which nothing in the app starts any more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OlderWishListScreensTest {

    /**
     * Vendor arrival time in milliseconds, given to the armory; the saved reset date is expected
     * 345600000 ms later, four days of 86400000 ms.
     */
    private static final long ARRIVAL = 2839683600000L;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void armoryGridsSendOneVotePerClassAndOpenTheResults() throws Exception {
        // Status 1 marks the vendor as away, matching the extras given below.
        FirebaseDatabase.getInstance().getReference().child("inventory").child("status").setValue(1);
        Activity status = AppProcess.launch();
        // the extras the status screen gives the wish list while the vendor is away
        Intent intent = new Intent(status, ExoticArmoryActivity.class);
        intent.putExtra("is_wishlist_enabled", true);
        intent.putExtra("xur_arrival_in_milliseconds", (Long) ARRIVAL);
        intent.putExtra("should_display_consent_options", false);
        status.startActivityForResult(intent, 1);
        Activity armory = AppProcess.follow(status, 1500);
        assertTrue(armory instanceof ExoticArmoryActivity);
        assertEquals("GUARDIAN WISH LIST", text(armory.getWindow().getDecorView(), R.id.armory_title_text));

        // the armory node: two pieces of armour per class, three weapons; one long press per grid
        int[] grids = {R.id.armory_titan_recyclerview, R.id.armory_hunter_recyclerview,
                R.id.armory_warlock_recyclerview, R.id.armory_weapon_recyclerview};
        // Each grid must hold two armor pieces, or three weapons, and its first icon is
        // long-pressed, giving one pick per class.
        for (int grid : grids) {
            List<View> icons = find(armory.findViewById(grid), R.id.armory_recycler_adapter_item_icon);
            assertEquals(grid == R.id.armory_weapon_recyclerview ? 3 : 2, icons.size());
            icons.get(0).performLongClick();
        }
        assertEquals(View.INVISIBLE, armory.findViewById(R.id.weapon_plus_text).getVisibility());
        armory.findViewById(R.id.armory_send_votes_button).performClick();
        Activity results = AppProcess.follow(armory, 1500);
        assertTrue(results instanceof WishListResultsActivity);

        // each grid sorted by item type: Ironroot Gauntlets, Veiled Hood, Emberweave Robes, Sunspire Revolver
        assertEquals(8L, read("wishlist/titan/1628833056"));
        // Each count is read back under the class node and item number of the first icon in that
        // grid, after this run's single vote.
        assertEquals(13L, read("wishlist/hunter/1403835066"));
        assertEquals(17L, read("wishlist/warlock/1041267757"));
        assertEquals(21L, read("wishlist/weapons/3998188723"));
        // The reset date is arrival plus 345600000 ms, four days, stored in user_preferences; 0 is
        // what the read returns if nothing was saved.
        assertEquals(ARRIVAL + 345600000L, armory.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
                .getLong("guardian_wish_list_reset_date", 0));
    }

    @Test
    public void aDefinitionThatIsNotJsonLeavesTheGridsFull() throws Exception {
        Activity status = AppProcess.launch();
        // With the revolver's definition broken, each item still lands in the grid the database
        // gives it, so the counts stay two per armor grid and three weapons.
        AppProcess.breakDefinition("DestinyInventoryItemDefinition", 3998188723L);
        status.startActivityForResult(new Intent(status, ExoticArmoryActivity.class), 1);
        Activity armory = AppProcess.follow(status, 1500);
        // every item falls back as for a missing definition, in the grid the database gives it
        int[] grids = {R.id.armory_titan_recyclerview, R.id.armory_hunter_recyclerview,
                R.id.armory_warlock_recyclerview, R.id.armory_weapon_recyclerview};
        for (int grid : grids) {
            assertEquals(grid == R.id.armory_weapon_recyclerview ? 3 : 2,
                    find(armory.findViewById(grid), R.id.armory_recycler_adapter_item_icon).size());
        }
    }

    @Test
    public void resultsShowEachItemsShareAndOpenDetails() throws Exception {
        Activity status = AppProcess.launch();
        // as the older armory opens it after sending votes
        Intent intent = new Intent(status, WishListResultsActivity.class);
        // These extras are the ones the older armory passes after sending votes.
        intent.putExtra("did_noodleface_arrive", false);
        intent.putExtra("should_display_consent_options", false);
        status.startActivityForResult(intent, 4);
        Activity results = AppProcess.follow(status, 1500);
        assertTrue(results instanceof WishListResultsActivity);
        // the wishlist node: each class's votes, each item's share, most voted first
        assertEquals("[TITAN ARMOR\n22 vote(s), 68%, 32%, HUNTER ARMOR\n21 vote(s), 57%, 43%, WARLOCK ARMOR\n20 vote(s),"
                + " 80%, 20%, WEAPONS\n31 vote(s), 65%, 35%]",
                texts(results.findViewById(R.id.wishlist_result_recycler_adapters_layout)).toString());
        // Weapon rows run most voted first, so row 0 is the revolver at 65%.
        find(results.findViewById(R.id.wishlist_result_weapon_recyclerview), R.id.wishlist_result_main_layout).get(0).performClick();
        AppProcess.follow(results, 300);
        assertEquals("SUNSPIRE REVOLVER", Views.dialogTitle(results, R.id.fragment_detail_item_name));
    }
}
