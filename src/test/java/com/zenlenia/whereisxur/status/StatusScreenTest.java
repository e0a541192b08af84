/*
 * Robolectric tests of the status screen that AppProcess.launch ends on, driven by the vendor's
 * record in the Realtime Database. Tests write inventory fields before launch, or while the screen
 * is open, to set his status, his arrival and departure times, and a forced-update flag. The
 * screen's text, countdown and button visibility follow those fields. Clicks are checked through
 * assertStarted, which takes the next activity started for a result and checks its class, request
 * code and consent extra. It also requires that nothing else was started. Preferences such as the
 * wish-list reset date and the sounds switch decide which screen a button opens and whether a
 * sound plays.
 */
package com.zenlenia.whereisxur.status;

import static com.zenlenia.whereisxur.status.Screens.forgetStartedScreens;
import static com.zenlenia.whereisxur.status.Screens.idle;
import static com.zenlenia.whereisxur.status.Screens.inventory;
import static com.zenlenia.whereisxur.status.Screens.nextStarted;
import static com.zenlenia.whereisxur.status.Screens.prefs;
import static com.zenlenia.whereisxur.status.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.XurInfo;
import com.zenlenia.whereisxur.mainscreens.AnnouncementsActivity;
import com.zenlenia.whereisxur.mainscreens.ArchiveActivity;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;
import com.zenlenia.whereisxur.mainscreens.ExoticRatingsActivity;
import com.zenlenia.whereisxur.mainscreens.InventoryActivity;
import com.zenlenia.whereisxur.mainscreens.LocationActivity;
import com.zenlenia.whereisxur.mainscreens.MainActivity;
import com.zenlenia.whereisxur.mainscreens.SettingsActivity;
import com.zenlenia.whereisxur.mainscreens.WishListResultsActivity2;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {

    /**
     * A departure instant in epoch milliseconds that the countdown must count toward when no test
     * writes departureTime.
     */
    private static final long SAMPLE_DEPARTURE = 2840029200000L;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void launchShowsWhereTheVendorIsUntilHeLeaves() throws Exception {
        Activity status = AppProcess.launch();

        assertTrue(status instanceof XurStatusActivity);
        assertEquals("XUR IS IN THE\nTower Hangar", text(status, R.id.xur_status_xur_location));
        // Whole days left come from integer division of the remaining milliseconds by a day; hours
        // and minutes are only matched as digits, since they change while the test runs.
        long days = (SAMPLE_DEPARTURE - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(text(status, R.id.xur_status_xur_countdown).matches("XUR LEAVES IN " + days + " d \\d\\d h \\d\\d m "));
        // While he is present this button reads Location, and other tests use the same id to open
        // the location screen.
        assertEquals("Location", text(status, R.id.xurstatus_xur_guardian_wishlist_button));
        assertEquals("THIS WEEK'S ITEMS", text(status, R.id.xurstatus_inventory_button));
        assertEquals(View.VISIBLE, status.findViewById(R.id.xurstatus_wishlist_results_button).getVisibility());
        assertEquals(View.VISIBLE, status.findViewById(R.id.xurstatus_archive_button).getVisibility());
    }

    @Test
    public void pastDepartureTheScreenGoesBackToTheStartOnResume() throws Exception {
        // Departure is set 601,000 ms ago, ten minutes and one second in the past.
        inventory().child("departureTime").setValue(System.currentTimeMillis() - 601_000L);
        Activity status = AppProcess.launch();

        assertEquals("XUR HAS LEFT", text(status, R.id.xur_status_xur_location));
        assertEquals(View.GONE, status.findViewById(R.id.xur_status_xur_countdown).getVisibility());
        // Screens started during launch are cleared, so the check after resuming sees only what
        // the resume started.
        forgetStartedScreens(status);

        Screens.leaveAndReturn(status);
        // Resuming after departure starts MainActivity as a plain activity, not for a result.
        assertEquals(MainActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countdownToArrivalTurnsLiveIntoTheArrivedViewWithTheSound() throws Exception {
        // Arrival is (26*60+3)*60+30 = 93,810 s ahead, which is 1 d 2 h 3 min 30 s. The minutes
        // may read 02 or 03, depending on rounding and on the time that passes before reading.
        long arrival = System.currentTimeMillis() + ((26 * 60 + 3) * 60 + 30) * 1000L;
        // With status 1 the screen counts down to arrivalTime; setting it to 3 later switches it
        // to the arrived view.
        inventory().child("status").setValue(1);
        inventory().child("arrivalTime").setValue(arrival);
        Activity status = AppProcess.launch();

        assertEquals("XUR\nARRIVES IN", text(status, R.id.xur_status_xur_location));
        assertTrue(text(status, R.id.xur_status_xur_countdown).matches("01 d 02 h 0[23] m \\d\\d s"));
        // While he is away, the items button leads to the archive, and the separate archive and
        // wish-list results buttons are hidden.
        assertEquals("EXOTIC ARCHIVE", text(status, R.id.xurstatus_inventory_button));
        assertEquals(View.GONE, status.findViewById(R.id.xurstatus_wishlist_results_button).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.xurstatus_archive_button).getVisibility());

        // the sounds switch turned on in settings; the vendor arrives while the screen is open
        prefs().edit().putBoolean("is_sounds_switch_enabled", true).commit();
        // Every media source reports a 60,000 ms duration, so a player can be prepared and started
        // under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Each created player is collected so the test can count them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A status change made while the screen is open takes effect once the main looper is
        // idled.
        inventory().child("status").setValue(3);
        idle();

        assertEquals("XUR IS IN THE\nTower Hangar", text(status, R.id.xur_status_xur_location));
        assertTrue(text(status, R.id.xur_status_xur_countdown).startsWith("XUR LEAVES IN "));
        assertEquals("THIS WEEK'S ITEMS", text(status, R.id.xurstatus_inventory_button));
        assertEquals(View.VISIBLE, status.findViewById(R.id.xurstatus_archive_button).getVisibility());
        // Exactly one player was created for the arrival, and it was left started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void buttonsOpenTheirScreensAndAResultCanReloadTheBanner() throws Exception {
        long arrival = System.currentTimeMillis() + 3_600_000L;
        inventory().child("status").setValue(1);
        inventory().child("arrivalTime").setValue(arrival);
        Activity status = AppProcess.launch();
        // long since the last interstitial: the gate looks for an ad, finds none loaded, goes on
        prefs().edit().putLong("interstitial_ad_show_time", 0).commit();
        // Launch-time starts are cleared, so the first assertStarted sees the screen this click
        // started.
        forgetStartedScreens(status);

        // while the vendor is away
        click(status, R.id.xurstatus_inventory_button);
        // Each destination has its own request code: 3 archive, 5 exotic ratings, 1 armory, 4
        // wish-list results, 7 inventory, 6 location, 2 settings, 8 announcements.
        assertStarted(status, ArchiveActivity.class, 3);
        click(status, R.id.xurstatus_best_exotics_button);
        assertStarted(status, ExoticRatingsActivity.class, 5);
        click(status, R.id.xurstatus_exotic_armory_button);
        assertFalse(assertStarted(status, ArmoryActivity2.class, 1).getBooleanExtra("is_wishlist_enabled", true));
        // While he is away, this button opens the same armory activity with the wish list on, and
        // passes the arrival time.
        click(status, R.id.xurstatus_xur_guardian_wishlist_button);
        Intent wishList = assertStarted(status, ArmoryActivity2.class, 1);
        assertTrue(wishList.getBooleanExtra("is_wishlist_enabled", false));
        assertEquals(arrival, wishList.getLongExtra("xur_arrival_in_milliseconds", 0));
        // a wish list made this week: its results until the reset date, then a new wish list
        prefs().edit().putLong("guardian_wish_list_reset_date", System.currentTimeMillis() + 60_000L).commit();
        // A reset date one minute ahead means the wish list is current, so the button opens its
        // results with did_noodleface_arrive false; one minute past, it opens a new wish list.
        click(status, R.id.xurstatus_xur_guardian_wishlist_button);
        assertFalse(assertStarted(status, WishListResultsActivity2.class, 4).getBooleanExtra("did_noodleface_arrive", true));
        prefs().edit().putLong("guardian_wish_list_reset_date", System.currentTimeMillis() - 60_000L).commit();
        click(status, R.id.xurstatus_xur_guardian_wishlist_button);
        assertTrue(assertStarted(status, ArmoryActivity2.class, 1).getBooleanExtra("is_wishlist_enabled", false));

        // once he is there
        inventory().child("status").setValue(3);
        // Idling lets the status change reach the screen before the next clicks.
        idle();
        click(status, R.id.xurstatus_inventory_button);
        assertStarted(status, InventoryActivity.class, 7);
        click(status, R.id.xurstatus_archive_button);
        assertStarted(status, ArchiveActivity.class, 3);
        click(status, R.id.xurstatus_wishlist_results_button);
        assertTrue(assertStarted(status, WishListResultsActivity2.class, 4).getBooleanExtra("did_noodleface_arrive", false));
        click(status, R.id.xurstatus_xur_guardian_wishlist_button);
        // The location screen receives the vendor record as a JSON string, decoded here with Gson
        // to check its status and place.
        XurInfo shown = new Gson().fromJson(
                assertStarted(status, LocationActivity.class, 6).getStringExtra("xur_info_as_string"), XurInfo.class);
        assertEquals(3, shown.status);
        assertEquals("Tower Hangar", shown.location);
        click(status, R.id.xurstatus_settings_icon);
        // The settings and announcements requests are kept so they can be answered below.
        Intent settings = assertStarted(status, SettingsActivity.class, 2);
        click(status, R.id.xurstatus_announcements_icon);
        Intent announcements = assertStarted(status, AnnouncementsActivity.class, 8);

        // results: the premium offer stays unless the screen asks for the banner again
        View premiumBanner = status.findViewById(R.id.linear_layout_premium_banner);
        assertEquals(View.VISIBLE, premiumBanner.getVisibility());
        // A result whose should_reload_banner is false leaves the premium offer in place.
        shadowOf(status).receiveResult(announcements, Activity.RESULT_OK, new Intent().putExtra("should_reload_banner", false));
        assertEquals(View.VISIBLE, premiumBanner.getVisibility());
        shadowOf(status).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("should_reload_banner", true));
        // A true value hides the offer while a new banner is requested.
        assertEquals(View.GONE, premiumBanner.getVisibility());
        idle(); // the new banner fails too
        assertEquals(View.VISIBLE, premiumBanner.getVisibility());
    }

    @Test
    public void aBlockedVersionShowsTheUpdateDialogInsteadOfGoingOn() throws Exception {
        // A true value at forceUpdateInfo/v26 holds the launch at MainActivity behind the update
        // dialog.
        inventory().child("forceUpdateInfo").child("v26").setValue(true);
        Activity main = AppProcess.launch();

        assertTrue(main instanceof MainActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New Version Available", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Quit Xur Alert", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button starts a VIEW intent for the app's store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenlenia.whereisxur", store.getDataString());
    }


    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The next screen started is of this type, for this request code, with the consent extra. */
    private static Intent assertStarted(Activity screen, Class<? extends Activity> type, int requestCode) {
        ShadowActivity.IntentForResult started = nextStarted(screen);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Every screen opened from the status screen must carry should_display_consent_options,
        // whatever its value.
        assertTrue(started.intent.hasExtra("should_display_consent_options"));
        // A second start from the same click fails the test, and the queue is left empty for the
        // next check.
        assertNull(nextStarted(screen));
        return started.intent;
    }
}
