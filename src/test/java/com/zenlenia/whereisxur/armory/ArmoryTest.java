/*
 * Drives the armory screen from the app's status screen. It checks what the three tabs show, that
 * a tap opens an item's detail dialog, and that broken definitions leave shorter lists on screen.
 * It also checks that a wish-list vote adds to the stored count. Each test starts with
 * AppProcess.start, ends with AppProcess.stop, and takes the activity AppProcess.follow returns as
 * the screen just opened.
 */
package com.zenlenia.whereisxur.armory;

import static com.zenlenia.whereisxur.AppProcess.read;
import static com.zenlenia.whereisxur.armory.Views.find;
import static com.zenlenia.whereisxur.armory.Views.page;
import static com.zenlenia.whereisxur.armory.Views.text;
import static com.zenlenia.whereisxur.armory.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A 2000dp tall screen lets every recycler row be laid out, so Views.texts and Views.find see
 * whole lists rather than only the rows that fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ArmoryTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void armoryShowsTheVendorsItemsInThreeTabsAndOpensDetails() throws Exception {
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_exotic_armory_button).performClick();
        Activity armory = AppProcess.follow(status, 1500);
        assertTrue(armory instanceof ArmoryActivity2);
        assertEquals("ARMORY", text(armory.getWindow().getDecorView(), R.id.text_view_armory_title));

        TabLayout tabs = armory.findViewById(R.id.tab_layout_armory);
        ViewPager pager = armory.findViewById(R.id.view_pager_armory);
        // Tab order matters because page(armory, pager, i) turns to index i: 0 is exotic weapons,
        // 1 exotic armor, 2 legendary weapons.
        assertEquals("EXOTIC WEAPONS", tabs.getTabAt(0).getText());
        assertEquals("EXOTIC ARMOR", tabs.getTabAt(1).getText());
        assertEquals("LEGENDARY WEAPONS", tabs.getTabAt(2).getText());

        // each category: its header, then the costs of its items (the fixed exotics 41 coins)
        assertEquals("[KINETIC WEAPONS, 41, 23, ENERGY WEAPONS, 41, 23, POWER WEAPONS, 23, 41,"
                + " CATALYSTS, 10, 5, 10, 5]", texts(page(armory, pager, 0)).toString());
        // Every slot header of every class is shown whether or not an item fills it; a 23 follows
        // only the six slots here that hold an item.
        assertEquals("[TITAN HELMET, 23, TITAN GAUNTLETS, 23, TITAN CHEST ARMOR, TITAN LEG ARMOR,"
                + " TITAN CLASS ARMOR, HUNTER HELMET, 23, HUNTER GAUNTLETS, HUNTER CHEST ARMOR,"
                + " HUNTER LEG ARMOR, 23, HUNTER CLASS ARMOR, WARLOCK HELMET, 23, WARLOCK GAUNTLETS,"
                + " WARLOCK CHEST ARMOR, 23, WARLOCK LEG ARMOR, WARLOCK CLASS ARMOR]",
                texts(page(armory, pager, 1)).toString());
        assertEquals("[KINETIC WEAPONS, 29, 50000, ENERGY WEAPONS, 29, 50000, 29, POWER WEAPONS, 29]",
                texts(page(armory, pager, 2)).toString());

        // a tap on the first exotic weapon opens its details
        find(page(armory, pager, 0), R.id.inv_child_main_layout).get(0).performClick();
        // The dialog title is read only after follow lets the screen run, giving the tap time to
        // show the dialog.
        AppProcess.follow(armory, 300);
        assertEquals("GLASSWING", Views.dialogTitle(armory, R.id.fragment_detail_item_name));
    }

    @Test
    public void definitionsThatAreNotJsonLeaveTheFixedItemsThenEmptyCategories() throws Exception {
        Activity status = AppProcess.launch();
        // a vendor's definition is broken: the three items always listed are left
        AppProcess.breakDefinition("DestinyVendorDefinition", 2190858386L);
        // With the vendor definition broken, only the three 41-coin exotics remain, one per weapon
        // category, and CATALYSTS is left with no items.
        status.findViewById(R.id.xurstatus_exotic_armory_button).performClick();
        Activity armory = AppProcess.follow(status, 1500);
        ViewPager pager = armory.findViewById(R.id.view_pager_armory);
        assertEquals("[KINETIC WEAPONS, 41, ENERGY WEAPONS, 41, POWER WEAPONS, 41, CATALYSTS]",
                texts(page(armory, pager, 0)).toString());

        // an item's definition is broken too: every item falls back as for a missing definition
        AppProcess.breakDefinition("DestinyInventoryItemDefinition", 266021826L);
        // The armory is opened again after the second break; now every item loses its cost and
        // only the four headers remain.
        status.findViewById(R.id.xurstatus_exotic_armory_button).performClick();
        armory = AppProcess.follow(status, 1500);
        pager = armory.findViewById(R.id.view_pager_armory);
        assertEquals("[KINETIC WEAPONS, ENERGY WEAPONS, POWER WEAPONS, CATALYSTS]", texts(page(armory, pager, 0)).toString());
    }

    @Test
    public void aVoteSentAsAnotherUsersLandsKeepsBoth() throws Exception {
        // Status 1 is the value these tests use for the vendor being away.
        FirebaseDatabase.getInstance().getReference().child("inventory").child("status").setValue(1);
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_xur_guardian_wishlist_button).performClick();
        Activity armory = AppProcess.follow(status, 1500);
        // Sunspire Revolver, 41 votes, on the wish list
        find(page(armory, armory.findViewById(R.id.view_pager_armory), 0), R.id.inv_child_main_layout).get(1).performLongClick();
        armory.findViewById(R.id.button_wish_list_send).performClick();
        // another user's vote is written after this screen's read, before its write
        FirebaseDatabase.getInstance().getReference().child("wishListV2/exoticWeapon/3998188723").setValue(42);
        AppProcess.follow(armory, 1500);
        // 43 shows the send adds one to the count stored when it writes: the screen saw 41, the
        // other user wrote 42, and the send made 43, where writing back 41 + 1 would leave 42.
        assertEquals(43L, read("wishListV2/exoticWeapon/3998188723"));
    }
}
