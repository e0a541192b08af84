/*
 * Robolectric tests of the location screen opened by the status screen's Location button. Each
 * test launches the status screen, then reaches the location screen through openLocation, which
 * empties the started-screen queue so AppProcess.follow picks up this click's screen. showMap
 * draws a frame, requires the map view to be ready and lets time pass so the fade-in and the first
 * zoom finish. zoom and passASecond move both the main looper's clock and real time. One test
 * covers the bundled map, its zoom buttons and the hint; the other covers a downloaded map kept
 * for a day.
 */
package com.zenlenia.whereisxur.status;

import static com.zenlenia.whereisxur.status.Screens.drawFrame;
import static com.zenlenia.whereisxur.status.Screens.forgetStartedScreens;
import static com.zenlenia.whereisxur.status.Screens.inventory;
import static com.zenlenia.whereisxur.status.Screens.prefs;
import static com.zenlenia.whereisxur.status.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.Environment;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

// A phone's density: the map view then allows the 3x zoom the screen asks for (at 160 dpi it stops at 1x).
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static final String DOWNLOADING = "Downloading new Destiny map. Please wait...";

    /**
     * The status screen each test launches; openLocation clicks its button, so it must be set
     * before any call to openLocation.
     */
    private Activity mStatus;

    @Before
    public void setUp() throws Exception {
        // Paired with AppProcess.stop after each test, so no app state carries from one test to
        // the next.
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void bundledMapZoomsAroundTheVendorAndTheHintStaysUntilTapped() throws Exception {
        mStatus = AppProcess.launch();
        Activity location = openLocation();

        assertEquals("Tower Hangar", text(location, R.id.location_title_text));
        assertEquals("Behind the cargo crates at the far end of the hangar, next to the shipwright's terminal.",
                text(location, R.id.location_location_text));
        SubsamplingScaleImageView map = showMap(location);
        assertEquals(1920, map.getSWidth());
        // half the vendor's coordinates (1240, 860) on the half-scale bundled map
        assertEquals(new PointF(620, 430), map.getCenter());
        // The first zoom onto the vendor lands at a scale of 1.5, and by then the vendor indicator
        // icon is fully opaque.
        assertEquals(1.5f, map.getScale(), 0.001f);
        assertEquals(1f, location.findViewById(R.id.xur_location_xur_indicator_icon).getAlpha(), 0f);

        // Two taps on zoom in take the scale from 1.5 to 3, the limit this density allows; two
        // taps on zoom out then bring it down to the view's minimum scale.
        zoom(location, R.id.location_zoom_in_button, R.id.location_zoom_in_button);
        assertEquals(3f, map.getScale(), 0.001f);
        zoom(location, R.id.location_zoom_out_button, R.id.location_zoom_out_button);
        assertEquals(map.getMinScale(), map.getScale(), 0.001f);
        // Zooming in and out leaves the centre on the vendor rather than moving it.
        assertEquals(new PointF(620, 430), map.getCenter());

        View hint = location.findViewById(R.id.location_hint_message_layout);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        location.findViewById(R.id.location_back_icon).performClick();
        // Going back and opening the screen again shows no hint, so dismissing it is remembered
        // beyond this screen instance.
        assertEquals(View.GONE, openLocation().findViewById(R.id.location_hint_message_layout).getVisibility());
    }

    @Test
    public void unknownPlaceMapIsDownloadedAndKeptForADay() throws Exception {
        // A mapNo of -1 makes the screen download its map instead of using a bundled one; it is
        // written before launch so the status screen reads it from the start.
        inventory().child("locationDetails").child("mapNo").setValue(-1);
        mStatus = AppProcess.launch();

        Activity location = openLocation();
        assertEquals(DOWNLOADING, ShadowToast.getTextOfLatestToast());
        // The progress bar is hidden again by the time openLocation returns, so the download has
        // already finished.
        assertEquals(View.GONE, location.findViewById(R.id.location_progress_bar_layout).getVisibility());
        // The file path is the data directory, then /data/, then the package name; its bytes must
        // equal the stub image served for an unknown map.
        File map = new File(Environment.getDataDirectory() + "/data/" + location.getPackageName(), "new_map.png");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gameapi/unknown_map.png")), Files.readAllBytes(map.toPath()));
        // The stored download time is in milliseconds; being within 60,000 ms of now shows it was
        // written during this test.
        long downloaded = prefs().getLong("unknown_map_download_date", 0);
        assertTrue(System.currentTimeMillis() - downloaded < 60_000L);
        // the vendor's coordinates as they are, on the downloaded full-size map
        assertEquals(new PointF(1240, 860), showMap(location).getCenter());

        // within the day: the kept file
        int toasts = ShadowToast.shownToastCount();
        // Leaving and reopening within the day must add no toast, so the kept file is reused
        // without a download.
        location.findViewById(R.id.location_back_icon).performClick();
        location = openLocation();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(new PointF(1240, 860), showMap(location).getCenter());

        // a day later: downloaded again
        prefs().edit().putLong("unknown_map_download_date", downloaded - 86_401_000L).commit();
        // The stored date was moved back 86,401,000 ms, one day of 86,400,000 ms plus one second,
        // so on reopening the kept file counts as older than a day.
        location.findViewById(R.id.location_back_icon).performClick();
        openLocation();
        // The second download shows the same toast once more and stores a new download time.
        assertEquals(DOWNLOADING, ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(System.currentTimeMillis() - prefs().getLong("unknown_map_download_date", 0) < 60_000L);
    }

    /** The status screen's Location button; the location screen it opens. */
    private Activity openLocation() throws Exception {
        // Each test opens this screen more than once, so screens started by earlier visits are
        // cleared first.
        forgetStartedScreens(mStatus);
        mStatus.findViewById(R.id.xurstatus_xur_guardian_wishlist_button).performClick();
        Activity location = AppProcess.follow(mStatus, 1000);
        assertEquals("LocationActivity", location.getClass().getSimpleName());
        return location;
    }

    /** The screen is drawn; the map loads, fades in and makes its first zoom onto the vendor. */
    private static SubsamplingScaleImageView showMap(Activity location) throws Exception {
        SubsamplingScaleImageView map = location.findViewById(R.id.xur_location_map_view);
        // The frame is drawn before the wait and the isReady check; the draw inside passASecond
        // then lets the fade-in reach full opacity.
        drawFrame(location);
        AppProcess.follow(location, 1000);
        assertTrue(map.isReady());
        passASecond(location);
        assertEquals(1f, map.getAlpha(), 0f);
        return map;
    }

    /** Taps the buttons, then lets the zoom animation end. */
    private static void zoom(Activity location, int... buttons) throws Exception {
        // Taps come back to back, and time passes only once afterwards, however many buttons are
        // given.
        for (int button : buttons) location.findViewById(button).performClick();
        passASecond(location);
    }

    /**
     * A second and a bit passes on the screen's clock (delayed steps, view animations) and on the
     * map view's (its zoom animation runs on the wall clock), then the screen is drawn.
     */
    private static void passASecond(Activity location) throws Exception {
        // Because the sleep is real time, each call adds over a second to the test's run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Thread.sleep(1100);
        drawFrame(location);
    }
}
