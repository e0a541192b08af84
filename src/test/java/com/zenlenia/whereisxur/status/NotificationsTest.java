/*
 * Robolectric tests of what the status screen does about push notifications: subscribing to
 * messaging topics on the first start, and asking for the notification permission, with an
 * explanation after a denial. State passes between launches through the user_preferences file read
 * by prefs(). It holds flags and dates the app writes, and dates the tests move back to simulate
 * days passing. FirebaseMessaging cannot reach the network here, so subscriptions are checked in
 * the queue it keeps in its own preferences file. Permission requests are found among the
 * activities the screen started for a result, and answers are fed back through receiveResult as
 * the system would send them.
 */
package com.zenlenia.whereisxur.status;

import static com.zenlenia.whereisxur.status.Screens.idle;
import static com.zenlenia.whereisxur.status.Screens.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.dialogfragments.NotificationsInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Milliseconds in a day, used to move stored dates into the past.
     */
    private static final long DAY = 86_400_000L;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void theStatusScreenSubscribesTheSwitchedOnTopicsOnceWhenAsked() throws Exception {
        // the first start asks for a subscription (fcm_should_subscribe), with arrival and wish list on
        AppProcess.launch();

        // Read with a default of true, so this passes only if the app stored false after
        // subscribing.
        assertFalse(prefs().getBoolean("fcm_should_subscribe", true));
        long subscribed = prefs().getLong("fcm_topic_subscription_date", 0);
        assertTrue(System.currentTimeMillis() - subscribed < 60_000L);
        // FirebaseMessaging queues them on its own threads
        for (long waited = 0; waited < 10_000 && pendingTopicOperations().split(",").length < 2; waited += 50) {
            Thread.sleep(50);
        }
        List<String> topics = Arrays.asList(pendingTopicOperations().split(","));
        // Exactly the two switched-on topics are queued, with nothing else.
        assertEquals(2, topics.size());
        assertTrue(topics.contains("S!XUR_ARRIVAL_NOTIFICATION"));
        assertTrue(topics.contains("S!GUARDIAN_WISH_LIST_NOTIFICATION"));

        // the next start is not asked to
        AppProcess.launch();
        // An unchanged date shows the second launch subscribed nothing, so the subscription
        // happens once.
        assertEquals(subscribed, prefs().getLong("fcm_topic_subscription_date", 0));
    }

    @Test
    public void notificationPermissionIsAskedThenExplainedAfterADenial() throws Exception {
        Activity status = AppProcess.launch();
        // some days after the first start
        prefs().edit().putLong("very_first_log_in_date_for_app", System.currentTimeMillis() - 3 * DAY).commit();

        // the system's permission screen; the user denies
        Intent request = permissionRequest(status);
        // permissionRequest has already asserted that a request was made. The denial returns as
        // RESULT_OK with PERMISSION_DENIED in the results extra.
        shadowOf(status).receiveResult(request, Activity.RESULT_OK, permissionResult(PackageManager.PERMISSION_DENIED));
        idle();
        // The request date is recorded once the answer arrives, and after the denial the screen
        // goes on to its new-features dialog.
        assertTrue(System.currentTimeMillis() - prefs().getLong("notification_request_date", 0) < 60_000L);
        AlertDialog newFeatures = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(newFeatures.isShowing());
        assertEquals("New Feature: Recommended Rolls",
                ((TextView) newFeatures.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // six days later the system says a reason should be shown: the app explains, then asks
        prefs().edit().putLong("notification_request_date", System.currentTimeMillis() - 6 * DAY).commit();
        Application app = RuntimeEnvironment.getApplication();
        // With the rationale flag set, the screen must show its own explanation instead of
        // requesting directly.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        status = AppProcess.launch();
        // permissionRequestOrNull empties the started-for-result queue while searching, so null
        // means this launch made no request at all.
        assertNull(permissionRequestOrNull(status));
        DialogFragment info = (DialogFragment) ((FragmentActivity) status).getSupportFragmentManager().findFragmentByTag("Sample Fragment");
        assertTrue(info instanceof NotificationsInfoDialog);
        View dialogView = info.getDialog().getWindow().getDecorView();
        assertEquals("Get Notified", ((TextView) dialogView.findViewById(R.id.text_view_notifications_dialog_title)).getText().toString());
        // While the dialog is up, the ad area is INVISIBLE and keeps its space; it becomes VISIBLE
        // again once the dialog is gone.
        assertEquals(View.INVISIBLE, status.findViewById(R.id.ad_layout).getVisibility());

        dialogView.findViewById(R.id.button_notifications_dialog_positive).performClick();
        idle();
        assertFalse(info.isAdded());
        assertEquals(View.VISIBLE, status.findViewById(R.id.ad_layout).getVisibility());
        // this time the user allows
        request = permissionRequest(status);
        // The grant is recorded on the application as well as reported in the result, so the
        // following launch finds the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(status).receiveResult(request, Activity.RESULT_OK, permissionResult(PackageManager.PERMISSION_GRANTED));
        idle();

        // allowed: the next start neither asks nor explains
        status = AppProcess.launch();
        // Once the permission is held, neither a request nor the explanation dialog appears.
        assertNull(permissionRequestOrNull(status));
        assertNull(((FragmentActivity) status).getSupportFragmentManager().findFragmentByTag("Sample Fragment"));
    }

    /** What FirebaseMessaging keeps of the subscriptions it could not send yet (it is offline here). */
    private static String pendingTopicOperations() {
        // Returns "" when no queue is stored, which the polling loop counts as fewer than two
        // entries.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }

    private static Intent permissionRequest(Activity screen) {
        // Fails the test when no notification permission request was started.
        Intent request = permissionRequestOrNull(screen);
        assertNotNull(request);
        return request;
    }

    /** The system's notification permission request among the screens started for a result; null if none. */
    private static Intent permissionRequestOrNull(Activity screen) {
        ShadowActivity.IntentForResult started;
        // Each call removes one entry, so entries ahead of the permission request are discarded
        // and a later call sees only newer ones.
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                // The request must name POST_NOTIFICATIONS and nothing else.
                assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                        started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                return started.intent;
            }
        }
        return null;
    }

    /** The permission screen's answer, as the system hands it back to the activity. */
    private static Intent permissionResult(int grantResult) {
        // Names and results are parallel arrays with one entry each, in the extras a permission
        // result carries.
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult});
    }
}
