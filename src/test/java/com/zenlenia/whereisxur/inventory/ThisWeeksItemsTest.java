/*
 * Walks the inventory screen reached from the status screen's button over the sample data. It
 * covers the eight section grids and their cells, the weapon and armour detail dialogs, the
 * reviews tab with paging, star ratings and posted reviews in the Firebase database, the lore tab,
 * and fallbacks when a roll has no sockets or a definition is altered or unreadable. It also
 * covers placeholders when images fail to load. Every test launches through AppProcess and lets
 * the status screen's five-second refresh run before opening the inventory. grid and tapItem
 * scroll a section into view before touching it, and settle pumps real time and the main looper so
 * background work and posted UI updates land. Picasso's singleton is replaced through reflection
 * where a test needs it, and tearDown resets it to null.
 */
package com.zenlenia.whereisxur.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.dialogfragments.NonWeaponArmorDetailDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** THIS WEEK'S ITEMS, from the status screen's button, on the sample data. */
@RunWith(RobolectricTestRunner.class)
public class ThisWeeksItemsTest {

    /**
     * Used as the item key in database paths, and cast to int as the signed row id in the item
     * table.
     */
    private static final String SUNSPIRE = "3998188723";

    /**
     * Null until openInventory runs. grid, tapItem, follow and the review helpers all depend on
     * it.
     */
    private AppCompatActivity mInventory;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the replaced Picasso first means the next test builds its own instance.
        setImageHost(null);
        AppProcess.stop();
    }

    @Test
    public void eightSectionsShowTheirItemsWithQuantitiesFramesAndCosts() throws Exception {
        // With the image host answering, every cell gets a bitmap, so only frames, quantities and
        // costs differ between cells.
        setImageHost(true);
        openInventory();
        String[] names = {"EXOTIC TITAN ARMOR", "EXOTIC HUNTER ARMOR", "EXOTIC WARLOCK ARMOR", "EXOTIC GEAR",
                "CATALYSTS", "LEGENDARY WEAPONS", "OTHER OFFERS", "EXOTIC CIPHERS"};
        // 22 cells in all. The counts are of laid-out children, so they hold only while each grid
        // fits on screen once scrolled into view.
        int[] itemCounts = {2, 2, 2, 5, 2, 4, 4, 1};
        for (int i = 0; i < 8; i++) {
            RecyclerView grid = grid(i);
            assertEquals(names[i], text((View) grid.getParent(), R.id.inv_parent_section_name));
            assertEquals(itemCounts[i], grid.getChildCount());
        }

        // exotics have no tier frame; costs from 100000 on are shortened
        RecyclerView gear = grid(3);
        // A null foreground on the overlay view means no tier frame is drawn.
        assertNull(gear.getChildAt(0).findViewById(R.id.inv_child_item_overlays).getForeground());
        assertEquals("23", costs(gear.getChildAt(0)));
        // A cost of 125000 shows as "125k", while a cost under 100000 stays in full.
        assertEquals("125k", costs(gear.getChildAt(2)));
        assertEquals("250k", costs(gear.getChildAt(3)));

        // legendary weapons by type (auto rifle, grenade launcher, scout rifle, shotgun), framed by gear tier
        RecyclerView legendary = grid(5);
        int[] frames = {R.drawable.gear_tier_5, R.drawable.gear_tier_4, R.drawable.gear_tier_3, R.drawable.gear_tier_2};
        for (int i = 0; i < 4; i++) {
            // resId reads the resource a drawable was created from. Descending tiers 5 to 2 follow
            // the four weapon types in order.
            assertEquals(frames[i], resId(legendary.getChildAt(i).findViewById(R.id.inv_child_item_overlays).getForeground()));
        }
        // Two costs joined by costs(): 29, then 50000 in full because it is below 100000.
        assertEquals("29 50000", costs(legendary.getChildAt(0)));

        // other offers: legendary gloves and cloak, then the Shimmer Cache x5, the engram last
        RecyclerView others = grid(6);
        assertEquals(R.drawable.gear_tier_3, resId(others.getChildAt(0).findViewById(R.id.inv_child_item_overlays).getForeground()));
        // A single item hides its quantity badge. The cache at index 2 shows 5.
        assertEquals(View.GONE, others.getChildAt(0).findViewById(R.id.inv_child_item_quantity).getVisibility());
        TextView quantity = others.getChildAt(2).findViewById(R.id.inv_child_item_quantity);
        assertEquals(View.VISIBLE, quantity.getVisibility());
        assertEquals("5", quantity.getText().toString());
        assertEquals("97", costs(others.getChildAt(3)));
    }

    @Test
    public void weaponAndArmourDetailsShowTheDatabaseAndTheExactRolls() throws Exception {
        openInventory();

        // Sunspire Revolver, an exotic hand cannon in the exotic gear
        DialogFragment weaponDialog = tapItem(3, 0);
        View weapon = weaponDialog.getView();
        HashMap<String, Long> traitMap = new HashMap<>();
        traitMap.put("23306583", 3819666247L);
        traitMap.put("3573626721", 4182758253L);
        // The same two base-to-enhanced pairs the refresh stores are passed to the dialog's
        // arguments.
        assertEquals(traitMap, weaponDialog.getArguments().getSerializable("bundle_trait_to_enhanced_trait_map"));
        assertEquals("SUNSPIRE REVOLVER", text(weapon, R.id.fragment_detail_item_name));
        assertEquals("Kinetic W. - Hand Cannon", text(weapon, R.id.fragment_detail_item_type));
        assertEquals("\"Listen for the echo.\"", text(weapon, R.id.detail_tab_item_description));
        assertEquals("These are the exact stat and perk rolls for Sunspire Revolver sold this week.",
                text(weapon, R.id.detail_tab_exact_stat_rolls_text));
        // the roll's range (55) over the definition's (52); zoom only in the definition
        assertEquals("55", text(weapon, R.id.detail_tab_range_text_value));
        assertEquals("14", text(weapon, R.id.detail_tab_zoom_text_value));
        assertEquals("SOLAR ECHO", text(weapon, R.id.detail_tab_weapon_intrinsic_perk_name));
        // two perk columns of two; a tap shows the perk
        RecyclerView columns = weapon.findViewById(R.id.detail_tab_perk_tree_recyclerview);
        // Two perk columns are laid out, each with two perks, and a tap on the first perk shows
        // its name and description.
        assertEquals(2, columns.getChildCount());
        ((RecyclerView) columns.getChildAt(0)).getChildAt(0).findViewById(R.id.inventory_weapons_child_node_icon).performClick();
        // The node name is shown as "NAME | socket type".
        assertEquals("FLUTED BORE | Barrel", text(weapon, R.id.detail_tab_node_name_for_legendary));
        assertEquals("Handling greatly increased.", text(weapon, R.id.detail_tab_node_text_for_legendary));
        // Two mod sockets and one cosmetic are laid out from the roll.
        assertEquals(2, ((RecyclerView) weapon.findViewById(R.id.detail_tab_weapon_mods_recycler_view)).getChildCount());
        assertEquals(1, ((RecyclerView) weapon.findViewById(R.id.detail_tab_weapon_cosmetics_recycler_view)).getChildCount());
        assertEquals("Requires Season of Embers", text(weapon, R.id.detail_tab_dlc_info));
        // The last-offered line is filled from the sample data.
        assertEquals("Last time offered: May 2, 2025", text(weapon, R.id.detail_tab_last_brought_date));
        weaponDialog.dismiss();

        // Bastion Crown, an exotic Titan helmet
        View armour = tapItem(0, 0).getView();
        assertEquals("BASTION CROWN", text(armour, R.id.fragment_detail_item_name));
        assertEquals("Titan - Helmet", text(armour, R.id.fragment_detail_item_type));
        assertEquals("Stand, and let them break.", text(armour, R.id.detail_tab_item_description));
        assertEquals("These are the exact stat rolls for Bastion Crown sold this week.",
                text(armour, R.id.detail_tab_exact_stat_rolls_text));
        assertEquals("Health", text(armour, R.id.detail_tab_impact_text));
        assertEquals("28", text(armour, R.id.detail_tab_impact_text_value));
        assertEquals("BULWARK", text(armour, R.id.detail_tab_armor_archetype_name));
        assertEquals("BULWARK RESOLVE", text(armour, R.id.detail_tab_armor_perk_name));
        assertEquals("10", text(armour, R.id.detail_tab_energy_capacity_text));
        // The energy label keeps two spaces before the value. With capacity 10, ten energy cells
        // are laid out.
        assertEquals("Unused  7", text(armour, R.id.detail_tab_unused_energy_text));
        assertEquals(10, ((RecyclerView) armour.findViewById(R.id.detail_tab_energy_recycler_view)).getChildCount());
        assertEquals("Requires Season of Embers", text(armour, R.id.detail_tab_dlc_info));
        // This line stands in for a last-offered date when the sample data gives none.
        assertEquals("Not offered since Forsaken release", text(armour, R.id.detail_tab_last_brought_date));
    }

    @Test
    public void reviewsShowTheRatingsAndTheCommentsNewestFirstPageByPage() throws Exception {
        openInventory();
        View reviews = tapItem(3, 0).getView();
        // Current score 2.0 from 20 votes, with the lifetime score and its vote count on a
        // separate line.
        assertEquals("2.0", text(reviews, R.id.review_tab_user_score_value));
        assertEquals("20 votes", text(reviews, R.id.review_tab_number_of_votes));
        assertEquals("Lifetime: 3.0 (150)", text(reviews, R.id.review_tab_lifetime_score_text));
        assertEquals("Due to sandbox changes, this item's rating was reset on Jun 10, 2025.",
                text(reviews, R.id.review_tab_ratings_reset_text));

        RecyclerView comments = reviews.findViewById(R.id.review_tab_comments_recyclerview);
        // The first page holds 20 comments with the newest first. A visible progress bar shows
        // more remain.
        assertEquals(20, comments.getAdapter().getItemCount());
        assertEquals("Zephyrine", text(comments.getChildAt(0), R.id.recycler_adapter_comment_username));
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.review_tab_progressbar_layout).getVisibility());

        // scrolling to the foot brings the last six, the oldest last, and the end of the list
        NestedScrollView scrollView = reviews.findViewById(R.id.review_tab_nested_scrollview);
        // Scrolling to the bottom of the content triggers the next page, and follow gives it up to
        // a second to load.
        scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
        AppProcess.follow(mInventory, 1000);
        // 20 + 6 = 26. The oldest comment is at index 25, and the hidden progress bar marks the
        // end of the list.
        assertEquals(26, comments.getAdapter().getItemCount());
        assertEquals("Ashfall", text(comments.getChildAt(25), R.id.recycler_adapter_comment_username));
        assertEquals(View.GONE, reviews.findViewById(R.id.review_tab_progressbar_layout).getVisibility());
    }

    @Test
    public void starsAndAReviewAreWrittenToTheDatabase() throws Exception {
        openInventory();
        View reviews = tapItem(3, 0).getView();
        SharedPreferences preferences = mInventory.getSharedPreferences("user_preferences", 0);
        // The app's stored user id names the user's nodes under users/.
        String userId = preferences.getString("user_unique_id", "");
        int[] stars = {R.id.review_tab_star_1, R.id.review_tab_star_2, R.id.review_tab_star_3,
                R.id.review_tab_star_4, R.id.review_tab_star_5};

        String ratingKey = null;
        // Stars are tapped from 5 down to 1, so every tap after the first changes an existing
        // rating. The last rating left is 1.
        for (int rating = 5; rating >= 1; rating--) {
            reviews.findViewById(stars[rating - 1]).performClick();
            // Gives the rating write and the star redraw 200 ms before checking.
            AppProcess.follow(mInventory, 200);
            // the first tap adds the user's entry, the later ones change it
            if (ratingKey == null) ratingKey = (String) valueAt("users/" + userId + "/ratings/" + SUNSPIRE);
            assertEquals(ratingKey, valueAt("users/" + userId + "/ratings/" + SUNSPIRE));
            // The database returns whole numbers as Long, hence the cast.
            assertEquals((long) rating, valueAt("ratingsIndividual/" + SUNSPIRE + "/" + ratingKey));
            for (int star = 1; star <= 5; star++) {
                // Stars up to the rating are full and the rest empty. Rating 3, for example, fills
                // stars 1 to 3.
                int drawable = star <= rating ? R.drawable.ic_star_full : R.drawable.ic_star_empty;
                assertEquals(drawable, resId(((ImageView) reviews.findViewById(stars[star - 1])).getDrawable()));
            }
        }
        // Once rated, the label reads "You rated:".
        assertEquals("You rated:", text(reviews, R.id.review_tab_not_rated_yet_text));

        // an empty review is refused, a written one is posted
        EditText entry = openReviewEntry(reviews);
        entry.setText("   ");
        submit(entry);
        // Whitespace alone counts as empty. A toast refuses it and no comment node is created.
        assertEquals("Reviews cannot be empty", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt("users/" + userId + "/comments/" + SUNSPIRE));
        // A new entry dialog is opened for the second attempt.
        entry = openReviewEntry(reviews);
        entry.setText("Steady in every playlist.");
        submit(entry);

        String commentKey = (String) valueAt("users/" + userId + "/comments/" + SUNSPIRE);
        Map<String, Object> comment = (Map<String, Object>) valueAt("comments/" + SUNSPIRE + "/" + commentKey);
        assertEquals("Steady in every playlist.", comment.get("message"));
        // The comment carries the last rating given in the loop above, which is 1.
        assertEquals(1L, comment.get("userRating"));
        assertEquals(userId, comment.get("userId"));
        assertEquals(preferences.getString("current_user_username", ""), comment.get("userName"));
        // isModerated is stored as the string "false", not a boolean.
        assertEquals("false", comment.get("isModerated"));
        assertTrue(comment.get("timeStamp") instanceof Long);
        assertEquals("Steady in every playlist.", text(reviews, R.id.review_tab_your_review_text));
        RecyclerView comments = reviews.findViewById(R.id.review_tab_comments_recyclerview);
        // The new review is shown as the user's own, and also as the first comment in the list.
        assertEquals("Steady in every playlist.", text(comments.getChildAt(0), R.id.recycler_adapter_comment_message));
    }

    @Test
    public void weaponsWhoseRollHasNoSocketsShowTheDefinitionsPerks() throws Exception {
        openInventory();
        // the Sunspire Revolver's (exotic) and Quiet Meridian's (legendary) rolls hold stats but no sockets
        FirebaseDatabase.getInstance().getReference().child("instanceInfoForTheEdgeOfFate/" + SUNSPIRE + "/sockets").setValue(null);
        // 2482115036 is Quiet Meridian, the first legendary weapon.
        FirebaseDatabase.getInstance().getReference().child("instanceInfoForTheEdgeOfFate/2482115036/sockets").setValue(null);

        DialogFragment exotic = tapItem(3, 0);
        // Range 55 still comes from the roll's stats, while the perks come from the definition.
        assertEquals("55", text(exotic.getView(), R.id.detail_tab_range_text_value));
        assertEquals("SOLAR ECHO", text(exotic.getView(), R.id.detail_tab_weapon_intrinsic_perk_name));
        assertEquals(2, ((RecyclerView) exotic.getView().findViewById(R.id.detail_tab_perk_tree_recyclerview)).getChildCount());
        exotic.dismiss();

        View legendary = tapItem(5, 0).getView();
        // The legendary dialog finishes loading and shows its perks-and-mods layout instead of
        // staying on the spinner.
        assertEquals(View.GONE, legendary.findViewById(R.id.detail_tab_loading_loading_progress_layout).getVisibility());
        assertEquals(View.VISIBLE, legendary.findViewById(R.id.detail_tab_weapon_perks_mods_layout).getVisibility());
    }

    @Test
    public void aSocketListedUnderNoCategoryIsLeftOut() throws Exception {
        openInventory();
        // the Sunspire Revolver's definition in the app's game database, its cosmetic socket (5) under no category
        SQLiteDatabase database = SQLiteDatabase.openDatabase(mInventory.getDatabasePath("destiny2db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The item table keys rows by the signed 32-bit form of the id, so the id is cast to int
        // before turning it into a string.
        String id = String.valueOf((int) Long.parseLong(SUNSPIRE));
        Cursor row = database.rawQuery("SELECT json FROM DestinyInventoryItemDefinition WHERE id = ?", new String[]{id});
        // moveToFirst returns false if the row is missing, and getBlob below would then throw.
        row.moveToFirst();
        JSONObject definition = new JSONObject(new String(row.getBlob(0)));
        row.close();
        definition.getJSONObject("sockets").getJSONArray("socketCategories").remove(3);
        // The edited JSON is written back as bytes, the same BLOB form the app reads.
        database.execSQL("UPDATE DestinyInventoryItemDefinition SET json = ? WHERE id = ?", new Object[]{definition.toString().getBytes(), id});
        database.close();

        // the roll's perks and mods, no cosmetic
        DialogFragment rolled = tapItem(3, 0);
        // Perks and mods are unaffected. Only the socket outside every category is dropped, so no
        // cosmetic is laid out.
        assertEquals(2, ((RecyclerView) rolled.getView().findViewById(R.id.detail_tab_perk_tree_recyclerview)).getChildCount());
        assertEquals(2, ((RecyclerView) rolled.getView().findViewById(R.id.detail_tab_weapon_mods_recycler_view)).getChildCount());
        assertEquals(0, ((RecyclerView) rolled.getView().findViewById(R.id.detail_tab_weapon_cosmetics_recycler_view)).getChildCount());
        rolled.dismiss();

        // without the roll's sockets, the definition's perks
        FirebaseDatabase.getInstance().getReference().child("instanceInfoForTheEdgeOfFate/" + SUNSPIRE + "/sockets").setValue(null);
        // With the roll's sockets gone too, the intrinsic perk and both perk columns come from the
        // altered definition.
        View defined = tapItem(3, 0).getView();
        assertEquals("SOLAR ECHO", text(defined, R.id.detail_tab_weapon_intrinsic_perk_name));
        assertEquals(2, ((RecyclerView) defined.findViewById(R.id.detail_tab_perk_tree_recyclerview)).getChildCount());
    }

    @Test
    public void aReviewSubmittedJustBeforeLeavingTheItemIsStillWritten() throws Exception {
        openInventory();
        DialogFragment dialog = tapItem(3, 0);
        EditText entry = openReviewEntry(dialog.getView());
        entry.setText("Posted on the way out.");
        // Submit, then the item's dialog closed before the database has answered
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The item dialog is dismissed right after Submit and before follow, so the database write
        // has not yet been let finish when the dialog closes.
        dialog.dismiss();
        // Only now are 200 ms given for the write to complete.
        AppProcess.follow(mInventory, 200);

        String userId = mInventory.getSharedPreferences("user_preferences", 0).getString("user_unique_id", "");
        String commentKey = (String) valueAt("users/" + userId + "/comments/" + SUNSPIRE);
        // The comment is still stored under the key recorded for the user.
        assertEquals("Posted on the way out.", ((Map<String, Object>) valueAt("comments/" + SUNSPIRE + "/" + commentKey)).get("message"));
    }

    @Test
    public void loreTabShowsTheItemsLoreAndIsLeftOutWithoutOne() throws Exception {
        openInventory();
        DialogFragment sunspire = tapItem(3, 0);
        TabLayout tabs = sunspire.getView().findViewById(R.id.tablayout_item_all_detail);
        // The third tab is LORE. After selecting it, follow gives the lore text up to half a
        // second to load.
        assertEquals("LORE", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        AppProcess.follow(mInventory, 500);
        assertTrue(text(sunspire.getView(), R.id.text_view_lore_description)
                .startsWith("The revolver was cast from a bell that once rang over a drowned city."));
        sunspire.dismiss();

        // Veiled Hood has no lore entry
        TabLayout hoodTabs = tapItem(1, 0).getView().findViewById(R.id.tablayout_item_all_detail);
        // Without lore, only two tabs remain, and REVIEWS moves to index 1.
        assertEquals(2, hoodTabs.getTabCount());
        assertEquals("REVIEWS", hoodTabs.getTabAt(1).getText().toString());
    }

    @Test
    public void anItemNeitherWeaponNorArmourOpensTheOtherDialog() throws Exception {
        openInventory();
        // Section 3, index 1 is the ghost shell, which is neither a weapon nor armour.
        DialogFragment dialog = tapItem(3, 1);
        assertTrue(dialog instanceof NonWeaponArmorDetailDialog);
        assertEquals("WANDERER SHELL", text(dialog.getView(), R.id.fragment_non_weapon_armor_item_name));
        assertEquals("Ghost Shell", text(dialog.getView(), R.id.fragment_non_weapon_armor_item_type));
        assertEquals("A Ghost shell of travelled brass.", text(dialog.getView(), R.id.fragment_non_weapon_armor_item_description));
    }

    @Test
    public void aDefinitionThatIsNotJsonLeavesEveryItemInItsSection() throws Exception {
        Activity status = AppProcess.launch();
        // The definition is broken after launch and before the inventory opens, so the inventory
        // reads the broken row.
        AppProcess.breakDefinition("DestinyInventoryItemDefinition", Long.parseLong(SUNSPIRE));
        openInventory(status);
        // every item falls back as for a missing definition, in the section the database gives it
        int[] itemCounts = {2, 2, 2, 5, 2, 4, 4, 1};
        for (int i = 0; i < 8; i++) {
            // The same counts as in the first test. No section loses an item.
            assertEquals(itemCounts[i], grid(i).getChildCount());
        }
    }

    @Test
    public void imagesFromTheUnreachableHostLeaveTheirPlaceholders() throws Exception {
        // Every image request to the host throws, so Picasso falls back to the cell's error
        // drawable.
        setImageHost(false);
        openInventory();
        // Picasso's error drawable in the grid; Glide's placeholder on the detail screenshot
        ImageView icon = grid(0).getChildAt(0).findViewById(R.id.inv_child_item_icon);
        assertEquals(R.drawable.blank_white_96x96, resId(icon.getDrawable()));
        DialogFragment dialog = tapItem(3, 0);
        ImageView screenshot = dialog.getView().findViewById(R.id.detail_tab_item_screenshot);
        // Glide leaves its placeholder on the screenshot.
        assertEquals(R.drawable.transparent_bg, resId(screenshot.getDrawable()));
        // The failed image load does not close the dialog.
        assertTrue(dialog.getDialog().isShowing());
    }

    private void openInventory() throws Exception {
        openInventory(AppProcess.launch());
    }

    private void openInventory(Activity status) throws Exception {
        // the status screen brings the wish list and the trait map up to date 5 s after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        status.findViewById(R.id.xurstatus_inventory_button).performClick();
        // follow is given the status screen and 1000 and is expected to return the inventory
        // activity the button opened.
        mInventory = (AppCompatActivity) AppProcess.follow(status, 1000);
        settle();
    }

    /** The grid of a section, scrolled into view. */
    private RecyclerView grid(int section) throws Exception {
        // The row is scrolled to and settled first. findViewHolderForAdapterPosition gives null
        // for a row that is not laid out, and the chained call would throw.
        RecyclerView sections = mInventory.findViewById(R.id.inventory_recyclerview);
        sections.scrollToPosition(section);
        settle();
        return sections.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.inv_parent_child_recyclerview);
    }

    /** Taps an item of a section; returns the dialog it opened once it has loaded. */
    private DialogFragment tapItem(int section, int item) throws Exception {
        // A tap on the cell's main layout opens the detail dialog. settle lets its data load
        // before it is returned.
        grid(section).getChildAt(item).findViewById(R.id.inv_child_main_layout).performClick();
        settle();
        // The detail dialogs are added under the tag "Sample Fragment".
        return (DialogFragment) mInventory.getSupportFragmentManager().findFragmentByTag("Sample Fragment");
    }

    private EditText openReviewEntry(View reviews) throws Exception {
        // The write-a-review button opens an alert dialog. The entry field is looked up in the
        // most recent dialog shown.
        reviews.findViewById(R.id.review_tab_write_a_review_button).performClick();
        AppProcess.follow(mInventory, 100);
        return ShadowDialog.getLatestDialog().findViewById(R.id.review_entry);
    }

    private void submit(EditText entry) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the comment write and the screen update 200 ms.
        AppProcess.follow(mInventory, 200);
    }

    /** Lets the app's background work, its posts and Picasso's batched deliveries run. */
    private void settle() throws Exception {
        // Fifteen rounds of 40 ms real sleep and 100 ms of looper time, about 0.6 s real and 1.5 s
        // on the looper.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Reads a node of the app's database. */
    private Object valueAt(String path) {
        // A one-element array lets the anonymous listener hand its value back to this method.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling the main looper delivers the listener's callback. If it never runs, the method
        // returns null, just as for an absent node.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /**
     * The test stands in for the game's image host (https://www.bungie.net), unreachable here:
     * reachable, it answers every image with a blank icon; null leaves Picasso to the app.
     */
    private static void setImageHost(Boolean reachable) throws Exception {
        // Reflection writes Picasso's private static singleton field, so the app's later Picasso
        // lookups get this instance. Null lets Picasso build its default instance again.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, reachable == null ? null : new Picasso.Builder(RuntimeEnvironment.getApplication())
                .addRequestHandler(new RequestHandler() {
                    @Override
                    public boolean canHandleRequest(Request request) {
                        // Only requests for that one host are handled here. Any other URI goes to
                        // Picasso's built-in handlers.
                        return "www.bungie.net".equals(request.uri.getHost());
                    }

                    @Override
                    public Result load(Request request, int networkPolicy) throws IOException {
                        // reachable is never null here, because the null case builds no instance,
                        // so unboxing it cannot fail.
                        if (!reachable) throw new IOException("www.bungie.net is unreachable");
                        // Any successful request returns the same 8×8 bitmap.
                        return new Result(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
                    }
                }).build());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The amounts of an item cell's costs. */
    private static String costs(View cell) {
        // Joins each cost cell's quantity text with single spaces, for example "29" and "50000"
        // give "29 50000".
        RecyclerView costs = cell.findViewById(R.id.inv_child_costs_recyclerview);
        StringBuilder amounts = new StringBuilder();
        for (int i = 0; i < costs.getChildCount(); i++) {
            amounts.append(i > 0 ? " " : "").append(text(costs.getChildAt(i), R.id.inv_costs_quantity));
        }
        return amounts.toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric records the resource id a drawable was created from. Comparing it with the
        // R.drawable ids checks which frame, star or placeholder was set.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
