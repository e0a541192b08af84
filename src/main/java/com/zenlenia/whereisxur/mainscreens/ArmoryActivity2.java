/*
 * Shows a vendor's item list as three tabbed pages (exotic weapons with catalysts, exotic armor
 * for all three classes, legendary weapons) and, in wish list mode, lets the user pick items and
 * send votes for them. onCreate wires the views, ads and intent extras, then defineVendors starts
 * a chain of three background lookups: vendor definitions, then item and currency definitions,
 * then bucket definitions. Each lookup's onPostExecute starts the next, and the last hands the
 * built items to distributeItems, divideToBuckets and setViewPager. In wish list mode the pager
 * adapter reports picked items to checkToAddItemToWishList. The send button goes through
 * checkAndDisplayInterstitial to sendVotes, which increments Firebase counters, saves the list to
 * SharedPreferences, finishes and opens the results screen. shouldReloadBanner is carried from
 * child screens back to this activity's caller through finishActivity.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ArmoryCategoryInfo;
import com.zenlenia.whereisxur.datamodels.CostInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.WishListSelectionRecyclerAdapter;
import com.zenlenia.whereisxur.viewpageradapters.ArmoryViewPagerAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArmoryActivity2 extends AppCompatActivity {

    /**
     * didSendVotes is set by sendVotes and blocks any later send. shouldReloadBanner is set only
     * by onActivityResult and returned to the caller by finishActivity. The two intent flags are
     * read once in parseExtras.
     */
    private boolean didSendVotes = false, shouldDisplayConsentOptions, isWishListEnabled, shouldReloadBanner = false;
    /**
     * Stays 0 when the intent has no arrival time; saveWishList adds the reset offset to it.
     */
    private long mXurArrivalTimeInMillis = 0;
    private AdHelper mAdHelper;
    private SharedPreferences mSharedPreferences;
    private LinearLayout mAdLayout, mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;
    private CoordinatorLayout mCoordinatorLayoutSnackbar;
    private Button mButtonSend;
    private TextView mTextViewWishListSelectionInfo;
    private RecyclerView mRecyclerViewWishListSelection;
    /**
     * Stays null unless wish list mode is on; it is created in checkToDisplayWishListSelection,
     * which runs on the UI thread right after setViewPager registers the selection callback, so
     * the adapter exists before any pick can arrive.
     */
    private WishListSelectionRecyclerAdapter mWishListSelectionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: setReferences creates mAdHelper and the preferences before the
        // banner check uses them, setViews finds mAdLayout before loadBannerAd needs it, and
        // parseExtras reads isWishListEnabled before setTitle and the later pager setup use it.
        // defineVendors comes last because it only starts background loading.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exotic_armory_2);
        setStatusAndNavigationBarColors();
        setReferences();
        setViews();
        checkToDisplayBannerAds();
        parseExtras();
        setButtons();
        setBackPressListener();
        setTitle();
        defineVendors();
    }

    private void setStatusAndNavigationBarColors() {
        // Without this flag the window does not draw the system bar backgrounds, so the status bar
        // colour set next would not appear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.destiny_dark_blue));

        // Set navigation bar color.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    private void setReferences() {
        mAdHelper = new AdHelper(this);
        // The same preferences file supplies the displayed purchase price and the last
        // interstitial show time, and receives the saved wish list.
        mSharedPreferences = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    private void setViews() {
        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        mCoordinatorLayoutSnackbar = findViewById(R.id.coordinator_layout_snackbar);
        mButtonSend = findViewById(R.id.button_wish_list_send);
        mTextViewWishListSelectionInfo = findViewById(R.id.text_view_wish_list_selection_info);
        mRecyclerViewWishListSelection = findViewById(R.id.recycler_view_wish_list_selection);
    }

    private void checkToDisplayBannerAds() {
        // Premium users never start a banner load, so the premium upsell banner, which appears
        // only on a failed load, is never shown to them either.
        if (!mAdHelper.isPremiumUser()) {
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        // The failure listener is set before the load starts, so a failed banner load swaps in the
        // premium purchase banner instead of leaving an empty slot.
        mAdHelper.setBannerLoadFailedListener(this::displayPremiumBanner);
        mAdHelper.loadBannerAd(mAdLayout,true);
    }

    private void displayPremiumBanner() {
        TextView premiumBannerHeader = findViewById(R.id.text_view_premium_banner_header);
        TextView premiumBannerBody = findViewById(R.id.text_view_premium_banner_body);
        TextView premiumBannerButton = findViewById(R.id.text_view_purchase_button);

        Typeface groteskBoldTypeface = Typeface.createFromAsset(getAssets(),"fonts/grotesk_bold.ttf");
        Typeface groteskRegularTypeface = Typeface.createFromAsset(getAssets(),"fonts/grotesk_regular.ttf");
        premiumBannerHeader.setTypeface(groteskBoldTypeface);
        premiumBannerBody.setTypeface(groteskRegularTypeface);
        premiumBannerButton.setTypeface(groteskBoldTypeface);

        // Shows "-" when no price has been stored yet, e.g. "REMOVE ADS: -".
        premiumBannerHeader.setText("REMOVE ADS: " + mSharedPreferences.getString("in_app_price","-"));
        premiumBannerBody.setText("Lifetime removal of ads with one-time purchase.");
        premiumBannerButton.setText("BUY");

        // The whole banner, not just the BUY text, starts the purchase.
        mPremiumBannerLayout.setOnClickListener(v -> launchPurchaseFlow());

        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    private void launchPurchaseFlow() {
        BillingManager billingManager = BillingManager.getInstance();
        InAppPurchaseHelper inAppPurchaseHelper = billingManager.getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();
        // On a completed purchase the ad border and ad layout are hidden at once, without waiting
        // for the next onResume check.
        inAppPurchaseHelper.setPurchaseListener(this::hideBannerAdLayout);
    }

    private void hideBannerAdLayout() {
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    private void parseExtras() {
        Intent intent = getIntent();
        // Missing extras fall back to false, false and 0, which gives the plain armory title and
        // no wish list controls.
        shouldDisplayConsentOptions = intent.getBooleanExtra("should_display_consent_options", false);
        isWishListEnabled = intent.getBooleanExtra("is_wishlist_enabled",false);
        mXurArrivalTimeInMillis = intent.getLongExtra("xur_arrival_in_milliseconds", 0);
    }

    private void setButtons() {
        ImageView backIcon = findViewById(R.id.image_view_back_icon);
        ImageView settingsIcon = findViewById(R.id.image_view_settings_icon);
        // The back icon returns the same result as the system back press.
        backIcon.setOnClickListener(v -> finishActivity());
        settingsIcon.setOnClickListener(v -> {
            Intent intent = new Intent(ArmoryActivity2.this, SettingsActivity.class);
            intent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request code 2 is the one onActivityResult checks for a banner reload coming from
            // settings.
            startActivityForResult(intent, 2);
        });
    }

    /**
     * Always finishes with RESULT_OK and the current shouldReloadBanner flag, so the caller learns
     * whether a child screen asked for a banner reload. Used by the back icon, the back press
     * callback and sendVotes.
     */
    public void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("should_reload_banner", shouldReloadBanner);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setTitle() {
        TextView titleTextView = findViewById(R.id.text_view_armory_title);
        Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        titleTextView.setTypeface(titleTypeface);
        titleTextView.setText(isWishListEnabled ? "GUARDIAN WISH LIST" : "ARMORY");
    }

    private void defineVendors() {
        // The database reads run in doInBackground on a worker thread; onPostExecute runs on the
        // UI thread, where the next stage starts.
        new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

            @Override
            protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                try {
                    SqlLiteOpenHelper helper = SqlLiteOpenHelper.getInstance(ArmoryActivity2.this, "destiny2db");
                    // strings[0] is the comma-separated hash list passed to execute below.
                    return helper.getVendorDefinition(strings[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A vendor definition that fails to parse leaves only the fixed items.
                return new HashMap<>();
            }

            @Override
            protected void onPostExecute(HashMap<Long, JSONObject> vendorDefinitions) {
                super.onPostExecute(vendorDefinitions);
                // Continues the chain on the UI thread with whatever vendor definitions were
                // found, possibly none.
                getAndDefineVendorItems(vendorDefinitions);
            }
        }.execute("2190858386, 3751514131");
    }

    /**
     * Builds the shared state the nested callbacks close over: armoryItemList gives display order,
     * listOfCurrencies holds each cost currency once, and the cost map links each item to its
     * prices. itemHashes collects item and currency hashes into one query string so a single
     * lookup returns both. For example, an item 111 costing 5 of currency 222 gives itemHashes
     * "111, 222, " and maps 111 to [CostInfo("222", 5)].
     */
    private void getAndDefineVendorItems(HashMap<Long, JSONObject> vendorDefinitions) {
        ArrayList<Long> armoryItemList = new ArrayList<>();
        ArrayList<Long> listOfCurrencies = new ArrayList<>();
        StringBuilder itemHashes = new StringBuilder();
        HashMap<Long, ArrayList<CostInfo>> armoryItemCurrenciesCostHashMap = new HashMap<>();
        HashMap<String, ItemSummaryInfo> costDefinitions = new HashMap<>();
        for (JSONObject vendorJSONObject : vendorDefinitions.values()) {
            // The try wraps a whole vendor, so a parse error stops the rest of that vendor's list
            // while items already added and the other vendors are kept.
            try {
                JSONArray xurItemListArray = vendorJSONObject.getJSONArray("itemList");
                for (int j = 0; j < xurItemListArray.length(); j++) {
                    JSONObject xurItem = xurItemListArray.getJSONObject(j);
                    int itemQuantity = xurItem.getInt("quantity");
                    JSONArray xurItemCurrencies = xurItem.getJSONArray("currencies");
                    // Get item hash of Xur armory item.
                    if (itemQuantity == 1 && xurItemCurrencies.length() > 0) {
                        long xurItemHash = xurItem.getLong("itemHash");
                        armoryItemList.add(xurItemHash);
                        itemHashes.append(xurItemHash).append(", ");

                        ArrayList<CostInfo> costInfoList = new ArrayList<>();
                        for (int k = 0; k < xurItemCurrencies.length(); k++) {
                            JSONObject cost = xurItemCurrencies.getJSONObject(k);
                            long currencyHash = cost.getLong("itemHash");
                            int currencyQuantity = cost.getInt("quantity");
                            CostInfo costInfo = new CostInfo(String.valueOf(currencyHash), currencyQuantity);
                            costInfoList.add(costInfo);
                            // Deduplicates across all items, so a currency shared by several items
                            // is queried once and gets one icon entry later.
                            if (!listOfCurrencies.contains(currencyHash)) {
                                listOfCurrencies.add(currencyHash);
                                itemHashes.append(currencyHash).append(", ");
                            }
                        }
                        // If the same item hash appears twice, the later cost list replaces the
                        // earlier one in the map.
                        armoryItemCurrenciesCostHashMap.put(xurItemHash, costInfoList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Items that are always listed, each with the same fixed cost.
        itemHashes.append("266021826, 2273643087, 2809120022");
        armoryItemList.add(266021826L);
        armoryItemList.add(2273643087L);
        armoryItemList.add(2809120022L);
        // One CostInfo list instance is shared by all three fixed items.
        ArrayList<CostInfo> costInfoList = new ArrayList<>();
        costInfoList.add(new CostInfo("800069450", 41));
        armoryItemCurrenciesCostHashMap.put(266021826L, costInfoList);
        armoryItemCurrenciesCostHashMap.put(2273643087L, costInfoList);
        armoryItemCurrenciesCostHashMap.put(2809120022L, costInfoList);

        // Get item definitions for the current Xur armory list.
        new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

            @Override
            protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                try {
                    SqlLiteOpenHelper helper = SqlLiteOpenHelper.getInstance(ArmoryActivity2.this,"destiny2db");
                    // One call returns definitions for every armory item and every currency
                    // queried.
                    return helper.getItemDefinitionObjectAllAtOnce(strings[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A definition that fails to parse gives an empty map, so every item falls back
                // as for a missing definition.
                return new HashMap<>();
            }

            @Override
            protected void onPostExecute(HashMap<Long, JSONObject> itemDefinitions) {
                super.onPostExecute(itemDefinitions);
                List<ItemSummaryInfo> definedArmoryItemsList = new ArrayList<>();
                StringBuilder bucketHashes = new StringBuilder();
                // Walks every returned definition, currencies included, so the bucket query also
                // covers the currencies' buckets.
                for (JSONObject itemDefinition : itemDefinitions.values()) {
                    Long bucketTypeHash = 0L;
                    try {
                        JSONObject inventoryObject = itemDefinition.getJSONObject("inventory");
                        bucketTypeHash = inventoryObject.getLong("bucketTypeHash");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A definition with no inventory adds 0, and a bucket shared by several items
                    // is appended once per item.
                    bucketHashes.append(bucketTypeHash).append(", ");
                }

                // Drops the trailing ", " the loop leaves after the last bucket hash. For example,
                // "12, 34, " becomes "12, 34" before it is used as the query list. With no
                // definitions the list stays empty.
                String bucketHashesString = bucketHashes.length() == 0 ? "" : bucketHashes.toString().substring(0, bucketHashes.toString().length() - 2);
                new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                    @Override
                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                        try {
                            SqlLiteOpenHelper helper = SqlLiteOpenHelper.getInstance(ArmoryActivity2.this, "destiny2db");
                            return helper.getBucketDefinitionObjectAllAtOnce(strings[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A null result here makes every bucket lookup below throw inside its try,
                        // so every bucket name stays empty.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(HashMap<Long, JSONObject> bucketDefinitions) {
                        super.onPostExecute(bucketDefinitions);
                        // Iterates armoryItemList rather than the definitions, so items keep
                        // vendor order followed by the fixed items, and an item with no definition
                        // still appears with default values.
                        for (int i = 0; i < armoryItemList.size(); i++) {
                            Long armorItemHash = armoryItemList.get(i);
                            // Null when the database had no definition for this hash; each try
                            // below then throws and is caught, leaving that field at its default.
                            JSONObject armorItemDefinition = itemDefinitions.get(armorItemHash);

                            // Image fields keep the missing icon if parsing stops before they are read.
                            String tierTypeName = "",
                                    bucketName = "",
                                    itemName = "",
                                    itemType = "",
                                    iconImage = "/img/misc/missing_icon.png",
                                    screenshot = "/img/misc/missing_icon.png",
                                    flavorText = "",
                                    iconWatermark = "/img/misc/missing_icon.png",
                                    iconWatermarkFeatured = "/img/misc/missing_icon.png";
                            // -1 matches none of the class cases in distributeItems, so an item
                            // without a class never lands in an armor list.
                            int classType = -1;
                            Integer defaultDamageType = 0,
                                    ammoType = 0,
                                    lightLevel = 0;
                            Long defaultDamageTypeHash = 0L,
                                    loreHash = -1L,
                                    bucketHash = 0L;
                            boolean isFeatured = false;

                            // Steps in this block stop at the first missing field. For example, a
                            // definition without flavorText also leaves iconWatermark, isFeatured
                            // and iconWatermarkFeatured at their defaults even when they are
                            // present.
                            try {
                                JSONObject displayJSONObject = armorItemDefinition.getJSONObject("displayProperties");
                                itemName = displayJSONObject.getString("name");
                                iconImage = displayJSONObject.getString("icon");
                                itemType = armorItemDefinition.getString("itemTypeDisplayName");
                                // An empty display type becomes "Catalyst" when the name contains
                                // "catalyst" in any letter case.
                                if (itemType.equals("")) {
                                    if (itemName.toLowerCase().contains("catalyst")) {
                                        itemType = "Catalyst";
                                    }
                                }
                                classType = armorItemDefinition.getInt("classType");
                                // Unlike the other image fields, an absent screenshot becomes ""
                                // rather than the missing icon path.
                                screenshot = armorItemDefinition.optString("screenshot", "");
                                flavorText = armorItemDefinition.getString("flavorText");
                                // An empty flavour text falls back to the description, so the item
                                // still gets some body text.
                                if (flavorText.equals("")) {
                                    flavorText = displayJSONObject.getString("description");
                                }
                                iconWatermark = armorItemDefinition.optString("iconWatermark","/img/misc/missing_icon.png");
                                isFeatured = armorItemDefinition.optBoolean("isFeaturedItem",false);
                                iconWatermarkFeatured = armorItemDefinition.optString("iconWatermarkFeatured","/img/misc/missing_icon.png");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Each remaining field has its own try, so one missing field affects
                            // only its own value.
                            try {
                                defaultDamageTypeHash = armorItemDefinition.getLong("defaultDamageTypeHash");
                            } catch (Exception ignored) {
                            }
                            try {
                                JSONObject equippingBlockObject = armorItemDefinition.getJSONObject("equippingBlock");
                                ammoType = equippingBlockObject.getInt("ammoType");
                            } catch (Exception ignored) {
                            }
                            try {
                                JSONObject inventoryObject = armorItemDefinition.getJSONObject("inventory");
                                bucketHash = inventoryObject.getLong("bucketTypeHash");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The bucket name comes from the bucket definition found under
                                // this item's bucket hash.
                                JSONObject bucketTypeObject = bucketDefinitions.get(bucketHash);
                                bucketName = bucketTypeObject.getJSONObject("displayProperties").optString("name","");
                                // Empty bucket names fall back on the item name, with "engram"
                                // checked first, so "Exotic Engram" gets "Engram" and a name
                                // containing both words also gets "Engram".
                                if (bucketName.equals("")) {
                                    if (itemName.toLowerCase().contains("engram")){
                                        bucketName = "Engram";
                                    } else if (itemName.toLowerCase().contains("catalyst")) {
                                        bucketName = "Catalyst";
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                tierTypeName = armorItemDefinition.getJSONObject("inventory").optString("tierTypeName", "");
                                // Absent lore gives -1.
                                loreHash = armorItemDefinition.optLong("loreHash",-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Every hash in armoryItemList had its cost list put into the map when
                            // it was added, so each item gets a cost list.
                            ArrayList<CostInfo> costInfo = armoryItemCurrenciesCostHashMap.get(armorItemHash);
                            definedArmoryItemsList.add(new ItemSummaryInfo(itemName, bucketName, itemType, iconImage, flavorText,
                                    screenshot, tierTypeName, iconWatermark, iconWatermarkFeatured, classType, ammoType,
                                    defaultDamageType, lightLevel, armorItemHash, defaultDamageTypeHash, loreHash, costInfo,
                                    isFeatured));
                        }
                        // Each currency becomes a stub holding only its icon, keyed by the same
                        // string form of the hash that each CostInfo stores, so a cost can be
                        // matched to its icon.
                        for (int k = 0; k < listOfCurrencies.size(); k++) {
                            Long currencyHash = listOfCurrencies.get(k);
                            JSONObject currencyObject = itemDefinitions.get(currencyHash);
                            String iconImage = "/img/misc/missing_icon.png";
                            try {
                                JSONObject displayJSONObject = currencyObject.getJSONObject("displayProperties");
                                iconImage = displayJSONObject.getString("icon");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ItemSummaryInfo currency = new ItemSummaryInfo("", "", "", iconImage, "",
                                    "","","","",-1,-1,-1,-1,-1L,-1L,-1L,null,false);
                            costDefinitions.put(String.valueOf(currencyHash), currency);
                        }
                        // Hands the finished items and currency stubs to the category split on the
                        // UI thread.
                        distributeItems(definedArmoryItemsList, costDefinitions);
                    }
                }.execute(bucketHashesString);

            }
        }.execute(itemHashes.toString());
    }

    /**
     * Sorts items into five lists by exact tier and bucket name strings. Exotic weapons, exotic
     * armor split by class, exotic catalysts and legendary weapons are kept. Anything else, such
     * as legendary armor, an "Engram" bucket or another tier, is dropped from the display.
     */
    private void distributeItems(List<ItemSummaryInfo> armoryItems, HashMap<String, ItemSummaryInfo> armoryCostsDefinitions) {
        ArrayList<ItemSummaryInfo> exoticWeapons = new ArrayList<>();
        ArrayList<ItemSummaryInfo> exoticCatalysts = new ArrayList<>();
        ArrayList<ItemSummaryInfo> exoticTitanArmor = new ArrayList<>();
        ArrayList<ItemSummaryInfo> exoticHunterArmor = new ArrayList<>();
        ArrayList<ItemSummaryInfo> exoticWarlockArmor = new ArrayList<>();
        ArrayList<ItemSummaryInfo> legendaryWeapons = new ArrayList<>();

        for (ItemSummaryInfo item : armoryItems) {
            String tierTypeName = item.getTierTypeName();
            String bucketTypeName = item.getBucketName();
            int classType = item.getClassType();
            if (tierTypeName.equals("Exotic")) {
                if (isWeapon(bucketTypeName)) {
                    exoticWeapons.add(item);
                } else if (isArmor(bucketTypeName)) {
                    // Class 0 goes to Titan, 1 to Hunter and 2 to Warlock; any other value,
                    // including -1, drops the item.
                    switch (classType) {
                        case 0:
                            exoticTitanArmor.add(item);
                            break;
                        case 1:
                            exoticHunterArmor.add(item);
                            break;
                        case 2:
                            exoticWarlockArmor.add(item);
                            break;
                        default:
                            break;
                    }
                } else {
                    // An exotic outside the weapon and armor buckets is kept only when its bucket
                    // is "catalyst" in any letter case.
                    if (bucketTypeName.toLowerCase().equals("catalyst")) {
                        exoticCatalysts.add(item);
                    }
                }
            } else if (tierTypeName.equals("Legendary") && isWeapon(bucketTypeName)) {
                legendaryWeapons.add(item);
            }
        }

        // Get exotic weapons categories.
        ArmoryCategoryInfo armoryCategoryInfoExoticWeapons = divideToBuckets(exoticWeapons,null);
        // Set categories & category names for Exotic Weapons View Pager.
        armoryCategoryInfoExoticWeapons.getCategoryItemsList().add(exoticCatalysts);
        armoryCategoryInfoExoticWeapons.getCategoryNamesList().add("Catalysts");

        // Get exotic armor categories.
        ArmoryCategoryInfo armoryCategoryInfoTitanArmor = divideToBuckets(exoticTitanArmor,"Titan");
        ArmoryCategoryInfo armoryCategoryInfoHunterArmor = divideToBuckets(exoticHunterArmor,"Hunter");
        ArmoryCategoryInfo armoryCategoryInfoWarlockArmor = divideToBuckets(exoticWarlockArmor,"Warlock");
        // Set categories & category names for Exotic Armor View Pager.
        armoryCategoryInfoTitanArmor.getCategoryItemsList().addAll(armoryCategoryInfoHunterArmor.getCategoryItemsList());
        armoryCategoryInfoTitanArmor.getCategoryItemsList().addAll(armoryCategoryInfoWarlockArmor.getCategoryItemsList());
        armoryCategoryInfoTitanArmor.getCategoryNamesList().addAll(armoryCategoryInfoHunterArmor.getCategoryNamesList());
        armoryCategoryInfoTitanArmor.getCategoryNamesList().addAll(armoryCategoryInfoWarlockArmor.getCategoryNamesList());

        // Get legendary weapons categories.
        ArmoryCategoryInfo armoryCategoryInfoLegendaryWeapons = divideToBuckets(legendaryWeapons,null);
        // Set view pager.
        setViewPager(armoryCategoryInfoExoticWeapons,armoryCategoryInfoTitanArmor,armoryCategoryInfoLegendaryWeapons,armoryCostsDefinitions);

        // Runs after the pager is built, so in wish list mode the selection adapter exists before
        // the user can pick anything.
        checkToDisplayWishListSelection();
    }

    /**
     * Groups items by bucket name, then emits the categories in a fixed order, adding an empty
     * list for any category with no items. This way the result always has 3 weapon or 5 armor
     * entries with names and lists aligned. Items whose bucket is not in the chosen name list are
     * grouped but never emitted.
     */
    private ArmoryCategoryInfo divideToBuckets(ArrayList<ItemSummaryInfo> items, String characterClass) {
        // Sort items into their respective buckets.
        HashMap<String,ArrayList<ItemSummaryInfo>> bucketMap = new HashMap<>();
        for (ItemSummaryInfo item : items) {
            String bucketName = item.getBucketName();
            if (!bucketMap.containsKey(bucketName)) {
                bucketMap.put(bucketName,new ArrayList<ItemSummaryInfo>());
            }
            bucketMap.get(bucketName).add(item);
        }
        ArrayList<String> categoryNames = new ArrayList<String>(Arrays.asList("Kinetic Weapons","Energy Weapons","Power Weapons"));
        ArrayList<String> armorCategoryNames = new ArrayList<>(Arrays.asList("Helmet","Gauntlets","Chest Armor","Leg Armor","Class Armor"));

        // Items in category order, one list per category.
        ArrayList<ArrayList<ItemSummaryInfo>> finalItemsList = new ArrayList<>();
        ArrayList<String> finalArmorCategories = new ArrayList<>();

        ArmoryCategoryInfo armoryCategoryInfo = null;

        // A null class selects the weapon layout; any class name selects the armor layout with
        // that name as a prefix.
        if (characterClass == null) {
            for (int i = 0; i < categoryNames.size(); i++) {
                String category = categoryNames.get(i);
                if (bucketMap.containsKey(category)) {
                    ArrayList<ItemSummaryInfo> itemsList = bucketMap.get(category);
                    // Sorts in place by display type, so "Auto Rifle" comes before "Sniper Rifle";
                    // armor lists are left in vendor order.
                    Collections.sort(itemsList, (o1, o2)
                            -> o1.getItemType().compareTo(o2.getItemType()));
                    finalItemsList.add(itemsList);
                } else {
                    finalItemsList.add(new ArrayList<>());
                }
            }
            armoryCategoryInfo = new ArmoryCategoryInfo(categoryNames,finalItemsList);
        } else {
            for (int j = 0; j < armorCategoryNames.size(); j++) {
                String armorCategory = armorCategoryNames.get(j);
                // Produces names such as "Hunter Helmet" while matching items on the bare "Helmet"
                // bucket name.
                finalArmorCategories.add(characterClass + " " + armorCategory);

                if (bucketMap.containsKey(armorCategory)) {
                    ArrayList<ItemSummaryInfo> itemsList = bucketMap.get(armorCategory);
                    finalItemsList.add(itemsList);
                } else {
                    finalItemsList.add(new ArrayList<>());
                }
            }
            armoryCategoryInfo = new ArmoryCategoryInfo(finalArmorCategories, finalItemsList);
        }

        return armoryCategoryInfo;
    }

    /**
     * Exact, case-sensitive matches; used both for grouping and for choosing the vote path in
     * sendVotes.
     */
    private boolean isWeapon(String bucketTypeNameString) {
        return  bucketTypeNameString.equals("Kinetic Weapons") || bucketTypeNameString.equals("Energy Weapons")
                || bucketTypeNameString.equals("Power Weapons");
    }

    private boolean isArmor(String bucketTypeNameString) {
        return  bucketTypeNameString.equals("Helmet") ||
                bucketTypeNameString.equals("Gauntlets") ||
                bucketTypeNameString.equals("Chest Armor") ||
                bucketTypeNameString.equals("Leg Armor") ||
                bucketTypeNameString.equals("Class Armor");
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the
     * resumed state.
     */
    private void setViewPager(ArmoryCategoryInfo exoticWeaponsCategoryInfo,
                              ArmoryCategoryInfo exoticArmorCategoryInfo,
                              ArmoryCategoryInfo legendaryWeaponsCategoryInfo,
                              HashMap<String,ItemSummaryInfo> armoryCostsDefinitions) {
        // Set up the view pager with the 3 item categories.
        TabLayout tabLayout = findViewById(R.id.tab_layout_armory);
        ViewPager viewPager = findViewById(R.id.view_pager_armory);
        LinearLayout progressbarLayout = findViewById(R.id.linear_layout_progress);
        ArmoryViewPagerAdapter adapter = new ArmoryViewPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
                exoticWeaponsCategoryInfo,exoticArmorCategoryInfo,
                legendaryWeaponsCategoryInfo, armoryCostsDefinitions);
        // The selection callback is registered only in wish list mode, so outside it picks never
        // reach checkToAddItemToWishList.
        if (isWishListEnabled) {
            adapter.setWishListSelectionListener(this::checkToAddItemToWishList);
        }
        adapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));

        viewPager.setAdapter(adapter);
        // Creates one tab per adapter page.
        tabLayout.setupWithViewPager(viewPager);

        // Make viewpager and tabs visible once everything has been loaded and parsed.
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        // The progress view hides only here, after the whole lookup chain has finished.
        progressbarLayout.setVisibility(View.GONE);
    }

    /**
     * checkToAddItemToWishList has this shape, and setViewPager passes it to the pager adapter as
     * a method reference.
     */
    public interface WishListSelectionListener {
        void onItemWishListed(ItemSummaryInfo itemSummaryInfo);
    }

    /**
     * Refuses the three fixed items that getAndDefineVendorItems always adds, plus one more hash,
     * with a message. The duplicate check uses ArrayList.contains and therefore ItemSummaryInfo's
     * equals.
     */
    private void checkToAddItemToWishList(ItemSummaryInfo itemSummaryInfo) {
        ArrayList<ItemSummaryInfo> currentWishList = getWishList();
        // Check if item can be added to the wish list.
        if (itemSummaryInfo.getItemHash() != 3856705927L &&
                itemSummaryInfo.getItemHash() != 266021826L &&
                itemSummaryInfo.getItemHash() != 2809120022L &&
                itemSummaryInfo.getItemHash() != 2273643087L) {
            if (!currentWishList.contains(itemSummaryInfo)) {
                mWishListSelectionAdapter.addItemToWishList(itemSummaryInfo);
                // After the add, size - 1 is the index of the new item, so the list scrolls to
                // show it.
                mRecyclerViewWishListSelection.smoothScrollToPosition(getWishList().size() - 1);
                // The send button takes the exotic colour once there is something to send; the
                // removal listener turns it grey again when the list empties.
                mButtonSend.setBackgroundColor(ContextCompat.getColor(this, R.color.item_color_exotic));
            } else {
                displaySnackbar(itemSummaryInfo.getItemName() + " is already in your wish list. TAP AND HOLD it below to remove.",Snackbar.LENGTH_LONG);
            }
        } else {
            // Display error message.
            displaySnackbar("This item cannot be added to your wish list since it is brought every week.",Snackbar.LENGTH_LONG);
        }

        if (mTextViewWishListSelectionInfo.getVisibility() == View.VISIBLE && !currentWishList.isEmpty()) {
            mTextViewWishListSelectionInfo.setVisibility(View.GONE);
        }
    }

    private ArrayList<ItemSummaryInfo> getWishList() {
        return mWishListSelectionAdapter.getWishList();
    }

    /**
     * Builds a snackbar with exotic background, black centred 15sp text and the regular font;
     * snackbar_text is the Material snackbar's own text view id.
     */
    private void displaySnackbar(String text, int length) {
        Snackbar snackbar = Snackbar.make(mCoordinatorLayoutSnackbar,text, length);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this,R.color.item_color_exotic));
        TextView snackbarText = sbView.findViewById(R.id.snackbar_text);
        Typeface snackbarTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        snackbarText.setTextColor(ContextCompat.getColor(this,R.color.black));
        snackbarText.setTypeface(snackbarTypeface);
        snackbarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        snackbarText.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        snackbar.show();
    }

    /**
     * Does nothing outside wish list mode, so mWishListSelectionAdapter stays null there.
     */
    private void checkToDisplayWishListSelection() {
        if (isWishListEnabled) {
            LinearLayout wishListSelectionLayout = findViewById(R.id.linear_layout_wish_list_selection);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
            mTextViewWishListSelectionInfo.setTypeface(typeface);
            // Define colors and text for text view.
            Spannable tapAndHoldText = new SpannableString("TAP AND HOLD items to add or remove from your wish list. ");
            tapAndHoldText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,
                    R.color.colorLightGray)), 0, tapAndHoldText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The second sentence gets its own colour span and is appended after the first, so the
            // two parts of the info text show in different colours.
            Spannable alertText = new SpannableString("We will notify you if Xur sells them.");
            alertText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,
                            R.color.item_quality_96_99)), 0, alertText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Append.
            mTextViewWishListSelectionInfo.setText(tapAndHoldText);
            mTextViewWishListSelectionInfo.append(alertText);

            // Set the recycler view.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
            mRecyclerViewWishListSelection.setLayoutManager(linearLayoutManager);
            mWishListSelectionAdapter = new WishListSelectionRecyclerAdapter(this, false, new ArrayList<>());
            // Show the info text again and grey out the send button once the user removes all items.
            mWishListSelectionAdapter.setWishListItemRemovalListener(() -> {
                if (getWishList().isEmpty()) {
                    mTextViewWishListSelectionInfo.setVisibility(View.VISIBLE);
                    mButtonSend.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGray));
                }
            });
            // Lets the wish list strip hide or show the banner through the same ad helper as the
            // pager.
            mWishListSelectionAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
            mRecyclerViewWishListSelection.setAdapter(mWishListSelectionAdapter);

            // The send handler is attached only here, so outside wish list mode the send button
            // has no click action.
            setSendButton();

            wishListSelectionLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setSendButton() {
        mButtonSend.setOnClickListener(v -> {
            // An empty list only prompts. Once sendVotes has set didSendVotes, further taps do
            // nothing.
            if (!getWishList().isEmpty()) {
                if (!didSendVotes) {
                    checkAndDisplayInterstitial();
                }
            } else {
                displaySnackbar("Please select at least 1 item first.",Snackbar.LENGTH_SHORT);
            }
        });
    }

    /**
     * Every path ends in sendVotes: directly for premium users, when too little time has passed or
     * when no ad is loaded, and otherwise from the dismissed or failed callback once the ad has
     * closed or failed to show.
     */
    private void checkAndDisplayInterstitial() {
        if (!mAdHelper.isPremiumUser()) {
            // Check to display interstitial ad if it is time and it exists.
            long lastDateShown = mSharedPreferences.getLong("interstitial_ad_show_time", -123321);
            long secondsPassedSinceLastLoaded = mAdHelper.secondsPassed(lastDateShown);

            // The ad is tried only when more time has passed than the frequency allows; for
            // example, 400 from secondsPassed against a frequency of 300 shows the ad, and 200
            // skips straight to sending.
            if (secondsPassedSinceLastLoaded > mAdHelper.getInterstitialFrequency()) {
                InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // An interstitial can be shown only once, so it is cleared and a fresh
                            // one is requested before the votes go out.
                            mAdHelper.clearInterstitialAd();
                            mAdHelper.loadInterstitialAd();
                            sendVotes();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            // The show time is saved only when the ad actually appears, so a
                            // failed show does not restart the waiting period.
                            mAdHelper.saveInterstitialDisplayDate();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            mAdHelper.clearInterstitialAd();
                            mAdHelper.loadInterstitialAd();
                            sendVotes();
                        }
                    });
                    // Votes wait until the ad closes or fails; onAdShowedFullScreenContent itself
                    // sends nothing.
                    interstitialAd.show(this);
                } else {
                    sendVotes();
                }
            } else {
                sendVotes();
            }
        } else {
            sendVotes();
        }
    }

    /**
     * Marks the votes as sent before the database read starts, so the send button cannot trigger a
     * second send while the read is pending. After the counters are written it saves the list,
     * finishes this screen and opens the results screen.
     */
    private void sendVotes() {
        displaySnackbar("Sending your votes...", Snackbar.LENGTH_SHORT);
        didSendVotes = true;
        // Get reference to xur wish list database.
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("wishListV2");
        // Reads the whole wishListV2 node once, then adds one to each counter in the database
        // itself, so votes sent at the same time by others are kept.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The snapshot is not read; the callback only serves as the point after which the
                // writes and navigation happen.
                ArrayList<ItemSummaryInfo> wishList = getWishList();
                // Add to `vote` counter in database.
                for (int i = 0; i < wishList.size(); i++) {
                    long itemHash = wishList.get(i).getItemHash();
                    String bucketName = wishList.get(i).getBucketName();
                    String tierTypeName = wishList.get(i).getTierTypeName();
                    int classType = wishList.get(i).getClassType();
                    // The database path is category, then item hash. A missing counter starts at
                    // 1, and an existing one goes up by one.
                    if (isArmor(bucketName)) {
                        // If armor...
                        String armorClass;
                        // Class 0 is Titan, 1 is Hunter, and any other value, including -1, is
                        // counted as Warlock.
                        if (classType == 0) {
                            armorClass = "exoticTitan";
                        } else if (classType == 1) {
                            armorClass = "exoticHunter";
                        } else {
                            armorClass = "exoticWarlock";
                        }
                        mDatabase.child(armorClass).child(String.valueOf(itemHash)).setValue(ServerValue.increment(1));
                    } else if (isWeapon(bucketName)) {
                        // Else if weapon...
                        String weaponType;
                        // Any weapon that is not Exotic is counted under legendaryWeapon.
                        if (tierTypeName.equals("Exotic")) {
                            weaponType = "exoticWeapon";
                        } else {
                            weaponType = "legendaryWeapon";
                        }
                        mDatabase.child(weaponType).child(String.valueOf(itemHash)).setValue(ServerValue.increment(1));
                    } else {
                        // Catalyst items go to the catalyst child.
                        if (bucketName.toLowerCase().equals("catalyst")) {
                            mDatabase.child("catalyst").child(String.valueOf(itemHash)).setValue(ServerValue.increment(1));
                        }
                    }
                }
                // Runs after all increments are requested; the local save does not wait for the
                // server writes to finish.
                saveWishList();
                finishActivity();
                goToWishListResults();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value.
                Log.w("Xur Alert", "Error: ", error.toException());
            }
        });
    }

    /**
     * Stores the wish list as a set of hash strings, so duplicate hashes collapse into one entry.
     */
    private void saveWishList() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Save this wish list to disk.
        ArrayList<ItemSummaryInfo> wishList = getWishList();
        Set<String> itemHashes = new HashSet<>();
        for (int i = 0; i < wishList.size(); i++) {
            itemHashes.add(String.valueOf(wishList.get(i).getItemHash()));
        }
        editor.putStringSet("guardian_wish_list_items", itemHashes);

        // Save the wish list reset date, 4 days (in milliseconds) after Xur's arrival.
        editor.putLong("guardian_wish_list_reset_date", mXurArrivalTimeInMillis + 345600000);

        // commit writes synchronously, so the values are stored before the activity finishes and
        // the results screen starts.
        editor.commit();
    }

    private void goToWishListResults() {
        // Request code 4 is the one onActivityResult checks for a banner reload from the results
        // screen; did_noodleface_arrive is always false from here.
        Intent intent = new Intent(this, WishListResultsActivity2.class);
        intent.putExtra("did_noodleface_arrive", false);
        intent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
        startActivityForResult(intent,4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings and wish list results screens may ask to reload the banner.
        if ((requestCode == 2 || requestCode == 4) && resultCode == RESULT_OK) {
            // The flag is kept in the field, so the next finishActivity passes it on to this
            // activity's own caller.
            shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);
            if (shouldReloadBanner) {
                // The premium banner is hidden before the reload; a failed load shows it again
                // through the listener set in loadBannerAd.
                mPremiumBannerLayout.setVisibility(View.GONE);
                loadBannerAd();
            }
        }
    }

    private void setBackPressListener() {
        // Bound to this activity's lifecycle and enabled from the start, so a system back press
        // goes through finishActivity and returns the banner flag instead of plain finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including after a purchase, an ad or a child
        // activity.
        super.onResume();
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    private void checkForPremium() {
        // Hides the ad area only when it is still showing, covering a purchase completed while the
        // user was away from this screen.
        if (mAdHelper.isPremiumUser() && mAdLayout.getVisibility() == View.VISIBLE) {
            hideBannerAdLayout();
        }
    }

    private void checkBillingManager() {
        BillingManager billingManager = BillingManager.getInstance();
        // onResume runs before the user can tap the premium banner, so launchPurchaseFlow finds a
        // helper in place.
        if (billingManager.getInAppPurchaseHelper() == null) {
            // Start a new connection to Google Play Billing if it was reset.
            InAppPurchaseHelper newInAppPurchaseHelper = new InAppPurchaseHelper(ArmoryActivity2.this);
            // The billing client is set up before the helper is stored on the shared manager.
            newInAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(newInAppPurchaseHelper);
        }
    }
}
