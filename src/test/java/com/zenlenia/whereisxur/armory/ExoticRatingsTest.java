/*
 * Opens the exotic ratings screen and checks how entries under ratingsCumulative become four
 * lists, titan, hunter and warlock armor and weapons, each with the highest average first. Entries
 * lacking numberOfVotes, or keyed by a word rather than an item number, must be dropped. A broken
 * item definition must leave every list empty. The bars and color helpers read a row's progress
 * bar and the color of its average text.
 */
package com.zenlenia.whereisxur.armory;

import static com.zenlenia.whereisxur.armory.Views.find;
import static com.zenlenia.whereisxur.armory.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.mainscreens.ExoticRatingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen lets each recycler view lay out all its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ExoticRatingsTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void exoticsAreRankedByAverageRatingInFourListsAndOpenDetails() throws Exception {
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_best_exotics_button).performClick();
        Activity ratings = AppProcess.follow(status, 1500);
        assertTrue(ratings instanceof ExoticRatingsActivity);
        // four lists by class, highest average first, each row with its average and bar (of 50)
        assertEquals("[TITAN ARMOR, 2.9, 1.9, HUNTER ARMOR, 4.9, 3.9, WARLOCK ARMOR, 2.9, 1.9, WEAPONS, 4.9, 3.9, 3.0, 2.0]",
                texts(ratings.findViewById(R.id.exotic_ratings_recycler_adapters_layout)).toString());
        // Rows come only from the weapon list, in screen order, so index 0 holds the highest
        // average and index 3 the lowest.
        List<View> weapons = find(ratings.findViewById(R.id.exotic_ratings_weapon_recyclerview), R.id.exotic_ratings_main_layout);
        // Each bar is the average times ten on a bar of 50: 4.9 gives 49, 3.9 gives 39, 3.0 gives
        // 30, 2.0 gives 20.
        assertEquals("[49, 39, 30, 20]", bars(weapons).toString());
        // The color follows the average: the top weapon at 4.9 takes item_quality_100 and the last
        // at 2.0 takes item_quality_86_90.
        assertEquals(ratings.getColor(R.color.item_quality_100), color(weapons.get(0)));
        assertEquals(ratings.getColor(R.color.item_quality_86_90), color(weapons.get(3)));

        // the best rated weapon opens its details
        weapons.get(0).performClick();
        AppProcess.follow(ratings, 300);
        assertEquals("HOLLOW LANTERN", Views.dialogTitle(ratings, R.id.fragment_detail_item_name));
    }

    @Test
    public void anEntryWithoutAVoteCountOrWithANameForAKeyIsLeftOut() throws Exception {
        DatabaseReference votes = FirebaseDatabase.getInstance().getReference().child("ratingsCumulative");
        // With numberOfVotes removed, this weapon's entry has only its sum, so its row, the one
        // averaging 3.9, must disappear.
        votes.child("3384645910").child("numberOfVotes").setValue(null);
        // This entry is keyed by a word; with one vote summing 5 it would average 5.0, yet it must
        // appear in no list.
        votes.child("unrated").child("numberOfVotes").setValue(1);
        votes.child("unrated").child("sumOfVotes").setValue(5);
        Activity status = AppProcess.launch();
        status.findViewById(R.id.xurstatus_best_exotics_button).performClick();
        Activity ratings = AppProcess.follow(status, 1500);
        // the weapon rated 3.9 is left out, and nothing else
        assertEquals("[TITAN ARMOR, 2.9, 1.9, HUNTER ARMOR, 4.9, 3.9, WARLOCK ARMOR, 2.9, 1.9, WEAPONS, 4.9, 3.0, 2.0]",
                texts(ratings.findViewById(R.id.exotic_ratings_recycler_adapters_layout)).toString());
    }

    @Test
    public void aDefinitionThatIsNotJsonLeavesEmptyLists() throws Exception {
        Activity status = AppProcess.launch();
        // The broken definition leaves every item with no class, so no list gets a row and only
        // the four headers remain.
        AppProcess.breakDefinition("DestinyInventoryItemDefinition", 3998188723L);
        status.findViewById(R.id.xurstatus_best_exotics_button).performClick();
        Activity ratings = AppProcess.follow(status, 1500);
        // every item falls back as for a missing definition, of no class
        assertEquals("[TITAN ARMOR, HUNTER ARMOR, WARLOCK ARMOR, WEAPONS]",
                texts(ratings.findViewById(R.id.exotic_ratings_recycler_adapters_layout)).toString());
    }

    /**
     * Progress of each row's bar, in row order.
     */
    private static List<Integer> bars(List<View> rows) {
        List<Integer> bars = new ArrayList<>();
        for (View row : rows) bars.add(((ProgressBar) row.findViewById(R.id.exotic_ratings_progress_bar)).getProgress());
        return bars;
    }

    private static int color(View row) {
        return ((TextView) row.findViewById(R.id.exotic_ratings_average_rating_text)).getCurrentTextColor();
    }
}
