/*
 * Shows the current Android announcement, or a fixed no-announcement message, and hands a reload
 * flag back to the screen that started it. On creation it colours the system bars, wires the back
 * icon, the settings icon and the system back action, and then loads content. A stored preference
 * decides whether the announcement is read once from the Firebase Realtime Database or the local
 * fallback text is shown. The settings screen is started for a result, and its
 * should_reload_banner answer is kept in a field that both the back icon and the system back
 * action return to the caller with RESULT_OK.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenlenia.whereisxur.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class AnnouncementsActivity extends AppCompatActivity {
    /**
     * Starts false and changes only when the settings screen returns RESULT_OK for request code 2;
     * finishActivity passes it back so the caller can decide whether to refresh its banner.
     */
    private boolean shouldReloadBanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements);

        setStatusAndNavigationBarColors();

        ImageView backIcon = findViewById(R.id.announcement_back_icon);
        ImageView settingIcon = findViewById(R.id.announcement_settings_icon);

        //Back Icon onClick Listener
        backIcon.setOnClickListener(v -> finishActivity());

        //GET-Intent Variable Check
        boolean shouldDisplayConsentOptions = getIntent().getBooleanExtra("should_display_consent_options", false);

        //Settings onClick Listener
        settingIcon.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request code 2 is the value onActivityResult checks to pick up the settings answer;
            // the consent flag this screen received is forwarded unchanged.
            startActivityForResult(intent, 2);
        });

        //Custom Back Pressed Callback
        setBackPressListener();

        //Load the announcements from the Firebase database.
        getAnnouncements();
    }

    private void setStatusAndNavigationBarColors() {
        // Setting this flag lets the window paint the status and navigation bar backgrounds, so
        // the two colours set below take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));

    }

    /**
     * Shared by the back icon and the back callback so both exits leave with the same result:
     * RESULT_OK plus the current shouldReloadBanner value.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("should_reload_banner", shouldReloadBanner);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Looks up every view up front so the Firebase callback and the click lambdas can capture
     * them; which layout replaces the progress bar depends on the announcing preference.
     */
    private void getAnnouncements() {
        TextView activityTitleText = findViewById(R.id.announcement_activity_title_text);
        LinearLayout announcementInfoLayout = findViewById(R.id.announcement_info_layout);
        TextView announcementTitleText = findViewById(R.id.announcement_title_text);
        TextView announcementBodyText = findViewById(R.id.announcement_body_text);
        TextView announcementLinkText = findViewById(R.id.announcement_link_text);
        LinearLayout noAnnouncementLayout = findViewById(R.id.announcement_no_announcement_layout);
        LinearLayout progressbarLayout = findViewById(R.id.announcement_progressbar_layout);
        TextView noAnnouncementText = findViewById(R.id.announcement_no_announcement_text);
        TextView noAnnouncementLinkText = findViewById(R.id.no_announcement_link_text);

        //Custom Fonts
        Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        // Both typefaces are loaded from the app's assets on each call; the announcement title
        // uses the regular face drawn with Typeface.BOLD rather than the bold file.
        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        activityTitleText.setTypeface(tfBold);
        announcementTitleText.setTypeface(tfRegular, Typeface.BOLD);
        announcementBodyText.setTypeface(tfRegular);
        announcementLinkText.setTypeface(tfRegular);
        noAnnouncementText.setTypeface(tfRegular);

        //Check if announcements exist
        SharedPreferences prefs = getSharedPreferences("user_preferences", MODE_PRIVATE);
        // Defaults to false, so if the key was never written the screen shows the fallback text
        // without contacting the database.
        boolean isThereAnnouncement = prefs.getBoolean("android_is_announcing", false);

        if (isThereAnnouncement) {
            //Announcements exist
            DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
            // The single-value listener reads announcements/android once and then detaches, so
            // later edits to that node do not update a screen that is already open.
            databaseRef.child("announcements").child("android").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                //Get data from the Firebase database; a missing title or body
                                //reads as empty and a missing link as "-1"
                                String announcementTitle = Objects.toString(dataSnapshot.child("announcementTitle").getValue(), "").replace("\\n", "\n");
                                // Stored text may contain a literal backslash followed by n;
                                // replace turns each pair into a real line break, so a stored body
                                // of Fix soon\nThanks shows on two lines.
                                String announcementBody = Objects.toString(dataSnapshot.child("announcementBody").getValue(), "").replace("\\n", "\n");
                                // Objects.toString returns the default when the child has no
                                // value, so an absent link becomes "-1", the marker checked below.
                                String announcementLink = Objects.toString(dataSnapshot.child("announcementLink").getValue(), "-1");

                                //Set received data onto the text views
                                announcementTitleText.setText(announcementTitle.toUpperCase());
                                announcementBodyText.setText(announcementBody);
                                // The "-1" marker, whether stored or defaulted, removes the link
                                // row entirely instead of leaving an empty clickable line.
                                if (announcementLink.equals("-1")) {
                                    announcementLinkText.setVisibility(View.GONE);
                                } else {
                                    announcementLinkText.setText(announcementLink);
                                    //Set onClick Listener for the 'Announcement Link' text layout
                                    announcementLinkText.setOnClickListener(view -> {
                                        // ACTION_VIEW hands the URL to whichever app handles it;
                                        // the catch keeps a failure, such as no app being able to
                                        // open it, from ending this screen.
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(announcementLink));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                }

                                //Stop showing the loading screen and show announcements
                                announcementInfoLayout.setVisibility(View.VISIBLE);
                                // The layouts are switched only after every field is filled, so an
                                // exception anywhere in the try block leaves the progress bar
                                // showing.
                                progressbarLayout.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled read is only logged and no view is changed here, so the
                            // progress layout stays visible.
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());

                        }
                    }
            );

        } else {
            //There is no announcement
            progressbarLayout.setVisibility(View.GONE);
            // This branch needs no network: it hides the progress bar and fills in the fixed
            // message and link locally.
            noAnnouncementLayout.setVisibility(View.VISIBLE);
            noAnnouncementText.setText("There are no announcements at this moment.\nEverything should be working fine.\n\n" +
                    "If there is a wide-spread issue; we will update this page soon.\n\n-----\n\nFollow @ExampleApp on X for " +
                    "up-to-date information on issues, upcoming features & more:");
            noAnnouncementLinkText.setText("https://social.example/ExampleApp");
            // Opens the same address shown in the text view and uses the same catch as the
            // announcement link.
            noAnnouncementLinkText.setOnClickListener(view -> {
                try {
                    String url = "https://social.example/ExampleApp";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2, the settings screen, is handled; results for any other request are
        // ignored.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // A missing extra reads as false, and a result other than RESULT_OK leaves the
                // previous value unchanged.
                shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);
            }
        }
    }

    private void setBackPressListener() {
        // The callback is enabled from the start and tied to this activity's lifecycle, so the
        // system back action also goes through finishActivity and returns the reload flag instead
        // of finishing with no result set.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        });
    }
}
