/*
 * Loads a banner into the shared ad block of a bare activity and follows it through a failed load,
 * then toggles the block's visibility as an opening and closing dialog would.
 */
package com.zenlenia.whereisxur.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.zenlenia.whereisxur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void failedBannerLeavesTheAreaToTheListener() {
        // a screen with the shared ad block at its foot
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.getLayoutInflater().inflate(R.layout.ad_banner_layout, screen, true);
        activity.setContentView(screen);
        LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
        AdHelper adHelper = new AdHelper(activity);
        boolean[] failed = {false};

        adHelper.setBannerLoadFailedListener(() -> failed[0] = true);
        adHelper.loadBannerAd(adLayout, true);
        // Before any looper idling, the AdView is already the block's last child and the block is
        // sized to the ad size's height in pixels, yet the failure listener has not fired.
        assertTrue(adLayout.getChildAt(adLayout.getChildCount() - 1) instanceof AdView);
        assertEquals(adHelper.getAdSize().getHeightInPixels(activity), adLayout.getLayoutParams().height);
        assertFalse(failed[0]);

        // Idling the main looper delivers the load failure; after it, only the premium banner
        // child remains in the block and the listener has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed[0]);
        assertEquals(1, adLayout.getChildCount());
        assertEquals(R.id.linear_layout_premium_banner, adLayout.getChildAt(0).getId());

        // a dialog opening over the screen hides the banner area; its dismissal brings it back
        adHelper.changeBannerVisibility(true);
        // INVISIBLE rather than GONE keeps the block's space, so the screen does not reflow while
        // the dialog is open.
        assertEquals(View.INVISIBLE, adLayout.getVisibility());
        adHelper.changeBannerVisibility(false);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
    }
}
