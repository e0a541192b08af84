/*
 * Shows one week's sale items, grouped into eight categories, and manages the banner ad and the
 * ad-removal purchase around that list. onCreate sets up the views and buttons and then loads the
 * trait-to-enhanced-trait map; only when that map arrives does it read the "saleForTheEdgeOfFate"
 * node from Firebase once. defineItems turns that node into item and cost hashes. Two chained
 * background tasks then query the local SQLite definitions, first for items and then for their
 * buckets, and build summary objects that setRecyclerViewAdapter hands to a nested adapter. The
 * result returned to the caller carries the should_reload_banner flag, which only a result from
 * the settings screen can set.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.databaseobjects.WishListHelper;
import com.zenlenia.whereisxur.datamodels.CostInfo;
import com.zenlenia.whereisxur.datamodels.ItemPreDefinitionInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.InventoryParentRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryActivity extends AppCompatActivity {

    private LinearLayout mAdLayout;
    private LinearLayout mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;
    private AdHelper mAdHelper;

    /**
     * Null until the WishListHelper callback fills it; setInventory runs from that same callback,
     * so the adapter built at the end of the load always sees a filled map.
     */
    private HashMap<String, Long> mTraitToEnhancedTraitMap;

    /**
     * False unless SettingsActivity returns RESULT_OK with the flag set; finishActivity passes it
     * back to whichever activity started this one.
     */
    private boolean shouldReloadBanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: setReferences must run before checkToDisplayBannerAds because it creates
        // mAdHelper and finds mAdLayout, and the inventory load is started last, from inside
        // loadTraitToEnhancedTraitMap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        setStatusAndNavigationBarColors();
        setReferences();
        checkToDisplayBannerAds();
        setBackButton();
        setBackPressListener();
        setSettingsButton();
        setInventoryTitleText();
        loadTraitToEnhancedTraitMap();
    }

    private void setStatusAndNavigationBarColors() {
        // The status and navigation bar colors set below take effect only while this window flag
        // is present.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    /**
     * Both the toolbar back icon and the system back press end up here, so the caller always
     * receives RESULT_OK together with the current banner flag.
     */
    private void finishActivity() {
        Intent data = new Intent();

        data.putExtra("should_reload_banner", shouldReloadBanner);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void setReferences() {
        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        mAdHelper = new AdHelper(this);
    }

    /**
     * Premium users never trigger a banner request here; if the user becomes premium later,
     * checkForPremium hides an already shown banner in onResume.
     */
    private void checkToDisplayBannerAds() {
        if (!mAdHelper.isPremiumUser()) {
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        //Set listener to listen for request failing to load an ad.
        mAdHelper.setBannerLoadFailedListener(() -> {
                    displayPremiumBanner();
                }
        );

        //Load ad into the ad layout.
        mAdHelper.loadBannerAd(mAdLayout, true);
    }

    private void setBackButton() {
        ImageView backIcon = findViewById(R.id.inventory_back_icon);

        backIcon.setOnClickListener(v -> finishActivity());
    }

    private void setSettingsButton() {
        ImageView settingsIcon = findViewById(R.id.inventory_settings_icon);
        // Read once when the activity is set up and forwarded unchanged to SettingsActivity on
        // every click.
        boolean shouldDisplayConsentOptions = getIntent().getBooleanExtra("should_display_consent_options", false);

        settingsIcon.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("should_display_consent_options", shouldDisplayConsentOptions);
            // Request code 2 must match the check in onActivityResult, or the settings result is
            // ignored.
            startActivityForResult(intent, 2);
        });
    }

    private void setInventoryTitleText() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        TextView titleText = findViewById(R.id.inventory_title_text);

        titleText.setTypeface(typeface);

        String xurTitle = "THIS WEEK'S ITEMS";
        titleText.setText(xurTitle);
    }

    private void loadTraitToEnhancedTraitMap() {
        // setInventory is deliberately run from this callback so the Firebase read and everything
        // after it start only once the trait map exists.
        new WishListHelper().loadTraitToEnhancedTraitMapAsync(this, traitsMap -> {
            mTraitToEnhancedTraitMap = traitsMap;
            setInventory();
        });
    }

    private void setInventory() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // addListenerForSingleValueEvent reads the node once; later changes on the server do not
        // refresh this screen until it is opened again.
        DatabaseReference rootReference = database.getReference().child("saleForTheEdgeOfFate");

        rootReference.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If the value at this snapshot isn't null, define the items in it.
                if (dataSnapshot.getValue() != null) {
                    // A null value means the node is absent; nothing is built, and the progress
                    // bar stays visible because only setRecyclerViewAdapter hides it.
                    defineItems(dataSnapshot);
                }

            }

            // Runs if there's an error.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only logs the error, so a cancelled read also leaves the progress bar showing.
                Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Expects root → category key → "items" → item set → item hash key → {costMap, quantity,
     * gearTier}, and builds three lists from it that the nested tasks below capture and read after
     * this method has returned.
     */
    private void defineItems(DataSnapshot dataSnapshot) {
        // Each child of the root is a category of gear.
        ArrayList<String> itemHashes = new ArrayList<>(); //All the items in the whole thing.
        // Holds only the distinct cost hashes, so each currency is defined once even when many
        // items are priced in it.
        ArrayList<String> costHashesList = new ArrayList<>();
        // One entry per item occurrence, not per distinct hash, so an item listed in two sets
        // yields two summary objects later.
        ArrayList<ItemPreDefinitionInfo> xurPreDefinitionList = new ArrayList<>();

        for (DataSnapshot categoryGear: dataSnapshot.getChildren()) { //Engrams, catalysts, Legendary Weapons, etc.
            String categoryName = categoryGear.getKey();
            DataSnapshot itemsSnapshot = categoryGear.child("items");

            // For each item set.
            for(DataSnapshot items: itemsSnapshot.getChildren()) {
                 // For each individual item.
                for(DataSnapshot itemDetails: items.getChildren()) {
                    String itemHash = itemDetails.getKey();
                    // contains on an ArrayList is a linear scan, so each check costs O(n); dedupe
                    // happens here rather than in a Set so that first-seen order is kept.
                    if(!itemHashes.contains(itemHash)) {
                        itemHashes.add(itemHash);
                    }

                    // Each child key of costMap is a cost item hash and each value is the amount;
                    // for example {"123": 50} becomes CostInfo("123", 50).
                    DataSnapshot costMapSnapshot = itemDetails.child("costMap"); // An item can have multiple costs. This dataSnapshot will have said costs.

                    ArrayList<CostInfo> costsList = new ArrayList<>();

                    if (costMapSnapshot.getValue() != null) {
                        // For Each Cost
                        for (DataSnapshot cost : costMapSnapshot.getChildren()) {
                            String costHash = cost.getKey();
                            // The value is parsed from its string form, so a non-integer amount
                            // throws NumberFormatException and stops the whole parse.
                            Integer costQuantity = Integer.parseInt(cost.getValue().toString());

                            costsList.add(new CostInfo(costHash, costQuantity));

                            if (!itemHashes.contains(costHash)) {
                                itemHashes.add(costHash);
                            }

                            if (!costHashesList.contains(costHash)) {
                                costHashesList.add(costHash);
                            }
                        }
                    }

                    // Both fields are unboxed into int, so every item node must contain quantity
                    // and gearTier.
                    int itemQuantity = itemDetails.child("quantity").getValue(Integer.class);
                    int artifactGearTier = itemDetails.child("gearTier").getValue(Integer.class);

                    // The item key must be a numeric string because it is parsed to a long hash.
                    ItemPreDefinitionInfo xurPreDefinitionItem = new ItemPreDefinitionInfo(Long.parseLong(itemHash), categoryName, costsList, itemQuantity, artifactGearTier);
                    xurPreDefinitionList.add(xurPreDefinitionItem);
                }
            }
        }

        //Add the cost items to the list too, without a category, so they get defined as well.
        for (int i = 0; i < costHashesList.size(); i++) {
            // A null category marks this entry as a cost item; onPostExecute sends these to
            // costDefinitionObjectHashMap instead of to a category list.
            ItemPreDefinitionInfo xurPreDefinitionItem = new ItemPreDefinitionInfo(Long.parseLong(costHashesList.get(i)), null, new ArrayList<>(), 0, 0);
            xurPreDefinitionList.add(xurPreDefinitionItem);
        }

        //Create a list of item hashes to send to SQLDatabase when it is queried.
        String hashesString = "";
        // Builds a comma-separated list, e.g. hashes [11, 22, 33] give "11, 22, 33"; an empty list
        // gives an empty string.
        for (int i = 0; i < itemHashes.size(); i++) {
            if(i != itemHashes.size()-1) {
                hashesString = hashesString + itemHashes.get(i) + ", ";
            }
            else {
                hashesString = hashesString + itemHashes.get(i);
            }
        }

        //Get the item definition objects.
        new AsyncTask<String, Void, HashMap<Long, JSONObject>>(){

            @Override
            protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                try {
                    // This runs off the main thread. A definition that fails to parse gives an
                    // empty map, so every item falls back as for a missing definition.
                    return SqlLiteOpenHelper.getInstance(InventoryActivity.this, "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new HashMap<>();
            }

            @Override
            protected void onPostExecute(HashMap<Long, JSONObject> itemHashObjectsMap) {
                super.onPostExecute(itemHashObjectsMap);

                //Create item info object for each item.
                //0 == titan armor, 1 == hunter armor, 2 == warlock armor, 3 == exotic gear, 4 == catalysts, 5 == Legendary Weapons, 6 == Other Offers, 7 == Exotic Ciphers
                ArrayList<ArrayList<ItemSummaryInfo>> allCategoriesList = new ArrayList<>();

                ArrayList<ItemSummaryInfo> exoticTitanArmorList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> exoticHunterArmorList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> exoticWarlockArmorList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> exoticGearList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> catalystsList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> legendaryWeaponsList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> otherOffersList = new ArrayList<>();
                ArrayList<ItemSummaryInfo> exoticCiphersList = new ArrayList<>();

                // Keyed by the cost hash as a string, the same form CostInfo holds, so a cost can
                // be looked up directly by the hash stored on an item.
                HashMap<String, ItemSummaryInfo> costDefinitionObjectHashMap = new HashMap<>();

                //Now get item's buckets.
                List<Long> itemBucketsList = new ArrayList<>();
                String itemBucketsString = "";

                // Loops over the distinct hashes, so each bucket hash is requested once per
                // distinct item; cost items are included because they are in itemHashes too.
                for (int i = 0; i < itemHashes.size(); i++) {
                    JSONObject itemDefinitionObject = itemHashObjectsMap.get(Long.parseLong(itemHashes.get(i)));

                    // Stays 0 when the definition is missing: the map lookup returns null, the
                    // getJSONObject call throws and the catch below handles it. That 0 is still
                    // added to the bucket string.
                    Long bucketHash = 0L;
                    try {
                        bucketHash = itemDefinitionObject.getJSONObject("inventory").getLong("bucketTypeHash");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    itemBucketsList.add(bucketHash);

                    if(i != itemHashes.size()-1) {
                        itemBucketsString = itemBucketsString + bucketHash + ", ";
                    }
                    else {
                        itemBucketsString = itemBucketsString + bucketHash;
                    }
                }

                //Get bucket definition objects.
                new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                    @Override
                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                        try {
                            return SqlLiteOpenHelper.getInstance(InventoryActivity.this, "destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(HashMap<Long, JSONObject> bucketHashObjectsMap) {
                        super.onPostExecute(bucketHashObjectsMap);
                        // Walks the pre-definition list rather than the distinct hashes, so sold
                        // items come first in parse order, followed by the cost entries appended
                        // at the end.
                        for (int i = 0; i < xurPreDefinitionList.size(); i++) {
                            ItemPreDefinitionInfo itemPreDefinition = xurPreDefinitionList.get(i);

                            Long itemHash = itemPreDefinition.getItemHash();
                            // These defaults are what the summary object carries when a definition
                            // or any of its fields is missing; class type and lore hash use -1 as
                            // "none".
                            String itemName = "";
                            String itemDescription = "";
                            String itemIconUrl = "/img/misc/missing_icon.png";
                            String itemScreenshotIconUrl = "/img/misc/missing_icon.png";
                            String itemScreenshotIconWatermarkUrl = "/img/misc/missing_icon.png";
                            String itemScreenshotIconWatermarkFeaturedUrl = "/img/misc/missing_icon.png";
                            Integer itemClassType = -1;
                            String itemTypeName = "";
                            String itemBucketName;
                            Long itemDamageTypeHash = 0L;
                            Integer itemAmmoType = 0;
                            Long itemBucketHash = 0L;
                            String itemTierTypeName = "";
                            Long itemLoreHash = -1L;
                            boolean isFeaturedItem = false;

                            //Get item definition object.
                            JSONObject itemDefinitionObject = itemHashObjectsMap.get(itemHash);

                            //Place item definition data in appropriate vars.
                            try {
                                // If itemDefinitionObject is null this throws
                                // NullPointerException, which the outer catch handles, leaving
                                // every display field at its default.
                                JSONObject itemDisplayProperties = itemDefinitionObject.getJSONObject("displayProperties");
                                itemName = itemDisplayProperties.getString("name");
                                itemIconUrl = itemDisplayProperties.getString("icon");

                                //Use item's type display name to determine it's source/type.
                                itemTypeName = itemDefinitionObject.getString("itemTypeDisplayName");

                                // Only an empty type name gets a fallback; for example, a name
                                // containing "Catalyst" in any case becomes type "Catalyst", and
                                // the three named items get fixed class-item types.
                                if (itemTypeName.equals("")) {
                                    //Check to see if item is a catalyst.
                                    if (itemName.toLowerCase().contains("catalyst")) {
                                        itemTypeName = "Catalyst";
                                    }
                                    //Stoicism, Relativism, Solipsism contain no type display name, set them manually.
                                    else if (itemName.toLowerCase().equals("stoicism")) {
                                        itemTypeName = "Titan Mark";
                                    } else if (itemName.toLowerCase().equals("relativism")) {
                                        itemTypeName = "Hunter Cloak";
                                    } else if (itemName.toLowerCase().equals("solipsism")) {
                                        itemTypeName = "Warlock Bond";
                                    }
                                }

                                //Get the rest of the item's relevant data.
                                itemClassType = itemDefinitionObject.getInt("classType");
                                // optString returns "" instead of throwing when there is no
                                // screenshot.
                                itemScreenshotIconUrl = itemDefinitionObject.optString("screenshot", "");

                                // Nested so that a missing flavorText does not lose the name,
                                // icon, type and class type read above. The watermark and featured
                                // values read after it in the same block do stay at their defaults
                                // in that case.
                                try {
                                    //Check if item has a flavor text. Not all items do, and getString throws if there is not one.
                                    itemDescription = itemDefinitionObject.getString("flavorText");

                                    //Item has no flavor text. Grab actual description from "displayProperties".
                                    if (itemDescription.equals("")) {
                                        itemDescription = itemDisplayProperties.getString("description");
                                    }

                                    itemScreenshotIconWatermarkUrl = itemDefinitionObject.optString("iconWatermark", "/img/misc/missing_icon.png");
                                    isFeaturedItem = itemDefinitionObject.optBoolean("isFeaturedItem", false);
                                    itemScreenshotIconWatermarkFeaturedUrl = itemDefinitionObject.optString("iconWatermarkFeatured", "/img/misc/missing_icon.png");

                                } catch (Exception e) {
                                    //Item likely does not have a flavor text.
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                //Leave the remaining display data at default values.
                            }

                            // Each optional field has its own try, so one missing field does not
                            // prevent the ones after it from being read.
                            try {
                                itemDamageTypeHash = itemDefinitionObject.getLong("defaultDamageTypeHash");
                            } catch (Exception e) {
                                //Item Just likely does not have a damage type.
                            }

                            try {
                                itemAmmoType = itemDefinitionObject.getJSONObject("equippingBlock").getInt("ammoType");
                            } catch (Exception e) {
                                //Item just likely does not have an ammotype.
                            }

                            try {
                                // Read again here, not reused from the first task's loop, because
                                // this loop runs per pre-definition while that loop runs per
                                // distinct hash.
                                itemBucketHash = itemDefinitionObject.getJSONObject("inventory").getLong("bucketTypeHash");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try { //Use bucket definition objects to get bucket type.
                                // A missing bucket map, bucket entry or display name lands in the
                                // catch. For example, an item named "Exotic Engram" with no bucket
                                // definition gets bucket name "Engram", and anything else without
                                // a match gets "".
                                itemBucketName = bucketHashObjectsMap.get(itemBucketHash).getJSONObject("displayProperties").getString("name");
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (itemName.toLowerCase().contains("engram")) {
                                    itemBucketName = "Engram";
                                } else if (itemName.toLowerCase().contains("catalyst")) {
                                    itemBucketName = "Catalyst";
                                } else {
                                    itemBucketName = "";
                                }
                            }

                            try {
                                // getJSONObject throws when "inventory" is absent, which also
                                // skips the lore hash, so both keep their defaults ("" and -1).
                                itemTierTypeName = itemDefinitionObject.getJSONObject("inventory").optString("tierTypeName", "");
                                itemLoreHash = itemDefinitionObject.optLong("loreHash", -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                //Just isn't relevant to this item.
                            }

                            // Null only for the cost entries appended in defineItems; sold items
                            // carry their Firebase category key.
                            String categoryOrCost = itemPreDefinition.getCategoryName();

                            ItemSummaryInfo itemDetailedInfoObject = new ItemSummaryInfo(itemName, itemBucketName, itemTypeName, itemIconUrl, itemDescription, itemScreenshotIconUrl, itemTierTypeName, itemScreenshotIconWatermarkUrl, itemScreenshotIconWatermarkFeaturedUrl, itemClassType, itemAmmoType, itemPreDefinition.getQuantity(), itemPreDefinition.getGearTier(), itemHash, itemDamageTypeHash, itemLoreHash, itemPreDefinition.getCostsList(), isFeaturedItem);

                            if (categoryOrCost != null) {
                                // Matching is exact on the Firebase category key; an item under
                                // any other key is built but added to no list, so it is not shown.
                                switch (categoryOrCost) {
                                    case "Exotic Gear":
                                        exoticGearList.add(itemDetailedInfoObject);
                                        break;
                                    case "Catalysts":
                                        catalystsList.add(itemDetailedInfoObject);
                                        break;
                                    case "Legendary Weapons":
                                        legendaryWeaponsList.add(itemDetailedInfoObject);
                                        break;
                                    case "Exotic Ciphers":
                                        exoticCiphersList.add(itemDetailedInfoObject);
                                        break;
                                    case "Other Offers":
                                        otherOffersList.add(itemDetailedInfoObject);
                                        break;
                                    case "Exotic Titan Armor":
                                        exoticTitanArmorList.add(itemDetailedInfoObject);
                                        break;
                                    case "Exotic Hunter Armor":
                                        exoticHunterArmorList.add(itemDetailedInfoObject);
                                        break;
                                    case "Exotic Warlock Armor":
                                        exoticWarlockArmorList.add(itemDetailedInfoObject);
                                        break;
                                }
                            } else {
                                // Several item entries can reference the same cost, and
                                // costHashesList is distinct, so each cost hash is stored here
                                // once.
                                costDefinitionObjectHashMap.put(itemHash.toString(), itemDetailedInfoObject);
                            }
                        }

                        //ORDER GEAR LIST
                        orderExoticGearList(exoticGearList);

                        //ORDER LEGENDARY WEAPONS
                        orderLegendaryWeaponsList(legendaryWeaponsList);

                        //ORDER OTHER OFFERS
                        orderOtherOffersList(otherOffersList);

                        //Set list to be used in adapter.
                        allCategoriesList.add(exoticTitanArmorList);
                        allCategoriesList.add(exoticHunterArmorList);
                        allCategoriesList.add(exoticWarlockArmorList);
                        allCategoriesList.add(exoticGearList);
                        allCategoriesList.add(catalystsList);
                        allCategoriesList.add(legendaryWeaponsList);
                        allCategoriesList.add(otherOffersList);
                        allCategoriesList.add(exoticCiphersList);

                        setRecyclerViewAdapter(allCategoriesList, costDefinitionObjectHashMap);
                    }
                }.execute(itemBucketsString);
            }
        }.execute(hashesString);
    }

    /**
     * Splits the list into four groups, keeping each group's original order, and rewrites it in
     * place. For example, [engram A, vehicle B, plain C, special D] becomes [C, D, B, A]. Two
     * fixed hashes always go to the special group, whatever their type.
     */
    private void orderExoticGearList(ArrayList<ItemSummaryInfo> exoticGearList) {
        ArrayList<ItemSummaryInfo> regularExoticGearList = new ArrayList<>();
        ArrayList<ItemSummaryInfo> specialExoticGearList = new ArrayList<>();
        ArrayList<ItemSummaryInfo> vehiclesExoticGearList = new ArrayList<>();
        ArrayList<ItemSummaryInfo> engramsExoticGearList = new ArrayList<>();

        for (int i = 0; i < exoticGearList.size(); i++) {
            ItemSummaryInfo item = exoticGearList.get(i);

            Long itemHash = item.getItemHash();
            String itemTypeName = item.getItemType();

            //SPECIAL
            if (itemHash == 3856705927L || itemHash == 3654674561L) {
                specialExoticGearList.add(item);
            }
            //ENGRAMS
            else if (itemTypeName.toLowerCase().contains("engram")) {
                engramsExoticGearList.add(item);
            }
            //VEHICLES
            else if (itemTypeName.toLowerCase().equals("vehicle")) {
                vehiclesExoticGearList.add(item);
            }
            //REGULAR ITEMS
            else {
                regularExoticGearList.add(item);
            }
        }

        //REARRANGING EXOTIC GEAR ORDER: REGULAR, SPECIAL, VEHICLES, ENGRAMS
        exoticGearList.clear();
        exoticGearList.addAll(regularExoticGearList);
        exoticGearList.addAll(specialExoticGearList);
        exoticGearList.addAll(vehiclesExoticGearList);
        exoticGearList.addAll(engramsExoticGearList);
    }

    /**
     * Moves engrams to the end and sorts the other weapons by type name in place; the engrams keep
     * their Firebase order.
     */
    private void orderLegendaryWeaponsList(ArrayList<ItemSummaryInfo> legendaryWeaponsList) {
        ArrayList<ItemSummaryInfo> regularLegendaryWeapons = new ArrayList<>();
        ArrayList<ItemSummaryInfo> engramsLegendaryWeapons = new ArrayList<>();

        for (int i = 0; i < legendaryWeaponsList.size(); i++) {
            ItemSummaryInfo item = legendaryWeaponsList.get(i);
            String itemTypeName = item.getItemType();

            //ENGRAMS
            if (itemTypeName.toLowerCase().contains("engram")) {
                engramsLegendaryWeapons.add(item);
            }
            //REGULAR ITEMS
            else {
                regularLegendaryWeapons.add(item);
            }
        }

        //REARRANGING LEGENDARY WEAPONS ORDER: REGULAR, ENGRAMS
        legendaryWeaponsList.clear();
        // compareTo is case-sensitive and Collections.sort is stable, so for types "Scout Rifle"
        // and "Auto Rifle" the Auto Rifle comes first, and weapons of the same type keep their
        // relative order.
        Collections.sort(regularLegendaryWeapons, (item1, item2) -> item1.getItemType().compareTo(item2.getItemType()));
        legendaryWeaponsList.addAll(regularLegendaryWeapons);
        legendaryWeaponsList.addAll(engramsLegendaryWeapons);
    }

    /**
     * Orders the list as exotic, then legendary, then any other tier, then engrams, each group
     * keeping its original order. For example, [Legendary L, engram E, Exotic X, Rare R] becomes
     * [X, L, R, E].
     */
    private void orderOtherOffersList(ArrayList<ItemSummaryInfo> otherOffersList) {
        ArrayList<ItemSummaryInfo> exoticOtherOffers= new ArrayList<>();
        ArrayList<ItemSummaryInfo> legendaryOtherOffers = new ArrayList<>();
        ArrayList<ItemSummaryInfo> otherOffersOffers = new ArrayList<>();
        ArrayList<ItemSummaryInfo> engramsOtherOffers = new ArrayList<>();

        for (int i = 0; i < otherOffersList.size(); i++) {
            ItemSummaryInfo item = otherOffersList.get(i);
            String tierTypeName = item.getTierTypeName();
            String itemTypeName = item.getItemType();

            //ENGRAMS
            if (itemTypeName.toLowerCase().contains("engram")) {
                engramsOtherOffers.add(item);
            }
            //REGULAR ITEMS
            else {
                // tierTypeName defaults to "" rather than null, so items without a tier reach the
                // default branch instead of throwing.
                switch (tierTypeName) {
                    case "Exotic":
                        exoticOtherOffers.add(item);
                        break;
                    case "Legendary":
                        legendaryOtherOffers.add(item);
                        break;
                    default:
                        otherOffersOffers.add(item);
                        break;
                }
            }
        }

        //REARRANGING OTHER OFFERS ORDER: EXOTIC, LEGENDARY, OTHER OFFERS, ENGRAMS
        otherOffersList.clear();
        otherOffersList.addAll(exoticOtherOffers);
        otherOffersList.addAll(legendaryOtherOffers);
        otherOffersList.addAll(otherOffersOffers);
        otherOffersList.addAll(engramsOtherOffers);
    }

    private void setRecyclerViewAdapter(ArrayList<ArrayList<ItemSummaryInfo>> inventory, HashMap<String, ItemSummaryInfo> costDefinitionObjectHashMap) {
        RecyclerView inventoryRecyclerView = findViewById(R.id.inventory_recyclerview);
        LinearLayout progressBarLayout = findViewById(R.id.inventory_progress_bar_layout);

        // Initialize a new RecyclerView layout manager.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1) {

            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        inventoryRecyclerView.setLayoutManager(mLayoutManager);

        //Create the adapter and set it to the RecyclerView.
        InventoryParentRecyclerAdapter inventoryParentRecyclerAdapter = new InventoryParentRecyclerAdapter(this, inventory, null, costDefinitionObjectHashMap, mTraitToEnhancedTraitMap, true);
        // Lets the adapter ask for the banner ad to be hidden or shown; the request is handed to
        // AdHelper.
        inventoryParentRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
        inventoryRecyclerView.setAdapter(inventoryParentRecyclerAdapter);

        //Hide progress bar, show recycler view.
        progressBarLayout.setVisibility(View.GONE);
        inventoryRecyclerView.setVisibility(View.VISIBLE);
    }

    private void displayPremiumBanner() {
        TextView headerTextView = findViewById(R.id.text_view_premium_banner_header);
        TextView bodyTextView = findViewById(R.id.text_view_premium_banner_body);
        TextView purchaseButton = findViewById(R.id.text_view_purchase_button);

        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        headerTextView.setTypeface(boldTypeface);
        bodyTextView.setTypeface(regularTypeface);
        purchaseButton.setTypeface(boldTypeface);

        SharedPreferences sharedPreferences = getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Falls back to "-" when no price has been stored, giving the header "REMOVE ADS: -".
        String priceTag = sharedPreferences.getString("in_app_price", "-");

        String headerTextString = "REMOVE ADS: " + priceTag;
        headerTextView.setText(headerTextString);

        String bodyTextString = "Lifetime removal of ads with one-time purchase.";
        bodyTextView.setText(bodyTextString);

        String purchaseButtonString = "BUY";
        purchaseButton.setText(purchaseButtonString);

        // The whole banner layout is clickable, not only the BUY text.
        mPremiumBannerLayout.setOnClickListener(v -> {
            launchPurchaseFlow();
        });

        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    private void launchPurchaseFlow() {
        // Uses the helper that checkBillingManager stores in BillingManager; onResume runs that
        // check each time the activity resumes.
        InAppPurchaseHelper inAppPurchaseHelper = BillingManager.getInstance().getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();

        // After a purchase completes, only the ad container and its border are hidden; the
        // purchase banner layout keeps its visibility.
        inAppPurchaseHelper.setPurchaseListener(() -> hideBannerAdLayout());
    }

    private void hideBannerAdLayout() {
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2 == Settings Activity.
        if (requestCode == 2) {
            //Check to see if the result was successful.
            if (resultCode == RESULT_OK) {
                // Stored in the field so that finishActivity reports the same value back to the
                // activity that opened this screen.
                shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);

                if (shouldReloadBanner) {
                    // The purchase banner is hidden before a new ad request; if that request
                    // fails, the failure listener shows the banner again.
                    mPremiumBannerLayout.setVisibility(View.GONE);
                    loadBannerAd();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on the first start, right after onCreate, and every time the user comes back
        // from settings or from the purchase flow.
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    private void checkForPremium() {
        if (mAdHelper.isPremiumUser()) {
            // Acts only when the ad layout is visible, so it does nothing for users who were
            // already premium when the screen opened, since no banner was requested for them.
            if (mAdLayout.getVisibility() == View.VISIBLE) {
                //User has either restored or purchased premium. Hide banner and set to gone.
                hideBannerAdLayout();
            }
        }
    }

    private void checkBillingManager() {
        BillingManager billingManager = BillingManager.getInstance();
        InAppPurchaseHelper inAppPurchaseHelper = billingManager.getInAppPurchaseHelper();

        // The helper is created and its billing client set up once, then shared through the
        // BillingManager singleton; later calls reuse it.
        if (inAppPurchaseHelper == null) {
            inAppPurchaseHelper = new InAppPurchaseHelper(this);
            inAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(inAppPurchaseHelper);
        }
    }

    private void setBackPressListener() {
        // This callback will only be called when this activity is at least Started.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                finishActivity();
            }
        };
        // Registering with this activity as lifecycle owner ties the callback to this activity's
        // lifecycle, so it is removed when the activity is destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
