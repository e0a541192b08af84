/*
 * Shows community ratings for items. A single read of the Firebase "ratingsCumulative" node yields
 * a vote count and a vote sum for each item hash, and the code turns them into averages. Two
 * chained background tasks then look up item definitions and bucket definitions in the local
 * SQLite database. setRecyclerViewAdapters splits the results by class type into four lists, sorts
 * each by average and shows them. Alongside this, the activity manages a banner ad, falls back to
 * a purchase banner when the ad fails, hides ads for premium users, and returns a reload-banner
 * flag to its caller through finishActivity.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.datamodels.RatingInfo;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.ExoticRatingsRecyclerAdapter;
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

public class ExoticRatingsActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used for premium checks, banner loading, banner visibility requests
     * from the adapters and the interstitial check in onResume.
     */
    private AdHelper mAdHelper;
    /**
     * Set only from a successful settings result, and handed back to this activity's caller by
     * finishActivity so the caller can reload its own banner too.
     */
    private boolean shouldReloadBanner;

    /**
     * Container for the banner ad; hidden together with mImageViewAdBorder once the user is
     * premium or completes a purchase.
     */
    private LinearLayout mAdLayout;
    /**
     * Shown only when a banner load fails, offering the ad-removal purchase; hidden again before a
     * requested reload.
     */
    private LinearLayout mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;

    /**
     * Starts with no reload request; only onActivityResult for the settings request can change it.
     */
    public ExoticRatingsActivity(){
        shouldReloadBanner = false;
    }

    /**
     * Startup order matters: the layout is set before any findViewById, and mAdHelper is created
     * before checkToDisplayBannerAds uses it. The ratings load is started last, once the ad and
     * navigation wiring is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exotic_ratings);

        setStatusAndNavigationBarColors();

        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);

        ImageView settingsIcon = findViewById(R.id.exotic_ratings_settings_icon);
        TextView titleText = findViewById(R.id.exotic_ratings_title_text);
        TextView instructionsText = findViewById(R.id.exotic_ratings_instructions);

        // Must exist before checkToDisplayBannerAds below and before onResume, which calls
        // mAdHelper.checkInterstitialStatus.
        mAdHelper = new AdHelper(this);

        Typeface groteskBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface groteskRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        titleText.setTypeface(groteskBoldTypeface);
        instructionsText.setTypeface(groteskRegularTypeface);

        //Load banner ad
        checkToDisplayBannerAds();

        //Whether the settings screen should display the consent options.
        boolean shouldDisplayConsentOptions = getIntent().getBooleanExtra("should_display_consent_options", false);

        // Forwards the consent flag this activity itself received to the settings screen; request
        // code 2 is the one onActivityResult matches to read back the reload flag.
        settingsIcon.setOnClickListener(view -> {
            Intent intent = new Intent(ExoticRatingsActivity.this, SettingsActivity.class);
            intent.putExtra("should_display_consent_options",shouldDisplayConsentOptions);
            startActivityForResult(intent, 2);
        });

        ImageView backIcon = findViewById(R.id.exotic_ratings_back_icon);
        // The back icon and the system back action both go through finishActivity, so the caller
        // gets the result either way.
        backIcon.setOnClickListener(view -> finishActivity());

        setBackPressListener();

        //Retrieve ratings from database and then display items and their
        //ratings in recycler views.
        getAndShowRatings();
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added first because the window only paints the colors
     * passed to setStatusBarColor and setNavigationBarColor when it draws the system bar
     * backgrounds itself.
     */
    private void setStatusAndNavigationBarColors(){
        //Status bar and navigation bar colors.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.destiny_dark_blue));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorNavigationBar));
    }

    /**
     * Always reports RESULT_OK and carries shouldReloadBanner, which stays false unless settings
     * asked for a reload during this visit.
     */
    private void finishActivity(){
        Intent intent = new Intent();
        intent.putExtra("should_reload_banner",shouldReloadBanner);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Premium users get no banner request at all; everyone else gets loadBannerAd.
     */
    private void checkToDisplayBannerAds(){
        boolean shouldNotLoadAds = mAdHelper.isPremiumUser();
        if(!shouldNotLoadAds){
            loadBannerAd();
        }
    }

    /**
     * The failure listener is registered before the load starts, so a failed load switches the
     * space to the purchase banner from displayPremiumBanner.
     */
    private void loadBannerAd(){
        mAdHelper.setBannerLoadFailedListener(this::displayPremiumBanner);
        mAdHelper.loadBannerAd(mAdLayout, true);
    }

    /**
     * Reads the cumulative ratings once, then chains two background lookups. The first returns
     * item definitions, from which bucket hashes are taken. The second uses those bucket hashes to
     * fetch bucket definitions. Only after both finish does setRecyclerViewAdapters build the
     * screen, so the progress layout stays visible until then.
     */
    public void getAndShowRatings(){
        String TAG = "Xur Alert";
        DatabaseReference databaseReferenceXur = FirebaseDatabase.getInstance().getReference();
        DatabaseReference databaseReferenceRatingsVotes = databaseReferenceXur.child("ratingsCumulative");
        // A single-value listener fires once with the current contents of the node and does not
        // keep listening for later vote changes.
        databaseReferenceRatingsVotes.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotRatingsCumulative) {
                // Catches anything thrown while building the lists or starting the first task, so
                // a failure here leaves the progress layout showing instead of crashing.
                try {
                    //Collect the rated item hashes and their average ratings.
                    String hashList = "";
                    // Maps each item hash to its average rating. setRecyclerViewAdapters reads it
                    // by the same hashes, so its keys must match the entries of itemHashList.
                    HashMap<Long, Double> ratingsAverageHash = new HashMap<>();

                    List<Long> itemHashList = new ArrayList<>();
                    // Each child key is an item hash whose children hold numberOfVotes and
                    // sumOfVotes.
                    for(DataSnapshot ratingSnapshot : snapshotRatingsCumulative.getChildren()) {
                        // An entry with a missing or non-numeric count, or a key that is not a
                        // long, is skipped alone; the other entries are still listed.
                        try {
                            //Average rating of this item.
                            Integer numberOfVotes = Integer.parseInt(snapshotRatingsCumulative.child(ratingSnapshot.getKey()).child("numberOfVotes").getValue().toString());
                            Integer totalRating = Integer.parseInt(snapshotRatingsCumulative.child(ratingSnapshot.getKey()).child("sumOfVotes").getValue().toString());
                            // Both values are converted to double before dividing so the average
                            // keeps its fraction; for example, 4 votes summing to 18 give 4.5
                            // rather than 4. A zero count throws nothing: it gives Infinity, or
                            // NaN when the sum is also zero, and the entry is kept.
                            Double ratingAverage = (double) totalRating / (double) numberOfVotes;

                            // itemHashList, ratingsAverageHash and hashList are filled together,
                            // after the key has parsed as a long, so every hash in the list always
                            // has an average in the map.
                            ratingsAverageHash.put(Long.parseLong(ratingSnapshot.getKey()), ratingAverage);
                            itemHashList.add(Long.parseLong(ratingSnapshot.getKey()));
                            hashList += ratingSnapshot.getKey() + ", ";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Drops the trailing ", " left after the last key, so "111, 222, " becomes
                    // "111, 222"; when no entry parsed, the string stays empty.
                    if(!hashList.equals("")) {
                        hashList = hashList.substring(0, hashList.length() - 2);
                    }

                    //Gets the item's database values from local data JSONs stored in a local sqlite database.
                    String finalHashList = hashList;
                    // Loads every listed item definition in one database call from a background
                    // thread; the result map is keyed by item hash and is read in onPostExecute on
                    // the main thread.
                    new AsyncTask<String, Void, HashMap<Long, JSONObject>>(){

                        @Override
                        protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                            try {
                                return SqlLiteOpenHelper.getInstance(ExoticRatingsActivity.this, "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A JSON failure gives an empty map, so every item falls back as
                                // for a missing definition.
                                return new HashMap<>();
                            }
                        }

                        @Override
                        protected void onPostExecute(HashMap<Long, JSONObject> itemHashObjectsMap) {
                            super.onPostExecute(itemHashObjectsMap);
                            // Filled only in the inner task; it is declared here so both stages
                            // share it.
                            List<ItemSummaryInfo> ratingsItemsDefinedList = new ArrayList<>();

                            // Kept index-aligned with itemHashList, one entry per item even when
                            // the lookup fails, because the inner task reads it by the same index
                            // i.
                            List<Long> bucketHashList = new ArrayList<>();

                            String bucketTypeList = "";
                            // For each rated item in order, takes inventory.bucketTypeHash from
                            // its definition. A missing definition gives a null itemObject, and
                            // the resulting exception is caught and recorded as bucket 0.
                            for(int i = 0; i < itemHashList.size(); i++){
                                JSONObject itemObject = itemHashObjectsMap.get(itemHashList.get(i));

                                Long bucketTypeHash;
                                try {
                                    bucketTypeHash = itemObject.getJSONObject("inventory").getLong("bucketTypeHash");
                                } catch (Exception e){
                                    bucketTypeHash = 0L;
                                    e.printStackTrace();
                                }
                                bucketHashList.add(bucketTypeHash);
                                // Adds the separator after every entry but the last, so buckets A
                                // and B give "A, B". An empty item list leaves the string empty.
                                if(i != itemHashList.size() - 1){
                                    bucketTypeList +=  bucketTypeHash + ", ";
                                } else {
                                    bucketTypeList +=  bucketTypeHash;
                                }
                            }

                            // Started only from the first task's onPostExecute, because it needs
                            // the bucket hashes gathered there. Its result then goes to the screen
                            // in this task's onPostExecute.
                            new AsyncTask<String, Void, HashMap<Long, JSONObject>>(){

                                 @Override
                                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                    try {
                                        return SqlLiteOpenHelper.getInstance(ExoticRatingsActivity.this, "destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A null map here is still handled below: the lookup at
                                        // the bucket name throws inside its try and falls back.
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(HashMap<Long, JSONObject> bucketDefinitionsMap) {
                                   super.onPostExecute(bucketDefinitionsMap);

                                    Integer ammoTypeInt;
                                    Integer yearInt;
                                    Long defaultDamageTypeHash;
                                    Long itemHash;
                                    String bucketName;
                                    String itemName;
                                    String itemType;
                                    String iconUrl;
                                    String itemDescription;
                                    String screenshotUrl;
                                    String tierTypeName;
                                    String recommendedActivityMode;
                                    String displayStyleWatermark;
                                    Integer classType;
                                    Long loreHash;

                                    // Every field is reset to its default at the top of each pass,
                                    // so a failed lookup for one item never carries over the
                                    // previous item's values.
                                    for(int i = 0; i < itemHashList.size(); i++){
                                        itemHash = itemHashList.get(i);
                                        classType = -1;
                                        defaultDamageTypeHash = 0L;
                                        ammoTypeInt = 0;
                                        bucketName = "";
                                        itemName = "";
                                        itemType = "";
                                        iconUrl = "/img/misc/missing_icon.png";
                                        screenshotUrl = "/img/misc/missing_icon.png";
                                        itemDescription = "";
                                        yearInt = 0;
                                        tierTypeName = "";
                                        loreHash = -1L;
                                        recommendedActivityMode = "/img/misc/missing_icon.png";
                                        displayStyleWatermark = "/img/misc/missing_icon.png";
                                        // Fields are read in order, so when one getter throws,
                                        // those before it keep their values and the rest keep the
                                        // defaults. If classType is missing, it stays -1, and
                                        // setRecyclerViewAdapters places that item in no list.
                                        try{
                                            JSONObject itemDef = itemHashObjectsMap.get(itemHash);
                                            JSONObject itemDisplayProperties = itemDef.getJSONObject("displayProperties");

                                            itemName = itemDisplayProperties.getString("name");
                                            iconUrl = itemDisplayProperties.getString("icon");
                                            itemType = itemDef.getString("itemTypeDisplayName");
                                            classType = itemDef.getInt("classType");
                                            // A definition without a screenshot yields an empty
                                            // string here rather than the missing-icon default set
                                            // above.
                                            screenshotUrl = itemDef.optString("screenshot", "");
                                            itemDescription = itemDef.getString("flavorText");
                                            // An empty flavor text falls back to the display
                                            // description, so the item still shows some text.
                                            if(itemDescription.equals("")){
                                                itemDescription =  itemDisplayProperties.getString("description");
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        //Get ammo type of item
                                        try {
                                            // Read in its own try, so a missing equipping block
                                            // only zeroes the ammo type and leaves the fields read
                                            // above intact.
                                            ammoTypeInt = itemHashObjectsMap.get(itemHash).getJSONObject("equippingBlock").getInt("ammoType");
                                        } catch (Exception e){
                                            ammoTypeInt = 0;
                                        }

                                        try {
                                            defaultDamageTypeHash = itemHashObjectsMap.get(itemHash).getLong("defaultDamageTypeHash");
                                        } catch (Exception e){
                                            defaultDamageTypeHash = 0L;
                                        }

                                        try{
                                            // Uses the bucket hash recorded at the same index in
                                            // the first stage; a bucket hash of 0, a missing
                                            // definition or a null map all end in the catch.
                                            bucketName = bucketDefinitionsMap.get(bucketHashList.get(i)).getJSONObject("displayProperties").getString("name");
                                        } catch (Exception e){
                                            e.printStackTrace();
                                            // Without a bucket definition, names containing
                                            // "Engram" still get the bucket name "Engram"; others
                                            // get an empty name.
                                            bucketName = itemName.contains("Engram") ? "Engram" : "";
                                        }

                                        //Tier type name and lore hash
                                        try{
                                            JSONObject itemDef = itemHashObjectsMap.get(itemHash);
                                            tierTypeName = itemDef.getJSONObject("inventory").getString("tierTypeName");
                                            // optLong returns -1 when the definition has no lore
                                            // hash. The catch sets -1 as well because tierTypeName
                                            // may have failed before this line ran.
                                            loreHash = itemDef.optLong("loreHash", -1);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                            loreHash = -1L;
                                        }

                                        //Add item summary for the adapters
                                        ratingsItemsDefinedList.add(new ItemSummaryInfo(itemName, bucketName, itemType, iconUrl,
                                               itemDescription, screenshotUrl, tierTypeName, recommendedActivityMode, displayStyleWatermark,
                                                classType, ammoTypeInt, yearInt, yearInt, itemHash, defaultDamageTypeHash, loreHash, null, false));
                                    }
                                    // Runs on the main thread, as onPostExecute does, so the views
                                    // can be changed directly.
                                    setRecyclerViewAdapters(ratingsItemsDefinedList, ratingsAverageHash);
                                }
                            }.execute(new String[]{bucketTypeList});
                        }
                    }.execute(new String[]{finalHashList});
                }catch (Exception e){ e.printStackTrace();}
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){
                Log.d(TAG, "onCancelled: " + databaseError);
            }
        });
    }

    /**
     * Turns each summary into a RatingInfo carrying its average from ratingsAverageHash, sorts per
     * group and binds one adapter per recycler view. Every hash in the list came from
     * itemHashList, so each one has an entry in the map.
     */
    public void setRecyclerViewAdapters(List<ItemSummaryInfo> ratingsItemsList, HashMap<Long, Double> ratingsAverageHash){
        TextView titanArmorText = findViewById(R.id.exotic_ratings_titan_armor_text);
        TextView hunterArmorText = findViewById(R.id.exotic_ratings_hunter_armor_text);
        TextView warlockArmorText = findViewById(R.id.exotic_ratings_warlock_armor_text);
        TextView weaponsText = findViewById(R.id.exotic_ratings_weapons_text);
        RecyclerView titanArmorRecycler = findViewById(R.id.exotic_ratings_titan_recyclerview);
        RecyclerView hunterArmorRecycler = findViewById(R.id.exotic_ratings_hunter_recyclerview);
        RecyclerView warlockArmorRecycler = findViewById(R.id.exotic_ratings_warlock_recyclerview);
        RecyclerView weaponsRecycler = findViewById(R.id.exotic_ratings_weapon_recyclerview);

        LinearLayout progressBarLayout = findViewById(R.id.exotic_ratings_progress_bar_layout);
        NestedScrollView recyclerAdaptersLayout = findViewById(R.id.exotic_ratings_recycler_adapters_layout);

        Typeface groteskRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");
        titanArmorText.setTypeface(groteskRegularTypeface);
        hunterArmorText.setTypeface(groteskRegularTypeface);
        warlockArmorText.setTypeface(groteskRegularTypeface);
        weaponsText.setTypeface(groteskRegularTypeface);

        ArrayList<RatingInfo> weaponsList = new ArrayList<>();
        ArrayList<RatingInfo> hunterArmorList = new ArrayList<>();
        ArrayList<RatingInfo> titanArmorList = new ArrayList<>();
        ArrayList<RatingInfo> warlockArmorList = new ArrayList<>();

        //Split items by class type.
        for(int i = 0; i < ratingsItemsList.size(); i++){
            int classType = ratingsItemsList.get(i).getClassType();
            Long itemHash = ratingsItemsList.get(i).getItemHash();
            // Class types 0, 1 and 2 go to the three armor lists and 3 to weapons; any other
            // value, including the -1 default for items whose definition failed to load, is left
            // out of every list.
            switch (classType){
                case 0: //Titan
                    titanArmorList.add(new RatingInfo(ratingsItemsList.get(i).getItemName(), ratingsItemsList.get(i).getIconUrl(), ratingsItemsList.get(i).getBucketName(),
                            ratingsItemsList.get(i).getItemType(), ratingsItemsList.get(i).getItemDescription(), ratingsItemsList.get(i).getScreenshotUrl(),
                            ratingsItemsList.get(i).getItemHash(), ratingsItemsList.get(i).getDamageType(), 0, 0,
                            ratingsItemsList.get(i).getClassType(), 0, ratingsItemsList.get(i).getAmmoType(),  ratingsAverageHash.get(itemHash),
                            ratingsItemsList.get(i).getTierTypeName(), ratingsItemsList.get(i).getLoreHash()));
                    break;
                case 1: //Hunter
                    hunterArmorList.add(new RatingInfo(ratingsItemsList.get(i).getItemName(), ratingsItemsList.get(i).getIconUrl(), ratingsItemsList.get(i).getBucketName(),
                            ratingsItemsList.get(i).getItemType(), ratingsItemsList.get(i).getItemDescription(), ratingsItemsList.get(i).getScreenshotUrl(),
                            ratingsItemsList.get(i).getItemHash(), ratingsItemsList.get(i).getDamageType(), 0, 0,
                            ratingsItemsList.get(i).getClassType(), 0, ratingsItemsList.get(i).getAmmoType(), ratingsAverageHash.get(itemHash),
                            ratingsItemsList.get(i).getTierTypeName(), ratingsItemsList.get(i).getLoreHash()));
                    break;
                case 2: //Warlock
                    warlockArmorList.add(new RatingInfo(ratingsItemsList.get(i).getItemName(), ratingsItemsList.get(i).getIconUrl(), ratingsItemsList.get(i).getBucketName(),
                            ratingsItemsList.get(i).getItemType(), ratingsItemsList.get(i).getItemDescription(), ratingsItemsList.get(i).getScreenshotUrl(),
                            ratingsItemsList.get(i).getItemHash(), ratingsItemsList.get(i).getDamageType(), 0, 0,
                            ratingsItemsList.get(i).getClassType(), 0, ratingsItemsList.get(i).getAmmoType(), ratingsAverageHash.get(itemHash),
                            ratingsItemsList.get(i).getTierTypeName(), ratingsItemsList.get(i).getLoreHash()));
                    break;
                case 3: //Weapons
                    weaponsList.add(new RatingInfo(ratingsItemsList.get(i).getItemName(), ratingsItemsList.get(i).getIconUrl(), ratingsItemsList.get(i).getBucketName(),
                            ratingsItemsList.get(i).getItemType(), ratingsItemsList.get(i).getItemDescription(), ratingsItemsList.get(i).getScreenshotUrl(),
                            ratingsItemsList.get(i).getItemHash(), ratingsItemsList.get(i).getDamageType(), 0, 0,
                            ratingsItemsList.get(i).getClassType(), 0, ratingsItemsList.get(i).getAmmoType(), ratingsAverageHash.get(itemHash),
                            ratingsItemsList.get(i).getTierTypeName(), ratingsItemsList.get(i).getLoreHash()));
                    break;
            }
        }

        // Each comparator compares item2 with item1, so the order is descending: an item averaging
        // 4.5 is listed before one averaging 3.2.
        Collections.sort(titanArmorList, (item1, item2) -> item2.getAverageRating().compareTo(item1.getAverageRating()));
        Collections.sort(hunterArmorList, (item1, item2) -> item2.getAverageRating().compareTo(item1.getAverageRating()));
        Collections.sort(warlockArmorList, (item1, item2) -> item2.getAverageRating().compareTo(item1.getAverageRating()));
        Collections.sort(weaponsList, (item1, item2) -> item2.getAverageRating().compareTo(item1.getAverageRating()));

        // A one-column grid with vertical scrolling turned off leaves scrolling to the enclosing
        // NestedScrollView, so the four lists scroll as one page.
        titanArmorRecycler.setLayoutManager(new GridLayoutManager(this, 1){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ExoticRatingsRecyclerAdapter titanArmorRecyclerAdapter = new ExoticRatingsRecyclerAdapter(titanArmorList);
        // Lets the adapter ask mAdHelper to hide or show the banner; each of the four adapters
        // gets the same listener.
        titanArmorRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
        titanArmorRecycler.setAdapter(titanArmorRecyclerAdapter);

        hunterArmorRecycler.setLayoutManager(new GridLayoutManager(this, 1){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ExoticRatingsRecyclerAdapter hunterArmorRecyclerAdapter = new ExoticRatingsRecyclerAdapter(hunterArmorList);
        hunterArmorRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
        hunterArmorRecycler.setAdapter(hunterArmorRecyclerAdapter);

        warlockArmorRecycler.setLayoutManager(new GridLayoutManager(this, 1){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ExoticRatingsRecyclerAdapter warlockArmorRecyclerAdapter = new ExoticRatingsRecyclerAdapter(warlockArmorList);
        warlockArmorRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
        warlockArmorRecycler.setAdapter(warlockArmorRecyclerAdapter);

        weaponsRecycler.setLayoutManager(new GridLayoutManager(this, 1){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        ExoticRatingsRecyclerAdapter weaponsRecyclerAdapter = new ExoticRatingsRecyclerAdapter(weaponsList);
        weaponsRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
        weaponsRecycler.setAdapter(weaponsRecyclerAdapter);

        // Swaps the progress layout for the lists only after all four adapters are set.
        progressBarLayout.setVisibility(View.GONE);
        recyclerAdaptersLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called when a banner load fails. Shows the purchase banner with the price stored under
     * "in_app_price", or "-" when none is stored, and tapping the banner starts the purchase flow.
     */
    private void displayPremiumBanner(){
        TextView premiumBannerHeader = findViewById(R.id.text_view_premium_banner_header);
        TextView premiumBannerBody = findViewById(R.id.text_view_premium_banner_body);
        TextView purchaseButton = findViewById(R.id.text_view_purchase_button);

        Typeface groteskBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_bold.ttf");
        Typeface groteskRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/grotesk_regular.ttf");

        premiumBannerHeader.setTypeface(groteskBoldTypeface);
        premiumBannerBody.setTypeface(groteskRegularTypeface);
        purchaseButton.setTypeface(groteskBoldTypeface);

        //Display price of the premium.
        SharedPreferences sharedPreferences = getSharedPreferences("user_preferences", MODE_PRIVATE);
        String price = sharedPreferences.getString("in_app_price", "-");
        premiumBannerHeader.setText("REMOVE ADS: " + price);
        premiumBannerBody.setText("Lifetime removal of ads with one-time purchase.");
        purchaseButton.setText("BUY");
        mPremiumBannerLayout.setOnClickListener(view -> launchPurchaseFlow());
        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on the helper that checkBillingManager stores in the BillingManager singleton during
     * onResume. The purchase listener hides the ad space once a purchase completes.
     */
    private void launchPurchaseFlow(){
        InAppPurchaseHelper inAppPurchaseHelper = BillingManager.getInstance().getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();
        inAppPurchaseHelper.setPurchaseListener(this::hideBannerAdLayout);
    }

    /**
     * Hides only the ad container and its border; the purchase banner's visibility is not touched
     * here.
     */
    private void hideBannerAdLayout() {
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    /**
     * Request 2 is the settings screen. On RESULT_OK its reload flag is stored for finishActivity.
     * When set, the purchase banner is hidden and the banner ad is loaded again, and a new failure
     * brings the purchase banner back through the listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 2: //Returning from settings: reload the banner if requested.
                if(resultCode == Activity.RESULT_OK){
                    shouldReloadBanner = data.getBooleanExtra("should_reload_banner", false);
                    if(shouldReloadBanner) {
                        mPremiumBannerLayout.setVisibility(View.GONE);
                        loadBannerAd();
                    }
                }
        }
    }

    /**
     * Runs on every return to the screen, so a purchase made elsewhere hides the ads here. It also
     * ensures a billing helper exists before the purchase banner can be tapped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    /**
     * Hides the ad space only while it is still visible, so repeated resumes change nothing once
     * it is gone.
     */
    private void checkForPremium(){
        boolean isPremiumUser = mAdHelper.isPremiumUser();
        if(isPremiumUser && mAdLayout.getVisibility() == View.VISIBLE){
            hideBannerAdLayout();
        }
    }

    /**
     * Creates and sets up the billing client only when the singleton holds no helper yet; later
     * resumes reuse the stored one.
     */
    private void checkBillingManager(){
        BillingManager billingManager = BillingManager.getInstance();
        if(billingManager.getInAppPurchaseHelper() == null){
            InAppPurchaseHelper inAppPurchaseHelper = new InAppPurchaseHelper(this);
            inAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(inAppPurchaseHelper);
        }
    }

    /**
     * The callback is tied to this activity's lifecycle and is enabled from the start, so the back
     * action returns the reload flag through finishActivity instead of finishing without a result.
     */
    private void setBackPressListener(){
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
