/*
 * Drives the armory's guardian wish list from start to finish inside a Robolectric process. With
 * the vendor status set to away, the status screen's wish-list button opens the armory. Long
 * presses on cells in three pager pages add items or get refused, and a long press in the
 * selection list takes one off again. The send button then moves on to the results screen.
 * Afterwards the test checks what the send left behind: the chosen ids and a reset date in
 * user_preferences, and one more vote under wishListV2 for each chosen item, compared with a
 * snapshot read just before sending.
 */
package com.zenlenia.whereisxur.armory;

import static com.zenlenia.whereisxur.armory.Views.find;
import static com.zenlenia.whereisxur.armory.Views.page;
import static com.zenlenia.whereisxur.AppProcess.read;
import static com.zenlenia.whereisxur.armory.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;
import com.zenlenia.whereisxur.mainscreens.WishListResultsActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The h2000dp qualifier gives the device a 2000dp-tall screen. RecyclerView and ViewPager lay out
 * only what fits, so the cells that find() looks for must be on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WishListTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void chosenItemsAreVotedForAndKeptUntilTheResetDate() throws Exception {
        // the vendor is away
        FirebaseDatabase.getInstance().getReference().child("inventory").child("status").setValue(1);
        // The status screen opens with the inventory status already set to 1. Its wish-list button
        // is expected to lead to the armory and not to some other screen.
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_xur_guardian_wishlist_button).performClick();
        Activity armory = AppProcess.follow(status, 1500);
        assertTrue(armory instanceof ArmoryActivity2);
        View screen = armory.getWindow().getDecorView();
        assertEquals("GUARDIAN WISH LIST", text(screen, R.id.text_view_armory_title));
        // The selection strip must already be visible before any item is chosen.
        assertEquals(View.VISIBLE, armory.findViewById(R.id.linear_layout_wish_list_selection).getVisibility());

        ViewPager pager = armory.findViewById(R.id.view_pager_armory);
        RecyclerView selection = armory.findViewById(R.id.recycler_view_wish_list_selection);
        // exotic weapons: Glasswing (brought every week), Sunspire Revolver, ..., the two catalysts
        List<View> exotics = find(page(armory, pager, 0), R.id.inv_child_main_layout);
        // The first exotic is refused. Nothing is added for it, and only the snackbar reports the
        // refusal.
        longPress(armory, exotics.get(0));
        assertEquals("This item cannot be added to your wish list since it is brought every week.", snackbar(armory));
        // Sunspire Revolver is pressed twice. The second press adds no duplicate and shows the
        // already-in-list message instead, so it adds nothing to the count below.
        longPress(armory, exotics.get(1));
        longPress(armory, exotics.get(1));
        assertEquals("Sunspire Revolver is already in your wish list. TAP AND HOLD it below to remove.", snackbar(armory));
        longPress(armory, exotics.get(3));
        longPress(armory, exotics.get(6));
        longPress(armory, find(page(armory, pager, 1), R.id.inv_child_main_layout).get(0));
        longPress(armory, find(page(armory, pager, 2), R.id.inv_child_main_layout).get(0));
        // Counting the presses: index 0 refused, index 1 added, index 1 again ignored, then index
        // 3, index 6, the first cell of page 1 and the first cell of page 2 added, which gives 5.
        assertEquals(5, selection.getAdapter().getItemCount());
        // Veilpiercer is taken off again
        longPress(armory, find(selection, R.id.frame_layout_wish_list_item).get(1));
        // The long press on the selection row at position 1 removes it, so 5 becomes 4.
        assertEquals(4, selection.getAdapter().getItemCount());

        // The whole wishListV2 tree is snapshotted before sending, so assertVotedOnce can compare
        // each counter with its value before the send.
        Map<?, ?> before = (Map<?, ?>) read("wishListV2");
        armory.findViewById(R.id.button_wish_list_send).performClick();
        Activity results = AppProcess.follow(armory, 1500);
        assertTrue(results instanceof WishListResultsActivity2);
        // Sending also finishes the armory, so Back does not return to it.
        assertTrue(armory.isFinishing());

        SharedPreferences prefs = armory.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // The null default makes the HashSet constructor throw if no set was saved, so a missing
        // entry fails here. The copy is made so the set can be compared with equals.
        HashSet<String> chosen = new HashSet<>(prefs.getStringSet("guardian_wish_list_items", null));
        // The reset date is a fixed epoch-millisecond value plus 345600000 ms, which is exactly 4
        // days (4 × 86400000).
        assertEquals(2839683600000L + 345600000L, prefs.getLong("guardian_wish_list_reset_date", 0));
        // Either of the two catalyst ids is accepted. The test takes whichever one the stored set
        // holds and checks that exact one below.
        String catalyst = chosen.contains("577263459") ? "577263459" : "3772952378";
        // Exactly four ids remain: the one removed from the selection is gone, and the refused and
        // duplicate presses added nothing.
        assertEquals(new HashSet<>(Arrays.asList("3998188723", catalyst, "1093104886", "2482115036")), chosen);
        assertVotedOnce(before, "exoticWeapon/3998188723");
        assertVotedOnce(before, "catalyst/" + catalyst);
        assertVotedOnce(before, "exoticTitan/1093104886");
        assertVotedOnce(before, "legendaryWeapon/2482115036");
        // 2695230172 is not in the chosen set, and its counter must still read 27 after the send.
        assertEquals(27L, read("wishListV2/exoticWeapon/2695230172"));
    }

    /**
     * Each long press is followed by follow(screen, 100), which lets the snackbar or list update
     * run before the next step reads the screen.
     */
    private static void longPress(Activity screen, View view) throws Exception {
        view.performLongClick();
        AppProcess.follow(screen, 100);
    }

    /**
     * Takes the text of the last snackbar_text view found inside the coordinator layout, since
     * several snackbars can be attached there.
     */
    private static String snackbar(Activity screen) {
        List<View> texts = find(screen.findViewById(R.id.coordinator_layout_snackbar), R.id.snackbar_text);
        return ((android.widget.TextView) texts.get(texts.size() - 1)).getText().toString();
    }

    /**
     * Splits a path such as "exoticWeapon/3998188723" into section and id. It reads the old count
     * from the snapshot and expects the live value to be old + 1. A section or id missing from the
     * snapshot throws here, so every voted item needs an existing counter.
     */
    private static void assertVotedOnce(Map<?, ?> before, String path) {
        String[] keys = path.split("/");
        long old = ((Number) ((Map<?, ?>) before.get(keys[0])).get(keys[1])).longValue();
        assertEquals(old + 1, ((Number) read("wishListV2/" + path)).longValue());
    }
}
