/*
 * Shows the current exotic items in four grids (titan, hunter, warlock and weapons) and, when
 * started in wish-list mode, collects one pick per grid and sends them as votes. The item list
 * comes from one of two sources. If the caller passes the item list and class map as JSON extras,
 * they are used directly. Otherwise a one-time Firebase read of "armory" is followed by two
 * chained background SQLite lookups, first item definitions and then bucket definitions, which
 * build the same two structures. setRecyclerViewAdapter splits the items into the grids, and
 * wish-list picks land in four hash fields that the send button reads before sendVotes writes to
 * Firebase, sometimes after an interstitial ad. finishActivity hands the list and map back as JSON
 * so a later launch can skip both lookups, and banner, premium-banner and billing handling runs
 * alongside.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ArmoryInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.ArmoryRecyclerAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoticArmoryActivity extends AppCompatActivity {

    /**
     * Set from the result of the settings or results screen and forwarded to the caller in
     * finishActivity, so the caller knows whether to load its own banner again.
     */
    private boolean shouldReloadBanner = false;
    private AdHelper mAdHelper;
    private LinearLayout mAdLayout;
    private LinearLayout mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;
    private SharedPreferences mSharedPreferences;
    private boolean shouldDisplayConsentOptions = false;
    private LinearLayout mProgressBarLayout;
    private NestedScrollView mRecyclerViewsLayout;
    /**
     * Holds the built items once the grids are filled; finishActivity returns it only when both
     * this list and mItemClassMap are non-null.
     */
    private List<ItemSummaryInfo> mArmoryItemsDefinedList;
    /**
     * Maps each item hash to one of "titan_item", "hunter_item", "warlock_item" or
     * "weapon_item_nane". setRecyclerViewAdapter switches on these exact strings, so the spellings
     * must match in both places.
     */
    private HashMap<Long,String> mItemClassMap;
    private DatabaseReference mArmoryReference;
    /**
     * In these four fields, null means nothing has been picked in that category yet. The send
     * button counts how many are non-null, and sendVotes writes only the non-null ones.
     */
    private Long mSelectedTitanItemHash = null;
    private Long mSelectedHunterItemHash = null;
    private Long mSelectedWarlockItemHash = null;
    private Long mSelectedWeaponItemHash = null;
    /**
     * Read from the intent only in wish-list mode and otherwise stays 0, which is the base that
     * sendVotes adds four days to.
     */
    private Long mXurArrivalTimeInMillis = 0L;
    private boolean isWishListEnabled;
    /**
     * Bound to the main looper, so the delayed runnable in displayWarning changes the warning view
     * on the UI thread.
     */
    Handler mWarningHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exotic_armory);

        setStatusAndNavigationBarColors();

        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        ImageView settingsImageView = findViewById(R.id.armory_settings_icon);

        mAdHelper = new AdHelper(this);
        // The same "user_preferences" file holds the interstitial show time, the wish-list reset
        // date and the cached in-app price used below.
        mSharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);

        // Runs before the intent is read, so the banner starts loading while the item data is
        // still being prepared.
        checkToDisplayBannerAds();

        Intent dataIntent = getIntent();
        shouldDisplayConsentOptions = dataIntent.getBooleanExtra("should_display_consent_options", false);

        // The settings screen is started with request code 2, and onActivityResult uses that code
        // to pick up whether the banner should be reloaded.
        settingsImageView.setOnClickListener(view -> {

            Intent settingsIntent = new Intent(ExoticArmoryActivity.this, SettingsActivity.class);
            settingsIntent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            startActivityForResult(settingsIntent, 2);
        });

        mProgressBarLayout = findViewById(R.id.armory_progress_bar_layout);
        mRecyclerViewsLayout = findViewById(R.id.armory_recycler_adapters_layout);

        TextView mTitleTextView = findViewById(R.id.armory_title_text);
        TextView mTitanTextView = findViewById(R.id.armory_titan_armor_text);
        TextView mHunterTextView = findViewById(R.id.armory_hunter_armor_text);
        TextView mWarlockTextView = findViewById(R.id.armory_warlock_armor_text);
        ImageView mBackIcon = findViewById(R.id.armory_back_icon);

        // Fonts are loaded from the app assets, and a missing asset file would fail here during
        // onCreate.
        Typeface fontHeader = Typeface.createFromAsset(this.getAssets(),"fonts/grotesk_bold.ttf");
        Typeface font = Typeface.createFromAsset(this.getAssets(),"fonts/grotesk_regular.ttf");

        mTitleTextView.setTypeface(fontHeader);
        mTitanTextView.setTypeface(font);
        mHunterTextView.setTypeface(font);
        mWarlockTextView.setTypeface(font);

        mBackIcon.setOnClickListener(view -> finishActivity());

        // Only used by setArmory, but it is created up front so the reference exists whichever
        // data source is chosen below.
        mArmoryReference = FirebaseDatabase.getInstance().getReference().child("armory");

        Intent intent = getIntent();
        String armoryItemsDefinedList = intent.getStringExtra("armory_defined_list");
        String itemClassMap = intent.getStringExtra("armory_item_class_map");
        // The title and banner are switched to wish-list mode before any grid is built, because
        // setRecyclerViewAdapter reads isWishListEnabled when it decides whether to attach
        // selection listeners.
        isWishListEnabled = intent.getBooleanExtra("is_wishlist_enabled",false);
        if (isWishListEnabled) {
            setForWishlist();
            mXurArrivalTimeInMillis = intent.getLongExtra("xur_arrival_in_milliseconds",0);
        }

        // Both extras must be present to skip the lookups; these are the same keys that
        // finishActivity writes, so a caller that passes back a previous result reuses it
        // directly.
        if (armoryItemsDefinedList != null && itemClassMap != null) {
            Gson gson = new Gson();
            Type itemSummaryInfoListToken = new TypeToken<List<ItemSummaryInfo>>(){}.getType();
            // Gson needs TypeToken types because the generic element and key types of List and
            // HashMap are erased at runtime; with a plain class, the hashes would not come back as
            // Long keys.
            Type itemClassMapToken = new TypeToken<HashMap<Long,String>>(){}.getType();

            mArmoryItemsDefinedList = gson.fromJson(armoryItemsDefinedList,itemSummaryInfoListToken);
            mItemClassMap = gson.fromJson(itemClassMap,itemClassMapToken);

            setRecyclerViewAdapter(mArmoryItemsDefinedList,mItemClassMap);

        } else {
            // With no cached data, the grids stay hidden behind the progress layout until the
            // Firebase and SQLite chain finishes and calls setRecyclerViewAdapter.
            setArmory();
        }
    }

    private void setStatusAndNavigationBarColors() {
        // The status and navigation bar colours below only take effect when the window draws the
        // system bar backgrounds itself, so this flag is added first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    /**
     * Premium users never load a banner. For other users, a failed banner load shows the in-app
     * purchase banner in its place.
     */
    private void checkToDisplayBannerAds() {
        if (!mAdHelper.isPremiumUser()) {
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        // The failure listener is registered before the load starts, so a load that fails at once
        // still reaches displayPremiumBanner.
        mAdHelper.setBannerLoadFailedListener(
                this::displayPremiumBanner
        );  // show the premium banner if the banner ad fails to load

        mAdHelper.loadBannerAd(mAdLayout, true);
    }

    /**
     * Only changes the visible header and shows the instructions and banner; the selection
     * behaviour itself is wired separately in setRecyclerViewAdapter.
     */
    public void setForWishlist() {
        TextView wishListInstructions = findViewById(R.id.armory_wishlist_instructions);
        LinearLayout wishListBanner = findViewById(R.id.armory_wishlist_banner);
        TextView mTitleTextView = findViewById(R.id.armory_title_text);

        mTitleTextView.setText("GUARDIAN WISH LIST");
        wishListInstructions.setVisibility(View.VISIBLE);
        wishListBanner.setVisibility(View.VISIBLE);

        Typeface font = Typeface.createFromAsset(this.getAssets(),"fonts/grotesk_regular.ttf");
        wishListInstructions.setTypeface(font);

    }

    /**
     * Reads the "armory" node once and then runs two AsyncTasks in sequence. The first fetches
     * item definitions for every hash. The second fetches bucket definitions for the bucket hashes
     * read from those items, and then builds the items and fills the grids.
     */
    public void setArmory() {

        ValueEventListener armoryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The snapshot maps onto ArmoryInfo, whose four lists hold the item hashes for
                // weapons, hunter, titan and warlock.
                ArmoryInfo armoryInfo = dataSnapshot.getValue(ArmoryInfo.class);
                int i;
                // Armory Info collected, now fetch detailed information from SQL
                HashMap<Long,String> armoryItemsClassMap = new HashMap<>();
                String itemHashes = "";
                // The hashes are joined with ", " in the order weapons, hunter, titan, warlock.
                // For example, weapons [11, 22], hunter [33], titan [] and warlock [44, 55] give
                // "11, 22, 33, 44, 55", which becomes the single argument of the first query.
                for (i = 0; i < armoryInfo.getWeapons().size();i++) {
                    itemHashes = itemHashes + armoryInfo.getWeapons().get(i).toString() + ", ";
                    armoryItemsClassMap.put(armoryInfo.getWeapons().get(i),"weapon_item_nane");
                }
                for (i = 0; i < armoryInfo.getHunter().size();i++) {
                    itemHashes = itemHashes + armoryInfo.getHunter().get(i).toString() + ", ";
                    armoryItemsClassMap.put(armoryInfo.getHunter().get(i),"hunter_item");
                }
                for (i = 0; i < armoryInfo.getTitan().size();i++) {
                    itemHashes = itemHashes + armoryInfo.getTitan().get(i).toString() + ", ";
                    // If a hash appears in more than one list, the put from the later loop wins,
                    // so warlock overrides titan, titan overrides hunter, and hunter overrides
                    // weapons.
                    armoryItemsClassMap.put(armoryInfo.getTitan().get(i),"titan_item");
                }
                for (i = 0; i < armoryInfo.getWarlock().size(); i++) {
                    // For cleanliness in parsing, do not add a comma and space to the end
                    if (i != armoryInfo.getWarlock().size() - 1 ) {
                        itemHashes = itemHashes + armoryInfo.getWarlock().get(i).toString() + ", ";
                    } else {
                        itemHashes = itemHashes + armoryInfo.getWarlock().get(i).toString();
                    }
                    armoryItemsClassMap.put(armoryInfo.getWarlock().get(i),"warlock_item");
                }


                // Sql query into retrieving information about the armory
                List<Long> armoryItemsList = new ArrayList<>();
                // This list keeps the same order as the hash string and also keeps duplicates.
                // Later loops use its index to line up bucket hashes and build items, so a
                // duplicate hash produces two items in the same grid.
                armoryItemsList.addAll(armoryInfo.getWeapons());
                armoryItemsList.addAll(armoryInfo.getHunter());
                armoryItemsList.addAll(armoryInfo.getTitan());
                armoryItemsList.addAll(armoryInfo.getWarlock());


                // The SQLite lookup runs off the main thread, and onPostExecute returns to the
                // main thread, where the second task is started and, in the end, the views are
                // changed.
                new AsyncTask<String, Void, HashMap<Long,JSONObject>>() {
                    @Override
                    protected HashMap<Long,JSONObject> doInBackground(String... strings) {
                        // Stays empty when the SQLite query throws JSONException, so every item
                        // falls back as for a missing definition.
                        HashMap<Long,JSONObject> itemHashObjectsMap = new HashMap<>();

                        try {
                            // Fetches every requested definition in one call. The result is keyed
                            // by item hash, and hashes with no definition simply have no entry.
                            itemHashObjectsMap = SqlLiteOpenHelper.getInstance(ExoticArmoryActivity.this, "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return itemHashObjectsMap;
                    }
                    protected void onPostExecute(HashMap<Long,JSONObject> itemHashObjectsMap) {
                        super.onPostExecute(itemHashObjectsMap);
                        String bucketHashes = "";
                        List<Long> bucketHashList = new ArrayList<>();
                        for (int j = 0; j  < armoryItemsList.size(); j++) {
                            // A hash with no definition gives null here, and the call below then
                            // throws. The catch leaves the bucket hash at 0.
                            JSONObject tempItem = itemHashObjectsMap.get(armoryItemsList.get(j));
                            Long bucketHashSub = 0L;
                            try {
                                bucketHashSub = tempItem.getJSONObject("inventory").getLong("bucketTypeHash");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An entry is added for every item, including the 0 placeholder, so
                            // bucketHashList.get(i) always matches armoryItemsList.get(i) in the
                            // second task.
                            bucketHashList.add(bucketHashSub);
                            // The bucket hashes are joined like the item hashes, with no separator
                            // after the last one. For example, three items give "b1, b2, b3".
                            if ( j != armoryItemsList.size() - 1) {
                                bucketHashes = bucketHashes + bucketHashSub + ", ";
                            } else {
                                bucketHashes += bucketHashSub;
                            }
                        }

                        // The second lookup can only start here, because the bucket hashes come
                        // from the item definitions returned by the first task.
                        new AsyncTask<String, Void, HashMap<Long,JSONObject>>() {
                            @Override
                            protected HashMap<Long,JSONObject> doInBackground(String... strings) {
                                HashMap<Long,JSONObject> bucketDefinitionObjectMap = null;
                                try {
                                    // If this call throws JSONException, the map stays null, and
                                    // every bucket lookup in onPostExecute then takes the fallback
                                    // name.
                                    bucketDefinitionObjectMap = SqlLiteOpenHelper.getInstance(ExoticArmoryActivity.this, "destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return bucketDefinitionObjectMap;
                            }

                            // Builds one ItemSummaryInfo per entry of armoryItemsList, in the same
                            // order. Each item starts from defaults and is filled field by field,
                            // with a separate try block for each group of fields, so one missing
                            // field does not discard the rest.
                            protected void onPostExecute(HashMap<Long,JSONObject> bucketDefinitionObjectMap) {
                                super.onPostExecute(bucketDefinitionObjectMap);

                                int i;
                                String itemBucketName;
                                List<ItemSummaryInfo> armoryItemsDefinedList = new ArrayList<>();

                                for (i = 0; i < armoryItemsList.size(); i++) {

                                    Long itemSummaryHash = armoryItemsList.get(i);
                                    Long itemDamageHash = 0L;
                                    // The defaults stand for missing values: -1 for the class,
                                    // empty strings for the texts, 0 for ammo, and the
                                    // missing-icon path for the images.
                                    Integer itemClassType = -1;
                                    String itemTypeTemp = "";
                                    String itemNameTemp = "";
                                    String itemInventoryIconTemp = "/img/misc/missing_icon.png";
                                    String itemFlavorText = "";
                                    Integer itemAmmoType = 0;
                                    JSONObject itemSummarySpecific;

                                    String itemScreenshotUrlTemp = "/img/misc/missing_icon.png";
                                    try {
                                        itemSummarySpecific = itemHashObjectsMap.get(itemSummaryHash);

                                        itemNameTemp = itemSummarySpecific.getJSONObject("displayProperties").getString("name");
                                        itemInventoryIconTemp= itemSummarySpecific.getJSONObject("displayProperties").getString("icon");
                                        itemTypeTemp = itemSummarySpecific.getString("itemTypeDisplayName");
                                        itemClassType = itemSummarySpecific.getInt("classType"); //0-Titan, 1-Hunter, 2 - Warlock, 3 - General
                                        // Unlike the other fields in this block, a missing
                                        // screenshot gives an empty string here instead of
                                        // throwing, so the texts read after it are still
                                        // attempted.
                                        itemScreenshotUrlTemp = itemSummarySpecific.optString("screenshot","");
                                        itemFlavorText = itemSummarySpecific.getString("flavorText");
                                        // An empty flavor text falls back to the description from
                                        // displayProperties, so items without flavor text still
                                        // show some text.
                                        if (itemFlavorText.equals("")) {
                                            itemFlavorText = itemSummarySpecific.getJSONObject("displayProperties").getString("description");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The damage-type lookup is outside the first try block,
                                        // so a missing damage type leaves itemDamageHash at 0
                                        // without affecting the name or other fields read above.
                                        itemDamageHash = itemHashObjectsMap.get(itemSummaryHash).getLong("defaultDamageTypeHash");
                                    } catch (Exception e) {
                                        // Not every item has a damage type
                                    }

                                    try {
                                        itemAmmoType = itemHashObjectsMap.get(itemSummaryHash).getJSONObject("equippingBlock").getInt("ammoType");
                                    } catch (Exception e) {
                                        // Not every item has an ammo type
                                    }


                                    try {
                                        // The bucket is found through the parallel list: position
                                        // i's bucket hash gives the name of the item's slot.
                                        itemBucketName = bucketDefinitionObjectMap.get(bucketHashList.get(i)).getJSONObject("displayProperties").getString("name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // When the bucket lookup fails for any reason, including a
                                        // null map or no entry, the name becomes "Engram" only if
                                        // the item name contains "Engram", and otherwise an empty
                                        // string.
                                        itemBucketName = "Engram";
                                        if (!itemNameTemp.contains("Engram")) {
                                            itemBucketName = "";
                                        }
                                    }
                                    String tierTypeName = "";
                                    long loreHash = -1;
                                    // The tier name and loreHash are read together. A missing item
                                    // or inventory block leaves the tier empty and loreHash at -1,
                                    // and optLong also gives -1 when only loreHash is absent.
                                    try {
                                        JSONObject summaryItemForTier = itemHashObjectsMap.get(itemSummaryHash);
                                        tierTypeName = summaryItemForTier.getJSONObject("inventory").getString("tierTypeName");
                                        loreHash = summaryItemForTier.optLong("loreHash",-1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                    // The two later missing-icon paths fill further image fields
                                    // of ItemSummaryInfo with the same placeholder used for items
                                    // without an icon.
                                    armoryItemsDefinedList.add(new ItemSummaryInfo(itemNameTemp,itemBucketName,itemTypeTemp, itemInventoryIconTemp, itemFlavorText, itemScreenshotUrlTemp, tierTypeName,
                                            "/img/misc/missing_icon.png", "/img/misc/missing_icon.png", itemClassType, itemAmmoType, 0, 0, itemSummaryHash, itemDamageHash, loreHash, null, false));
                                }
                                // Finished adding in the Summary Info for all items;  create RecyclerView adapters
                                setRecyclerViewAdapter(armoryItemsDefinedList, armoryItemsClassMap);

                            }

                        }.execute(bucketHashes);


                    }
                }.execute(itemHashes);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w("Where is Xur?", "loadPost:onCancelled", databaseError.toException());
            }
        };
        // A single-value listener fires once and is then removed, so later changes to "armory" do
        // not rebuild the grids while the screen is open.
        mArmoryReference.addListenerForSingleValueEvent(armoryListener);

    }

    /**
     * Saves the list and map for finishActivity, splits the items into four grids by their
     * class-map value, sorts each grid by item type, and in wish-list mode records the picks. It
     * then swaps the progress layout for the grids.
     */
    public void setRecyclerViewAdapter(List<ItemSummaryInfo> armoryItemsDefinedList, HashMap<Long,String> armoryItemsClassMap) {
        mArmoryItemsDefinedList = armoryItemsDefinedList;
        mItemClassMap = armoryItemsClassMap;
        RecyclerView weaponRecyclerView = findViewById(R.id.armory_weapon_recyclerview);
        RecyclerView hunterRecyclerView = findViewById(R.id.armory_hunter_recyclerview);
        RecyclerView titanRecyclerView = findViewById(R.id.armory_titan_recyclerview);
        RecyclerView warlockRecyclerView = findViewById(R.id.armory_warlock_recyclerview);

        ImageView titanSelectedItemIcon = findViewById(R.id.wishlist_selected_titan_armor_icon);
        ImageView hunterSelectedItemIcon = findViewById(R.id.wishlist_selected_hunter_armor_icon);
        ImageView warlockSelectedItemIcon = findViewById(R.id.wishlist_selected_warlock_armor_icon);
        ImageView weaponSelectedItemIcon = findViewById(R.id.wishlist_selected_weapon_icon);
        TextView titanPlusTextView = findViewById(R.id.titan_plus_text);
        TextView hunterPlusTextView = findViewById(R.id.hunter_plus_text);
        TextView warlockPlusTextView = findViewById(R.id.warlock_plus_text);
        TextView weaponPlusTextView = findViewById(R.id.weapon_plus_text);

        ArrayList<ItemSummaryInfo> weaponList = new ArrayList<>();
        ArrayList<ItemSummaryInfo> titanList = new ArrayList<>();
        ArrayList<ItemSummaryInfo> hunterList = new ArrayList<>();
        ArrayList<ItemSummaryInfo> warlockList = new ArrayList<>();

        int i;
        ItemSummaryInfo itemTemp;
        for (i = 0; i < armoryItemsDefinedList.size(); i++) {
            // Each item's class comes from the map, not from the item itself; a value that matches
            // none of the four strings drops the item from every grid.
            switch(armoryItemsClassMap.get(armoryItemsDefinedList.get(i).getItemHash())) {
                case "titan_item":
                    itemTemp = armoryItemsDefinedList.get(i);
                    titanList.add(itemTemp);
                    break;
                case "hunter_item":
                    itemTemp = armoryItemsDefinedList.get(i);
                    hunterList.add(itemTemp);
                    break;
                case "warlock_item":
                    itemTemp = armoryItemsDefinedList.get(i);
                    warlockList.add(itemTemp);
                    break;
                case "weapon_item_nane":
                    itemTemp = armoryItemsDefinedList.get(i);
                    weaponList.add(itemTemp);
                    break;
                default:
                    break;
            }

        }
        // The sort compares item-type strings in natural String order, which is case-sensitive.
        // Collections.sort is stable, so items with the same type keep their order from the lookup
        // list.
        Collections.sort(hunterList,(first,second) -> first.getItemType().compareTo(second.getItemType()));
        Collections.sort(titanList,(first,second) -> first.getItemType().compareTo(second.getItemType()));
        Collections.sort(warlockList,(first,second) -> first.getItemType().compareTo(second.getItemType()));
        Collections.sort(weaponList,(first,second) -> first.getItemType().compareTo(second.getItemType()));

        // Each grid has four columns and cannot scroll vertically itself, so all four grids scroll
        // together inside the enclosing NestedScrollView.
        titanRecyclerView.setLayoutManager(new GridLayoutManager(this, 4){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ArmoryRecyclerAdapter mTitanRecyclerAdapter = new ArmoryRecyclerAdapter(titanList,ExoticArmoryActivity.this);
        if (isWishListEnabled) {
            mTitanRecyclerAdapter.setWishlistSelectionListener(
                    (itemIconPath, itemHash, itemPosition) -> {
                        // The titan listener reacts only when its third argument is 0. The hunter,
                        // warlock and weapon listeners below use 1, 2 and 3 in the same way.
                        if (itemPosition == 0)
                        {
                            mSelectedTitanItemHash = itemHash;
                            titanPlusTextView.setVisibility(View.INVISIBLE);
                            // The icon path is appended to the host prefix. If the image fails to
                            // load, a blank white drawable is shown, and the plus sign is hidden
                            // either way.
                            Picasso.with(ExoticArmoryActivity.this).load("https://www.bungie.net" + itemIconPath).error(R.drawable.blank_white_96x96).into(titanSelectedItemIcon);
                            final Button bottomButton = findViewById(R.id.armory_send_votes_button);
                            // Once any category has a pick, the send button turns to the exotic
                            // colour; it is never reset because picks cannot be cleared here.
                            bottomButton.setBackgroundColor(ContextCompat.getColor(ExoticArmoryActivity.this,R.color.item_color_exotic));

                        }
            });
        }
        // Each grid's adapter can ask for the ad banner to be hidden or shown, and all four
        // forward that request to the same AdHelper.
        mTitanRecyclerAdapter.setBannerVisibilityListener(
                shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner)
        );
        titanRecyclerView.setAdapter(mTitanRecyclerAdapter);

        hunterRecyclerView.setLayoutManager(new GridLayoutManager(this, 4){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ArmoryRecyclerAdapter mHunterRecyclerAdapter = new ArmoryRecyclerAdapter(hunterList,ExoticArmoryActivity.this);
        if (isWishListEnabled) {
            mHunterRecyclerAdapter.setWishlistSelectionListener(
                    (itemIconPath,itemHash,itemPosition) -> {
                        if (itemPosition == 1) {
                            mSelectedHunterItemHash = itemHash;
                            hunterPlusTextView.setVisibility(View.INVISIBLE);
                            Picasso.with(ExoticArmoryActivity.this).load("https://www.bungie.net" + itemIconPath).error(R.drawable.blank_white_96x96).into(hunterSelectedItemIcon);
                            final Button bottomButton = findViewById(R.id.armory_send_votes_button);
                            bottomButton.setBackgroundColor(ContextCompat.getColor(ExoticArmoryActivity.this,R.color.item_color_exotic));
                        }
            });
        }
        mHunterRecyclerAdapter.setBannerVisibilityListener(
                shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner)
        );
        hunterRecyclerView.setAdapter(mHunterRecyclerAdapter);

        warlockRecyclerView.setLayoutManager(new GridLayoutManager(this, 4){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ArmoryRecyclerAdapter mWarlockRecyclerAdapter = new ArmoryRecyclerAdapter(warlockList,ExoticArmoryActivity.this);
        if (isWishListEnabled) {
            mWarlockRecyclerAdapter.setWishlistSelectionListener(
                    (itemIconPath, itemHash, itemPosition) -> {
                        if (itemPosition == 2) {
                            mSelectedWarlockItemHash = itemHash;
                            warlockPlusTextView.setVisibility(View.INVISIBLE);
                            Picasso.with(ExoticArmoryActivity.this).load("https://www.bungie.net" + itemIconPath).error(R.drawable.blank_white_96x96).into(warlockSelectedItemIcon);
                            final Button bottomButton = findViewById(R.id.armory_send_votes_button);
                            bottomButton.setBackgroundColor(ContextCompat.getColor(ExoticArmoryActivity.this, R.color.item_color_exotic));
                        }
                    });
        }
        mWarlockRecyclerAdapter.setBannerVisibilityListener(
                shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner)
        );
        warlockRecyclerView.setAdapter(mWarlockRecyclerAdapter);


        weaponRecyclerView.setLayoutManager(new GridLayoutManager(this, 4){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ArmoryRecyclerAdapter mWeaponRecyclerAdapter = new ArmoryRecyclerAdapter(weaponList,ExoticArmoryActivity.this);
        if (isWishListEnabled) {
            mWeaponRecyclerAdapter.setWishlistSelectionListener(
                    (itemIconPath, itemHash, itemPosition) -> {
                        if (itemPosition == 3) {
                            mSelectedWeaponItemHash = itemHash;
                            weaponPlusTextView.setVisibility(View.INVISIBLE);
                            Picasso.with(ExoticArmoryActivity.this).load("https://www.bungie.net" + itemIconPath).error(R.drawable.blank_white_96x96).into(weaponSelectedItemIcon);
                            final Button bottomButton = findViewById(R.id.armory_send_votes_button);
                            bottomButton.setBackgroundColor(ContextCompat.getColor(ExoticArmoryActivity.this,R.color.item_color_exotic));
                        }
            });
        }
        mWeaponRecyclerAdapter.setBannerVisibilityListener(
                shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner)
        );
        // Only the weapon adapter gets a warning listener, and its messages use the same timed
        // warning view as the send button.
        mWeaponRecyclerAdapter.setWishlistWarningListener(
                warningMessage -> displayWarning(warningMessage)
        );
        weaponRecyclerView.setAdapter(mWeaponRecyclerAdapter);

        final Button bottomButton = findViewById(R.id.armory_send_votes_button);
        bottomButton.setOnClickListener(view -> {
            // The click has three outcomes: no picks shows a warning, all four picks go straight
            // to checkAndDisplayInterstitial, and partial picks ask for confirmation first.
            if ( mSelectedTitanItemHash == null
                    && mSelectedHunterItemHash == null
                    && mSelectedWarlockItemHash == null
                    && mSelectedWeaponItemHash == null) {
                // Must select at least one item
                displayWarning("You need to select at least one item to vote.");
                return;
            } else if (mSelectedTitanItemHash != null
                    && mSelectedHunterItemHash != null
                    && mSelectedWarlockItemHash != null
                    && mSelectedWeaponItemHash != null) {
                // User selects the required items
                checkAndDisplayInterstitial();
            }  else {
                // Give the user another chance to change there mind
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Cancel does nothing, so the picks stay as they are and the user can add more
                // before tapping the button again.
                builder.setMessage("You have not selected wish list items for all categories. Send anyway?")
                        .setNegativeButton("Cancel", (dialogInterface, which) -> {

                        })
                        .setPositiveButton("Yes", (dialogInterface, which) -> checkAndDisplayInterstitial());
                AlertDialog dialog = builder.create();
                // The button colours are set in the show listener because an AlertDialog's buttons
                // exist only after it has been shown.
                dialog.setOnShowListener( dialogInterface -> {
                    Button buttonConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    buttonConfirm.setTextColor(ContextCompat.getColor(ExoticArmoryActivity.this,R.color.dialog_fragment_background));

                    Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    buttonCancel.setTextColor(ContextCompat.getColor(ExoticArmoryActivity.this,R.color.dialog_fragment_background));
                });
                dialog.show();
            }

        });

        // This is the last step for both data sources, so the progress layout is hidden only after
        // the grids and button are ready.
        mProgressBarLayout.setVisibility(View.GONE);
        mRecyclerViewsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the message for 3000 ms. Removing pending callbacks first restarts the timer, so a
     * warning at 0 ms followed by another at 2000 ms stays visible until 5000 ms, not 3000 ms.
     */
    private void displayWarning(String warningMessage) {
        TextView warningTextView = findViewById(R.id.text_view_wishlist_warning);
        warningTextView.setText(warningMessage);
        warningTextView.setVisibility(View.VISIBLE);

        mWarningHandler.removeCallbacksAndMessages(null);

        mWarningHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                warningTextView.setVisibility(View.GONE);
            }
        },3000);

    }

    /**
     * Sends the votes directly for premium users, when too little time has passed since the last
     * interstitial, or when no ad is loaded. Otherwise it shows the ad and sends the votes from
     * the dismiss or failed-to-show callback.
     */
    private void checkAndDisplayInterstitial() {
        if (!mAdHelper.isPremiumUser()) {

            // -123321 is the default when no interstitial has been recorded yet, and
            // AdHelper.secondsPassed turns it into an elapsed time.
            long prevDate = mSharedPreferences.getLong("interstitial_ad_show_time", -123321L);
            long secondsPassed = mAdHelper.secondsPassed(prevDate);

            // The comparison is strict, so an elapsed time exactly equal to the frequency does not
            // show an ad.
            if (secondsPassed > mAdHelper.getInterstitialFrequency()) {

                AdManager adManager = AdManager.getInstance();
                // Get a reference to InterstitialAd from AdManager
                InterstitialAd mInterstitialAd = adManager.getInterstitialAd();

                // The ad object comes from the shared AdManager singleton, so it may already have
                // been used or cleared by another screen; null is treated as having no ad.
                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);

                            // Old object can not be reused
                            mAdHelper.clearInterstitialAd();

                            // Load a new interstitial
                            mAdHelper.loadInterstitialAd();

                            // After failure to show, send the votes anyway
                            sendVotes();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Showing the ad only records the display time; the votes are sent
                            // later, after dismissal, so they are not sent twice.
                            super.onAdShowedFullScreenContent();

                            // Save today's date
                            mAdHelper.saveInterstitialDisplayDate();

                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();

                            // Old object can not be reused
                            mAdHelper.clearInterstitialAd();

                            // Load a new interstitial
                            mAdHelper.loadInterstitialAd();

                            // The old ad is cleared and a new one requested before sending, so the
                            // next screen that checks AdManager does not get the ad that was
                            // already shown.
                            sendVotes();

                        }
                    });
                    // Now show the ad
                    mInterstitialAd.show(ExoticArmoryActivity.this);

                } else {
                    // Ad was null, so just send the votes
                    sendVotes();
                }
            } else {
                // Not enough time has passed to warrant another Ad
                sendVotes();
            }
        } else {
            // User is premium
            sendVotes();
        }
    }

    /**
     * Reads the whole wishlist node once, then adds one to each selected item's count in the
     * database itself, so votes sent at the same time by others are kept; a missing count, or one
     * that is not a number, becomes 1. Nodes are "titan", "hunter", "warlock" and "weapons", with
     * weapons plural.
     */
    public void sendVotes() {
        final Button bottomButton = findViewById(R.id.armory_send_votes_button);
        final ProgressBar progressBar = findViewById(R.id.armory_wishlist_progress_bar);
        // The button is hidden while the read is pending, which stops a second tap from sending
        // the votes twice. onCancelled brings it back.
        bottomButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        final DatabaseReference votesReference = FirebaseDatabase.getInstance().getReference().child("wishlist");
        votesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each category writes under its own child keyed by the item hash as a string; for
                // example, a titan pick 123 increments wishlist/titan/123.
                if (mSelectedTitanItemHash != null) {
                    votesReference.child("titan").child(mSelectedTitanItemHash.toString()).setValue(ServerValue.increment(1));
                }
                if (mSelectedHunterItemHash != null) {
                    votesReference.child("hunter").child(mSelectedHunterItemHash.toString()).setValue(ServerValue.increment(1));
                }

                if (mSelectedWarlockItemHash != null) {
                    votesReference.child("warlock").child(mSelectedWarlockItemHash.toString()).setValue(ServerValue.increment(1));
                }

                if (mSelectedWeaponItemHash != null) {
                    votesReference.child("weapons").child(mSelectedWeaponItemHash.toString()).setValue(ServerValue.increment(1));
                }
                // The reset date is the arrival time plus four days. With an arrival of 1,000,000
                // ms it is 346,600,000; without the extra, the arrival stays 0 and the stored
                // value is 345,600,000.
                SharedPreferences.Editor sharedPreferenceEditor = mSharedPreferences.edit();
                // 4 days in milliseconds is 345,600,000
                sharedPreferenceEditor.putLong("guardian_wish_list_reset_date",mXurArrivalTimeInMillis + 345600000);
                // commit writes the preference synchronously, so the date is stored before this
                // screen finishes and the next one starts.
                sharedPreferenceEditor.commit();

                // End Activity and return to the information screen
                ExoticArmoryActivity.this.finishActivity();

                Intent resultIntent = new Intent(ExoticArmoryActivity.this,WishListResultsActivity.class);
                resultIntent.putExtra("did_noodleface_arrive",false);
                resultIntent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);

                // Request code 4 is the second code accepted in onActivityResult, alongside the
                // settings code 2.
                ExoticArmoryActivity.this.startActivityForResult(resultIntent,4);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("Where is Xur?", "loadPost:onCancelled", databaseError.toException());
                // The send button comes back, so the votes can be sent again.
                progressBar.setVisibility(View.GONE);
                bottomButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Ends the screen with a result. RESULT_OK carries the item list and class map as JSON under
     * the same keys onCreate reads, plus the banner flag. RESULT_CANCELED carries only the banner
     * flag.
     */
    public void finishActivity() {
        Intent resultIntent = new Intent();
        // Both structures are needed because setRecyclerViewAdapter cannot place items without the
        // class map, so a result with only one of them would not be usable.
        if (mArmoryItemsDefinedList != null && mItemClassMap != null) {
            // pass on the data to avoid multiple queries
            Type itemSummaryInfoListToken = new TypeToken<List<ItemSummaryInfo>>(){}.getType();
            Type itemClassMapToken = new TypeToken<HashMap<Long,String>>(){}.getType();

            Gson gson = new Gson();
            String jsonSummaryList = gson.toJson(mArmoryItemsDefinedList,itemSummaryInfoListToken);
            String jsonClassMap = gson.toJson(mItemClassMap, itemClassMapToken);

            resultIntent.putExtra("armory_defined_list",jsonSummaryList);
            resultIntent.putExtra("armory_item_class_map",jsonClassMap);
            // The banner flag goes with both result codes, so a banner change made in settings
            // reaches the caller even when the items never loaded.
            resultIntent.putExtra("should_reload_banner",shouldReloadBanner);

            setResult(Activity.RESULT_OK, resultIntent);
            finish();

        } else {
            // Exit without change
            resultIntent.putExtra("should_reload_banner",shouldReloadBanner);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    /**
     * Replaces a failed banner ad with a purchase banner. The price comes from the cached
     * "in_app_price" preference and shows "-" if none has been cached yet.
     */
    private void displayPremiumBanner() {
        TextView premiumBannerHeaderTextView = findViewById(R.id.text_view_premium_banner_header);
        TextView premiumBannerBodyTextView = findViewById(R.id.text_view_premium_banner_body);
        TextView premiumBannerButtonTextView = findViewById(R.id.text_view_purchase_button);

        Typeface fontHeader = Typeface.createFromAsset(this.getAssets(),"fonts/grotesk_bold.ttf");
        Typeface font = Typeface.createFromAsset(this.getAssets(),"fonts/grotesk_regular.ttf");


        premiumBannerHeaderTextView.setTypeface(fontHeader);
        premiumBannerBodyTextView.setTypeface(font);
        premiumBannerButtonTextView.setTypeface(fontHeader);

        String priceString = mSharedPreferences.getString("in_app_price","-");

        premiumBannerHeaderTextView.setText("REMOVE ADS: " + priceString);
        premiumBannerBodyTextView.setText("Lifetime removal of ads with one-time purchase.");
        premiumBannerButtonTextView.setText("BUY");

        // Tapping anywhere on the banner layout starts the purchase, not just the BUY text.
        mPremiumBannerLayout.setOnClickListener(
                view -> launchPurchaseFlow()
        );

        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the InAppPurchaseHelper held by the BillingManager singleton, which checkBillingManager
     * creates in onResume if it is missing.
     */
    private void launchPurchaseFlow() {
        // Reference in the BillingManager singleton to BillingClient
        BillingManager mBillingManager = BillingManager.getInstance();
        InAppPurchaseHelper mInAppPurchaseHelper = mBillingManager.getInAppPurchaseHelper();

        // The listener is set after the flow is launched, and a completed purchase hides the ad
        // layout and its border.
        mInAppPurchaseHelper.launchPurchaseFlow();
        mInAppPurchaseHelper.setPurchaseListener(
                this::hideBannerAdLayout
        );
    }

    /**
     * Only the banner ad and its border are hidden; the premium banner layout stays as it is.
     */
    private void hideBannerAdLayout() {
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    /**
     * Both child screens report whether the banner should be reloaded. Any other request code, or
     * a result other than RESULT_OK, leaves the banner state unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is only returned from settings activity and wish list results activity
        if (requestCode == 2 || requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {

                // Load banner ads if needed
                shouldReloadBanner = data.getBooleanExtra("should_reload_banner",false);

                // When the banner is reloaded, the purchase banner is hidden first; if the new
                // load fails, the failure listener shows it again.
                if (shouldReloadBanner) {
                    // The price button might be being listed, so change that to GONE
                    mPremiumBannerLayout.setVisibility(View.GONE);
                    loadBannerAd();
                }

            }
        }
    }

    /**
     * finishActivity sets the result with the cached data before the default back handling, so
     * going back still returns the list and map to the caller.
     */
    @Override
    public void onBackPressed() {
        finishActivity();

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These checks run on every resume, so a purchase completed while the screen was in the
        // background hides the ads when the user returns.
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    /**
     * The ad layout is hidden only if it is still visible, so repeated resumes after a purchase do
     * nothing further.
     */
    private void checkForPremium() {
        if (mAdHelper.isPremiumUser() && mAdLayout.getVisibility() == View.VISIBLE) {
            hideBannerAdLayout();
        }
    }

    private void checkBillingManager() {

        BillingManager mBillingManager = BillingManager.getInstance();

        // A new billing helper is created and stored in the singleton only when none exists, so
        // screens reuse one helper instead of opening a new billing client on each resume.
        if (mBillingManager.getInAppPurchaseHelper() == null) {
            // A BillingClient is required for purchasing ads or listening

            InAppPurchaseHelper mInAppPurchaseHelper = new InAppPurchaseHelper(this);
            mInAppPurchaseHelper.setUpBillingClient();

            mBillingManager.setInAppPurchaseHelper(mInAppPurchaseHelper);
        }
    }
}
