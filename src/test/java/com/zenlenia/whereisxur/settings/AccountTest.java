/*
 * Exercises account creation, log-out and log-in through the settings screen, reached as a user
 * would by tapping the status screen's settings icon. Each test runs between AppProcess.start and
 * AppProcess.stop, with AppProcess.launch and follow supplying the running screens and read
 * looking up a stored value by path. The helpers share state with SettingsTest (its preferences,
 * looper idling and topic queue) and with a single login dialog fragment found by its tag. confirm
 * fills in and submits that dialog, then returns the error text shown on one field. Order matters:
 * the second creation attempt, after log-out, relies on the account created earlier in the same
 * test.
 */
package com.zenlenia.whereisxur.settings;

import static com.zenlenia.whereisxur.AppProcess.read;
import static com.zenlenia.whereisxur.settings.SettingsTest.awaitTopicOperation;
import static com.zenlenia.whereisxur.settings.SettingsTest.idle;
import static com.zenlenia.whereisxur.settings.SettingsTest.prefs;
import static com.zenlenia.whereisxur.settings.SettingsTest.topicOperations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.mainscreens.MainActivity;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Creating an account, logging out and logging in again, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void accountCreatedThenLoggedInAgainAfterLogOut() throws Exception {
        Activity status = AppProcess.launch();
        Activity settings = openSettings(status);
        // The id is read before any account exists, so the test can later show that the account
        // stores it and that logging in restores it.
        String installId = prefs().getString("user_unique_id", "");

        View dialog = openDialog(settings, R.id.settings_create_account_button);
        // The dialog itself rejects each of these five attempts, and the error is read from the
        // field id passed last. The same dialog view is reused for all of them.
        assertEquals("Please enter a valid e-mail.", confirm(dialog, "guardian.mail.example", "abc123", "abc123", R.id.fragment_log_in_email_entry));
        assertEquals("E-mail cannot contain spaces.", confirm(dialog, "guardian @mail.example", "abc123", "abc123", R.id.fragment_log_in_email_entry));
        assertEquals("Passwords must be at least 6 characters.", confirm(dialog, "guardian@mail.example", "abc12", "abc12", R.id.fragment_log_in_password1_entry));
        assertEquals("Passwords cannot contain spaces.", confirm(dialog, "guardian@mail.example", "abc 123", "abc 123", R.id.fragment_log_in_password2_entry));
        assertEquals("Passwords should be identical", confirm(dialog, "guardian@mail.example", "abc123", "abc124", R.id.fragment_log_in_password1_entry));
        // the sign-in service refuses what the dialog lets through (invalid credentials)
        confirm(dialog, "guardian@mailhost", "abc123", "abc123", 0);
        // Passing 0 as the field makes confirm return null, so the outcome is read from the toast
        // instead.
        assertEquals("Account creation failed.", ShadowToast.getTextOfLatestToast());

        confirm(dialog, "guardian@mail.example", "abc123", "abc123", 0);
        assertEquals("Account created successfully.", ShadowToast.getTextOfLatestToast());
        // The new account's uid keys an entry under loggedInUsers that holds the install id
        // captured before creation.
        assertEquals(installId, read("loggedInUsers/" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertTrue(prefs().getBoolean("is_logged_in_user", false));
        assertLoggedInButtons(settings, true);

        // log out: the app starts again as a new anonymous user
        settings.findViewById(R.id.settings_log_out_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Log-out restarts the app, so settings is reopened from the screen follow hands back
        // rather than from the old status screen.
        settings = openSettings(AppProcess.follow(settings, 3000));
        assertLoggedInButtons(settings, false);

        // e-mail already in use
        dialog = openDialog(settings, R.id.settings_create_account_button);
        // The e-mail now belongs to the account made above, so creation is refused with an alert
        // rather than a toast. Both that alert and the login dialog are dismissed before the
        // log-in path is tried.
        confirm(dialog, "guardian@mail.example", "abc123", "abc123", 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("A user with this e-mail address already exists."));
        ShadowDialog.getLatestDialog().dismiss();
        loginDialog(settings).dismiss();

        dialog = openDialog(settings, R.id.settings_log_in_button);
        // The log-in dialog uses the same layout with the second password field hidden, which is
        // why confirm gets null for password2 below.
        assertEquals(View.GONE, dialog.findViewById(R.id.fragment_log_in_password2_entry).getVisibility());
        confirm(dialog, "nobody@mail.example", "abc123", null, 0); // unknown user
        assertEquals("Cannot find given account.", ShadowToast.getTextOfLatestToast());
        // Both failures show the same text, so clearing the toast record makes the next assertion
        // prove that a fresh toast appeared.
        ShadowToast.reset();
        confirm(dialog, "guardian@mail.example", "abc124", null, 0); // invalid credentials
        assertEquals("Cannot find given account.", ShadowToast.getTextOfLatestToast());
        confirm(dialog, "guardian@mail.example", "abc123", null, 0);
        assertEquals("Logged in successfully.", ShadowToast.getTextOfLatestToast());
        // the id the account was created with is back
        assertEquals(installId, prefs().getString("user_unique_id", ""));
        assertTrue(prefs().getBoolean("is_logged_in_user", false));
        assertLoggedInButtons(settings, true);
    }

    @Test
    public void logOutClearsAllButTheKeptPreferencesAndStartsAgain() throws Exception {
        Activity status = AppProcess.launch();
        // One second in the past, so the stored date is a distinct value that must survive log-out
        // unchanged.
        long vaultSeen = System.currentTimeMillis() - 1000;
        prefs().edit().putBoolean("is_logged_in_user", true).putBoolean("is_user_premium", true)
                .putBoolean("is_vault_banner_seen", true).putLong("vault_banner_seen_date", vaultSeen).commit();
        // This is the complete map expected after log-out, and every other key must be gone.
        // Premium and banner state survive, the login flag becomes false and the unique id becomes
        // empty. manifest_code keeps whatever value it had, and database_code is expected to be
        // 26.
        Map<String, Object> kept = new HashMap<>();
        kept.put("is_user_premium", true);
        kept.put("is_logged_in_user", false);
        kept.put("user_unique_id", "");
        kept.put("manifest_code", prefs().getString("manifest_code", null));
        kept.put("database_code", 26);
        kept.put("is_vault_banner_seen", true);
        kept.put("vault_banner_seen_date", vaultSeen);
        kept.put("is_spike_stats_banner_seen", false);
        kept.put("spike_stats_banner_seen_date", 0L);

        Activity settings = openSettings(status);
        settings.findViewById(R.id.settings_log_out_button).performClick();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out?",
                ((TextView) confirmation.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Log-out signs the Firebase user out entirely, leaving no current user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(kept, prefs().getAll());
        // Log-out queues unsubscribes for all three notification topics, and the assertion after
        // the wait checks that they end the queue in this order.
        awaitTopicOperation("U!GUARDIAN_WISH_LIST_NOTIFICATION");
        assertTrue(topicOperations(), topicOperations().endsWith("U!XUR_ARRIVAL_NOTIFICATION,"
                + "U!XUR_DEPARTURE_NOTIFICATION,U!GUARDIAN_WISH_LIST_NOTIFICATION,"));
        // peekNextStartedActivity reads the started intent without removing it; MainActivity is
        // where log-out sends the app.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).peekNextStartedActivity().getComponent().getClassName());

        // MainActivity passes on to the status screen, and premium is still set after that
        // restart.
        Activity next = AppProcess.follow(settings, 3000);
        assertTrue(next instanceof XurStatusActivity);
        assertTrue(prefs().getBoolean("is_user_premium", false));
    }

    /**
     * Taps the status screen's settings icon and uses the activity AppProcess.follow returns as
     * the settings screen.
     */
    private static Activity openSettings(Activity status) throws Exception {
        status.findViewById(R.id.xurstatus_settings_icon).performClick();
        return AppProcess.follow(status, 500);
    }

    private static DialogFragment loginDialog(Activity settings) {
        // The create and log-in buttons both open the fragment under the tag Sample Fragment, so
        // this finds whichever is open; findFragmentByTag gives null when none is.
        return (DialogFragment) ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentByTag("Sample Fragment");
    }

    private static View openDialog(Activity settings, int button) {
        settings.findViewById(button).performClick();
        idle();
        // requireView throws if the fragment has no view yet, which is why the looper is idled
        // after the click.
        return loginDialog(settings).requireView();
    }

    /** Fills in the dialog, taps its button and returns the error shown on the field given (if any). */
    private static String confirm(View dialog, String eMail, String password1, String password2, int field) {
        ((EditText) dialog.findViewById(R.id.fragment_log_in_email_entry)).setText(eMail);
        ((EditText) dialog.findViewById(R.id.fragment_log_in_password1_entry)).setText(password1);
        // A null password2 leaves the confirmation field untouched, as the log-in dialog hides it.
        if (password2 != null) ((EditText) dialog.findViewById(R.id.fragment_log_in_password2_entry)).setText(password2);
        dialog.findViewById(R.id.fragment_log_in_confirm_button).performClick();
        idle();
        idle();
        // A field of 0 means no field error is read. Otherwise getError goes through
        // String.valueOf, so a field with no error yields the string "null", not null.
        return field == 0 ? null : String.valueOf(((EditText) dialog.findViewById(field)).getError());
    }

    private static void assertLoggedInButtons(Activity settings, boolean loggedIn) {
        // Logged in hides the log-in and create-account buttons (GONE) and shows log-out; logged
        // out is the reverse.
        int in = loggedIn ? View.GONE : View.VISIBLE;
        assertEquals(in, settings.findViewById(R.id.settings_log_in_button).getVisibility());
        assertEquals(in, settings.findViewById(R.id.settings_create_account_button).getVisibility());
        assertEquals(loggedIn ? View.VISIBLE : View.GONE, settings.findViewById(R.id.settings_log_out_button).getVisibility());
    }
}
