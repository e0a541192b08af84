/*
 * Shows the weekly wish list vote results by category, plus the user's own wish list, with a
 * banner ad or a paid ad-removal offer above them. onCreate reads the vote tallies once from the
 * Firebase Realtime Database node "wishListV2". getTotalVotes sums each category and collects
 * every voted hash, and the user's unexpired wish list hashes are added to that list. defineItems
 * then runs two chained AsyncTasks that load item definitions and then bucket definitions from the
 * local SQLite helper. distributeItems builds and sorts one list per category and hands them to
 * the view pager through setViewPager. While didXurArrive is false, a Handler repeats the fetch
 * every UPDATE_FREQUENCY ms; onPause stops it and onPostResume restarts it.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.datamodels.WishListRecyclerInfo;
import com.zenlenia.whereisxur.datamodels.WishListResultData;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.WishListSelectionRecyclerAdapter;
import com.zenlenia.whereisxur.viewpageradapters.WishListResultsViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WishListResultsActivity2 extends AppCompatActivity {

    /**
     * Polling interval in milliseconds: 20000 is one fetch every 20 seconds.
     */
    private static final int UPDATE_FREQUENCY = 20000;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so updateVotes and its getVotes call run there.
     */
    private final Handler mHandler = new Handler();
    private LinearLayout mAdLayout;
    private LinearLayout mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;
    private SharedPreferences mSharedPreferences;
    /**
     * Read from the "did_noodleface_arrive" extra; when true, only the single fetch in onCreate
     * happens and no polling is scheduled.
     */
    private boolean didXurArrive;
    /**
     * Null until the first result arrives; setViewPager uses that null check to tell the first
     * load, which builds the pager, from later polls, which only replace the lists.
     */
    private WishListResultsViewPagerAdapter mWishListResultsViewPagerAdapter;
    /**
     * True only between onPause and the next onPostResume, so polling is restarted after a real
     * pause but not on the first resume after onCreate, which has already scheduled it.
     */
    private boolean isPaused;
    private AdHelper mAdHelper;
    /**
     * Taken from the launching intent and only passed on to SettingsActivity.
     */
    private boolean shouldDisplayConsentOptions;
    /**
     * Set from the settings result and returned to the caller by finishActivity; it starts false
     * so a plain exit reports no reload.
     */
    private boolean shouldReloadBanner;

    /**
     * Polls the vote results: each run issues one fresh read and reschedules itself
     * UPDATE_FREQUENCY ms later. onPause removes it and onPostResume posts it again (through
     * setPeriodicUpdate, so only while didXurArrive is false), so at most one copy is pending.
     */
    private final Runnable updateVotes = new Runnable() {
        @Override
        public void run() {
            getVotes();
            mHandler.postDelayed(updateVotes, UPDATE_FREQUENCY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_list_results_2);

        shouldReloadBanner = false;
        isPaused = false;

        // setReferences must run before checkToDisplayBannerAds because that step uses mAdHelper,
        // and setViews must run before it because loadBannerAd needs mAdLayout. parseExtras must
        // run before setPeriodicUpdate, which reads didXurArrive.
        setStatusAndNavigationBarColors();
        setReferences();
        setViews();
        checkToDisplayBannerAds();
        parseExtras();
        setButtons();
        setBackPressListener();
        setTitle();
        // Fetches immediately; setPeriodicUpdate then schedules only the next fetch, 20 seconds
        // later.
        getVotes();
        setPeriodicUpdate();
    }

    private void setStatusAndNavigationBarColors() {
        // Status bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));

        // Navigation bar
        this.getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    private void setReferences() {
        mAdHelper = new AdHelper(this);
        // Holds "in_app_price" for the premium banner and the wish list keys read by
        // getUsersWishList.
        mSharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
    }

    private void setViews() {
        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
    }

    private void checkToDisplayBannerAds() {
        // Premium users get neither a banner ad nor the purchase banner.
        if (!mAdHelper.isPremiumUser()) {
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        // The failure listener is registered before the load starts, so a failed ad swaps in the
        // ad-removal purchase banner.
        mAdHelper.setBannerLoadFailedListener(this::displayPremiumBanner);
        mAdHelper.loadBannerAd(mAdLayout, true);
    }

    private void displayPremiumBanner() {
        TextView premiumHeader = findViewById(R.id.text_view_premium_banner_header);
        TextView premiumBody = findViewById(R.id.text_view_premium_banner_body);
        TextView purchaseButton = findViewById(R.id.text_view_purchase_button);

        Typeface headerFont = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface bodyFont = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        premiumHeader.setTypeface(headerFont);
        premiumBody.setTypeface(bodyFont);
        purchaseButton.setTypeface(headerFont);

        // Shows "-" as the price when no "in_app_price" has been stored.
        String premiumHeaderString = "REMOVE ADS: " + mSharedPreferences.getString("in_app_price", "-");
        premiumHeader.setText(premiumHeaderString);

        premiumBody.setText("Lifetime removal of ads with one-time purchase.");
        purchaseButton.setText("BUY");

        mPremiumBannerLayout.setOnClickListener(view -> launchPurchaseFlow());
        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    private void launchPurchaseFlow() {
        // The helper is created and stored in the BillingManager singleton by checkBillingManager
        // in onResume, which runs before the banner can be tapped.
        InAppPurchaseHelper inAppPurchaseHelper = BillingManager.getInstance().getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();
        // When a purchase completes, the ad border and ad layout are hidden.
        inAppPurchaseHelper.setPurchaseListener(this::hideBannerAdLayout);
    }

    private void hideBannerAdLayout() {
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    private void parseExtras() {
        Intent intent = getIntent();
        // Both extras default to false when missing, which means polling stays on.
        shouldDisplayConsentOptions = intent.getBooleanExtra("should_display_consent_options", false);
        didXurArrive = intent.getBooleanExtra("did_noodleface_arrive", false);
    }

    private void setButtons() {
        ImageView backIcon = findViewById(R.id.image_view_back_icon);
        ImageView settingsIcon = findViewById(R.id.image_view_settings_icon);

        backIcon.setOnClickListener(view -> finishActivity());

        settingsIcon.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request code 2 is the one onActivityResult checks to pick up the banner reload flag.
            startActivityForResult(intent, 2);
        });
    }

    private void finishActivity() {
        Intent intent = new Intent();
        // Tells the caller whether the settings screen asked for the banner to be reloaded.
        intent.putExtra("should_reload_banner", shouldReloadBanner);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setTitle() {
        TextView title = findViewById(R.id.text_view_wish_list_results_title);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        title.setTypeface(font);
        title.setText("WISH LIST RESULTS");
    }

    private void getVotes() {
        // A single-value read fetches "wishListV2" once and keeps no listener attached, so each
        // poll makes one new read instead of piling up live listeners.
        DatabaseReference mFirebaseReference = FirebaseDatabase.getInstance().getReference();
        mFirebaseReference.child("wishListV2")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing or empty node changes nothing, so the progress view stays up on the
                // first load.
                if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                    WishListResultData wishListResultData = dataSnapshot.getValue(WishListResultData.class);
                    StringBuilder itemHashes = new StringBuilder();
                    Set<String> hashesSet = new HashSet<>();
                    int exoticWeaponTotal = 0;
                    int catalystTotal = 0;
                    int legendaryWeaponTotal = 0;
                    int exoticTitanTotal = 0;
                    int exoticHunterTotal = 0;
                    int exoticWarlockTotal = 0;

                    // Get total for each category
                    if (wishListResultData != null) {
                        // Each call adds its category's keys to the shared hashesSet and
                        // itemHashes. For example, exoticWeapon {"11":3, "22":1} gives a total of
                        // 4 and appends "11, 22, ". A hash voted in two categories appears once in
                        // the set but twice in the query string.
                        exoticWeaponTotal = getTotalVotes(wishListResultData.exoticWeapon, hashesSet, itemHashes);
                        catalystTotal = getTotalVotes(wishListResultData.catalyst, hashesSet, itemHashes);
                        legendaryWeaponTotal = getTotalVotes(wishListResultData.legendaryWeapon, hashesSet, itemHashes);
                        exoticTitanTotal = getTotalVotes(wishListResultData.exoticTitan, hashesSet, itemHashes);
                        exoticHunterTotal = getTotalVotes(wishListResultData.exoticHunter, hashesSet, itemHashes);
                        exoticWarlockTotal = getTotalVotes(wishListResultData.exoticWarlock, hashesSet, itemHashes);
                    }

                    // Add user wish list items that are not among the results to the query
                    Set<String> wishListItems = getUsersWishList();
                    for (String item : wishListItems) {
                        if (!hashesSet.contains(item)) {
                            itemHashes.append(item).append(", ");
                        }
                    }

                    wishListResultData.exoticWeaponTotal = exoticWeaponTotal;
                    wishListResultData.catalystTotal = catalystTotal;
                    wishListResultData.legendaryWeaponTotal = legendaryWeaponTotal;
                    wishListResultData.exoticTitanTotal = exoticTitanTotal;
                    wishListResultData.exoticHunterTotal = exoticHunterTotal;
                    wishListResultData.exoticWarlockTotal = exoticWarlockTotal;

                    String itemsToDefineQueryString = itemHashes.toString();
                    // Drops the trailing ", " written after every hash; for example "11, 22, "
                    // becomes "11, 22". With no votes and no wish list the string stays empty.
                    if (!itemsToDefineQueryString.equals("")) {
                        itemsToDefineQueryString = itemsToDefineQueryString.substring(0, itemsToDefineQueryString.length() - 2);
                    }
                    // hashesSet and wishListItems are passed along so the definitions can later be
                    // split into vote rows and wish list cards.
                    defineItems(wishListResultData, hashesSet, wishListItems, itemsToDefineQueryString);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read is only logged; the screen keeps what it shows, and polling
                // continues because updateVotes reschedules itself whatever the outcome.
                Log.w("Xur Alert", "Error: ", databaseError.toException());
            }
        });
    }

    /**
     * Adds up the vote counts in one category map. A null map gives 0 and appends nothing;
     * otherwise each key is recorded in both collections.
     */
    private int getTotalVotes(HashMap<String, Integer> hashMap, Set<String> hashesSet, StringBuilder itemHashes) {
        int total = 0;
        if (hashMap != null) {
            for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                hashesSet.add(key);
                itemHashes.append(key).append(", ");
                total += value;
            }
        }

        return total;
    }

    private Set<String> getUsersWishList() {
        // The reset date is compared with System.currentTimeMillis(), so it is read as epoch
        // milliseconds. Its default of 0 makes the check fail, so a missing date means an empty
        // wish list.
        long wishListResetDate = mSharedPreferences.getLong("guardian_wish_list_reset_date", 0L);
        Set<String> wishListItems = mSharedPreferences.getStringSet("guardian_wish_list_items", new HashSet<>());
        long currentDate = getCurrentDate();

        // The stored list counts only strictly before the reset date; at or after it, an empty set
        // is returned and the stale items are ignored.
        if (currentDate < wishListResetDate) {
            return wishListItems;
        } else {
            return new HashSet<>();
        }
    }

    private long getCurrentDate() {
        Date currentDate = new Date(System.currentTimeMillis());
        return currentDate.getTime();
    }

    private void defineItems(WishListResultData wishListResultData, Set<String> hashesSet, Set<String> wishListItems, String itemsToDefineQueryString) {
        // Get item definitions for all voted and wish listed items
        new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {
            @Override
            protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                // No stored definition (the helper's null) or a definition that fails to parse
                // gives an empty map, so the screen still shows the votes it can.
                try {
                    // strings[0] is the comma-separated item hash list, such as "11, 22".
                    HashMap<Long, JSONObject> result = SqlLiteOpenHelper.getInstance(WishListResultsActivity2.this, "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                    if (result != null) {
                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new HashMap<>();
            }

            @Override
            protected void onPostExecute(HashMap<Long, JSONObject> itemDefinitions) {
                super.onPostExecute(itemDefinitions);

                HashMap<String, ItemSummaryInfo> itemSummaryInfoHashMap = new HashMap<>();
                ArrayList<ItemSummaryInfo> wishListItemsList = new ArrayList<>();

                // Get comma separated list of bucket hashes
                StringBuilder hashes = new StringBuilder();
                Long bucketHash;
                // Gets one bucket hash per definition for the bucket query. A definition without
                // inventory data contributes 0, and repeated bucket hashes are appended again.
                ArrayList<JSONObject> jsonObjects = new ArrayList<>(itemDefinitions.values());
                for (JSONObject itemDefinition : jsonObjects) {
                    bucketHash = 0L;
                    try {
                        JSONObject inventoryObject = itemDefinition.getJSONObject("inventory");
                        bucketHash = inventoryObject.getLong("bucketTypeHash");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hashes.append(bucketHash).append(", ");
                }

                String hashesString = hashes.toString();
                // Trims the trailing ", " in the same way as the item hash list, which an empty
                // map leaves empty.
                if (!hashesString.equals("")) {
                    hashesString = hashesString.substring(0, hashesString.length() - 2);
                }

                new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {
                    @Override
                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                        try {
                            // A JSONException returns null here. The bucket lookup further down
                            // then throws inside its try, and every bucket name falls back to the
                            // name-based rules.
                            return SqlLiteOpenHelper.getInstance(WishListResultsActivity2.this, "destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(HashMap<Long, JSONObject> bucketDefObject) {
                        super.onPostExecute(bucketDefObject);
                        String name;
                        String icon;
                        String type;
                        String description;
                        String tierTypeName;
                        String primaryStatName;
                        String secondaryStatName;
                        long itemHash;
                        int classType;
                        long damageTypeHash;
                        int ammoType;
                        String bucketName;
                        String screenshotUrl;
                        long loreHash;

                        // The field variables are declared outside the loop, so each one is reset
                        // to its default here; otherwise a parse failure would carry values over
                        // from the previous item.
                        for (Long key : itemDefinitions.keySet()) {
                            JSONObject itemDefinition = itemDefinitions.get(key);
                            name = "";
                            icon = "/img/misc/missing_icon.png";
                            type = "";
                            description = "";
                            screenshotUrl = "/img/misc/missing_icon.png";
                            primaryStatName = "/img/misc/missing_icon.png";
                            secondaryStatName = "/img/misc/missing_icon.png";
                            classType = -1;
                            try {
                                // Fields are read in order, so an exception part way through keeps
                                // the values already read and leaves the rest at their defaults.
                                JSONObject displayProperties = itemDefinition.getJSONObject("displayProperties");
                                name = displayProperties.getString("name");
                                icon = displayProperties.getString("icon");
                                type = itemDefinition.getString("itemTypeDisplayName");
                                // An item with an empty type whose name contains "catalyst" is
                                // labelled "Catalyst".
                                if (type.equals("") && name.toLowerCase().contains("catalyst")) {
                                    type = "Catalyst";
                                }
                                classType = itemDefinition.getInt("classType");
                                screenshotUrl = itemDefinition.optString("screenshot", "");
                                // Flavor text is preferred; when it is empty, the display
                                // description is used instead.
                                description = itemDefinition.getString("flavorText");
                                if (description.equals("")) {
                                    description = displayProperties.getString("description");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Damage type and ammo type default to 0 when the definition has no
                            // such field.
                            damageTypeHash = 0;
                            try {
                                damageTypeHash = itemDefinition.getLong("defaultDamageTypeHash");
                            } catch (Exception ignored) {
                            }

                            ammoType = 0;
                            try {
                                ammoType = itemDefinition.getJSONObject("equippingBlock").getInt("ammoType");
                            } catch (Exception ignored) {
                            }

                            // Repeats the inventory lookup from the first task so this item's
                            // bucket definition can be found in bucketDefObject.
                            Long itemBucketHash = 0L;
                            try {
                                JSONObject inventoryObject = itemDefinition.getJSONObject("inventory");
                                itemBucketHash = inventoryObject.getLong("bucketTypeHash");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            bucketName = "";
                            try {
                                JSONObject bucketDefinitionObject = bucketDefObject.get(itemBucketHash);
                                JSONObject displayProperties = bucketDefinitionObject.getJSONObject("displayProperties");
                                bucketName = displayProperties.optString("name", "");
                                // With no bucket name, a name containing "engram" or "catalyst"
                                // gives that label; any other item keeps "".
                                if (bucketName.equals("")) {
                                    if (name.toLowerCase().contains("engram")) {
                                        bucketName = "Engram";
                                    } else if (name.toLowerCase().contains("catalyst")) {
                                        bucketName = "Catalyst";
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // loreHash stays -1 and the tier name stays "" when the definition has
                            // no inventory object.
                            loreHash = -1;
                            String tierTypeNameString = "";
                            try {
                                tierTypeNameString = itemDefinition.getJSONObject("inventory").optString("tierTypeName", "");
                                loreHash = itemDefinition.optLong("loreHash", -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            tierTypeName = tierTypeNameString;
                            itemHash = key;

                            ItemSummaryInfo item = new ItemSummaryInfo(name, bucketName, type, icon, description, screenshotUrl,
                                    tierTypeName, primaryStatName, secondaryStatName, classType, ammoType, 0, 0,
                                    itemHash, damageTypeHash, loreHash, null, false);

                            // An item can land in both collections: voted hashes go into the
                            // lookup map, and wish-listed hashes become wish list cards.
                            if (hashesSet.contains(String.valueOf(itemHash))) {
                                itemSummaryInfoHashMap.put(String.valueOf(itemHash), item);
                            }
                            if (wishListItems.contains(String.valueOf(itemHash))) {
                                wishListItemsList.add(item);
                            }
                        }

                        distributeItems(wishListResultData, itemSummaryInfoHashMap, wishListItemsList);
                    }
                }.execute(hashesString);
            }
        }.execute(itemsToDefineQueryString);
    }

    /**
     * Turns the vote maps into display rows for the six categories, sorts them, and passes them to
     * the pager together with the wish list.
     */
    private void distributeItems(WishListResultData wishListResultData, HashMap<String, ItemSummaryInfo> itemSummaryInfoHashMap, ArrayList<ItemSummaryInfo> wishListItemsList) {
        ArrayList<WishListRecyclerInfo> exoticWeapon = new ArrayList<>();
        ArrayList<WishListRecyclerInfo> catalyst = new ArrayList<>();
        ArrayList<WishListRecyclerInfo> legendaryWeapon = new ArrayList<>();
        ArrayList<WishListRecyclerInfo> exoticTitan = new ArrayList<>();
        ArrayList<WishListRecyclerInfo> exoticHunter = new ArrayList<>();
        ArrayList<WishListRecyclerInfo> exoticWarlock = new ArrayList<>();

        populateList(wishListResultData.exoticWeapon, wishListResultData.exoticWeaponTotal, itemSummaryInfoHashMap, exoticWeapon);
        populateList(wishListResultData.catalyst, wishListResultData.catalystTotal, itemSummaryInfoHashMap, catalyst);
        populateList(wishListResultData.legendaryWeapon, wishListResultData.legendaryWeaponTotal, itemSummaryInfoHashMap, legendaryWeapon);
        populateList(wishListResultData.exoticTitan, wishListResultData.exoticTitanTotal, itemSummaryInfoHashMap, exoticTitan);
        populateList(wishListResultData.exoticHunter, wishListResultData.exoticHunterTotal, itemSummaryInfoHashMap, exoticHunter);
        populateList(wishListResultData.exoticWarlock, wishListResultData.exoticWarlockTotal, itemSummaryInfoHashMap, exoticWarlock);

        // The comparator puts o2 before o1, so votes sort in descending order; for example 5, 12,
        // 3 becomes 12, 5, 3.
        Collections.sort(exoticWeapon, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(catalyst, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(legendaryWeapon, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(exoticTitan, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(exoticHunter, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        Collections.sort(exoticWarlock, (o1, o2) -> o2.getItemVotes().compareTo(o1.getItemVotes()));
        // Wish list cards are sorted ascending by the text of their tier name.
        Collections.sort(wishListItemsList, (o1, o2) -> o1.getTierTypeName().compareTo(o2.getTierTypeName()));

        setViewPager(exoticWeapon, catalyst, legendaryWeapon, exoticTitan, exoticHunter, exoticWarlock, wishListItemsList);
    }

    /**
     * Builds one row per voted hash, each carrying that item's votes and the category total.
     * Hashes with no loaded definition are skipped, and a null map leaves the list empty.
     */
    private void populateList(HashMap<String, Integer> hashMap, int total, HashMap<String, ItemSummaryInfo> itemSummaryInfoHashMap, ArrayList<WishListRecyclerInfo> list) {
        if (hashMap != null) {
            String itemHash;
            Integer votes;
            for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                itemHash = entry.getKey();
                votes = entry.getValue();

                ItemSummaryInfo item = itemSummaryInfoHashMap.get(itemHash);
                if (item != null) {
                    WishListRecyclerInfo wishListRecyclerItem = new WishListRecyclerInfo(item.getItemName(), item.getIconUrl(),
                            item.getBucketName(), item.getItemType(), item.getItemDescription(), item.getScreenshotUrl(),
                            item.getItemHash(), item.getDamageType(), votes, total, item.getClassType(), null,
                            item.getAmmoType(), item.getTierTypeName(), item.getLoreHash());

                    list.add(wishListRecyclerItem);
                }
            }
        }
    }

    private void setViewPager(ArrayList<WishListRecyclerInfo> exoticWeapon, ArrayList<WishListRecyclerInfo> catalyst,
                              ArrayList<WishListRecyclerInfo> legendaryWeapon, ArrayList<WishListRecyclerInfo> exoticTitan,
                              ArrayList<WishListRecyclerInfo> exoticHunter, ArrayList<WishListRecyclerInfo> exoticWarlock,
                              ArrayList<ItemSummaryInfo> wishListItemsList) {

        TabLayout tabLayout = findViewById(R.id.tab_layout_wish_list_results);
        ViewPager viewPager = findViewById(R.id.view_pager_wish_list_results);
        LinearLayout progressLayout = findViewById(R.id.linear_layout_progress);

        // On the first result the adapter is built, the tabs are linked to it, the user's wish
        // list is shown, and the progress view is swapped for the pager. Later polls only replace
        // the category lists, so the wish list section is built just once.
        if (mWishListResultsViewPagerAdapter == null) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is
            // moved to RESUMED.
            mWishListResultsViewPagerAdapter = new WishListResultsViewPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
                    exoticWeapon, catalyst, legendaryWeapon, exoticTitan, exoticHunter, exoticWarlock);

            // Pager pages can ask for the banner to be shown or hidden through mAdHelper.
            mWishListResultsViewPagerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));

            viewPager.setAdapter(mWishListResultsViewPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            setUsersWishList(wishListItemsList);

            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);

        } else {
            mWishListResultsViewPagerAdapter.updateLists(exoticWeapon, catalyst, legendaryWeapon,
                    exoticTitan, exoticHunter, exoticWarlock);
        }
    }

    private void setUsersWishList(ArrayList<ItemSummaryInfo> wishListItemsList) {
        // An empty wish list leaves its section hidden.
        if (!wishListItemsList.isEmpty()) {
            LinearLayout wishListLayout = findViewById(R.id.linear_layout_wish_list);
            TextView infoTextView = findViewById(R.id.text_view_wish_list_info);
            RecyclerView recyclerView = findViewById(R.id.recycler_view_wish_list);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
            infoTextView.setTypeface(typeface);
            infoTextView.setText("Your wish list of the week:");

            // Lays the wish list cards out in one horizontal row.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            WishListSelectionRecyclerAdapter mAdapter = new WishListSelectionRecyclerAdapter(this, true, wishListItemsList);
            mAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
            recyclerView.setAdapter(mAdapter);

            wishListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polling starts here, from onCreate and again from onPostResume after a pause, only while
     * didXurArrive is false. The single getVotes call in onCreate runs either way.
     */
    private void setPeriodicUpdate() {
        if (!didXurArrive) {
            mHandler.postDelayed(updateVotes, UPDATE_FREQUENCY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from SettingsActivity, started with request code 2 in setButtons, are
        // handled here.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);
                // When settings asks for a reload, the purchase banner is hidden and a fresh
                // banner ad load is started, which shows that banner again if the load fails.
                if (shouldReloadBanner) {
                    mPremiumBannerLayout.setVisibility(View.GONE);
                    loadBannerAd();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Cancels the pending poll; a read or definition task already in progress still finishes
        // and updates the views.
        mHandler.removeCallbacks(updateVotes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-checks premium status, the interstitial status and the billing helper.
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after onResume; polling restarts only when onPause ran first, so no
        // second copy of updateVotes is posted.
        if (isPaused) {
            isPaused = false;
            setPeriodicUpdate();
        }
    }

    private void checkForPremium() {
        // Hides the ad when the user has become premium while the banner is still showing.
        if (mAdHelper.isPremiumUser() && mAdLayout.getVisibility() == View.VISIBLE) {
            hideBannerAdLayout();
        }
    }

    private void checkBillingManager() {
        BillingManager billingManager = BillingManager.getInstance();
        // Creates and registers the billing helper only when the singleton has none yet, so later
        // resumes reuse it.
        if (billingManager.getInAppPurchaseHelper() == null) {
            InAppPurchaseHelper inAppPurchaseHelper = new InAppPurchaseHelper(this);
            inAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(inAppPurchaseHelper);
        }
    }

    private void setBackPressListener() {
        // Handle user using back button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        });
    }

}
