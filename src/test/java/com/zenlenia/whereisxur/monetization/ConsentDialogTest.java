/*
 * Drives the consent dialog by clicks. The vendors link opens the partners dialog, and accepting
 * without a choice only shows a toast. Accepting after choosing non-personalized ads reports the
 * choice to the listener, stores it and closes the dialog.
 */
package com.zenlenia.whereisxur.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.dialogfragments.ConsentDialog;
import com.zenlenia.whereisxur.dialogfragments.PartnersPrivacyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {

    @Test
    public void adChoiceIsStoredAndPartnersCanBeLookedUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        ConsentDialog dialog = new ConsentDialog();
        // Slot 0 records that the listener ran; slots 1 and 2 hold its two arguments.
        boolean[] given = new boolean[3];
        dialog.setConsentListener((admobCollected, personalized) -> {
            given[0] = true;
            given[1] = admobCollected;
            given[2] = personalized;
        });
        dialog.show(activity.getSupportFragmentManager(), "consent");
        // show commits its fragment transaction through the main looper, so the dialog's view
        // exists only after idling.
        idle();
        View view = dialog.getView();

        view.findViewById(R.id.consent_fragment_other_vendors_text).performClick();
        idle();
        // The partners dialog is looked up by the tag "Sample Fragment" in the activity's fragment
        // manager.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Sample Fragment") instanceof PartnersPrivacyDialog);

        view.findViewById(R.id.consent_fragment_button_accept).performClick();
        assertEquals("Please select your ad preference first", ShadowToast.getTextOfLatestToast());
        assertFalse(given[0]);

        // Tapping the label text, not the radio button itself, has to check the button.
        view.findViewById(R.id.consent_fragment_admob_text_nonpersonalized).performClick();
        assertTrue(((RadioButton) view.findViewById(R.id.consent_fragment_admob_radiobutton_nonpersonalized)).isChecked());
        view.findViewById(R.id.consent_fragment_button_accept).performClick();
        idle();
        assertTrue(given[0] && given[1] && !given[2]);
        // Each default is the opposite of the expected value, so a missing key fails the assertion
        // just as a wrong value would.
        assertTrue(prefs.getBoolean("gdpr_is_admob_consent_collected", false));
        assertTrue(prefs.getBoolean("gdpr_is_firebase_consent_collected", false));
        assertFalse(prefs.getBoolean("gdpr_did_user_choose_personalized_ads", true));
        // isAdded being false shows that the accept click dismissed the dialog once the looper
        // ran.
        assertFalse(dialog.isAdded());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
