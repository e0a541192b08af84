/*
 * Checks the announcements screen, opened from the status screen's announcements icon, in both its
 * states. While announcing, the title, body and link come from the sample data and the link opens
 * a view intent. When not announcing, a no-announcement layout with its own link is shown. The
 * test switches state by writing android_is_announcing as false in the app preferences and
 * reopening the screen from the same status screen. The Screens helpers supply preferences, text
 * lookup and the clearing of started screens before each open.
 */
package com.zenlenia.whereisxur.status;

import static com.zenlenia.whereisxur.status.Screens.forgetStartedScreens;
import static com.zenlenia.whereisxur.status.Screens.prefs;
import static com.zenlenia.whereisxur.status.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void announcementFromTheDatabaseWhileAnnouncingElseNone() throws Exception {
        // Remote Config's android_is_announcing is on in the sample data
        Activity status = AppProcess.launch();
        Activity announcements = open(status);

        // Content shown with the progress bar hidden means the data had loaded by the time follow
        // returned.
        assertEquals(View.VISIBLE, announcements.findViewById(R.id.announcement_info_layout).getVisibility());
        assertEquals(View.GONE, announcements.findViewById(R.id.announcement_progressbar_layout).getVisibility());
        assertEquals("SCHEDULED MAINTENANCE\nTHIS WEEK", text(announcements, R.id.announcement_title_text));
        assertEquals("The game servers are down for maintenance on Tuesday.\nItem data may update late.",
                text(announcements, R.id.announcement_body_text));
        assertEquals("https://app-site.example/news/", text(announcements, R.id.announcement_link_text));
        announcements.findViewById(R.id.announcement_link_text).performClick();
        Intent link = shadowOf(announcements).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app-site.example/news/", link.getDataString());

        // Remote Config turns the announcement off
        announcements.findViewById(R.id.announcement_back_icon).performClick();
        // The preference is written directly, so the reopened screen reads the announcement as
        // switched off.
        prefs().edit().putBoolean("android_is_announcing", false).commit();
        announcements = open(status);
        assertEquals(View.GONE, announcements.findViewById(R.id.announcement_info_layout).getVisibility());
        assertEquals(View.VISIBLE, announcements.findViewById(R.id.announcement_no_announcement_layout).getVisibility());
        assertTrue(text(announcements, R.id.announcement_no_announcement_text).startsWith("There are no announcements at this moment."));
        assertEquals("https://social.example/ExampleApp", text(announcements, R.id.no_announcement_link_text));
    }

    private static Activity open(Activity status) throws Exception {
        // Called before every click, because open runs twice on the same status screen within one
        // test.
        forgetStartedScreens(status);
        status.findViewById(R.id.xurstatus_announcements_icon).performClick();
        Activity announcements = AppProcess.follow(status, 500);
        // Compared by simple name, so the check does not depend on the activity's package.
        assertEquals("AnnouncementsActivity", announcements.getClass().getSimpleName());
        return announcements;
    }
}
