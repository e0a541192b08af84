/*
 * Shows wish-list vote statistics in four lists (weapons, Titan, Hunter and Warlock armor),
 * together with banner ads or a purchase promo and an optional rating prompt. Votes come from one
 * read of the Firebase "wishlist" node. The voted item hashes are looked up in the local SQLite
 * definitions, and then their inventory bucket hashes are looked up in a second pass. The merged
 * rows are grouped by category, sorted by votes and handed to one adapter per list. The two
 * lookups run as chained AsyncTasks whose results are used on the main thread, so the item and
 * bucket lists built along the way must stay index-aligned. When the "did_noodleface_arrive" extra
 * is false, a Handler repeats the whole read every 10 seconds; onPause stops it and onPostResume
 * restarts it.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.datamodels.WishListAPIInfo;
import com.zenlenia.whereisxur.datamodels.WishListRecyclerInfo;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.WishListResultRecyclerAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the lifecycle callbacks, the rating and help handlers and
 * the vote-loading callbacks. Firebase callbacks and onPostExecute run on the main thread; only
 * the two doInBackground lookups run elsewhere.
 */
public class WishListResultsActivity extends AppCompatActivity {

    /**
     * Created in onCreate before checkToDisplayBannerAds, which depends on it. Banner loading,
     * premium checks, the help dialog and every list adapter route banner visibility through this
     * one instance.
     */
    private AdHelper mAdHelper;
    /**
     * Holds the first log-in date and the rating flag read in onCreate, plus the cached purchase
     * price shown by the premium promo.
     */
    private SharedPreferences mSharedPreferences;

    private LinearLayout mAdLayout, mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so the polling runnable always runs on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by onPause and cleared by onPostResume. This lets polling restart only after a pause has
     * removed the pending runnable, so two copies are never queued at once.
     */
    private boolean isPaused = false;
    /**
     * Moves the Yes button from its first step (changing the question) to its second step
     * (logging, saving and opening the store).
     */
    private boolean isAnyRatingButtonClicked = false;
    /**
     * Set from the SettingsActivity result in onActivityResult and handed back to the caller by
     * finishActivity, so the caller also learns that the banner was reloaded.
     */
    private boolean shouldReloadBanner = false;


