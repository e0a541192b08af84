/*
 * Runs the home screen that shows whether the vendor has arrived, based on a JSON status passed in
 * the launching intent and, while he is away, on live updates from the Firebase "inventory" node.
 * Start-up runs in a fixed chain: window colours, view and helper references, the ad consent
 * request, banner sizing, buttons and the status display. The consent result then leads into the
 * notification permission request, which ends in a one-time new-features dialog. Every navigation
 * button goes through an interstitial-ad check keyed by an action number, which then opens the
 * matching screen. The screens opened for a result can ask this screen to reload the banner.
 * Shared preferences under "user_preferences" hold the flags and timestamps that gate the topic
 * subscription, the dialogs and the ad frequency.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.WishListHelper;
import com.zenlenia.whereisxur.datamodels.XurInfo;
import com.zenlenia.whereisxur.dialogfragments.NotificationsInfoDialog;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.zenlenia.whereisxur.monetization.AdsInitManager;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;

//this activity features the icons that have countdowns
public class XurStatusActivity extends AppCompatActivity {

    /**
     * Status, arrival time, departure time and location data; first parsed from the intent, then
     * replaced by the database copy once an arrival is seen.
     */
    private XurInfo mXurInfo;

    private LinearLayout mAdLayout;//advertisement layout
    private LinearLayout mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;
    private DatabaseReference mStatusReference;
    private ValueEventListener mStatusChangedListener;
    /**
     * Counts down to arrival; kept in a field so the database listener and onDestroy can cancel
     * it.
     */
    private CountDownTimer mTimerNotArrived;
    private CountDownTimer mTimerArrived;
    private SharedPreferences mSharedPreferences;
    private WishListHelper mWishListHelper;
    private AdHelper mAdHelper;

    /**
     * Set once the arrival sound branch has run, so a repeated database update cannot replay the
     * sound and the fade animation.
     */
    private boolean playedSoundOnce = false;
    /**
     * Lets onResume tell a return from the background apart from the first resume after onCreate,
     * which has already attached the database listener.
     */
    private boolean isPaused = false;//did the activity moved to onPause state?
    private boolean didAnimateOnce = false;//did Xur arrival animation already done?

    //mandatory consent
    private ConsentInformation mConsentInfo;

    /**
     * Set from the consent library's privacy-options status and forwarded as an extra to every
     * screen this one opens.
     */
    private boolean shouldDisplayConsentOptions = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xur_status);

        // Each step below reads views or helpers set up by an earlier one, so setReferences must
        // run before any step that uses mAdHelper, mAdLayout or mSharedPreferences.
        setStatusAndNavigationBarColors();
        setReferences();
        // Asynchronous: the consent callbacks run later and then load the banner and request the
        // notification permission, so those actions happen after onCreate returns.
        loadAndShowConsentFormIfRequired();
        checkAndSetBannerAdHeight();
        setAnnouncementIconColor();
        setButtons();
        setBackPressListener();
        // Parses the intent's status and builds either the arrival countdown or the arrived
        // layout; it must run before onResume, which reads mXurInfo.status.
        setXurStatus();
        checkToRegisterNotificationTopics();
        checkWishListUpdate();
        checkTraitToEnhancedTraitMapUpdate();
    }

    private void setStatusAndNavigationBarColors(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    private void setReferences(){
        // The banner container; its height is fixed in advance and it is hidden for premium users.
        mAdLayout = (findViewById(R.id.ad_layout));
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        mAdHelper = new AdHelper(this);
        mWishListHelper = new WishListHelper();
        // The same preference file is read and written across this screen: notification flags,
        // dialog flags, timestamps and the stored price.
        mSharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
    }

    private void loadAndShowConsentFormIfRequired(){
        mConsentInfo = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = mAdHelper.getConsentParams(this);

        // Both outcomes continue the start-up chain: success shows the form when the library
        // requires it, and a failed request goes straight to continueAfterConsent without loading
        // a banner.
        mConsentInfo.requestConsentInfoUpdate(this,
                params,//params with tag for under age and debug geo
                () -> {
                    // Read before the form is shown, so consentStatusRequired reflects the state
                    // before the user answered.
                    int consentStatus = mConsentInfo.getConsentStatus();
                    boolean consentStatusRequired = consentStatus == ConsentInformation.ConsentStatus.REQUIRED;
                    // Captured here so that later button taps forward the current privacy-options
                    // requirement to the next screen.
                    shouldDisplayConsentOptions = isPrivacyOptionsRequired();
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            (FormError formError) -> {
                                //requests consent if never given this time
                                loadBannerAd();
                                // When consent was just collected, the interstitial is cleared and
                                // reloaded once the ads SDK is ready, and the permission request
                                // is deferred by 500 ms; otherwise the chain continues at once.
                                if (consentStatusRequired) {
                                    if (!mAdHelper.isPremiumUser()) {
                                        AdsInitManager.whenReady(() -> {
                                            mAdHelper.clearInterstitialAd();
                                            mAdHelper.loadInterstitialAd();
                                        });
                                    }
                                    // A Handler created without arguments binds to the current
                                    // thread's looper; this callback runs on the main thread, so
                                    // the delayed step also runs there.
                                    new Handler().postDelayed(this::continueAfterConsent, 500);
                                } else {
                                   continueAfterConsent();
                                }
                            }
                    );
                },
                requestConsentError -> {
                    continueAfterConsent();
                });
    }

    /**
     * True when the consent library says the user must be offered a way to change their privacy
     * choices.
     */
    private boolean isPrivacyOptionsRequired() {
        return mConsentInfo.getPrivacyOptionsRequirementStatus()
                        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Premium users get no banner; for others, a failed banner load replaces the ad with the
     * in-app purchase banner.
     */
    private void loadBannerAd() {
        if (!mAdHelper.isPremiumUser()) {
            mAdHelper.setBannerLoadFailedListener(this::displayPremiumBanner);
            mAdHelper.loadBannerAd(mAdLayout, false);
        }
    }

    private void continueAfterConsent(){
        requestNotificationPermission();
    }

    /**
     * Reserves the banner's height before any ad has loaded, using the adaptive size from AdHelper
     * converted to pixels for this screen.
     */
    private void checkAndSetBannerAdHeight(){
        if (!mAdHelper.isPremiumUser()) {
            AdSize adSize = mAdHelper.getAdSize();
            int height = adSize.getHeightInPixels(this);

            ViewGroup.LayoutParams adParams = mAdLayout.getLayoutParams();
            //only sets the height of the banner
            adParams.height = height;
        }
    }

    /**
     * Used after a purchase or when a premium user is detected: the bottom margin is reset through
     * setMargin, then the border and the ad container are removed from layout.
     */
    private void hideBannerAdLayout() {
        setMargin();
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    private void setButtons(){
        ImageView settings = findViewById(R.id.xurstatus_settings_icon);
        ImageView announcements = findViewById(R.id.xurstatus_announcements_icon);


        settings.setOnClickListener((view) -> {
            Intent i = new Intent(XurStatusActivity.this, SettingsActivity.class);
            i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request codes 2 (settings) and 8 (announcements) are among those onActivityResult
            // accepts for a banner reload.
            startActivityForResult(i, 2);
        });

        announcements.setOnClickListener((view) -> {
            Intent i = new Intent(XurStatusActivity.this, AnnouncementsActivity.class);
            i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            startActivityForResult(i, 8);
        });
    }

    private void setAnnouncementIconColor() {
        // Both flags default to false, so the icon keeps its normal colour unless a critical
        // announcement has been stored.
        boolean isAnnouncing = mSharedPreferences.getBoolean("android_is_announcing", false);
        boolean isCritical = mSharedPreferences.getBoolean("android_is_announcement_critical", false);

        if (isAnnouncing && isCritical) {
            ImageView announcements = findViewById(R.id.xurstatus_announcements_icon);
            announcements.setColorFilter(getResources().getColor(R.color.item_quality_85), PorterDuff.Mode.SRC_IN);
        }
    }

    private void checkToRegisterNotificationTopics() {
        // A one-shot flag: once topics are subscribed, the flag is cleared and the subscription
        // time is stored, so later launches skip this until something sets the flag again.
        if (mSharedPreferences.getBoolean("fcm_should_subscribe", false)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            subscribeToNotificationTopics();

            editor.putLong("fcm_topic_subscription_date", getCurrentDate());
            editor.putBoolean("fcm_should_subscribe", false);
            // commit writes synchronously, so the cleared flag is on disk before the next step
            // runs.
            editor.commit();
        }
    }

    private void subscribeToNotificationTopics() {
        // Each switch defaults to false, so a topic is subscribed only when its switch was
        // explicitly turned on.
        boolean xurArrivalNotificationStatus = mSharedPreferences.getBoolean("is_xur_arrival_switch_enabled", false);
        boolean xurDepartureNotificationStatus = mSharedPreferences.getBoolean("is_xur_departure_switch_enabled", false);
        boolean wishListNotificationStatus = mSharedPreferences.getBoolean("is_wishlist_switch_enabled", false);

        if (xurArrivalNotificationStatus)
            FirebaseMessaging.getInstance().subscribeToTopic("XUR_ARRIVAL_NOTIFICATION");

        if (xurDepartureNotificationStatus)
            FirebaseMessaging.getInstance().subscribeToTopic("XUR_DEPARTURE_NOTIFICATION");

        if (wishListNotificationStatus)
            FirebaseMessaging.getInstance().subscribeToTopic("GUARDIAN_WISH_LIST_NOTIFICATION");
    }

    //region XUR STATUS

    private void setXurStatus(){
        // Expects the launching screen to pass the status as a JSON string under
        // "xur_info_as_string"; goToLocation passes it on under the same key.
        Intent i = getIntent();
        String jsonXurInfo = i.getStringExtra("xur_info_as_string");
        Gson gson = new Gson();
        mXurInfo = gson.fromJson(jsonXurInfo, XurInfo.class );
        //status 1: not arrived yet, status 3: arrived
        if(mXurInfo.status == 1) {
            // The database listener is attached before the countdown starts, so an arrival
            // reported at once replaces the not-arrived layout.
            checkForXurArrival();
            setAsXurNotArrivedYet();
        }
        else if(mXurInfo.status == 3) {
            setAsXurArrived();
        }
    }

    /**
     * Sets the buttons layout's margins to 0 on the top and sides and 10 at the bottom, each
     * converted by AdHelper.
     */
    private void setMargin(){
        LinearLayout buttonsLayout = findViewById(R.id.xurstatus_buttons_layout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)buttonsLayout.getLayoutParams();
        params.setMargins(mAdHelper.getMarginInPixels(0), mAdHelper.getMarginInPixels(0), mAdHelper.getMarginInPixels(0), mAdHelper.getMarginInPixels(10));
    }

    //Notifications region




    // Register the permissions callback, which handles the user's response to the
// system permissions dialog. Save the return value, an instance of
// ActivityResultLauncher, as an instance variable.
    private final ActivityResultLauncher<String> mRequestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Runs whether or not the permission was granted: the first request time is
                // recorded, then the new-features check follows.
                saveNotificationRequestDate();
                checkToDisplayNewFeatures();
            });

    private void requestNotificationPermission() {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // straight to the new-features check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted, so no prompt is needed and the chain moves on.
                    checkToDisplayNewFeatures();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // the user denied the permission before, so an info dialog is displayed instead
                    checkToDisplayNotificationInfoDialog();
                } else {
                    // Directly ask for the permission
                    try {
                        // The launcher was registered as a field initializer, which keeps
                        // registration before the activity is started, as the Activity Result API
                        // requires.
                        mRequestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                checkToDisplayNewFeatures();
            }
    }

    private void saveNotificationRequestDate() {
        // A stored value of 0 means no request was recorded, so only the first request time is
        // kept and later calls leave it unchanged.
        long dateRequested = mSharedPreferences.getLong("notification_request_date", 0);
        if (dateRequested == 0) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            editor.putLong("notification_request_date", getCurrentDate());
            editor.commit();
        }
    }

    /**
     * Returns the same epoch milliseconds as System.currentTimeMillis.
     */
    private long getCurrentDate() {
        Date date = new Date(System.currentTimeMillis());
        return date.getTime();
    }

    private void checkToDisplayNotificationInfoDialog() {
        long dateRequested = mSharedPreferences.getLong("notification_request_date", 0);
        // The first time the rationale case is reached, the request time is only recorded; the
        // dialog is shown on a later visit once more than 432000 seconds have passed since then.
        if (dateRequested != 0) {
            long secondsPassed = mAdHelper.secondsPassed(dateRequested);
            //five days
            if (secondsPassed > 432000L) {
                displayNotificationInfoDialog();
            }
        } else {
            saveNotificationRequestDate();
        }
    }

    private void displayNotificationInfoDialog() {
        // Passing true to the banner visibility change while the dialog is up; the button listener
        // passes false once the permission request is launched.
        mAdHelper.changeBannerVisibility(true);

        NotificationsInfoDialog notificationsInfoDialog = new NotificationsInfoDialog();

        // Not cancelable, so the dialog can only be closed through its button, which launches the
        // permission request.
        notificationsInfoDialog.setCancelable(false);

        notificationsInfoDialog.setNotificationButtonListener(() -> {
            mRequestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            mAdHelper.changeBannerVisibility(false);
        });

        // opens the dialog fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft =  fm.beginTransaction();
        ft.add(notificationsInfoDialog, "Sample Fragment");
        // commitAllowingStateLoss lets the dialog be added even if this is reached after the
        // activity state was saved, at the cost of the transaction being lost on restore.
        ft.commitAllowingStateLoss();
    }

    //endregion

    private void checkToDisplayNewFeatures() {
        // Defaults to true so a fresh install counts as not yet shown.
        boolean newFeaturesStatus = mSharedPreferences.getBoolean("should_display_new_features_2", true);
        long firstLogInDate = mSharedPreferences.getLong("very_first_log_in_date_for_app", 0);
        if (newFeaturesStatus) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("should_display_new_features_2", false);
            // The flag is cleared before the age check, so the dialog is offered at most once: if
            // the app was first opened less than 172800 seconds ago, it is never shown.
            editor.commit();
            //shows after 2 days of setup
            if (mAdHelper.secondsPassed(firstLogInDate) > 172800L)
                displayNewFeaturesAlertDialog();
        }
    }

    private void displayNewFeaturesAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(XurStatusActivity.this);

        builder.setTitle("New Feature: Recommended Rolls")
                .setMessage("We have added a feature that highlights whether Xur's weapons come with top-tier, recommended perk combinations\u2014based on insights from Destiny 2 experts.\n\nIf a weapon has a recommended roll, you will see a special indicator above its perks and on the specific recommended perks.")
                .setPositiveButton("OK", (dialog, id) -> {});

        // The dialog is built rather than shown by the builder so the show listener can be
        // attached first; the button views are styled only after the dialog is shown.
        final AlertDialog dialog = builder.create();
        //change button color after it is first displayed
        dialog.setOnShowListener(dialogInterface -> {
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositive.setTextColor(ContextCompat.getColor(XurStatusActivity.this, R.color.dialog_fragment_background));
            Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegative.setTextColor(ContextCompat.getColor(XurStatusActivity.this, R.color.dialog_fragment_background));
        });
        dialog.show();
    }

    //sets the status of Xur to being not arrived yet
    public void setAsXurNotArrivedYet(){

        TextView xur_location = findViewById(R.id.xur_status_xur_location);
        TextView xur_countdown = findViewById(R.id.xur_status_xur_countdown);
        Button best_exotics_button = findViewById(R.id.xurstatus_best_exotics_button);
        Button wishlist_button = findViewById(R.id.xurstatus_xur_guardian_wishlist_button);
        Button exotic_armory_button = findViewById(R.id.xurstatus_exotic_armory_button);
        Button inventory_button = findViewById(R.id.xurstatus_inventory_button);
        Button wishlist_results = findViewById(R.id.xurstatus_wishlist_results_button);
        Button archive = findViewById(R.id.xurstatus_archive_button);

        // Get display density
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels; for example with density 2.75 the 5 dp icon margin becomes 13 px
        // and the 10 dp padding 27 px after truncation.
        float density = metrics.density;

        int iconMarginPx = (int) (5*density);
        int textPaddingPx = (int) (10*density);

        // The cast is guarded because only MarginLayoutParams support margins; requestLayout
        // applies the change.
        if(wishlist_button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)wishlist_button.getLayoutParams();
            params.setMargins(iconMarginPx, 0, textPaddingPx, 0);
            wishlist_button.requestLayout();
        }
        // These two buttons exist only for the arrived state; setAsXurArrived makes them visible
        // again.
        wishlist_results.setVisibility(View.GONE);
        archive.setVisibility(View.GONE);

        inventory_button.setText("EXOTIC ARCHIVE");
        Typeface bold_face = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regular_face = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        xur_location.setTypeface(bold_face);
        xur_countdown.setTypeface(regular_face);
        xur_countdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

        xur_location.setText("XUR\n" +
                        "ARRIVES IN");
        // If arrivalTime is already past, the duration is zero or negative and CountDownTimer
        // calls onFinish straight away.
        mTimerNotArrived = new CountDownTimer(mXurInfo.arrivalTime - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into units: for 93784000 ms, seconds is 93784, hours
                // 26, days 1, minutes (93784 - 93600) / 60 = 3, seconds 93784 - 93600 - 180 = 4,
                // hours 26 - 24 = 2, giving "01 d 02 h 03 m 04 s".
                int seconds = (int) (millisUntilFinished / 1000);
                int hours = seconds / 3600;
                int days = hours / 24;
                int minutes = (seconds - (hours*3600)) / 60;
                seconds = (seconds - (hours*3600) - (minutes*60));
                hours = hours - (days*24);

                xur_countdown.setText(String.format("%02d", days)+ " " + "d" +  " " + String.format("%02d", hours) + " " +"h"+" " + String.format("%02d", minutes) + " " +"m"+" " + String.format("%02d", seconds) + " " + "s");
            }

            @Override
            public void onFinish() {
                xur_location.setText("XUR IS ABOUT\n" +
                        "TO ARRIVE");

                // The layout is replaced only when the database listener sees the arrival status,
                // not by this timer.
                xur_countdown.setText("Please stand by for automatic refresh");
            }
        }.start();

        //the inventory button leads to the archive while Xur is away
        inventory_button.setOnClickListener((view) -> checkAndDisplayInterstitial(0));
        // Action numbers are decoded by redirectAfterAd: 0 archive, 1 exotic ratings, 2 wish list
        // before arrival, 3 armory.
        best_exotics_button.setOnClickListener((view) -> checkAndDisplayInterstitial(1));
        wishlist_button.setOnClickListener((view) -> checkAndDisplayInterstitial(2));
        exotic_armory_button.setOnClickListener((view) -> checkAndDisplayInterstitial(3));
    }

    // checks if Xur has arrived using the instance value event listener
    //listener is removed at onPause
    public void checkForXurArrival(){
        LinearLayout xur_image_layout = findViewById(R.id.xur_image_layout);

        // Listens on the whole "inventory" node; each change is parsed as XurInfo and only status
        // 3 acts on it.
        mStatusReference = FirebaseDatabase.getInstance().getReference().child("inventory");
        mStatusChangedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Any parse or UI exception is caught below and printed, so a bad snapshot
                    // leaves the current layout in place and the listener attached.
                    XurInfo xurInfo = dataSnapshot.getValue(XurInfo.class);
                    if (xurInfo != null) {
                        if (xurInfo.status == 3) {
                            // The database copy replaces the intent's data so that
                            // setAsXurArrived, goToLocation and onResume use the arrival details.
                            mXurInfo = xurInfo;
                            // The arrival countdown is stopped first, otherwise its onFinish could
                            // overwrite the arrived text.
                            if (mTimerNotArrived != null)
                                mTimerNotArrived.cancel();
                            setAsXurArrived();
                            //animates the xur image/logo only once
                            if (!didAnimateOnce) {
                                if (!playedSoundOnce) {
                                    playedSoundOnce = true;
                                    //plays the arrival sound
                                    boolean soundsStatus = mSharedPreferences.getBoolean("is_sounds_switch_enabled", false);
                                    if (soundsStatus) {
                                        final MediaPlayer mp = new MediaPlayer();
                                        // The player releases itself on completion; if preparing
                                        // fails with an IOException it is released and never
                                        // started.
                                        mp.setOnCompletionListener((MediaPlayer player) -> {
                                            player.stop();
                                            player.release();
                                        });
                                        final double maxVol = 5;

                                        try {
                                            // Lowers the playback volume by log(5)/log(50), about
                                            // 0.41, so both channels play at about 0.59 of full
                                            // volume.
                                            float volumeAttenuation = (float) (Math.log(maxVol) / Math.log(50));

                                            mp.setVolume(1 - volumeAttenuation, 1 - volumeAttenuation);
                                            // Opening the asset as a descriptor lets the player
                                            // read the file straight from the APK with its offset
                                            // and length.
                                            AssetFileDescriptor descriptor = getAssets().openFd("exotic_drop.mp3");

                                            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                            // The player keeps its own copy of the descriptor.
                                            descriptor.close();

                                            // prepare is synchronous, so start is called only on a
                                            // player that is ready.
                                            mp.prepare();
                                            mp.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            mp.release();
                                        }
                                    }
                                    // Fades the image in over 800 ms, then the nested listener
                                    // fades it out over 800 ms and removes it from layout with
                                    // GONE.
                                    xur_image_layout.setVisibility(View.VISIBLE);
                                    xur_image_layout.animate().alpha(1f).setDuration(800).setListener(
                                            //waiting finishing animating to fadeout
                                            new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    xur_image_layout.animate().alpha(0f).setDuration(800).setListener(
                                                            //finished animating fadeout, killing the animation
                                                            new Animator.AnimatorListener() {
                                                                @Override
                                                                public void onAnimationStart(Animator animator) {

                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animator animator) {
                                                                    xur_image_layout.setVisibility(View.GONE);
                                                                }

                                                                @Override
                                                                public void onAnimationCancel(Animator animator) {

                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animator animator) {

                                                                }
                                                            }
                                                    );
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animator) {

                                                }
                                            }
                                    );

                                }
                            }
                            //stops the listener when Xur contents have been detected
                            mStatusReference.removeEventListener(this);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Added here and removed in onPause; the Firebase listener fires once with the current
        // value when attached.
        mStatusReference.addValueEventListener(mStatusChangedListener);
    }

    private void checkAndDisplayInterstitial(int action) {
        if (!mAdHelper.isPremiumUser()) {
            // The fallback when no time has been stored is passed to secondsPassed like any stored
            // time.
            long lastTime = mSharedPreferences.getLong("interstitial_ad_show_time", -123321);
            long secondsPassed = mAdHelper.secondsPassed(lastTime);
            // An interstitial is shown only when the time since the last one exceeds the frequency
            // from AdHelper and an ad is loaded; in every other case, and for premium users,
            // navigation happens at once.
            if (secondsPassed > mAdHelper.getInterstitialFrequency()) {
                InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
                if (interstitialAd != null) {
                    // The callback must be set before show, because navigation happens in the
                    // dismiss or failure callback rather than here.
                    setInterstitialAdCallback(interstitialAd, action);
                    interstitialAd.show(this);
                } else {
                    redirectAfterAd(action);
                }
            } else {
                redirectAfterAd(action);
            }
        } else {
            redirectAfterAd(action);
        }
    }

    private void setInterstitialAdCallback(InterstitialAd interstitialAd, int action) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                // Called when fullscreen content failed to show.
                mAdHelper.clearInterstitialAd();
                mAdHelper.loadInterstitialAd();
                redirectAfterAd(action);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                super.onAdShowedFullScreenContent();
                // Records the display time that the frequency check in checkAndDisplayInterstitial
                // compares against.
                mAdHelper.saveInterstitialDisplayDate();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // An interstitial is used once, so after dismissal it is cleared and a new one
                // requested before navigating.
                mAdHelper.clearInterstitialAd();
                mAdHelper.loadInterstitialAd();
                redirectAfterAd(action);
            }
        });
    }

    private void redirectAfterAd(int action) {
        // Maps action numbers to screens: 0 archive, 1 exotic ratings, 2 wish list before arrival,
        // 3 armory, 4 inventory, 5 wish list results after arrival, 6 location; any other number
        // does nothing.
        switch (action) {
            case 3:
                goToArmory();
                break;
            case 2:
                goToWishListXurNotArrived();
                break;
            case 0:
                goToArchive();
                break;
            case 1:
                goToExoticRatings();
                break;
            case 4:
                goToInventory();
                break;
            case 5:
                goToWishListXurArrived();
                break;
            case 6:
                goToLocation();
                break;
        }
    }

    public void goToInventory(){
        Intent i = new Intent(this, InventoryActivity.class);
        i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        // Each screen uses its own request code, from 1 to 8, and onActivityResult checks the same
        // set.
        startActivityForResult(i, 7);
    }

    public void goToExoticRatings(){
        Intent i = new Intent(this, ExoticRatingsActivity.class);
        i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        startActivityForResult(i, 5);
    }

    //goes to the page that had Xur being present in the Tower during the week
    public void goToArchive(){
        Intent i = new Intent(this, ArchiveActivity.class);
        i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        startActivityForResult(i, 3);
    }

    public void goToLocation(){
        Gson gson = new Gson();
        // The current status is serialized back to JSON so the location screen reads it the same
        // way setXurStatus does.
        String jsonXurInfo = gson.toJson(mXurInfo);
        Intent i = new Intent(XurStatusActivity.this, LocationActivity.class);
        i.putExtra("xur_info_as_string", jsonXurInfo);
        i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        startActivityForResult(i, 6);
    }

    public void goToArmory(){
        Intent i = new Intent(this, ArmoryActivity2.class);
        // The armory opened from its own button has the wish list off; goToWishListXurNotArrived
        // opens the same screen with it on.
        i.putExtra("is_wishlist_enabled", false);
        i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        startActivityForResult(i, 1);
    }

 //goes to the Guardian trait intrinsic perk filter page to create a wishlist
    public void goToWishListXurNotArrived(){

        // A stored reset time still in the future means a wish list already exists for this
        // period, so the results screen opens; a past time or none (0) opens the armory to build a
        // new one.
        long resetDate = mSharedPreferences.getLong("guardian_wish_list_reset_date", 0);
        if(resetDate != 0){
            if(resetDate >= System.currentTimeMillis()) {
                Intent i = new Intent(this, WishListResultsActivity2.class);
                i.putExtra("did_noodleface_arrive", false);
                i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
                startActivityForResult(i, 4);
            }
            else {
                Intent i = new Intent(this, ArmoryActivity2.class);
                i.putExtra("is_wishlist_enabled", true);
                // The arrival time is passed to the armory screen together with the wish list
                // flag.
                i.putExtra("xur_arrival_in_milliseconds", mXurInfo.arrivalTime);
                i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
                startActivityForResult(i, 1);
            }
        }
        else {
            Intent i = new Intent(this, ArmoryActivity2.class);
            i.putExtra("is_wishlist_enabled", true);
            i.putExtra("xur_arrival_in_milliseconds", mXurInfo.arrivalTime);
            i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            startActivityForResult(i, 1);
        }
    }

    public void goToWishListXurArrived(){
        Intent i = new Intent(this, WishListResultsActivity2.class);
        i.putExtra("did_noodleface_arrive", true);
        i.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        startActivityForResult(i, 4);
    }

    //sets the status of Xur to being "present in the Tower"
    public void setAsXurArrived(){
        TextView xur_location = findViewById(R.id.xur_status_xur_location);
        TextView xur_countdown = findViewById(R.id.xur_status_xur_countdown);
        Button best_exotics_button = findViewById(R.id.xurstatus_best_exotics_button);
        Button wishlist_button = findViewById(R.id.xurstatus_xur_guardian_wishlist_button);
        Button exotic_armory_button = findViewById(R.id.xurstatus_exotic_armory_button);
        Button inventory_button = findViewById(R.id.xurstatus_inventory_button);
        Button wishlist_results = findViewById(R.id.xurstatus_wishlist_results_button);
        Button archive = findViewById(R.id.xurstatus_archive_button);

        // Get display density
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // Only the 5 dp margin is used here, on both sides, replacing the wider right margin set
        // by setAsXurNotArrivedYet.
        int iconMarginPx = (int) (5*density);

        if(wishlist_button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)wishlist_button.getLayoutParams();
            params.setMargins(iconMarginPx, 0, iconMarginPx, 0);
            wishlist_button.requestLayout();
        }
        wishlist_results.setVisibility(View.VISIBLE);
        archive.setVisibility(View.VISIBLE);

        // In this state the wish list button opens the location screen (action 6) and the
        // inventory button the current items (action 4).
        wishlist_button.setText("Location");
        inventory_button.setText("THIS WEEK'S ITEMS");
        Typeface bold_face = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regular_face = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        xur_location.setTypeface(bold_face);
        xur_countdown.setTypeface(regular_face);
        xur_countdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // The first line is built from the location details' proposition in upper case, then the
        // location name is appended on the next line in the accent colour.
        String locationString = "XUR IS " + mXurInfo.locationDetails.proposition.toUpperCase() + "\n";

        SpannableString spannableString = new SpannableString(locationString);
        xur_location.setText(spannableString);

        SpannableString spannableString2 = new SpannableString(mXurInfo.location);
        int color = getResources().getColor(R.color.colorAccent);
        // EXCLUSIVE_EXCLUSIVE keeps the colour on exactly the location text, from index 0 to its
        // length.
        spannableString2.setSpan(new ForegroundColorSpan(color), 0, spannableString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        xur_location.append(spannableString2);

        // The departure countdown shows days, hours and minutes only, so its text size is 20 sp
        // instead of 25 sp. The timer is kept in a field so that onDestroy can cancel it.
        mTimerArrived = new CountDownTimer(mXurInfo.departureTime - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Same split as the arrival countdown without the seconds: 93784000 ms gives 1
                // day, 2 hours and 3 minutes, shown as "XUR LEAVES IN 01 d 02 h 03 m ".
                int seconds = (int) (millisUntilFinished / 1000);
                int hours = seconds / 3600;
                int days = hours / 24;
                int minutes = (seconds - (hours*3600)) / 60;
                hours = hours - (days*24);

                xur_countdown.setText("XUR LEAVES IN " + String.format("%02d", days) + " " + "d" + " " + String.format("%02d", hours) + " " + "h" + " " + String.format("%02d", minutes) + " " + "m ");
            }

            @Override
            public void onFinish() {
                // Once the departure time passes, the countdown line is hidden; onResume returns
                // to MainActivity when the screen is resumed more than ten minutes after
                // departure.
                xur_location.setText("XUR HAS LEFT");
                xur_countdown.setVisibility(View.GONE);
            }
        }.start();


        //sets the on click listeners of the buttons
        inventory_button.setOnClickListener((view) -> checkAndDisplayInterstitial(4));
        // All six buttons are rebound, replacing the listeners set by the not-arrived layout.
        exotic_armory_button.setOnClickListener((view) -> checkAndDisplayInterstitial(3));
        wishlist_results.setOnClickListener((view) -> checkAndDisplayInterstitial(5));
        wishlist_button.setOnClickListener((view) -> checkAndDisplayInterstitial(6));
        best_exotics_button.setOnClickListener((view) -> checkAndDisplayInterstitial(1));
        archive.setOnClickListener((view) -> checkAndDisplayInterstitial(0));
    }

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply from one of the eight screens opened here can trigger a banner
        // reload.
        if(resultCode == RESULT_OK){
            if(requestCode == 2 || requestCode == 3 || requestCode == 5 || requestCode == 4 || requestCode == 6 || requestCode == 7 || requestCode == 8 || requestCode == 1)
                checkToReloadBanner(data);
        }
    }

    private void checkToReloadBanner(Intent data) {
        // A screen asks for a reload by setting "should_reload_banner"; without it, or with no
        // data, nothing changes.
        if (data != null) {
            boolean reloadBanner = data.getBooleanExtra("should_reload_banner", false);
            if (reloadBanner) {
                // The purchase banner is hidden first; loadBannerAd then skips premium users and
                // shows the purchase banner again if the ad fails.
                mPremiumBannerLayout.setVisibility(View.GONE);
                loadBannerAd();
            }
        }
    }

    /**
     * Called when the banner ad fails to load, so the ad space is used for the ad-removal offer
     * instead.
     */
    private void displayPremiumBanner() {
        TextView price_info_text = findViewById(R.id.text_view_premium_banner_header);
        TextView price_body_text = findViewById(R.id.text_view_premium_banner_body);
        TextView buy_text = findViewById(R.id.text_view_purchase_button);

        Typeface bold_face = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regular_face = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        price_info_text.setTypeface(bold_face);
        price_body_text.setTypeface(regular_face);
        buy_text.setTypeface(bold_face);

        // The stored price is shown as is, with "-" when none has been saved.
        String priceInfoText = "REMOVE ADS: " + mSharedPreferences.getString("in_app_price", "-");
        price_info_text.setText(priceInfoText);

        String body = "Lifetime removal of ads with one-time purchase.";
        price_body_text.setText(body);

        buy_text.setText("BUY");

        mPremiumBannerLayout.setOnClickListener((view) -> launchPurchaseFlow());

        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    private void launchPurchaseFlow() {
        // Relies on the helper that onResume creates through checkBillingManagerAndQueryProducts.
        BillingManager billingManager = BillingManager.getInstance();
        InAppPurchaseHelper inAppPurchaseHelper = billingManager.getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();
        // A completed purchase removes the ad area from this screen.
        inAppPurchaseHelper.setPurchaseListener(() -> hideBannerAdLayout());
    }

    private void checkWishListUpdate() {
        // Deferred by five seconds on the main looper, after the status screen has been set up.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mWishListHelper.shouldDownloadWishListFile(this)) {
                        long availableSpaceMb = mWishListHelper.getAvailableDataSpace();
                        // The download is attempted only when at least 100 MB of free space are
                        // reported.
                        if (availableSpaceMb >= 100) {
                            mWishListHelper.downloadWishListFile(this);
                        }
                    }
                }, 5000);
    }

    private void checkTraitToEnhancedTraitMapUpdate() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Uses the same five-second delay and the same helper as the wish list check.
            if (mWishListHelper.shouldUpdateTraitToEnhancedTraitMap(this)) {
                mWishListHelper.updateTraitToEnhancedTraitMap(this);
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the arrival listener while the screen is not visible; onResume attaches a new one
        // if the status is still 1.
        if(mStatusReference != null)
            if(mStatusChangedListener != null)
                mStatusReference.removeEventListener(mStatusChangedListener);
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdowns, which would otherwise keep ticking on this screen's views.
        if (mTimerNotArrived != null)
            mTimerNotArrived.cancel();
        // Cancelling stops the ticks, which would otherwise keep updating the views of a destroyed
        // screen.
        if (mTimerArrived != null)
            mTimerArrived.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //listens to Xur arrived status
        if(isPaused){
            isPaused = false;
            if(mXurInfo.status == 1) {
                //checks for Xur arrival since it may have arrived while the activity was paused
                checkForXurArrival();
            }
            else if(mXurInfo.status == 3) {
                //more than ten minutes after departure
                if (System.currentTimeMillis() - mXurInfo.departureTime > 600000L) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
            }
        }
        // Rechecked on every resume so a purchase made elsewhere hides the banner and the ad and
        // billing state stay current.
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManagerAndQueryProducts();
    }

    private void checkForPremium() {
        // Hidden only once, while the ad container is still visible.
        if (mAdHelper.isPremiumUser() && mAdLayout.getVisibility() == View.VISIBLE) {
            hideBannerAdLayout();
        }
    }

    private void checkBillingManagerAndQueryProducts() {
        BillingManager billingManager = BillingManager.getInstance();
        InAppPurchaseHelper inAppPurchaseHelper = billingManager.getInAppPurchaseHelper();
        // The first resume creates the shared purchase helper and starts its billing client; later
        // resumes reuse it and query existing purchases.
        if (inAppPurchaseHelper == null) {
            inAppPurchaseHelper = new InAppPurchaseHelper(this);
            inAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(inAppPurchaseHelper);
        } else {
            inAppPurchaseHelper.queryPurchases();
        }
    }

    private void setBackPressListener(){
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes this activity and every activity below it in the same task, rather
                // than going back to the screen that started it.
                finishAffinity();
            }
        });
    }

    /**
     * Callback contract for reporting whether the banner should be hidden.
     */
    public interface BannerVisibilityListener {
        void onChangeVisibility(boolean shouldHideBanner);
    }

}
