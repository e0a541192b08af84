/*
 * Checks, under Robolectric, that the partners privacy dialog lists four technology partners and
 * that tapping one opens that partner's privacy policy in a view intent. The dialog is shown on a
 * bare activity's fragment manager. The main looper is drained so the fragment's view and list
 * exist, and then the third row is tapped.
 */
package com.zenlenia.whereisxur.monetization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.dialogfragments.PartnersPrivacyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartnersPrivacyDialogTest {

    @Test
    public void technologyPartnersAreListedAndOpenTheirPolicies() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        // With this flag false, the dialog is expected to show four rows, with Firebase third.
        args.putBoolean("gdpr_is_ad_partners", false);
        PartnersPrivacyDialog dialog = new PartnersPrivacyDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "partners");
        // Showing a dialog fragment commits asynchronously, so without this idle getView() would
        // still be null on the next line.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = dialog.getView().findViewById(R.id.fragment_partners_privacy_recyclerview);
        assertEquals(4, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition only finds rows already laid out; position 2 is the
        // third entry.
        TextView firebase = (TextView) list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Firebase", firebase.getText().toString());

        firebase.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://firebase.google.com/support/privacy/", opened.getDataString());
    }
}