    /**
     * Each run starts a new one-shot vote read and then schedules itself again 10,000 ms later.
     * The interval is counted from the start of one read to the start of the next, not from when
     * the results arrive.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getAndShowVotes();
            mHandler.postDelayed(this, 10000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist_results);
        setStatusAndNavigationBarColors();
        // These views are kept in fields because the promo, purchase and premium paths change them
        // long after onCreate returns.
        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        ImageView mWishListResultSettingsIcon = findViewById(R.id.wishlist_result_settings_icon);
        TextView mTitleText = findViewById(R.id.wishlist_result_title_text);
        TextView mIntructions = findViewById(R.id.wishlist_result_instructions);
        TextView mRatingQuestion = findViewById(R.id.rating_question);
        TextView mYesButton = findViewById(R.id.button_yesRating);
        TextView mNoButton = findViewById(R.id.button_noRating);

        Intent mIntent = getIntent();
        // Only this extra chooses the mode. When it is true, the header shows the weekly wording
        // and no polling is started, here or in onPostResume. When it is absent, the default false
        // gives the live, polling mode.
        boolean doesActivityShowWeeklyStats = mIntent.getBooleanExtra("did_noodleface_arrive", false);

        // Not used on this screen. It is only forwarded unchanged to SettingsActivity when the
        // settings icon is tapped.
        boolean shouldDisplayConsentOptions = mIntent.getBooleanExtra("should_display_consent_options", false);

        mAdHelper = new AdHelper(this);
        mSharedPreferences = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        // This must follow the creation of mAdHelper and mSharedPreferences. A banner failure
        // opens the promo, and the promo reads the cached price from preferences.
        checkToDisplayBannerAds();

        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        mTitleText.setTypeface(typefaceBold);
        mIntructions.setTypeface(typefaceRegular);
        mRatingQuestion.setTypeface(typefaceRegular);
        mYesButton.setTypeface(typefaceRegular);
        mNoButton.setTypeface(typefaceRegular);

        if (doesActivityShowWeeklyStats) {
            mIntructions.setText("RESULTS OF THE WEEK\n" +
                    "MOST POPULAR WEAPONS AND ARMOR");
        } else {
            mIntructions.setText("MOST POPULAR WEAPONS AND ARMOR\n" +
                    "Statistics update every 10 seconds");
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mWishListResultSettingsIcon.setOnClickListener(v -> {
            Intent settingsActivityIntent = new Intent(WishListResultsActivity.this, SettingsActivity.class);
            settingsActivityIntent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request code 2 is the value onActivityResult matches to pick up the settings
            // screen's reload-banner flag.
            startActivityForResult(settingsActivityIntent, 2);
        });

        ImageView backIcon = findViewById(R.id.wishlist_result_back_icon);
        ImageView helpIcon = findViewById(R.id.wishlist_result_help_icon);

        backIcon.setOnClickListener(v -> {
            finishActivity();
        });

        helpIcon.setOnClickListener(v -> {
            showHelpDialog();
        });

        // A missing first log-in date reads as 0.
        long firstLogInDate = mSharedPreferences.getLong("very_first_log_in_date_for_app", 0);
        // The rating flag defaults to true, so the prompt stays hidden unless a stored false value
        // exists.
        boolean hasUserRatedApp = mSharedPreferences.getBoolean("has_the_user_rated_yet", true);
        // 172,800 seconds is 48 hours. For example, a first log-in 49 hours ago with the flag
        // stored as false shows the prompt; one 47 hours ago does not.
        if (mAdHelper.secondsPassed(firstLogInDate) > 172_800 && !hasUserRatedApp) {
            setRatings();
        }

        // The first read happens right away. The runnable posted below waits 10 seconds, so the
        // second read starts about 10 seconds after creation.
        getAndShowVotes();

        if ((!doesActivityShowWeeklyStats)) {
            mHandler.postDelayed(runnable, 10000);
        }
    }

    private void setStatusAndNavigationBarColors() {
        // The window must draw the system bar backgrounds itself; without this flag the status bar
        // and navigation bar colours set below are not applied.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(WishListResultsActivity.this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    /**
     * Always returns RESULT_OK with the current reload-banner flag, whether the screen is left
     * through the back icon or the system back button.
     */
    private void finishActivity() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("should_reload_banner", shouldReloadBanner);
        setResult(AppCompatActivity.RESULT_OK, resultIntent);
        finish();
    }

    private void checkToDisplayBannerAds() {
        // Set banners, if not premium
        if (!mAdHelper.isPremiumUser()) {
            loadBannerAd();
        }
    }

    /**
     * The failure listener is registered before the load starts, so a failure reported during
     * loading opens the purchase promo instead of leaving an empty ad slot. onActivityResult calls
     * this again to reload the banner.
     */
    private void loadBannerAd() {
        // Build and load banner
        mAdHelper.setBannerLoadFailedListener(this::displayPremiumBanner);
        mAdHelper.loadBannerAd(mAdLayout, true);
    }

    /**
     * Shows the rating layout and wires a two-step Yes path and a one-step No path. Each path that
     * finishes stores has_the_user_rated_yet as true, so later onCreate calls skip the prompt.
     */
    public void setRatings() {
        LinearLayout mRatingLayout = findViewById(R.id.rating_layout);
        TextView mRatingQuestion = findViewById(R.id.rating_question);
        TextView mYesButton = findViewById(R.id.button_yesRating);
        TextView mNoButton = findViewById(R.id.button_noRating);
        mRatingLayout.setVisibility(View.VISIBLE);

        // Both click handlers share this one editor. commit writes to disk synchronously before
        // the handler goes on.
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        mYesButton.setOnClickListener(v -> {
            // First Yes tap: the question and both button labels change to ask for a store rating,
            // and nothing is saved yet.
            if (!isAnyRatingButtonClicked) {
                mRatingQuestion.setText("How about a rating on\nGoogle Play, then?");
                mRatingQuestion.setTextColor(ContextCompat.getColor(WishListResultsActivity.this, R.color.item_color_exotic));
                mNoButton.setText("No, thanks");
                mYesButton.setText("Ok, sure");
                isAnyRatingButtonClicked = true;
            } else {
                // Analytics logging is wrapped so that a failure there cannot stop the layout from
                // hiding, the flag from being saved or the store page from opening.
                try {
                    Bundle mAnalyticsBundle = new Bundle();
                    mAnalyticsBundle.putString("user_choice", "will_rate");
                    mFirebaseAnalytics.logEvent("rating", mAnalyticsBundle);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                mRatingLayout.setVisibility(View.GONE);
                editor.putBoolean("has_the_user_rated_yet", true);
                editor.commit();
                // Opens the app's Google Play listing through a generic VIEW intent. This happens
                // only on the second Yes tap.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenlenia.whereisxur")));
            }
        });

        // No works at either step: it logs "will_not_rate", hides the prompt and saves the flag,
        // just as the final Yes does, but opens nothing.
        mNoButton.setOnClickListener(v -> {
            isAnyRatingButtonClicked = true;
            try {
                Bundle mAnalyticsBundle = new Bundle();
                mAnalyticsBundle.putString("user_choice", "will_not_rate");
                mFirebaseAnalytics.logEvent("rating", mAnalyticsBundle);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            mRatingLayout.setVisibility(View.GONE);
            editor.putBoolean("has_the_user_rated_yet", true);
            editor.commit();
        });
    }

    public void showHelpDialog() {
        // Passes true before the dialog opens and false from the dismiss listener below. This is
        // the same flag the list adapters forward, so the banner is changed only while the dialog
        // is up.
        mAdHelper.changeBannerVisibility(true);

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(WishListResultsActivity.this);
        alertDialogBuilder.setTitle("Guardian Wish List Information");

        alertDialogBuilder
                .setMessage("You can vote again after the weekly reset.\n\n" +
                        "Votes are reset every week, at the weekly reset time.\n\n" +
                        "Statistics update automatically in real time while Xur is away.\n\n" +
                        "Votes do not affect or predict what Xur actually will bring.")
                .setPositiveButton("Got it",
                        (dialog, id) -> {
                            // Only dismisses the dialog
                        });

        AlertDialog mAlertDialog = alertDialogBuilder.create();
        // The button colours are set in the show listener because AlertDialog creates its buttons
        // only when it is shown. Before that, getButton has nothing to return.
        mAlertDialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(WishListResultsActivity.this, R.color.dialog_fragment_background));
            Button negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(WishListResultsActivity.this, R.color.dialog_fragment_background));
        });
        mAlertDialog.setOnDismissListener(dialogInterface -> {
            mAdHelper.changeBannerVisibility(false);
        });
        mAlertDialog.show();
    }

    /**
     * Reads all votes once, then resolves them in two chained background lookups, item definitions
     * and then bucket definitions, and ends in setRecyclerViewAdapters. If the read is cancelled
     * or the node is empty, only a warning is logged and the progress layout stays visible.
     */
    public void getAndShowVotes() {
        // Retrieve wish list stats
        FirebaseDatabase mDatabaseWishList = FirebaseDatabase.getInstance();
        DatabaseReference mDatabaseReferenceWishList = mDatabaseWishList.getReference();
        // A single-value listener reads the node once and then detaches. Repeated updates come
        // only from the runnable calling this method again.
        mDatabaseReferenceWishList.child("wishlist").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This is null when the "wishlist" node has no data. Nothing is built in that case
                // and the previous lists, if any, stay on screen.
                WishListAPIInfo mWishListAPI = dataSnapshot.getValue(WishListAPIInfo.class);
                // armoryItemsList keeps lookup order: weapons first, then Hunter, Titan and
                // Warlock, each in the map's iteration order. itemClassMap tags each hash with the
                // category string that the switch in setRecyclerViewAdapters matches.
                final List<Long> armoryItemsList = new ArrayList<>();
                HashMap<Long, String> itemClassMap = new HashMap<>();
                if (mWishListAPI != null) {
                    String itemHashes = "";
                    int totalWeaponsVotes = 0;
                    if (mWishListAPI.getWeapons() != null) {
                        for (Map.Entry<String, Integer> entry : mWishListAPI.getWeapons().entrySet()) {
                            // These two weapon keys are left out completely. They are not added to
                            // the lookup string, the item list or the weapon vote total.
                            if (!entry.getKey().equals("3856705927") && !entry.getKey().equals("3654674561")) {
                                itemHashes = itemHashes + entry.getKey() + ", ";
                                // Keys must be decimal numbers, because Long.parseLong throws on
                                // anything else and that ends this callback.
                                itemClassMap.put(Long.parseLong(entry.getKey()), "weapon_item_nane");
                                armoryItemsList.add(Long.parseLong(entry.getKey()));
                                // The category total is the plain sum of its items' votes. For
                                // example, weapon votes {A: 3, B: 5} give totalWeaponsVotes 8, and
                                // that total is later paired with each row's own count.
                                totalWeaponsVotes = totalWeaponsVotes + entry.getValue();
                            }
                        }
                    }

                    int totalHunterVotes = 0;
                    if (mWishListAPI.getHunter() != null) {
                        for (Map.Entry<String, Integer> entry : mWishListAPI.getHunter().entrySet()) {
                            itemHashes = itemHashes + entry.getKey() + ", ";
                            itemClassMap.put(Long.parseLong(entry.getKey()), "hunter_item");
                            armoryItemsList.add(Long.parseLong(entry.getKey()));
                            totalHunterVotes = totalHunterVotes + entry.getValue();
                        }
                    }

                    int totalTitanVotes = 0;
                    if (mWishListAPI.getTitan() != null) {
                        for (Map.Entry<String, Integer> entry : mWishListAPI.getTitan().entrySet()) {
                            itemHashes = itemHashes + entry.getKey() + ", ";
                            itemClassMap.put(Long.parseLong(entry.getKey()), "titan_item");
                            armoryItemsList.add(Long.parseLong(entry.getKey()));
                            totalTitanVotes = totalTitanVotes + entry.getValue();
                        }
                    }

                    int totalWarlockVotes = 0;
                    if (mWishListAPI.getWarlock() != null) {
                        for (Map.Entry<String, Integer> entry : mWishListAPI.getWarlock().entrySet()) {
                            itemHashes = itemHashes + entry.getKey() + ", ";
                            itemClassMap.put(Long.parseLong(entry.getKey()), "warlock_item");
                            armoryItemsList.add(Long.parseLong(entry.getKey()));
                            totalWarlockVotes = totalWarlockVotes + entry.getValue();
                        }
                    }

                    // This drops the trailing separator, so "111, 222, " becomes "111, 222". An
                    // empty string stays empty when no category had any keys.
                    if (!itemHashes.equals("")) {
                        itemHashes = itemHashes.substring(0, (itemHashes.length() - 2));
                    }

                    // Copies into final locals so that the anonymous AsyncTasks below can capture
                    // the values.
                    final String finalItemHashes = itemHashes;
                    final int finalTotalWeaponsVotes = totalWeaponsVotes;
                    final int finalTotalTitanVotes = totalTitanVotes;
                    final int finalTotalHunterVotes = totalHunterVotes;
                    final int finalTotalWarlockVotes = totalWarlockVotes;
                    // The first task looks up every voted item's stored definition in one query,
                    // keyed by hash, off the main thread. The lookup string arrives as strings[0].
                    new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {
                        @Override
                        protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                            SqlLiteOpenHelper mSqlLiteOpenHelper = SqlLiteOpenHelper.getInstance(WishListResultsActivity.this, "destiny2db");
                            HashMap<Long, JSONObject> itemHashObjectsMap = null;
                            try {
                                itemHashObjectsMap = mSqlLiteOpenHelper.getItemDefinitionObjectAllAtOnce(strings[0]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // No stored definition, or one that fails to parse, gives an empty
                            // map, so every item falls back as for a missing definition.
                            return itemHashObjectsMap != null ? itemHashObjectsMap : new HashMap<>();
                        }

                        @Override
                        protected void onPostExecute(HashMap<Long, JSONObject> itemDefinitions) {
                            super.onPostExecute(itemDefinitions);

                            final List<ItemSummaryInfo> armoryItemsDefinedList = new ArrayList<>();

                            final List<Long> bucketHashList = new ArrayList<>();
                            String tempBucketHashes = "";
                            // Adds exactly one bucket hash per item, using 0 when the definition
                            // or its inventory block is missing. This keeps bucketHashList index i
                            // matched to armoryItemsList index i for the second lookup.
                            for (int i = 0; i < armoryItemsList.size(); i++) {
                                JSONObject itemDefinition = itemDefinitions.get(armoryItemsList.get(i));
                                Long tempBucket = 0L;
                                try {
                                    tempBucket = itemDefinition.getJSONObject("inventory").getLong("bucketTypeHash");
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                bucketHashList.add(tempBucket);
                                // Builds the bucket lookup string without a trailing separator.
                                // For example, buckets 10 and 20 give "10, 20", and a single item
                                // gives just "10".
                                if (i != armoryItemsList.size() - 1) {
                                    tempBucketHashes = tempBucketHashes + tempBucket + ", ";
                                } else {
                                    tempBucketHashes = tempBucketHashes + tempBucket;
                                }
                            }

                            final String bucketHashes = tempBucketHashes;

                            // The second task resolves the bucket hashes the same way. Unlike the
                            // first task, it can return null when parsing fails. In that case
                            // every bucket lookup below throws and falls into the engram fallback.
                            new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {
                                @Override
                                protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                    SqlLiteOpenHelper mSqlLiteOpenHelper = SqlLiteOpenHelper.getInstance(WishListResultsActivity.this, "destiny2db");
                                    HashMap<Long, JSONObject> bucketHashObjectsMap = null;
                                    try {
                                        bucketHashObjectsMap = mSqlLiteOpenHelper.getBucketDefinitionObjectAllAtOnce(strings[0]);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return bucketHashObjectsMap;
                                }

                                @Override
                                protected void onPostExecute(HashMap<Long, JSONObject> bucketDefinitions) {
                                    super.onPostExecute(bucketDefinitions);

                                    Long loreHash;

                                    // Builds one ItemSummaryInfo per voted item, in the same order
                                    // as armoryItemsList. Each field starts at a default that is
                                    // kept when its definition data is missing.
                                    for (int i = 0; i < armoryItemsList.size(); i++) {
                                        Long itemHash = armoryItemsList.get(i);
                                        Long damageType = 0L;
                                        Integer ammoType = 0;
                                        Integer classType = -1;
                                        String description = "";
                                        String screenshotUrl = "/img/misc/missing_icon.png";
                                        String itemName = "";
                                        String itemIconUrl = "/img/misc/missing_icon.png";
                                        String itemBucketName = "";
                                        String itemTypeDisplayName = "";
                                        String tierTypeName = "";

                                        // Fields are read in order, so a missing key ends this
                                        // block at that point and leaves the later fields at their
                                        // defaults. Once the screenshot line is reached, optString
                                        // replaces the placeholder path with "" when there is no
                                        // screenshot.
                                        try {
                                            JSONObject tempItem = itemDefinitions.get(itemHash);
                                            JSONObject tempItemDisplayProperties = tempItem.getJSONObject("displayProperties");
                                            itemName = tempItemDisplayProperties.getString("name");
                                            itemIconUrl = tempItemDisplayProperties.getString("icon");
                                            itemTypeDisplayName = tempItem.getString("itemTypeDisplayName");
                                            classType = tempItem.getInt("classType");
                                            screenshotUrl = tempItem.optString("screenshot", "");
                                            description = tempItem.getString("flavorText");
                                            // An empty flavor text falls back to the display
                                            // description. A missing flavor text key throws
                                            // instead, which leaves the description empty.
                                            if (description.equals("")) {
                                                description = tempItemDisplayProperties.getString("description");
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }

                                        try {
                                            damageType = itemDefinitions.get(itemHash).getLong("defaultDamageTypeHash");
                                        } catch (Exception exc) {
                                            // Keep the default damage type
                                        }

                                        try {
                                            ammoType = itemDefinitions.get(itemHash).getJSONObject("equippingBlock").getInt("ammoType");
                                        } catch (Exception exc) {
                                            // Keep the default ammo type
                                        }

                                        // Looks up the bucket by position i, which holds because
                                        // of the one-entry-per-item rule when bucketHashList was
                                        // built.
                                        try {
                                            JSONObject itemBucketDefinition = bucketDefinitions.get(bucketHashList.get(i));
                                            itemBucketName = itemBucketDefinition.getJSONObject("displayProperties").getString("name");
                                        } catch (Exception exc) {
                                            // It's an engram or other
                                            exc.printStackTrace();
                                            itemBucketName = "Engram";
                                            // The "Engram" label is kept only when the item name
                                            // contains it. For example, "Prime Engram" keeps
                                            // "Engram", while any other name gets an empty bucket
                                            // name.
                                            if (!itemName.contains("Engram")) {
                                                itemBucketName = "";
                                            }
                                        }

                                        try {
                                            JSONObject tempItem = itemDefinitions.get(itemHash);
                                            tierTypeName = tempItem.getJSONObject("inventory").getString("tierTypeName");
                                            // Items without lore get -1, the same value used when
                                            // the inventory block is missing.
                                            loreHash = tempItem.optLong("loreHash", -1L);
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                            tierTypeName = "";
                                            loreHash = -1L;
                                        }

                                        // The two extra image paths always get the placeholder,
                                        // the two integer counts after ammoType are 0, and the
                                        // last two arguments are always null and false.
                                        armoryItemsDefinedList.add(new ItemSummaryInfo(itemName, itemBucketName, itemTypeDisplayName, itemIconUrl, description, screenshotUrl, tierTypeName,
                                                "/img/misc/missing_icon.png", "/img/misc/missing_icon.png", classType, ammoType, 0, 0, itemHash, damageType, loreHash, null, false));
                                    }
                                    // Runs on the main thread from onPostExecute. The API object
                                    // is passed along so that each row can fetch its own vote
                                    // count by hash.
                                    setRecyclerViewAdapters(armoryItemsDefinedList, itemClassMap, finalTotalWeaponsVotes, finalTotalTitanVotes,
                                            finalTotalHunterVotes, finalTotalWarlockVotes, mWishListAPI);
                                }
                            }.execute(bucketHashes);
                        }
                    }.execute(finalItemHashes);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w("Where is Xur?", "loadPost:onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Fills the four headers with vote totals, splits the rows into four lists by category tag,
     * sorts each list by votes and attaches a fresh adapter to each RecyclerView. It runs again on
     * every poll, replacing the previous adapters.
     */
    public void setRecyclerViewAdapters(List<ItemSummaryInfo> armoryItemsDefinedList, HashMap<Long, String> itemClassMap,
                                        int totalWeaponsVotes, int totalTitanVotes, int totalHunterVotes, int totalWarlockVotes,
                                        WishListAPIInfo mWishListAPI) {
        TextView mTitanArmorText = findViewById(R.id.wishlist_result_titan_armor_text);
        TextView mHunterArmorText = findViewById(R.id.wishlist_result_hunter_armor_text);
        TextView mWarlockArmorText = findViewById(R.id.wishlist_result_warlock_armor_text);
        TextView mWeaponsText = findViewById(R.id.wishlist_result_weapons_text);
        RecyclerView mTitanArmorRecyclerView = findViewById(R.id.wishlist_result_titan_recyclerview);
        RecyclerView mHunterArmorRecyclerView = findViewById(R.id.wishlist_result_hunter_recyclerview);
        RecyclerView mWarlockArmorRecyclerView = findViewById(R.id.wishlist_result_warlock_recyclerview);
        RecyclerView mWeaponRecyclerView = findViewById(R.id.wishlist_result_weapon_recyclerview);
        LinearLayout mProgressBarLayout = findViewById(R.id.wishlist_result_progress_bar_layout);
        NestedScrollView mRecyclerViewLayout = findViewById(R.id.wishlist_result_recycler_adapters_layout);

        Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        mTitanArmorText.setTypeface(typefaceRegular);
        mHunterArmorText.setTypeface(typefaceRegular);
        mWarlockArmorText.setTypeface(typefaceRegular);
        mWeaponsText.setTypeface(typefaceRegular);

        SpannableString titanText, titanVotes, hunterText, hunterVotes, warlockText, warlockVotes, weaponsText, weaponVotes;

        // Each header is a bold title line followed by a vote line drawn at 85% size. For example,
        // a total of 12 gives "TITAN ARMOR" over "12 vote(s)".
        titanText = new SpannableString("TITAN ARMOR\n");
        titanVotes = new SpannableString(totalTitanVotes + " vote(s)");
        mTitanArmorText.setText(titanText);
        titanVotes.setSpan(new RelativeSizeSpan(0.85f), 0, titanVotes.length(), 0);
        mTitanArmorText.append(titanVotes);


        hunterText = new SpannableString("HUNTER ARMOR\n");
        hunterVotes = new SpannableString(totalHunterVotes + " vote(s)");
        mHunterArmorText.setText(hunterText);
        hunterVotes.setSpan(new RelativeSizeSpan(0.85f), 0, hunterVotes.length(), 0);
        mHunterArmorText.append(hunterVotes);

        warlockText = new SpannableString("WARLOCK ARMOR\n");
        warlockVotes = new SpannableString(totalWarlockVotes + " vote(s)");
        mWarlockArmorText.setText(warlockText);
        warlockVotes.setSpan(new RelativeSizeSpan(0.85f), 0, warlockVotes.length(), 0);
        mWarlockArmorText.append(warlockVotes);

        weaponsText = new SpannableString("WEAPONS\n");
        weaponVotes = new SpannableString(totalWeaponsVotes + " vote(s)");
        mWeaponsText.setText(weaponsText);
        weaponVotes.setSpan(new RelativeSizeSpan(0.85f), 0, weaponVotes.length(), 0);
        mWeaponsText.append(weaponVotes);

        final ArrayList<WishListRecyclerInfo> weaponItemsList = new ArrayList<>();
        final ArrayList<WishListRecyclerInfo> hunterArmorItemsList = new ArrayList<>();
        final ArrayList<WishListRecyclerInfo> titanArmorItemsList = new ArrayList<>();
        final ArrayList<WishListRecyclerInfo> warlockArmorItemsList = new ArrayList<>();

        // Each row takes its own count from the category map whose tag it carries, and the
        // category total from this method's arguments.
        for (int i = 0; i < armoryItemsDefinedList.size(); i++) {
            Long itemHash = armoryItemsDefinedList.get(i).getItemHash();
            // The tag stored last for a hash decides which list it joins, since later categories
            // overwrite earlier puts in itemClassMap.
            switch (itemClassMap.get(itemHash)) {
                case "weapon_item_nane":
                    weaponItemsList.add(new WishListRecyclerInfo(
                            armoryItemsDefinedList.get(i).getItemName(),
                            armoryItemsDefinedList.get(i).getIconUrl(),
                            armoryItemsDefinedList.get(i).getBucketName(),
                            armoryItemsDefinedList.get(i).getItemType(),
                            armoryItemsDefinedList.get(i).getItemDescription(),
                            armoryItemsDefinedList.get(i).getScreenshotUrl(),
                            armoryItemsDefinedList.get(i).getItemHash(),
                            armoryItemsDefinedList.get(i).getDamageType(),
                            mWishListAPI.getWeapons().get(itemHash.toString()),  // number of votes
                            totalWeaponsVotes,
                            armoryItemsDefinedList.get(i).getClassType(),
                            0,
                            armoryItemsDefinedList.get(i).getAmmoType(),
                            armoryItemsDefinedList.get(i).getTierTypeName(),
                            armoryItemsDefinedList.get(i).getLoreHash()));
                    break;

                case "hunter_item":
                    hunterArmorItemsList.add(new WishListRecyclerInfo(
                            armoryItemsDefinedList.get(i).getItemName(),
                            armoryItemsDefinedList.get(i).getIconUrl(),
                            armoryItemsDefinedList.get(i).getBucketName(),
                            armoryItemsDefinedList.get(i).getItemType(),
                            armoryItemsDefinedList.get(i).getItemDescription(),
                            armoryItemsDefinedList.get(i).getScreenshotUrl(),
                            armoryItemsDefinedList.get(i).getItemHash(),
                            armoryItemsDefinedList.get(i).getDamageType(),
                            mWishListAPI.getHunter().get(itemHash.toString()),  // number of votes
                            totalHunterVotes,
                            armoryItemsDefinedList.get(i).getClassType(),
                            0,
                            armoryItemsDefinedList.get(i).getAmmoType(),
                            armoryItemsDefinedList.get(i).getTierTypeName(),
                            armoryItemsDefinedList.get(i).getLoreHash()));
                    break;

                case "titan_item":
                    titanArmorItemsList.add(new WishListRecyclerInfo(
                            armoryItemsDefinedList.get(i).getItemName(),
                            armoryItemsDefinedList.get(i).getIconUrl(),
                            armoryItemsDefinedList.get(i).getBucketName(),
                            armoryItemsDefinedList.get(i).getItemType(),
                            armoryItemsDefinedList.get(i).getItemDescription(),
                            armoryItemsDefinedList.get(i).getScreenshotUrl(),
                            armoryItemsDefinedList.get(i).getItemHash(),
                            armoryItemsDefinedList.get(i).getDamageType(),
                            mWishListAPI.getTitan().get(itemHash.toString()),  // number of votes
                            totalTitanVotes,
                            armoryItemsDefinedList.get(i).getClassType(),
                            0,
                            armoryItemsDefinedList.get(i).getAmmoType(),
                            armoryItemsDefinedList.get(i).getTierTypeName(),
                            armoryItemsDefinedList.get(i).getLoreHash()));
                    break;

                case "warlock_item":
                    warlockArmorItemsList.add(new WishListRecyclerInfo(
                            armoryItemsDefinedList.get(i).getItemName(),
                            armoryItemsDefinedList.get(i).getIconUrl(),
                            armoryItemsDefinedList.get(i).getBucketName(),
                            armoryItemsDefinedList.get(i).getItemType(),
                            armoryItemsDefinedList.get(i).getItemDescription(),
                            armoryItemsDefinedList.get(i).getScreenshotUrl(),
                            armoryItemsDefinedList.get(i).getItemHash(),
                            armoryItemsDefinedList.get(i).getDamageType(),
                            mWishListAPI.getWarlock().get(itemHash.toString()),  // number of votes
                            totalWarlockVotes,
                            armoryItemsDefinedList.get(i).getClassType(),
                            0,
                            armoryItemsDefinedList.get(i).getAmmoType(),
                            armoryItemsDefinedList.get(i).getTierTypeName(),
                            armoryItemsDefinedList.get(i).getLoreHash()));
                    break;
            }
        }

        // Each comparator compares o2 to o1, so the lists sort in descending order of votes. For
        // example, counts 2, 9 and 5 come out as 9, 5, 2.
        Collections.sort(titanArmorItemsList, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(hunterArmorItemsList, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(warlockArmorItemsList, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(weaponItemsList, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));

        // One span makes a single-column list. Overriding canScrollVertically to false means the
        // list never scrolls on its own.
        mTitanArmorRecyclerView.setLayoutManager(new GridLayoutManager(WishListResultsActivity.this, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        WishListResultRecyclerAdapter titanArmorAdapter = new WishListResultRecyclerAdapter(titanArmorItemsList);
        // Each adapter forwards its hide or show request straight to AdHelper, so one shared
        // banner reacts to all four lists.
        titanArmorAdapter.setBannerVisibilityListener(shouldHideBanner -> {
            mAdHelper.changeBannerVisibility(shouldHideBanner);
        });
        mTitanArmorRecyclerView.setAdapter(titanArmorAdapter);

        mHunterArmorRecyclerView.setLayoutManager(new GridLayoutManager(WishListResultsActivity.this, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        WishListResultRecyclerAdapter hunterArmorAdapter = new WishListResultRecyclerAdapter(hunterArmorItemsList);
        hunterArmorAdapter.setBannerVisibilityListener(shouldHideBanner -> {
            mAdHelper.changeBannerVisibility(shouldHideBanner);
        });
        mHunterArmorRecyclerView.setAdapter(hunterArmorAdapter);

        mWarlockArmorRecyclerView.setLayoutManager(new GridLayoutManager(WishListResultsActivity.this, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        WishListResultRecyclerAdapter warlockArmorAdapter = new WishListResultRecyclerAdapter(warlockArmorItemsList);
        warlockArmorAdapter.setBannerVisibilityListener(shouldHideBanner -> {
            mAdHelper.changeBannerVisibility(shouldHideBanner);
        });
        mWarlockArmorRecyclerView.setAdapter(warlockArmorAdapter);

        mWeaponRecyclerView.setLayoutManager(new GridLayoutManager(WishListResultsActivity.this, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        WishListResultRecyclerAdapter weaponAdapter = new WishListResultRecyclerAdapter(weaponItemsList);
        weaponAdapter.setBannerVisibilityListener(shouldHideBanner -> {
            mAdHelper.changeBannerVisibility(shouldHideBanner);
        });
        mWeaponRecyclerView.setAdapter(weaponAdapter);

        // The progress layout is swapped for the lists only after all four adapters are attached,
        // so partial results are never shown.
        mProgressBarLayout.setVisibility(View.GONE);
        mRecyclerViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs when the banner fails to load and replaces the empty ad slot with a purchase promo. The
     * price comes from the cached "in_app_price" preference; when none is stored, the header reads
     * "REMOVE ADS: -".
     */
    private void displayPremiumBanner() {
        TextView mPremiumBannerTextHeader = findViewById(R.id.text_view_premium_banner_header);
        TextView mPremiumBannerTextBody = findViewById(R.id.text_view_premium_banner_body);
        TextView mPremiumBannerPurchaseButton = findViewById(R.id.text_view_purchase_button);
        Typeface mTypefaceBold = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface mTypefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        mPremiumBannerTextHeader.setTypeface(mTypefaceBold);
        mPremiumBannerTextBody.setTypeface(mTypefaceRegular);
        mPremiumBannerPurchaseButton.setTypeface(mTypefaceBold);
        String mPurchasePriceString = mSharedPreferences.getString("in_app_price", "-");
        mPremiumBannerTextHeader.setText(String.format("REMOVE ADS: %s", mPurchasePriceString));
        mPremiumBannerTextBody.setText("Lifetime removal of ads with one-time purchase.");
        mPremiumBannerPurchaseButton.setText("BUY");
        mPremiumBannerLayout.setOnClickListener(view -> launchPurchaseFlow());
        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the helper held by the BillingManager singleton, which checkBillingManager creates in
     * onResume if needed. The purchase listener hides the ad layout once a purchase completes.
     */
    private void launchPurchaseFlow() {
        BillingManager mBillingManager = BillingManager.getInstance();
        InAppPurchaseHelper mInAppPurchaseHelper = mBillingManager.getInAppPurchaseHelper();

        mInAppPurchaseHelper.launchPurchaseFlow();
        mInAppPurchaseHelper.setPurchaseListener(this::hideBannerAdLayout);
    }

    /**
     * Hides only the banner slot and its border. The premium promo layout keeps whatever
     * visibility it already has.
     */
    private void hideBannerAdLayout() {
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    /**
     * Request code 2 comes from the settings icon. The flag is kept for finishActivity. When it is
     * true, the promo is hidden and the banner is reloaded, which registers the failure listener
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 2) && (resultCode == AppCompatActivity.RESULT_OK)) {
            shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);
            if (shouldReloadBanner) {
                mPremiumBannerLayout.setVisibility(View.GONE);
                loadBannerAd();
            }
        }
    }

    @Override
    protected void onPause() {
        // Removing the pending runnable stops polling while the screen is not in the foreground.
        // isPaused lets onPostResume start exactly one new chain.
        super.onPause();
        isPaused = true;
        mHandler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium status is checked on every resume, so ads are hidden as soon as a purchase made
        // elsewhere is reflected in AdHelper.
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        // This ensures that a purchase helper exists before the promo's BUY action can call
        // launchPurchaseFlow.
        checkBillingManager();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // isPaused starts false, so the first onPostResume after onCreate does not post a second
        // copy of the runnable. Polling restarts only after a pause has removed it, and, as in
        // onCreate, only in live mode.
        if (isPaused) {
            isPaused = false;
            // The extra is read again from the intent because the mode is not stored in a field.
            if (!getIntent().getBooleanExtra("did_noodleface_arrive", false)) {
                mHandler.postDelayed(runnable, 10000);
            }
        }
    }

    /**
     * Hides the ad layout only when the user is premium and the layout is currently visible;
     * otherwise nothing changes.
     */
    private void checkForPremium() {
        if (mAdHelper.isPremiumUser()) {
            // Hide ads if premium status
            if (mAdLayout.getVisibility() == View.VISIBLE) {
                hideBannerAdLayout();
            }
        }
    }

    /**
     * Creates and connects a purchase helper only when the singleton has none, so later resumes
     * reuse the first one.
     */
    private void checkBillingManager() {
        BillingManager mBillingManager = BillingManager.getInstance();
        if (mBillingManager.getInAppPurchaseHelper() == null) {
            InAppPurchaseHelper mInAppPurchaseHelper = new InAppPurchaseHelper(this);
            mInAppPurchaseHelper.setUpBillingClient();
            mBillingManager.setInAppPurchaseHelper(mInAppPurchaseHelper);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the result and reload flag before the default back handling closes the screen, so
        // the caller receives them on this path too.
        finishActivity();
        super.onBackPressed();
    }
}
