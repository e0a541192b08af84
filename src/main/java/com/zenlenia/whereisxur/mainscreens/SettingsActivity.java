package com.zenlenia.whereisxur.mainscreens;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.dialogfragments.LogInDialog;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Date;

/**
 * <p>
 * Settings screen where the user can set notification preferences, change consent choices,
 * manage their account and purchase the ad-free version.
 */
public class SettingsActivity extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences mSharedPreferences;
    private String mCurrentUsername;
    private AdHelper mAdHelper;

    private SwitchCompat mSwitchArrival, mSwitchDeparture, mSwitchGuardianWishlist;

    private TextView mButtonPurchase, mTextViewArrivalTitle, mTextViewDepartureTitle, mTextViewGuardianWishlistTitle,
            mTextViewArrivalBody, mTextViewDepartureBody, mTextViewGuardianWishlistBody;
    private LinearLayout mLinearLayoutNotificationsInfo;

    private boolean isAnyRatingButtonClicked = false;

    private boolean shouldReloadBanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setStatusAndNavigationBarColors();

        ImageView imageViewBackIcon = findViewById(R.id.settings_back_icon);
        TextView textViewTitle = findViewById(R.id.settings_title_text);
        TextView inAppPrice = findViewById(R.id.inapp_price_text);
        TextView textViewEnableSoundsTitle = findViewById(R.id.settings_enable_sounds_title);
        TextView textViewAccountSettings = findViewById(R.id.settings_account_settings_title);
        TextView textViewRatingQuestion = findViewById(R.id.rating_question);
        TextView textViewYesRating = findViewById(R.id.button_yesRating);
        TextView textViewNoRating = findViewById(R.id.button_noRating);
        TextView textViewVaultBanner = findViewById(R.id.vault_banner_creator_text);
        TextView textViewSpikeStatsBanner = findViewById(R.id.spike_stats_banner_creator_text);
        TextView textViewCurrentUsernameTitle = findViewById(R.id.settings_current_username_title);

        mTextViewArrivalTitle = findViewById(R.id.settings_xur_arrival_title);
        mTextViewDepartureTitle = findViewById(R.id.settings_xur_departure_title);
        mTextViewGuardianWishlistTitle = findViewById(R.id.settings_guardian_wishlist_title);
        mTextViewArrivalBody = findViewById(R.id.settings_xur_arrival_body);
        mTextViewDepartureBody = findViewById(R.id.settings_xur_departure_body);
        mTextViewGuardianWishlistBody = findViewById(R.id.settings_guardian_wishlist_body);
        TextView mTextViewNotificationsInfoTitle = findViewById(R.id.text_view_notifications_info_title);

        // The fonts are loaded once here and shared by all the text views below.
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        textViewTitle.setTypeface(boldFont);
        inAppPrice.setTypeface(regularFont);
        mTextViewArrivalTitle.setTypeface(regularFont);
        mTextViewDepartureTitle.setTypeface(regularFont);
        mTextViewGuardianWishlistTitle.setTypeface(regularFont);
        textViewEnableSoundsTitle.setTypeface(regularFont);
        textViewAccountSettings.setTypeface(regularFont);
        textViewRatingQuestion.setTypeface(regularFont);
        textViewYesRating.setTypeface(regularFont);
        textViewNoRating.setTypeface(regularFont);
        textViewVaultBanner.setTypeface(regularFont);
        textViewSpikeStatsBanner.setTypeface(regularFont);
        mTextViewNotificationsInfoTitle.setTypeface(regularFont);
        textViewCurrentUsernameTitle.setTypeface(regularFont);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // mAdHelper and mSharedPreferences must be set before the set* calls below, which read
        // preferences and premium status.
        mAdHelper = new AdHelper(this);

        mSharedPreferences = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        imageViewBackIcon.setOnClickListener(view -> finishActivity());

        setBackPressListener();
        setBanners();

        setConsentChangeLayout();

        setPurchaseLayout();

        setUserName();

        // setSwitches() and setNotificationsInfoLayout() assign the fields that
        // changeNotificationsUI() uses. It runs from onResume(), which comes after onCreate().
        setSwitches();

        setNotificationsInfoLayout();

        setUpLogIn();
    }

    /**
     * Sets status bar navigation bar colors to match the settings activity.
     */
    private void setStatusAndNavigationBarColors() {
        // The status and navigation bar colors below only take effect with this flag set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    /**
     * Shows the layout for changing the user's ad consent choices, if requested by the caller.
     */
    public void setConsentChangeLayout() {
        // Without this extra, the consent row keeps the visibility set in the layout.
        boolean shouldDisplayConsentOptions = getIntent().getBooleanExtra("should_display_consent_options", false);
        if (shouldDisplayConsentOptions) {
            // Change consent.
            LinearLayout linearLayoutChangeConsent = findViewById(R.id.linear_layout_change_consent);
            TextView textViewChangeConcent = findViewById(R.id.text_view_change_consent);

            textViewChangeConcent.setOnClickListener(view -> showPrivacyOptionsForm());
            linearLayoutChangeConsent.setVisibility(View.VISIBLE);
        }
    }

    private void showPrivacyOptionsForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                formError -> {
                    // Handle dismissal by reloading any required ads.
                    if (!isGDPRUser()) {
                        setUsConsentChoices();
                    }

                    // Premium users have no ads to refresh. For the rest, the cached interstitial
                    // is discarded before reloading, so the next one is requested after the new
                    // choices are set.
                    if (!mAdHelper.isPremiumUser()) {
                        mAdHelper.clearInterstitialAd();
                        mAdHelper.loadInterstitialAd();
                        // This activity shows no banner itself. The flag is handed back to the
                        // caller through finishActivity().
                        shouldReloadBanner = true;
                    }
                });
    }

    /**
     * Determines if user needs to be asked for their gdpr consent statement.
     *
     * @return true if user needs to be asked for their consent.
     */
    private boolean isGDPRUser() {
        boolean is_gdpr = false;
        // IABTCF_gdprApplies
        // 1 if GDPR applies, 0 if not, or anything else if undefined
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This key is read from the default preferences file, not from "user_preferences". A
        // missing key reads as 0, so the user is treated as non-GDPR.
        int hasGdpr = defaultSharedPreferences.getInt("IABTCF_gdprApplies", 0);

        if (hasGdpr == 1) {
            is_gdpr = true;
        }

        return is_gdpr;
    }

    /**
     * Passes the user's US privacy choice to the ad SDKs.
     */
    private void setUsConsentChoices() {
        boolean userOptIn = isUSUserOptIn();
        // Vungle
        VunglePrivacySettings.setCCPAStatus(userOptIn);

        // AppLovin takes the inverse value: opting in means do-not-sell is false.
        AppLovinPrivacySettings.setDoNotSell(!userOptIn);

        // Unity
        final MetaData metaData = new MetaData(this);
        // The metadata only reaches Unity once commit() is called.
        metaData.set("privacy.consent", userOptIn);
        metaData.commit();
    }



    /**
     * Determines if the user has given consent for US region.
     *
     * @return true if user has given consent.
     */
    private boolean isUSUserOptIn() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String hasCCPA = defaultSharedPreferences.getString("IABGPP_HDR_GppString", null);

        if (hasCCPA != null) {
            // Only a stored GPP string equal to this one exact value counts as opted out. Any
            // other stored GPP string counts as opted in.
            return !hasCCPA.equals("DBABL~BVQVAAAAAg");
        } else {
            // No GPP string stored; treat the user as opted in.
            return true;
        }
    }

    /**
     * Sets up the ratings layout if the user hasn't rated the application.
     */
    public void setRatings() {
        LinearLayout linearLayoutRatings = findViewById(R.id.rating_layout);
        TextView textViewRatingQuestion = findViewById(R.id.rating_question);
        TextView textViewYesRating = findViewById(R.id.button_yesRating);
        TextView textViewNoRating = findViewById(R.id.button_noRating);
        linearLayoutRatings.setVisibility(View.VISIBLE);

        // One editor is shared by both rating buttons. Each commit writes only the rated flag.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        textViewYesRating.setOnClickListener(view -> {
            // The first Yes tap only turns the question into a Play Store request. The second Yes
            // tap hides the layout, stores the user as rated and opens the store.
            if (!isAnyRatingButtonClicked) {
                textViewRatingQuestion.setText("How about a rating on\nGoogle Play, then?");
                textViewRatingQuestion.setTextColor(ContextCompat.getColor(this, R.color.item_color_exotic));
                textViewNoRating.setText("No, thanks");
                textViewYesRating.setText("Ok, sure");
                isAnyRatingButtonClicked = true;
            } else {
                linearLayoutRatings.setVisibility(View.GONE);

                // Save user rating preference as rated.
                editor.putBoolean("has_the_user_rated_yet", true);
                editor.commit();

                // ACTION_VIEW throws when no app can handle the link. The layout is already hidden
                // and the flag saved, so a failure only loses the store visit.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenlenia.whereisxur")));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        textViewNoRating.setOnClickListener(v-> {
            isAnyRatingButtonClicked = true;
            linearLayoutRatings.setVisibility(View.GONE);

            editor.putBoolean("has_the_user_rated_yet", true);
            editor.commit();
        });
    }

    /**
     * If more than two days have passed since the very first log-in and the user hasn't rated the app yet,
     * the rating layout is displayed instead of the banners.
     * Otherwise the Vault banner is displayed.
     */
    public void setBanners() {
        long firstAppInitialLoginTime = mSharedPreferences.getLong("very_first_log_in_date_for_app", 0);
        // A missing key counts as rated, so the rating layout only appears once
        // "has_the_user_rated_yet" has been stored as false.
        boolean hasUserRated = mSharedPreferences.getBoolean("has_the_user_rated_yet", true);
        // 172,800 seconds is 2 × 24 × 3,600. The rating prompt replaces the banners and does not
        // check premium status, while the banners do.
        if (mAdHelper.secondsPassed(firstAppInitialLoginTime) > 172_800) { // 2 days.
            if (!hasUserRated) {
                setRatings();
            } else {
                displayVaultBanner();
            }
        } else {
            displayVaultBanner();
        }
    }

    /**
     * Sets up the Vault banner layout.
     */
    public void displayVaultBanner() {
        LinearLayout linearLayoutVaultBanner = findViewById(R.id.vault_banner_layout);
        TextView textViewVaultCreatorInfo = findViewById(R.id.vault_banner_creator_text);
        TextView textViewVaultOpenPlayStore = findViewById(R.id.vault_banner_download_text);
        TextView textViewVaultDismissButton = findViewById(R.id.vault_banner_hide_text);

        boolean isVaultBannerSeen = mSharedPreferences.getBoolean("is_vault_banner_seen", false);

        // Premium users get neither banner. The SpikeStats banner is only reached once the Vault
        // banner has been clicked or dismissed.
        if (!mAdHelper.isPremiumUser()) {
            if (!isVaultBannerSeen) {
                linearLayoutVaultBanner.setVisibility(View.VISIBLE);
                textViewVaultCreatorInfo.setVisibility(View.VISIBLE);

                textViewVaultOpenPlayStore.setOnClickListener(v -> goToVaultDownloadPage(linearLayoutVaultBanner, textViewVaultCreatorInfo));
                textViewVaultDismissButton.setOnClickListener(v -> dismissVaultBanner(linearLayoutVaultBanner, textViewVaultCreatorInfo));
            } else {
                displaySpikeStatsBanner();
            }
        }
    }

    /**
     * Sets up the SpikeStats banner layout.
     */
    public void displaySpikeStatsBanner() {
        boolean isSpikeStatsBannerSeen = mSharedPreferences.getBoolean("is_spike_stats_banner_seen", false);
        long initialVaultBannerSeenDate = mSharedPreferences.getLong("vault_banner_seen_date", 0);

        // With no stored Vault date, the SpikeStats banner shows at once instead of waiting two
        // days.
        if (initialVaultBannerSeenDate == 0) {
            if (!isSpikeStatsBannerSeen) {
                showSpikeStatsUI();
            }
        } else if (!isSpikeStatsBannerSeen) {
            // For example, if the Vault banner was clicked or dismissed on day 0, SpikeStats
            // appears from the first visit after day 2.
            if (mAdHelper.secondsPassed(initialVaultBannerSeenDate) > 172_800) { // 2 days.
                showSpikeStatsUI();
            }
        }
    }

    /**
     * Actual modifications to the banner layout is applied here.
     */
    public void showSpikeStatsUI() {
        LinearLayout linearLayoutSpikeStatsBanner = findViewById(R.id.spike_stats_banner_layout);
        TextView textViewSpikeStatsCreatorInfo = findViewById(R.id.spike_stats_banner_creator_text);
        TextView textViewSpikeStatsOpenPlayStore = findViewById(R.id.spike_stats_banner_download_text);
        TextView textViewSpikeStatsDismissButton = findViewById(R.id.spike_stats_banner_hide_text);

        linearLayoutSpikeStatsBanner.setVisibility(View.VISIBLE);
        textViewSpikeStatsCreatorInfo.setVisibility(View.VISIBLE);

        textViewSpikeStatsOpenPlayStore.setOnClickListener(v -> goToSpikeStatsDownloadPage(linearLayoutSpikeStatsBanner, textViewSpikeStatsCreatorInfo));
        textViewSpikeStatsDismissButton.setOnClickListener(v -> dismissSpikeStatsBanner(linearLayoutSpikeStatsBanner, textViewSpikeStatsCreatorInfo));
    }

    /**
     * If the user clicks to SpikeStats banner, the app is redirected to Google Play app page.
     */
    public void goToSpikeStatsDownloadPage(LinearLayout linearLayoutSpikeStatsBanner, TextView textViewSpikeStatsCreatorInfo) {
        // User clicked on the content.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        // Logging failures are caught so that the banner is still marked seen and hidden below.
        try {
            Bundle params = new Bundle();
            params.putString("user_choice", "clicked");
            mFirebaseAnalytics.logEvent("spike_stats_banner", params);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        editor.putLong("spike_stats_banner_seen_date", new Date(System.currentTimeMillis()).getTime());
        editor.putBoolean("is_spike_stats_banner_seen", true);
        editor.commit();

        linearLayoutSpikeStatsBanner.setVisibility(View.GONE);
        textViewSpikeStatsCreatorInfo.setVisibility(View.GONE);

        // The banner is marked seen before the store opens, so it stays gone even if no app can
        // open the link.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=zenlenia.com.spikestats")));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Once the user dismisses the SpikeStats banner, it never appears again.
     */
    public void dismissSpikeStatsBanner(LinearLayout linearLayoutSpikeStatsBanner, TextView textViewSpikeStatsCreatorInfo) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        try {
            Bundle params = new Bundle();
            params.putString("user_choice", "dismissed");
            mFirebaseAnalytics.logEvent("spike_stats_banner", params);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        editor.putLong("spike_stats_banner_seen_date", new Date(System.currentTimeMillis()).getTime());
        editor.putBoolean("is_spike_stats_banner_seen", true);
        editor.commit();

        linearLayoutSpikeStatsBanner.setVisibility(View.GONE);
        textViewSpikeStatsCreatorInfo.setVisibility(View.GONE);
    }

    /**
     * If the user clicks to Vault banner, the app is redirected to Google Play app page.
     */
    public void goToVaultDownloadPage(LinearLayout linearLayoutVaultBanner, TextView textViewVaultCreatorInfo) {
        // User clicked on the content.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        try {
            Bundle params = new Bundle();
            params.putString("user_choice", "clicked");
            mFirebaseAnalytics.logEvent("vault_banner", params);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // This date starts the two-day wait before the SpikeStats banner can appear. It is stored
        // in milliseconds and equals System.currentTimeMillis().
        editor.putLong("vault_banner_seen_date", new Date(System.currentTimeMillis()).getTime());
        editor.putBoolean("is_vault_banner_seen", true);
        editor.commit();

        linearLayoutVaultBanner.setVisibility(View.GONE);
        textViewVaultCreatorInfo.setVisibility(View.GONE);

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenlenia.destinyinventorymanager")));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Once the user dismisses the Vault banner, it never appears again.
     */
    public void dismissVaultBanner(LinearLayout linearLayoutVaultBanner, TextView textViewVaultCreatorInfo) {
        // Prevent the Vault banner from reappearing.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        try {
            Bundle params = new Bundle();
            params.putString("user_choice", "dismissed");
            mFirebaseAnalytics.logEvent("vault_banner", params);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Dismissing starts the same two-day SpikeStats wait as clicking.
        editor.putLong("vault_banner_seen_date", new Date(System.currentTimeMillis()).getTime());
        editor.putBoolean("is_vault_banner_seen", true);
        editor.commit();

        linearLayoutVaultBanner.setVisibility(View.GONE);
        textViewVaultCreatorInfo.setVisibility(View.GONE);
    }

    public void setUserName() {
        TextView textViewUserName = findViewById(R.id.settings_current_username_text);
        TextView textViewChangeUserName = findViewById(R.id.settings_edit_username_button);

        // Kept in a field so the dialog is prefilled with the latest name after each change. It is
        // "" when no name was stored.
        mCurrentUsername = mSharedPreferences.getString("current_user_username", "");
        textViewUserName.setText("Current username: " + mCurrentUsername);

        textViewChangeUserName.setOnClickListener(view -> {
            View changeUsernameAlertDialog = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.alert_dialog_username_entry_layout, null);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(changeUsernameAlertDialog);

            EditText editTextUsername = changeUsernameAlertDialog.findViewById(R.id.review_entry);
            editTextUsername.requestFocus();
            editTextUsername.setText(mCurrentUsername);
            builder.setTitle("Please enter a new username");
            builder.setMessage("(Let's keep it civil. Comments with inappropriate user names will be removed.)");

            // Add action buttons
            builder.setPositiveButton("Done", (dialog, id) -> {
                        String newUsername = editTextUsername.getText().toString();

                        // The checks use the trimmed text, but the raw text is saved, so
                        // surrounding spaces are kept. For example, " ab " is rejected at 2
                        // characters, while "  abc" is saved with its spaces. Both buttons close
                        // the dialog, so a rejected name is reported only by the toast.
                        if (newUsername.trim().isEmpty()) {
                            Toast.makeText(this,"Username cannot be empty!", Toast.LENGTH_SHORT).show();
                        } else if (newUsername.trim().length() < 3) {
                            Toast.makeText(this, "Username must be at least 3 characters long.", Toast.LENGTH_SHORT).show();
                        } else {
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("current_user_username", newUsername);
                            editor.commit();

                            textViewUserName.setText("Current username: " + newUsername);

                            // Updated only after the commit, so the next dialog opens with the
                            // saved name.
                            mCurrentUsername = newUsername;
                            Toast.makeText(this, "Username changed successfully.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> {
                        // User cancelled the dialog
                    });

            // Get the AlertDialog from create()
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialog -> {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_fragment_background));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_fragment_background));
            });
            alertDialog.show();
        });
    }

    /**
     * Once the user is directed to the settings screen, they can turn on/off notifications for:
     * Xur's Arrival
     * Xur's Departure
     * Guardian Wishlist
     * and turn on/off Sounds.
     * Notification switches subscribe to or unsubscribe from the matching Firebase Cloud Messaging topics.
     */
    public void setSwitches() {
        mSwitchArrival = findViewById(R.id.settings_xur_arrival_switch);
        mSwitchDeparture = findViewById(R.id.settings_xur_departure_switch);
        mSwitchGuardianWishlist = findViewById(R.id.settings_guardian_wishlist_switch);
        SwitchCompat switchEnableSounds = findViewById(R.id.settings_enable_sounds_switch);


        boolean isSwitchArrivalEnabled = mSharedPreferences.getBoolean("is_xur_arrival_switch_enabled", false);
        boolean isSwitchDepartureEnabled = mSharedPreferences.getBoolean("is_xur_departure_switch_enabled", false);
        boolean isSwitchWishListEnabled = mSharedPreferences.getBoolean("is_wishlist_switch_enabled", false);
        boolean isSwitchSoundsEnabled = mSharedPreferences.getBoolean("is_sounds_switch_enabled", false);

        // One editor serves all four switches. Each listener commits at once, so only the key that
        // changed is written.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        // The saved states are applied before any listener is attached, so restoring them does not
        // subscribe to or unsubscribe from topics, and does not write the preferences back.
        mSwitchArrival.setChecked(isSwitchArrivalEnabled);
        mSwitchDeparture.setChecked(isSwitchDepartureEnabled);
        mSwitchGuardianWishlist.setChecked(isSwitchWishListEnabled);
        switchEnableSounds.setChecked(isSwitchSoundsEnabled);

        mSwitchArrival.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            if (isEnabled) {
                FirebaseMessaging.getInstance().subscribeToTopic("XUR_ARRIVAL_NOTIFICATION");
                editor.putBoolean("is_xur_arrival_switch_enabled", true);
                editor.commit();
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("XUR_ARRIVAL_NOTIFICATION");
                editor.putBoolean("is_xur_arrival_switch_enabled", false);
                editor.commit();
            }
        });

        mSwitchDeparture.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            if (isEnabled) {
                FirebaseMessaging.getInstance().subscribeToTopic("XUR_DEPARTURE_NOTIFICATION");
                editor.putBoolean("is_xur_departure_switch_enabled", true);
                editor.commit();
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("XUR_DEPARTURE_NOTIFICATION");
                editor.putBoolean("is_xur_departure_switch_enabled", false);
                editor.commit();
            }
        });

        mSwitchGuardianWishlist.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            if (isEnabled) {
                FirebaseMessaging.getInstance().subscribeToTopic("GUARDIAN_WISH_LIST_NOTIFICATION");
                editor.putBoolean("is_wishlist_switch_enabled", true);
                editor.commit();
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("GUARDIAN_WISH_LIST_NOTIFICATION");
                editor.putBoolean("is_wishlist_switch_enabled", false);
                editor.commit();
            }
        });

        // Sounds has no messaging topic and is only a stored preference.
        switchEnableSounds.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            if (isEnabled) {
                editor.putBoolean("is_sounds_switch_enabled", true);
                editor.commit();
            } else {
                editor.putBoolean("is_sounds_switch_enabled", false);
                editor.commit();
            }
        });
    }

    /**
     * Sets up notifications info layout.
     * <br>
     * Users can go to application settings screen to enable notifications.
     * <br>
     * After users enable notifications in settings, they will go back to this screen.
     * <br>
     * UI will update accordingly in {@link #onResume()}. Which will call
     * {@link #changeNotificationsUI(boolean)} which will determine
     * what layout to load according to notification's permission granted status.
     */
    private void setNotificationsInfoLayout() {
        mLinearLayoutNotificationsInfo = findViewById(R.id.linear_layout_notifications_info);
        TextView textViewNotificationsInfoButton = findViewById(R.id.text_view_notifications_info_button);

        textViewNotificationsInfoButton.setOnClickListener(v -> {
            Intent goToAppSettings = new Intent();
            goToAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // This targets the system details page of this app's own package, where notifications
            // can be allowed.
            goToAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(goToAppSettings);
        });

    }

    /**
     * Sets up Settings screens Log-in section.
     * <p>
     * Log-in button and Create Account button open up a {@link LogInDialog}.
     * <p>
     * If the user is already logged in, the necessary UI's are updated accordingly.
     */
    public void setUpLogIn() {
        TextView textViewLogInButton = findViewById(R.id.settings_log_in_button);
        TextView textViewCreateAccountButton = findViewById(R.id.settings_create_account_button);
        TextView textViewLogOutButton = findViewById(R.id.settings_log_out_button);
        TextView textViewDeleteAccountButton = findViewById(R.id.settings_delete_account_button);
        TextView textViewAccountSettingsDetailText = findViewById(R.id.settings_account_settings_detail_text);

        // If the user is already logged in.
        if (mSharedPreferences.getBoolean("is_logged_in_user", false)) {
            textViewLogInButton.setVisibility(View.GONE);
            textViewCreateAccountButton.setVisibility(View.GONE);
            textViewAccountSettingsDetailText.setVisibility(View.GONE);

            // Enable the logout button.
            textViewLogOutButton.setVisibility(View.VISIBLE);
        } else {
            // If the user is not logged in, enable the neccesary buttons.
            textViewLogInButton.setVisibility(View.VISIBLE);
            textViewCreateAccountButton.setVisibility(View.VISIBLE);
            textViewAccountSettingsDetailText.setVisibility(View.VISIBLE);

            // Disable the logout button.
            textViewLogOutButton.setVisibility(View.GONE);
        }

        // Create listener to setup log in button's behavior upon it being clicked.
        textViewLogInButton.setOnClickListener(view -> {
            Bundle bundleDialog = new Bundle();
            bundleDialog.putBoolean("is_create_account_button", false); // false -> log-in action

            // Create the log-in dialog and show it
            FragmentManager fragmentManager = getSupportFragmentManager();
            LogInDialog logInDialog = new LogInDialog();
            logInDialog.setAuthenticationListener(isLogInSuccessful -> {
                textViewLogInButton.setVisibility(View.GONE);
                textViewCreateAccountButton.setVisibility(View.GONE);
                textViewAccountSettingsDetailText.setVisibility(View.GONE);
                // Enable the logout button.
                textViewLogOutButton.setVisibility(View.VISIBLE);
            });
            logInDialog.setArguments(bundleDialog);
            logInDialog.show(fragmentManager, "Sample Fragment");
        });

        // Create listener to setup Create Account button's behavior upon it being clicked.
        textViewCreateAccountButton.setOnClickListener(v -> {
            Bundle bundleDialog = new Bundle();
            // True opens the same dialog in create-account mode.
            bundleDialog.putBoolean("is_create_account_button", true);

            // Create the log-in dialog and show it
            FragmentManager fragmentManager = getSupportFragmentManager();
            LogInDialog logInDialog = new LogInDialog();
            logInDialog.setAuthenticationListener(isLogInSuccessful -> {
                textViewLogInButton.setVisibility(View.GONE);
                textViewCreateAccountButton.setVisibility(View.GONE);
                textViewAccountSettingsDetailText.setVisibility(View.GONE);
                // Enable the logout button.
                textViewLogOutButton.setVisibility(View.VISIBLE);
            });
            logInDialog.setArguments(bundleDialog);
            logInDialog.show(fragmentManager, "Sample Fragment");
        });


        textViewLogOutButton.setOnClickListener(view -> {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure you want to log out?");
            builder.setMessage("If you have not created an account before; you will lose access to your comments & ratings.\n\n" +
                            "THIS ACTION IS IRREVERSIBLE.")
                    .setPositiveButton("Yes", (dialog, id) -> {
                        // Sign the user out
                        FirebaseAuth.getInstance().signOut();

                        SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
                        // Between the log in sessions; these values should not be deleted.
                        boolean isUserPremium = mAdHelper.isPremiumUser();
                        // If no manifest code was ever stored, this fallback string is written
                        // back below as a real value.
                        String manifestCode = mSharedPreferences.getString("manifest_code", "no_manifest_code");
                        int databaseCode = mSharedPreferences.getInt("database_code", 0);

                        // Vault banner specific shared preferences.
                        boolean isVaultBannerSeen = mSharedPreferences.getBoolean("is_vault_banner_seen", false);
                        long initialVaultBannerSeenDate = mSharedPreferences.getLong("vault_banner_seen_date", 0);

                        boolean isSpikeStatsBannerSeen = mSharedPreferences.getBoolean("is_spike_stats_banner_seen", false);
                        long initialSpikeStatsBannerSeenDate = mSharedPreferences.getLong("spike_stats_banner_seen_date", 0);

                        // Clear all shared preferences, then restore the preserved values.
                        sharedPreferencesEditor.clear();

                        // Premium status is written from the current check, so it survives logout.
                        sharedPreferencesEditor.putBoolean("is_user_premium", isUserPremium);
                        sharedPreferencesEditor.putBoolean("is_logged_in_user", false);
                        // After logout the long press on the delete button copies this empty id.
                        sharedPreferencesEditor.putString("user_unique_id", "");
                        sharedPreferencesEditor.putString("manifest_code", manifestCode);
                        sharedPreferencesEditor.putInt("database_code", databaseCode);
                        sharedPreferencesEditor.putBoolean("is_vault_banner_seen", isVaultBannerSeen);
                        sharedPreferencesEditor.putLong("vault_banner_seen_date", initialVaultBannerSeenDate);

                        sharedPreferencesEditor.putBoolean("is_spike_stats_banner_seen", isSpikeStatsBannerSeen);
                        sharedPreferencesEditor.putLong("spike_stats_banner_seen_date", initialSpikeStatsBannerSeenDate);
                        sharedPreferencesEditor.commit();

                        // Unsubscribe from notifications service.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("XUR_ARRIVAL_NOTIFICATION");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("XUR_DEPARTURE_NOTIFICATION");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("GUARDIAN_WISH_LIST_NOTIFICATION");

                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> {
                        // User cancelled the dialog
                    });

            // Get the AlertDialog from create()
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialog -> {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_fragment_background));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_fragment_background));
            });

            alertDialog.show();
        });

        // Navigate to the account deletion webpage.
        textViewDeleteAccountButton.setOnClickListener(v -> goToAccountDeletionPage());

        // Returning true consumes the long press, so the deletion page does not also open.
        textViewDeleteAccountButton.setOnLongClickListener(v -> {
            copyUserIdToClipboard();
            return true;
        });
    }

    private void goToAccountDeletionPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/account-deletion/")));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void copyUserIdToClipboard() {
        // User can long click to copy their id to clipboard.
        String userId = mSharedPreferences.getString("user_unique_id", "");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", userId);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(SettingsActivity.this, "User Id copied to clipboard.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up in-app purchase functions and UI for the settings screen.
     */
    public void setPurchaseLayout() {
        mButtonPurchase = findViewById(R.id.button_purchase);

        TextView textViewPrice = findViewById(R.id.inapp_price_text);
        // "Unknown" shows until a price has been stored under "in_app_price".
        String inAppPriceText = "Remove Ads\nPrice: " + mSharedPreferences.getString("in_app_price", "Unknown");
        textViewPrice.setText(inAppPriceText);

        // Premium users see the purchased state at once. Taps are ignored below for them.
        if (mAdHelper.isPremiumUser()) {
            setAsAlreadyPurchased();
        }

        mButtonPurchase.setOnClickListener(view -> {
            if (!mAdHelper.isPremiumUser()) {
                launchPurchaseFlow();
            }
        });
    }

    /**
     * Launches the purchase flow for the ad-free version.
     */
    private void launchPurchaseFlow() {
        // This relies on onResume() having stored a helper in BillingManager. onResume() always
        // runs before the button can be tapped.
        InAppPurchaseHelper inAppPurchaseHelper = BillingManager.getInstance().getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();
        // Once the helper reports a purchase, the button switches to its purchased look.
        inAppPurchaseHelper.setPurchaseListener(this::setAsAlreadyPurchased);
    }

    /**
     * UI change for when user buys ad-free version of the app.
     */
    private void setAsAlreadyPurchased() {
        mButtonPurchase.setText("Already Purchased");
        mButtonPurchase.setBackgroundResource(R.drawable.loadout_add_new);
        mButtonPurchase.setTextColor(getResources().getColor(R.color.colorPrimaryLighter));
    }

    /**
     * Returns whether the banner should be reloaded to the calling activity,
     * then finishes this activity.
     */
    public void finishActivity() {
        // The back icon and the system back action both end here, so the caller always receives
        // "should_reload_banner".
        Intent replyIntent = new Intent();
        replyIntent.putExtra("should_reload_banner", shouldReloadBanner);
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    /**
     * Finishes the activity through {@link #finishActivity()} when the back button is pressed.
     */
    private void setBackPressListener() {
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        // While enabled, this callback replaces the default back handling, which would finish
        // without setting a result.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        };
        // Passing this activity ties the callback to its lifecycle, so it is removed when the
        // activity is destroyed.
        dispatcher.addCallback(this, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume either creates and sets up the billing helper or, once it exists, queries
        // purchases again so premium status stays current.
        checkBillingManagerAndQueryProducts();
        mAdHelper.checkInterstitialStatus();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        // Returns a boolean value to indicate whether notifications are enabled
        // for this application.
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        // This is refreshed on every resume, so returning from the system settings screen after
        // allowing notifications updates the layout.
        changeNotificationsUI(areNotificationsEnabled);
    }

    /**
     * Checks whether {@link BillingManager} already holds an {@link InAppPurchaseHelper}.
     * If it does, purchases are queried.
     * Otherwise a new helper is created, its billing client is set up and it is stored in the {@link BillingManager}.
     */
    private void checkBillingManagerAndQueryProducts() {
        BillingManager billingManager = BillingManager.getInstance();
        InAppPurchaseHelper inAppPurchaseHelper = billingManager.getInAppPurchaseHelper();
        if (inAppPurchaseHelper == null) {
            // This is the first time we run the billing flow.
            inAppPurchaseHelper = new InAppPurchaseHelper(this);
            inAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(inAppPurchaseHelper);
        } else {
            // Not the first time.
            inAppPurchaseHelper.queryPurchases();
        }
    }

    /**
     * Tapping 'Enable Notifications' button in {@link #mLinearLayoutNotificationsInfo} layout will
     * navigate users to their settings, where they can enable notifications permission.
     * <p>
     * If notifications permission is disabled; we display {@link #mLinearLayoutNotificationsInfo} layout.
     * Otherwise; we display the notification settings layout, where users can choose what notifications to subscribe to.
     *
     * @param areNotificationsEnabled boolean to indicate whether notifications are
     *                                enabled for this application.
     */
    private void changeNotificationsUI(boolean areNotificationsEnabled) {
        if (areNotificationsEnabled) {
            int colorExotic = ContextCompat.getColor(this, R.color.item_color_exotic);
            int colorWhite = ContextCompat.getColor(this, R.color.colorWhite);
            mTextViewArrivalTitle.setTextColor(colorExotic);
            mTextViewDepartureTitle.setTextColor(colorExotic);
            mTextViewGuardianWishlistTitle.setTextColor(colorExotic);
            mTextViewArrivalBody.setTextColor(colorWhite);
            mTextViewDepartureBody.setTextColor(colorWhite);
            mTextViewGuardianWishlistBody.setTextColor(colorWhite);

            mSwitchArrival.setVisibility(View.VISIBLE);
            mSwitchDeparture.setVisibility(View.VISIBLE);
            mSwitchGuardianWishlist.setVisibility(View.VISIBLE);

            // The info prompt is hidden once permission is granted, so the topic switches take its
            // place.
            mLinearLayoutNotificationsInfo.setVisibility(View.GONE);
        } else {
            int colorLightGray = ContextCompat.getColor(this, R.color.colorLightGray);
            mTextViewArrivalTitle.setTextColor(colorLightGray);
            mTextViewDepartureTitle.setTextColor(colorLightGray);
            mTextViewGuardianWishlistTitle.setTextColor(colorLightGray);
            mTextViewArrivalBody.setTextColor(colorLightGray);
            mTextViewDepartureBody.setTextColor(colorLightGray);
            mTextViewGuardianWishlistBody.setTextColor(colorLightGray);

            // Only the three topic switches are hidden. The sounds switch stays usable without
            // notification permission.
            mSwitchArrival.setVisibility(View.GONE);
            mSwitchDeparture.setVisibility(View.GONE);
            mSwitchGuardianWishlist.setVisibility(View.GONE);

            mLinearLayoutNotificationsInfo.setVisibility(View.VISIBLE);
        }
    }
}
