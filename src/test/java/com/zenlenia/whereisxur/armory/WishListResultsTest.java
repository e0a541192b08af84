/*
 * Checks the newer wish-list results screen in the week's two phases. While the vendor is away it
 * shows each tab's shares and this user's saved picks, and reads the votes again on a timer. Once
 * the vendor has arrived it reads them once and no more. A second test covers a week whose vote
 * node holds only a zero total. The rows helper turns to a tab through Views.page and joins that
 * tab's visible texts with the progress of each bar on it.
 */
package com.zenlenia.whereisxur.armory;

import static com.zenlenia.whereisxur.armory.Views.find;
import static com.zenlenia.whereisxur.armory.Views.page;
import static com.zenlenia.whereisxur.armory.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.WishListResultsActivity2;
import com.zenlenia.whereisxur.recyclerviewadapters.WishListSelectionRecyclerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The tall screen lets every results row be laid out so the helpers see all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WishListResultsTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void resultsRefreshUntilTheVendorArrivesThenLoadOnce() throws Exception {
        // the vendor is away, and this week's wish list (Sunspire Revolver, Bastion Crown) was sent
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        // Status 1 is the vendor away, the phase in which the results refresh.
        database.child("inventory").child("status").setValue(1);
        // The saved reset date is four days past the arrival time the older screens' test uses.
        // The two saved item numbers should reappear by name in the picks list.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putLong("guardian_wish_list_reset_date", 2839683600000L + 345600000L)
                .putStringSet("guardian_wish_list_items", new HashSet<>(Arrays.asList("3998188723", "1093104886")))
                .commit();
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_xur_guardian_wishlist_button).performClick();
        Activity results = AppProcess.follow(status, 1500);
        assertTrue(results instanceof WishListResultsActivity2);
        ViewPager pager = results.findViewById(R.id.view_pager_wish_list_results);
        assertEquals("[EXOTIC WEAPONS, EXOTIC ARMOR, LEGENDARY WEAPONS]", texts(results.findViewById(R.id.tab_layout_wish_list_results)).toString());
        // each category: its title and votes, each item's share, then the bars
        assertEquals("[WEAPONS\n80 votes, 51%, 34%, 15%, CATALYSTS\n27 votes, 67%, 33%,"
                + " bar 51, bar 34, bar 15, bar 67, bar 33]", rows(results, pager, 0).toString());
        assertEquals("[TITAN ARMOR\n33 votes, 67%, 33%, HUNTER ARMOR\n44 votes, 57%, 43%, WARLOCK ARMOR\n38 votes,"
                + " 79%, 21%, bar 67, bar 33, bar 57, bar 43, bar 79, bar 21]", rows(results, pager, 1).toString());
        assertEquals("[WEAPONS\n53 votes, 62%, 26%, 11%, bar 62, bar 26, bar 11]", rows(results, pager, 2).toString());
        // A set, so the picks match whatever order the adapter keeps them in.
        assertEquals(new HashSet<>(Arrays.asList("Sunspire Revolver", "Bastion Crown")), picks(results));

        // a vote comes in: the shares are read again 20 s later
        database.child("wishListV2/exoticWeapon/3384645910").setValue(52);
        // 15 s in, the row still reads 80 votes, so no new read has happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("[WEAPONS\n80 votes, 51%, 34%, 15%]", rows(results, pager, 0).subList(0, 4).toString());
        // At 20 s the refresh has run: item 3384645910 went from 12 votes, 15% of 80, to 52, so
        // the total is 120 and its share 52/120, 43%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppProcess.follow(results, 300);
        // The other shares are their old counts over 120: about 41 and 27 votes give 34% and 23%.
        assertEquals("[WEAPONS\n120 votes, 43%, 34%, 23%]", rows(results, pager, 0).subList(0, 4).toString());
        // the first row, now Thunderhead, opens its details
        find(page(results, pager, 0), R.id.wishlist_result_main_layout).get(0).performClick();
        // With 52 votes that item now leads, so row 0 opens Thunderhead.
        AppProcess.follow(results, 300);
        assertEquals("THUNDERHEAD", Views.dialogTitle(results, R.id.fragment_detail_item_name));

        // once the vendor has arrived, the week's results load once
        results.onBackPressed();
        // Status 3 marks the vendor as arrived, and follow gives the status screen time to react
        // before its results button is used.
        database.child("inventory").child("status").setValue(3);
        AppProcess.follow(status, 300);
        status.findViewById(R.id.xurstatus_wishlist_results_button).performClick();
        results = AppProcess.follow(status, 1500);
        assertTrue(results instanceof WishListResultsActivity2);
        // In this phase the status screen passes did_noodleface_arrive as true.
        assertTrue(results.getIntent().getBooleanExtra("did_noodleface_arrive", false));
        pager = results.findViewById(R.id.view_pager_wish_list_results);
        // This write and 60 s of idling must still leave 120 votes on screen, showing the votes
        // are read only once after arrival.
        database.child("wishListV2/exoticWeapon/3384645910").setValue(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppProcess.follow(results, 300);
        assertEquals("[WEAPONS\n120 votes, 43%, 34%, 23%]", rows(results, pager, 0).subList(0, 4).toString());
    }

    @Test
    public void aWeekWithNoVotesYetAndNoWishListShowsEmptyResults() throws Exception {
        // the vendor has arrived; the week's vote node holds only a zero total, and no wish list was sent
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        database.child("inventory").child("status").setValue(3);
        // The week's vote node holds only exoticWeaponTotal 0, with no item counts.
        database.child("wishListV2").setValue(Collections.singletonMap("exoticWeaponTotal", 0));
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_wishlist_results_button).performClick();
        Activity results = AppProcess.follow(status, 1500);
        assertTrue(results instanceof WishListResultsActivity2);
        // The progress layout is gone, so an empty week still finishes loading.
        assertEquals(View.GONE, results.findViewById(R.id.linear_layout_progress).getVisibility());
        ViewPager pager = results.findViewById(R.id.view_pager_wish_list_results);
        // With no votes, the first tab shows only the no-votes message and no bars.
        assertEquals("[There are no user votes for this category yet]", rows(results, pager, 0).toString());
    }

    private static HashSet<String> picks(Activity results) {
        RecyclerView picks = results.findViewById(R.id.recycler_view_wish_list);
        HashSet<String> names = new HashSet<>();
        // Names come from the adapter's wish list, the picks the screen shows.
        for (ItemSummaryInfo item : ((WishListSelectionRecyclerAdapter) picks.getAdapter()).getWishList())
            names.add(item.getItemName());
        return names;
    }

    /** Each row's share text with its bar's progress. */
    private static List<String> rows(Activity screen, ViewPager pager, int index) throws Exception {
        View page = page(screen, pager, index);
        List<String> rows = new ArrayList<>(texts(page));
        // Bars are appended after all texts, so each list ends with the bars in screen order.
        for (View bar : find(page, R.id.wishlist_result_progress_bar)) rows.add("bar " + ((ProgressBar) bar).getProgress());
        return rows;
    }
}
