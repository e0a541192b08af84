/*
 * Drives the real app under Robolectric against the local game API. Each test starts a fresh
 * process through AppProcess, launches to the status screen, taps its archive button and follows
 * to the archive screen. Because the screens load on other threads and post back, await alternates
 * short sleeps with runs of the main looper. The tests check the weekly list and its paging, the
 * item dialogs opened from icons and statistics rows, the per-tab sale counts, screens that still
 * show when a definition row holds broken JSON, and the result handed back to the status screen.
 */
package com.zenlenia.whereisxur.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.dialogfragments.ArchiveStatisticsDialog;
import com.zenlenia.whereisxur.dialogfragments.ItemDetailDialog;
import com.zenlenia.whereisxur.dialogfragments.NonWeaponArmorDetailDialog;
import com.zenlenia.whereisxur.mainscreens.ArchiveActivity;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The archive of past weeks and its statistics, reached from the status screen's archive button. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Set by openArchive and read by the back test to hand the archive's result to the status
     * screen, so it is valid only after openArchive.
     */
    private Activity mStatus;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets its own data directory link, a fresh Firebase
        // app and database helper, and a running local server.
        AppProcess.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so the server started in setUp is always
        // stopped.
        AppProcess.stop();
    }

    @Test
    public void archiveShowsTheNewestWeeksLoadsOlderOnesOnScrollAndOpensAnItem() throws Exception {
        FragmentActivity archive = openArchive();
        RecyclerView weeks = archive.findViewById(R.id.archive_main_recyclerview);
        // the ten newest of the 15 sample weeks, newest first, each with its items' icons
        assertEquals(Arrays.asList("JUN 13, 2025", "JUN 6, 2025", "MAY 30, 2025", "MAY 23, 2025", "MAY 16, 2025",
                "MAY 9, 2025", "MAY 2, 2025", "APR 25, 2025", "APR 18, 2025", "APR 11, 2025"), dates(weeks));
        // Week 0 (JUN 13) has six items, and icons also asserts that each one shows an image.
        assertEquals(6, icons(weeks, 0).size());
        // The loading row stays visible while older weeks remain to fetch.
        assertEquals(View.VISIBLE, archive.findViewById(R.id.archive_loading_more_progressbar_layout).getVisibility());

        // scrolled to the foot: the five older weeks follow, without APR 11 again, and no more are sought;
        // the list is told of the rows added (a count, not the new total)
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // The inserted range must end at the new total: 10 + 5 = 15 passes. Reporting the
                // total as the count would give 10 + 15 = 25 and fail here.
                assertEquals(weeks.getAdapter().getItemCount(), positionStart + itemCount);
            }
        };
        weeks.getAdapter().registerAdapterDataObserver(observer);
        ((NestedScrollView) archive.findViewById(R.id.archive_nested_scrollview)).scrollTo(0, 100000);
        // Paging loads on another thread, so the test waits for the new rows instead of idling
        // once.
        await(() -> weeks.getAdapter().getItemCount() > 10);
        assertEquals(Arrays.asList("JUN 13, 2025", "JUN 6, 2025", "MAY 30, 2025", "MAY 23, 2025", "MAY 16, 2025",
                "MAY 9, 2025", "MAY 2, 2025", "APR 25, 2025", "APR 18, 2025", "APR 11, 2025",
                "APR 4, 2025", "MAR 28, 2025", "MAR 21, 2025", "MAR 14, 2025", "MAR 7, 2025"), dates(weeks));
        // Row 14 is MAR 7, the oldest week, which has four items.
        assertEquals(4, icons(weeks, 14).size());
        // With the last page loaded, the loading row goes away.
        assertEquals(View.GONE, archive.findViewById(R.id.archive_loading_more_progressbar_layout).getVisibility());

        // JUN 13's first item is the weapon Hollow Lantern, its last the Sunspire Revolver Catalyst
        icons(weeks, 0).get(0).performClick();
        // Idling lets the click's dialog transaction commit before the fragments are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownDialog(archive, ItemDetailDialog.class).contains("Hollow Lantern"));
        icons(weeks, 0).get(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownDialog(archive, NonWeaponArmorDetailDialog.class).contains("Sunspire Revolver Catalyst"));
    }

    @Test
    @Config(qualifiers = "h640dp") // tall enough for the seven weapons
    public void statisticsCountEachItemPerTabMostSoldFirst() throws Exception {
        FragmentActivity archive = openArchive();
        archive.findViewById(R.id.archive_statistics_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the dialog being the screen's first and only fragment at this point.
        ArchiveStatisticsDialog dialog = (ArchiveStatisticsDialog) archive.getSupportFragmentManager().getFragments().get(0);
        TabLayout tabs = dialog.getView().findViewById(R.id.archive_statistics_tablayout);
        ViewPager pager = dialog.getView().findViewById(R.id.archive_statistics_viewpager);
        // The pager stays hidden until the counts are computed on another thread.
        await(() -> pager.getVisibility() == View.VISIBLE);

        // 15 weeks: per class one armour piece each week, the weapons 3+3+3+2+2+2 and Quiet Meridian 5
        String[] titles = {"TITAN", "HUNTER", "WARLOCK", "WEAPONS"};
        String[] counts = {"[8, 7]", "[8, 7]", "[8, 7]", "[5, 3, 3, 3, 2, 2, 2]"};
        // Each bar's maximum is its tab's total: 8 + 7 = 15 per class, and 5 + 3 + 3 + 3 + 2 + 2 +
        // 2 = 20 for the weapons.
        int[] totals = {15, 15, 15, 20};
        RecyclerView rows = null;
        for (int tab = 0; tab < 4; tab++) {
            assertEquals(titles[tab], tabs.getTabAt(tab).getText().toString());
            tabs.getTabAt(tab).select();
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
            // is how the page for each tab is found.
            Fragment page = dialog.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab);
            rows = page.getView().findViewById(R.id.archive_statistics_fragment_recyclerview);
            List<String> shown = new ArrayList<>();
            // Only rows laid out on screen are children, which is why this test asks for a taller
            // screen.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                String count = ((TextView) row.findViewById(R.id.archive_statistics_adapter_sale_frequency_text)).getText().toString();
                ProgressBar bar = row.findViewById(R.id.archive_statistics_adapter_progress_bar);
                // Each bar shows its row's own count against the tab total.
                assertEquals(Integer.parseInt(count), bar.getProgress());
                assertEquals(totals[tab], bar.getMax());
                shown.add(count);
            }
            assertEquals(counts[tab], shown.toString());
        }

        // the most sold weapon opens its details
        rows.getChildAt(0).performClick();
        // rows still holds the WEAPONS tab from the loop's last pass, so the clicked row 0 is the
        // one sold five times.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownDialog(archive, ItemDetailDialog.class).contains("Quiet Meridian"));
    }

    @Test
    public void statisticsShowWhenAnItemsDefinitionDoesNotRead() throws Exception {
        FragmentActivity archive = openArchive();
        // the Hollow Lantern's row in the app's game database holds broken JSON
        AppProcess.breakDefinition("DestinyInventoryItemDefinition", 266021826L);

        // The definition is broken after the archive has loaded, so only the statistics read meets
        // the bad row.
        archive.findViewById(R.id.archive_statistics_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArchiveStatisticsDialog dialog = (ArchiveStatisticsDialog) archive.getSupportFragmentManager().getFragments().get(0);
        ViewPager pager = dialog.getView().findViewById(R.id.archive_statistics_viewpager);
        await(() -> pager.getVisibility() == View.VISIBLE);
        // await gives up quietly after ten seconds, so the outcome is asserted here explicitly.
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.archive_statistics_progress_bar_layout).getVisibility());
    }

    @Test
    public void backHandsTheBannerReloadFlagToTheStatusScreen() throws Exception {
        FragmentActivity archive = openArchive();
        // the settings screen answers that the ad choices changed (its consent row needs a region with consent)
        archive.findViewById(R.id.archive_settings_icon).performClick();
        // Stands in for the settings screen by returning its result straight to the archive.
        shadowOf(archive).receiveResult(shadowOf(archive).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("should_reload_banner", true));

        // Back must end the archive with RESULT_OK and pass the flag on.
        archive.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(archive.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(archive).getResultCode());
        Intent result = shadowOf(archive).getResultIntent();
        assertTrue(result.getBooleanExtra("should_reload_banner", false));

        // the status screen reloads its banner: the "REMOVE ADS" offer makes way for a new ad request
        View offer = mStatus.findViewById(R.id.linear_layout_premium_banner);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // Delivers the archive's result to the status screen, with the archive's start intent as
        // the request it answers.
        shadowOf(mStatus).receiveResult(archive.getIntent(), Activity.RESULT_OK, result);
        // The offer hides once the reload flag arrives.
        assertEquals(View.GONE, offer.getVisibility());
    }

    @Test
    public void aDefinitionThatIsNotJsonLeavesTheWeeksListed() throws Exception {
        Activity status = AppProcess.launch();
        // Broken before the archive opens, unlike the statistics test, so the first load of the
        // weeks reads the bad row.
        AppProcess.breakDefinition("DestinyInventoryItemDefinition", 3998188723L);
        FragmentActivity archive = openArchive(status);
        RecyclerView weeks = archive.findViewById(R.id.archive_main_recyclerview);
        // every item falls back as for a missing definition, in the weeks the database gives
        assertEquals(10, dates(weeks).size());
        // Week 0 still shows all six icons, each with an image.
        assertEquals(6, icons(weeks, 0).size());
    }

    private FragmentActivity openArchive() throws Exception {
        // Launches a fresh status screen for tests that need nothing done before the archive
        // opens.
        return openArchive(AppProcess.launch());
    }

    private FragmentActivity openArchive(Activity status) throws Exception {
        mStatus = status;
        // The launcher is expected to settle on the status screen; otherwise the button lookup
        // below would fail.
        assertTrue(mStatus instanceof XurStatusActivity);
        TextView button = mStatus.findViewById(R.id.xurstatus_archive_button);
        assertEquals("EXOTIC ARCHIVE", button.getText().toString());
        button.performClick();
        // A short quiet window is enough, since the archive is started by the click just made.
        Activity archive = AppProcess.follow(mStatus, 200);
        assertTrue(archive instanceof ArchiveActivity);
        // The archive is returned only after its first load hides the progress layout.
        await(() -> archive.findViewById(R.id.archive_progress_bar_layout).getVisibility() == View.GONE);
        return (FragmentActivity) archive;
    }

    /** Runs the main thread and the screen's background work until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds. A timeout does not fail here; the caller's
        // asserts do.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs main-thread work posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> dates(RecyclerView weeks) {
        List<String> dates = new ArrayList<>();
        // Reads the date of each row currently laid out as a child, top to bottom.
        for (int i = 0; i < weeks.getChildCount(); i++)
            dates.add(((TextView) weeks.getChildAt(i).findViewById(R.id.archive_main_recyclerview_date_text)).getText().toString());
        return dates;
    }

    /** The icons of a week's items, each showing an image. */
    private static List<View> icons(RecyclerView weeks, int week) {
        ViewGroup grid = weeks.getChildAt(week).findViewById(R.id.archive_main_recyclerview_items_recyclerview);
        List<View> icons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView icon = grid.getChildAt(i).findViewById(R.id.armory_recycler_adapter_item_icon);
            // Every icon must show an image, including items whose definition did not read.
            assertTrue(icon.getDrawable() != null);
            icons.add(icon);
        }
        return icons;
    }

    /** The item handed to the newest dialog of the given type, which is on screen. */
    private static String shownDialog(FragmentActivity screen, Class<? extends DialogFragment> type) {
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        // The last fragment is the newest one added.
        DialogFragment dialog = (DialogFragment) fragments.get(fragments.size() - 1);
        assertEquals(type, dialog.getClass());
        assertTrue(dialog.getDialog().isShowing());
        // Returns the dialog's item argument so callers can check its text.
        return dialog.getArguments().getString("bundle_item_hash_value");
    }
}
