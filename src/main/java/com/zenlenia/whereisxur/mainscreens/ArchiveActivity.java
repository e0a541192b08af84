/*
 * Shows a paged history of archive entries read from Firebase Realtime Database, where each entry
 * lists item hashes that are resolved into display summaries through the local SQLite definitions
 * database. getAndDisplayArchive loads the ten newest entries and then chains three AsyncTasks:
 * one parses the snapshot off the main thread, one looks up item definitions for the unique
 * hashes, and one looks up bucket definitions before the recycler adapter is built.
 * setScrollViewToLoadMoreComments runs the same chain for older pages when the user scrolls near
 * the bottom. Each new page is appended to mArchiveList and mArchiveDefinedMap, the same objects
 * the adapter reads. The activity also shows either a banner ad or a premium upsell banner, and
 * returns a should_reload_banner flag to its caller when it finishes.
 */
package com.zenlenia.whereisxur.mainscreens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ArchiveInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.dialogfragments.ArchiveStatisticsDialog;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.BillingManager;
import com.zenlenia.whereisxur.monetization.InAppPurchaseHelper;
import com.zenlenia.whereisxur.recyclerviewadapters.ArchiveMainRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the archive list, its paging, the statistics dialog, and the ad or premium
 * banner at the bottom.
 */
public class ArchiveActivity extends AppCompatActivity {

    /**
     * mAdLayout holds the banner ad. mPremiumBannerLayout is shown in its place when the ad fails
     * to load.
     */
    private LinearLayout mAdLayout, mPremiumBannerLayout;
    private ImageView mImageViewAdBorder;

    /**
     * The same list object is handed to the adapter, so paging appends to it in place and then
     * notifies the adapter. It is kept sorted by indexNo, newest first, within each page.
     */
    private ArrayList<ArchiveInfo> mArchiveList;

    /**
     * Paging cursor holding the lowest indexNo of the most recently loaded page. Firebase delivers
     * children in ascending indexNo order, so the first child parsed is the smallest. Example: a
     * page holding 41..50 sets this to 41, and the next query uses endAt(41).
     */
    private Integer mLastIndexNo;

    /**
     * Cleared when a query returns fewer than ten entries, which marks the oldest page as reached.
     */
    private boolean canLoadMoreArchive = true;
    /**
     * Guard that keeps several scroll events from each starting their own page query.
     */
    private boolean isLoadingMoreArchive = false;
    /**
     * Set from the settings screen's result and passed back to this activity's caller by
     * finishActivity.
     */
    private boolean shouldReloadBanner = false;

    private AdHelper mAdHelper;

    /**
     * Maps item hash to ItemSummaryInfo for every item on the pages loaded so far. The first load
     * replaces it, and each later page adds to it before the adapter is updated.
     */
    private HashMap<Long,ItemSummaryInfo> mArchiveDefinedMap;


    /**
     * Views are looked up and AdHelper is created before checkToDisplayBannerAds, because the ad
     * code needs both. The first archive page is requested at the end of setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        setStatusAndNavigationBarColors();

        mAdLayout = findViewById(R.id.ad_layout);
        mPremiumBannerLayout = findViewById(R.id.linear_layout_premium_banner);
        mImageViewAdBorder = findViewById(R.id.image_view_ad_border);
        ImageView ivSettingsIcon = findViewById(R.id.archive_settings_icon);
        TextView tvArchiveTitle = findViewById(R.id.archive_title_text);
        ImageView ivBackIcon = findViewById(R.id.archive_back_icon);
        Button btnStatistics = findViewById(R.id.archive_statistics_button);

        // Must exist before checkToDisplayBannerAds and every later banner call, all of which go
        // through this helper.
        mAdHelper = new AdHelper(ArchiveActivity.this);

        checkToDisplayBannerAds();

        Typeface grotesk_bold = Typeface.createFromAsset(getAssets(),"fonts/grotesk_bold.ttf");

        tvArchiveTitle.setTypeface(grotesk_bold);

        // Only forwarded to SettingsActivity; this activity does not act on it.
        boolean shouldDisplayConsentOptions = getIntent().getBooleanExtra("should_display_consent_options",false);

        ivSettingsIcon.setOnClickListener(v -> {
            Intent i = new Intent(this, SettingsActivity.class);
            i.putExtra("should_display_consent_options",shouldDisplayConsentOptions);
            // Request code 2 is the one onActivityResult checks to read should_reload_banner.
            startActivityForResult(i,2);
        });

        // The back icon and the system back gesture both go through finishActivity, so the caller
        // gets the banner flag either way.
        ivBackIcon.setOnClickListener(v -> {
            finishActivity();
        });

        setBackPressListener();

        getAndDisplayArchive();

        btnStatistics.setOnClickListener(v -> {
            displayStatistics();
        });
    }

    /**
     * Draws the status and navigation bars in the app's colours. The flag must be set for the
     * colour setters to take effect.
     */
    private void setStatusAndNavigationBarColors(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.destiny_dark_blue));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this,R.color.colorNavigationBar));
    }

    /**
     * Always returns RESULT_OK. The flag stays false unless the settings screen reported true.
     */
    private void finishActivity(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("should_reload_banner",shouldReloadBanner);
        setResult(Activity.RESULT_OK,resultIntent);
        finish();
    }

    /**
     * Premium users get neither the ad nor the premium banner, because the premium banner is only
     * shown from the ad's failure listener.
     */
    private void checkToDisplayBannerAds(){
        if (!mAdHelper.isPremiumUser()){
            loadBannerAd();
        }
    }

    /**
     * The failure listener is registered before loading starts, so a failed ad load switches to
     * the purchase banner.
     */
    private void loadBannerAd(){
        mAdHelper.setBannerLoadFailedListener(() -> {
            displayPremiumBanner();
        });
        mAdHelper.loadBannerAd(mAdLayout,true);
    }

    /**
     * Sets the statistics layout's margins to 20, 5, 20 and 0, converted to pixels by AdHelper, by
     * changing its existing layout params object. It is called when the ad area is hidden.
     */
    private void setMargin(){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)findViewById(R.id.linear_layout_statistics).getLayoutParams();
        params.setMargins(mAdHelper.getMarginInPixels(20),
                mAdHelper.getMarginInPixels(5),
                mAdHelper.getMarginInPixels(20),
                0);
    }

    /**
     * Loads the first page and wires up the list. The steps run one after another: Firebase query,
     * then parsing, then item definitions, then bucket definitions, then adapter setup. The main
     * progress layout is hidden only at the end of that chain.
     */
    public void getAndDisplayArchive(){
        LinearLayout mainProgressLayout = findViewById(R.id.archive_progress_bar_layout);
        NestedScrollView archiveScrollView = findViewById(R.id.archive_nested_scrollview);
        LinearLayout loadMoreProgressLayout = findViewById(R.id.archive_loading_more_progressbar_layout);
        RecyclerView archiveMainRecyclerView = findViewById(R.id.archive_main_recyclerview);

        // Reset so that a fresh call starts from an empty item map. The finished map from the
        // chain later replaces this one.
        mArchiveDefinedMap = new HashMap<>();

        // orderByChild("indexNo") with limitToLast(10) returns the ten entries with the highest
        // indexNo, delivered in ascending order.
        FirebaseDatabase.getInstance().getReference().child("archive").orderByChild("indexNo").limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // An empty archive ends the chain here, so the main progress layout stays on
                // screen.
                if (dataSnapshot.getValue() == null){
                    return;
                }

                // Parses the entries on a background thread, because a snapshot may hold many
                // nested item children.
                new AsyncTask<DataSnapshot,Void, ArrayList<ArchiveInfo>>(){

                    @Override
                    protected ArrayList<ArchiveInfo> doInBackground(DataSnapshot... dataSnapshots) {

                        ArrayList<ArchiveInfo> archiveList = new ArrayList<>();

                        // Counter used only to tell the first iteration apart from the rest.
                        int firstChild = 1;
                        for (DataSnapshot individualSnapshot : dataSnapshots[0].getChildren()){

                            // Each entry is expected to have dateAsString, indexNo, weekNo and
                            // yearNo. The numbers are parsed from the string form of each value.
                            String dateAsString = individualSnapshot.child("dateAsString").getValue().toString();
                            Integer indexNo = Integer.parseInt(individualSnapshot.child("indexNo").getValue().toString());
                            Integer weekNo = Integer.parseInt(individualSnapshot.child("weekNo").getValue().toString());
                            Integer yearNo = Integer.parseInt(individualSnapshot.child("yearNo").getValue().toString());

                            ArrayList<Long> itemList = new ArrayList<>();

                            for (DataSnapshot itemSnapshot : individualSnapshot.child("items").getChildren()){
                                itemList.add(Long.parseLong(itemSnapshot.getValue().toString()));
                            }

                            // The first child has the lowest indexNo in the page, so it becomes
                            // the cursor for the next, older page.
                            if (firstChild == 1){
                                mLastIndexNo = indexNo;
                            }

                            firstChild++;

                            archiveList.add(new ArchiveInfo(dateAsString,indexNo,yearNo,weekNo,itemList));

                        }

                        return archiveList;

                    }

                    @Override
                    protected void onPostExecute(ArrayList<ArchiveInfo> archiveInfos) {
                        super.onPostExecute(archiveInfos);

                        // Collects each item hash once, in order of first appearance. That order
                        // matters because later lists are matched to this one by index. Example:
                        // pages with items [5, 7] and [7, 9] give ["5", "7", "9"].
                        ArrayList<String> uniqueItemHashesList = new ArrayList<>();
                        for (int i = 0; i < archiveInfos.size(); i++){
                            ArrayList<Long> currentArchiveItemList = archiveInfos.get(i).getItemList();
                            for (int j = 0; j < currentArchiveItemList.size(); j++){
                                if (!uniqueItemHashesList.contains(currentArchiveItemList.get(j).toString())){
                                    uniqueItemHashesList.add(currentArchiveItemList.get(j).toString());
                                }
                            }
                        }

                        // Joins the hashes with ", " for a single database lookup. Example: ["5",
                        // "7", "9"] becomes "5, 7, 9". An empty list gives an empty string.
                        String uniqueItemHashesString = "";

                        for (int i = 0; i < uniqueItemHashesList.size(); i++){
                            if (i != uniqueItemHashesList.size() - 1){
                                uniqueItemHashesString += uniqueItemHashesList.get(i) + ", ";
                            } else {
                                uniqueItemHashesString += uniqueItemHashesList.get(i);
                            }
                        }

                        // Second step: resolves all item definitions on a background thread.
                        new AsyncTask<String,Void,HashMap<Long, JSONObject>>(){

                            @Override
                            protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                try {
                                    // The whole page's hashes are resolved in one database call
                                    // from the comma-separated string. A JSONException gives an
                                    // empty map, so every item falls back as for a missing
                                    // definition.
                                    return SqlLiteOpenHelper.getInstance(ArchiveActivity.this, "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return new HashMap<>();
                                }
                            }

                            @Override
                            protected void onPostExecute(HashMap<Long, JSONObject> itemHashObjectsMap) {
                                super.onPostExecute(itemHashObjectsMap);

                                // Built in a local map and assigned to the field only after every
                                // item has been filled in.
                                HashMap<Long, ItemSummaryInfo> archiveDefinedMap = new HashMap<>();

                                // Holds one bucket hash for each entry of uniqueItemHashesList, at
                                // the same index. It is read back by position in the bucket step.
                                List<Long> itemBucketList = new ArrayList<>();

                                String bucketHashesString = "";

                                for (int i = 0; i < uniqueItemHashesList.size(); i++){
                                    JSONObject itemDef = itemHashObjectsMap.get(Long.parseLong(uniqueItemHashesList.get(i)));

                                    // Stays 0 when the definition is missing or has no inventory
                                    // block. A null itemDef throws inside the try and is caught
                                    // there.
                                    Long bucketHash = 0L;

                                    try {
                                        bucketHash = itemDef.getJSONObject("inventory").getLong("bucketTypeHash");
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    itemBucketList.add(bucketHash);

                                    // Same ", " joining as for the item hashes. Items that share a
                                    // bucket put the same hash in several times.
                                    if (i != uniqueItemHashesList.size() - 1){
                                        bucketHashesString += bucketHash + ", ";
                                    } else {
                                        bucketHashesString += bucketHash;
                                    }
                                }

                                // Third step: resolves bucket definitions. On JSONException it
                                // returns null, and then every bucket name lookup below fails into
                                // its catch.
                                new AsyncTask<String,Void,HashMap<Long,JSONObject>>(){

                                    @Override
                                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                        try {
                                            return SqlLiteOpenHelper.getInstance(ArchiveActivity.this,"destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                                        } catch (JSONException e){
                                            e.printStackTrace();
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(HashMap<Long, JSONObject> bucketDefinitionObject) {
                                        super.onPostExecute(bucketDefinitionObject);
                                        // Builds one summary for each unique hash. Fields start at
                                        // placeholders, and each try block overwrites only what
                                        // the definition provides.
                                        for (int i = 0; i < uniqueItemHashesList.size(); i++){

                                            Long itemHash = Long.parseLong(uniqueItemHashesList.get(i));
                                            Long defaultDamageTypeHash = 0L;
                                            Integer ammoType = 0;
                                            String itemBucketName;
                                            String itemTypeDisplayName = "";
                                            String itemName="";
                                            // The perk icon paths and perk hashes are never set in
                                            // this method, so they keep these defaults.
                                            String iconPath = "/img/misc/missing_icon.png";
                                            String screenshotPath = "/img/misc/missing_icon.png";
                                            String perk1IconPath = "/img/misc/missing_icon.png";
                                            String perk2IconPath = "/img/misc/missing_icon.png";
                                            String itemFlavorText = "";
                                            String tierTypeName= "";
                                            Long loreHash = -1L;
                                            boolean shouldStretchScreenshot = false;

                                            Integer classType = -1;
                                            Integer perk1Hash = 0;
                                            Integer perk2Hash = 0;

                                            // A missing key stops the rest of this block, while
                                            // fields assigned before it keep their values. When
                                            // the definition exists but has no screenshot,
                                            // optString gives an empty string in place of the
                                            // placeholder path. A missing definition keeps the
                                            // placeholder.
                                            try {
                                                JSONObject qualifyingItemObj = itemHashObjectsMap.get(itemHash);
                                                JSONObject displayPropertiesObj = qualifyingItemObj.getJSONObject("displayProperties");

                                                itemName = displayPropertiesObj.getString("name");
                                                iconPath = displayPropertiesObj.getString("icon");
                                                screenshotPath = "/img/misc/missing_icon.png";
                                                itemTypeDisplayName = qualifyingItemObj.getString("itemTypeDisplayName");
                                                classType = qualifyingItemObj.getInt("classType");
                                                screenshotPath = qualifyingItemObj.optString("screenshot","");
                                                itemFlavorText = qualifyingItemObj.getString("flavorText");

                                                // An empty flavour text falls back to the item's
                                                // description.
                                                if (itemFlavorText.equals("")){
                                                    itemFlavorText = displayPropertiesObj.getString("description");
                                                }
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            try {
                                                defaultDamageTypeHash = itemHashObjectsMap.get(itemHash).getLong("defaultDamageTypeHash");
                                            } catch (Exception e){
                                                // keeps the default damage type hash
                                            }

                                            try {
                                                ammoType = itemHashObjectsMap.get(itemHash).getJSONObject("equippingBlock").getInt("ammoType");
                                            } catch (Exception e){
                                                // keeps the default ammo type
                                            }

                                            // Matched through itemBucketList.get(i), which lines
                                            // up with uniqueItemHashesList by index.
                                            try {
                                                itemBucketName = bucketDefinitionObject.get(itemBucketList.get(i)).getJSONObject("displayProperties").getString("name");
                                            } catch (Exception e){
                                                e.printStackTrace();
                                                itemBucketName = "";

                                                // When no bucket name is found, items whose name
                                                // contains "Engram" still get a bucket label.
                                                if (itemName.contains("Engram")){
                                                    itemBucketName = "Engram";
                                                }
                                            }

                                            // loreHash stays -1 when the key is absent.
                                            // tierTypeName stays empty if inventory or
                                            // tierTypeName is missing.
                                            try {
                                                JSONObject itemJsonObject = itemHashObjectsMap.get(itemHash);
                                                tierTypeName = itemJsonObject.getJSONObject("inventory").getString("tierTypeName");
                                                loreHash = itemJsonObject.optLong("loreHash",-1L);
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            archiveDefinedMap.put(itemHash,new ItemSummaryInfo(itemName,itemBucketName,itemTypeDisplayName,iconPath,itemFlavorText,screenshotPath,tierTypeName,perk1IconPath,perk2IconPath,classType,ammoType,perk1Hash,perk2Hash,itemHash,defaultDamageTypeHash,loreHash,null,shouldStretchScreenshot));
                                        }

                                        // Published only after every unique hash has an entry, so
                                        // the adapter gets a complete map.
                                        mArchiveDefinedMap = archiveDefinedMap;

                                        // A short page means the oldest entry has been reached.
                                        // Example: 7 entries turns paging off and hides the
                                        // loading spinner. Exactly 10 keeps paging on.
                                        if (archiveInfos.size() < 10){
                                            canLoadMoreArchive = false;
                                            loadMoreProgressLayout.setVisibility(View.GONE);
                                        } else {
                                            canLoadMoreArchive = true;
                                            loadMoreProgressLayout.setVisibility(View.VISIBLE);
                                        }

                                        // Sort in descending order
                                        Collections.sort(archiveInfos, (o1, o2) -> o2.getIndexNo().compareTo(o1.getIndexNo()));

                                        // The adapter gets this same list, and later pages append
                                        // to it.
                                        mArchiveList = archiveInfos;

                                        ArchiveMainRecyclerAdapter archiveMainRecyclerAdapter = new ArchiveMainRecyclerAdapter(mArchiveList,mArchiveDefinedMap,ArchiveActivity.this);
                                        // With nested scrolling off, the NestedScrollView handles
                                        // all scrolling, and its scroll position drives paging.
                                        archiveMainRecyclerView.setNestedScrollingEnabled(false);
                                        LinearLayoutManager manager = new LinearLayoutManager(ArchiveActivity.this);
                                        archiveMainRecyclerView.setLayoutManager(manager);
                                        // Lets rows show or hide the banner through AdHelper.
                                        archiveMainRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));
                                        archiveMainRecyclerView.setAdapter(archiveMainRecyclerAdapter);
                                        // The scroll listener is attached only now, after
                                        // mLastIndexNo and the adapter exist.
                                        setScrollViewToLoadMoreComments(archiveScrollView,loadMoreProgressLayout,archiveMainRecyclerAdapter);

                                        mainProgressLayout.setVisibility(View.GONE);

                                    }
                                }.execute(bucketHashesString);

                            }
                        }.execute(uniqueItemHashesString);
                    }
                }.execute(dataSnapshot);
            }

            // Nothing is done on cancel, so the main progress layout stays visible.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Attaches the paging trigger to the scroll view. Each older page goes through the same
     * three-step chain as the first load and is then appended to the adapter's list.
     */
    public void setScrollViewToLoadMoreComments(NestedScrollView archiveScrollView, LinearLayout loadMoreProgressLayout, ArchiveMainRecyclerAdapter archiveMainRecyclerAdapter) {

        archiveScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires once scrollY passes 80% of the scrollable range. Example: content 5000 px
                // in a 2000 px viewport gives a range of 3000, so it fires past 2400 px.
                if ( ( (double)scrollY > ( (double)view.getChildAt(0).getMeasuredHeight() - (double)view.getMeasuredHeight() ) *0.8 ) && !isLoadingMoreArchive){
                    // The flag is set before canLoadMoreArchive is checked. When paging is off it
                    // stays true, so later scroll events start no more queries. It is cleared only
                    // after a page has been appended to the adapter, or when the query is
                    // cancelled.
                    isLoadingMoreArchive = true;

                    if (canLoadMoreArchive) {

                        // Copied on the main thread before the query. The background parsing then
                        // moves mLastIndexNo to the new page's lowest index.
                        int indexToSearchFor = mLastIndexNo;

                        // endAt is inclusive, so the result holds up to ten entries at or below
                        // the cursor, including the entry already shown.
                        FirebaseDatabase.getInstance().getReference().child("archive").orderByChild("indexNo").endAt(indexToSearchFor).limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                if (dataSnapshot.getValue() == null){
                                    return;
                                }

                                new AsyncTask<DataSnapshot, Void, ArrayList<ArchiveInfo>>() {
                                    @Override
                                    protected ArrayList<ArchiveInfo> doInBackground(DataSnapshot... dataSnapshots) {
                                        ArrayList<ArchiveInfo> archiveList = new ArrayList<>();

                                        int firstChild = 1;
                                        for (DataSnapshot individualSnapshot : dataSnapshots[0].getChildren()){

                                            String dateAsString = individualSnapshot.child("dateAsString").getValue().toString();
                                            Integer indexNo = Integer.parseInt(individualSnapshot.child("indexNo").getValue().toString());
                                            Integer weekNo = Integer.parseInt(individualSnapshot.child("weekNo").getValue().toString());
                                            Integer yearNo = Integer.parseInt(individualSnapshot.child("yearNo").getValue().toString());

                                            ArrayList<Long> itemList = new ArrayList<>();

                                            for (DataSnapshot itemSnapshot : individualSnapshot.child("items").getChildren()){
                                                itemList.add(Long.parseLong(itemSnapshot.getValue().toString()));
                                            }

                                            // Moves the cursor to this page's lowest indexNo so
                                            // the next scroll asks for older entries.
                                            if (firstChild == 1){
                                                mLastIndexNo = indexNo;
                                            }

                                            firstChild++;

                                            archiveList.add(new ArchiveInfo(dateAsString,indexNo,yearNo,weekNo,itemList));

                                        }

                                        return archiveList;
                                    }

                                    @Override
                                    protected void onPostExecute(ArrayList<ArchiveInfo> archiveInfos) {
                                        super.onPostExecute(archiveInfos);

                                        // Deduplicates within this page only. Hashes seen on
                                        // earlier pages are looked up again and overwrite the same
                                        // keys.
                                        ArrayList<String> uniqueItemHashesList = new ArrayList<>();
                                        for (int i = 0; i < archiveInfos.size(); i++){
                                            ArrayList<Long> currentArchiveItemList = archiveInfos.get(i).getItemList();
                                            for (int j = 0; j < currentArchiveItemList.size(); j++){
                                                if (!uniqueItemHashesList.contains(currentArchiveItemList.get(j).toString())){
                                                    uniqueItemHashesList.add(currentArchiveItemList.get(j).toString());
                                                }
                                            }
                                        }

                                        String uniqueItemHashesString = "";

                                        for (int i = 0; i < uniqueItemHashesList.size(); i++){
                                            if (i != uniqueItemHashesList.size() - 1){
                                                uniqueItemHashesString += uniqueItemHashesList.get(i) + ", ";
                                            } else {
                                                uniqueItemHashesString += uniqueItemHashesList.get(i);
                                            }
                                        }

                                        new AsyncTask<String,Void, HashMap<Long, JSONObject>>(){

                                            @Override
                                            protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                                try {
                                                    return SqlLiteOpenHelper.getInstance(ArchiveActivity.this, "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    return new HashMap<>();
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(HashMap<Long, JSONObject> itemHashObjectsMap) {
                                                super.onPostExecute(itemHashObjectsMap);

                                                // There is no local map here. Entries go straight
                                                // into mArchiveDefinedMap, which the adapter already
                                                // has.
                                                List<Long> itemBucketList = new ArrayList<>();

                                                String bucketHashesString = "";

                                                for (int i = 0; i < uniqueItemHashesList.size(); i++){
                                                    JSONObject itemDef = itemHashObjectsMap.get(Long.parseLong(uniqueItemHashesList.get(i)));

                                                    // Same zero fallback as on the first page, kept at
                                                    // the same index as the item it belongs to.
                                                    Long bucketHash = 0L;

                                                    try {
                                                        bucketHash = itemDef.getJSONObject("inventory").getLong("bucketTypeHash");
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }

                                                    itemBucketList.add(bucketHash);

                                                    if (i != uniqueItemHashesList.size() - 1){
                                                        bucketHashesString += bucketHash + ", ";
                                                    } else {
                                                        bucketHashesString += bucketHash;
                                                    }
                                                }

                                                new AsyncTask<String,Void, HashMap<Long,JSONObject>>(){

                                                    @Override
                                                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                                        try {
                                                            return SqlLiteOpenHelper.getInstance(ArchiveActivity.this,"destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                                                        } catch (JSONException e){
                                                            e.printStackTrace();
                                                        }

                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(HashMap<Long, JSONObject> bucketDefinitionObject) {
                                                        super.onPostExecute(bucketDefinitionObject);
                                                        for (int i = 0; i < uniqueItemHashesList.size(); i++){

                                                            Long itemHash = Long.parseLong(uniqueItemHashesList.get(i));
                                                            Long defaultDamageTypeHash = 0L;
                                                            Integer ammoType = 0;
                                                            String itemBucketName;
                                                            String itemTypeDisplayName = "";
                                                            String itemName="";
                                                            String iconPath = "/img/misc/missing_icon.png";
                                                            String screenshotPath = "/img/misc/missing_icon.png";
                                                            String perk1IconPath = "/img/misc/missing_icon.png";
                                                            String perk2IconPath = "/img/misc/missing_icon.png";
                                                            String itemFlavorText = "";
                                                            String tierTypeName= "";
                                                            Long loreHash = -1L;
                                                            boolean shouldStretchScreenshot = false;

                                                            Integer classType = -1;
                                                            Integer perk1Hash = 0;
                                                            Integer perk2Hash = 0;

                                                            // Same field extraction and fallbacks as on the
                                                            // first page. Placeholders remain for whatever the
                                                            // definition lacks.
                                                            try {
                                                                JSONObject qualifyingItemObj = itemHashObjectsMap.get(itemHash);
                                                                JSONObject displayPropertiesObj = qualifyingItemObj.getJSONObject("displayProperties");

                                                                itemName = displayPropertiesObj.getString("name");
                                                                iconPath = displayPropertiesObj.getString("icon");
                                                                screenshotPath = "/img/misc/missing_icon.png";
                                                                itemTypeDisplayName = qualifyingItemObj.getString("itemTypeDisplayName");
                                                                classType = qualifyingItemObj.getInt("classType");
                                                                screenshotPath = qualifyingItemObj.optString("screenshot","");
                                                                itemFlavorText = qualifyingItemObj.getString("flavorText");

                                                                if (itemFlavorText.equals("")){
                                                                    itemFlavorText = displayPropertiesObj.getString("description");
                                                                }

                                                            } catch (Exception e){
                                                                e.printStackTrace();
                                                            }

                                                            try {
                                                                defaultDamageTypeHash = itemHashObjectsMap.get(itemHash).getLong("defaultDamageTypeHash");
                                                            } catch (Exception e){
                                                                // keeps the default damage type hash
                                                            }

                                                            try {
                                                                ammoType = itemHashObjectsMap.get(itemHash).getJSONObject("equippingBlock").getInt("ammoType");
                                                            } catch (Exception e){
                                                                // keeps the default ammo type
                                                            }

                                                            try {
                                                                itemBucketName = bucketDefinitionObject.get(itemBucketList.get(i)).getJSONObject("displayProperties").getString("name");
                                                            } catch (Exception e){
                                                                e.printStackTrace();
                                                                itemBucketName = "";

                                                                if (itemName.contains("Engram")){
                                                                    itemBucketName = "Engram";
                                                                }
                                                            }

                                                            try {
                                                                JSONObject itemJsonObject = itemHashObjectsMap.get(itemHash);
                                                                tierTypeName = itemJsonObject.getJSONObject("inventory").getString("tierTypeName");
                                                                loreHash = itemJsonObject.optLong("loreHash",-1L);
                                                            } catch (Exception e){
                                                                e.printStackTrace();
                                                            }

                                                            // Adds to the shared map. A hash already present is
                                                            // replaced with a freshly built summary.
                                                            mArchiveDefinedMap.put(itemHash,new ItemSummaryInfo(itemName,itemBucketName,itemTypeDisplayName,iconPath,itemFlavorText,screenshotPath,tierTypeName,perk1IconPath,perk2IconPath,classType,ammoType,perk1Hash,perk2Hash,itemHash,defaultDamageTypeHash,loreHash,null,shouldStretchScreenshot));
                                                        }

                                                        // Counted before the repeated entry is dropped.
                                                        // Example: 10 returned adds 9 new rows and keeps
                                                        // paging on. 6 returned adds 5 rows and turns paging
                                                        // off.
                                                        if (archiveInfos.size() < 10){
                                                            canLoadMoreArchive = false;
                                                            loadMoreProgressLayout.setVisibility(View.GONE);
                                                        } else {
                                                            canLoadMoreArchive = true;
                                                            loadMoreProgressLayout.setVisibility(View.VISIBLE);
                                                        }

                                                        // Insert position for the notification below, taken
                                                        // before anything is appended.
                                                        int originalSize = mArchiveList.size();

                                                        // Sort in descending order
                                                        Collections.sort(archiveInfos, (o1, o2) -> o2.getIndexNo().compareTo(o1.getIndexNo()));

                                                        // The first entry repeats the last one already shown (endAt is inclusive)
                                                        if (archiveInfos.size() > 0){
                                                            archiveInfos.remove(0);
                                                        }

                                                        // Appends to the shared list, so the adapter's data
                                                        // grows without being replaced.
                                                        for (int i = 0; i < archiveInfos.size(); i++){
                                                            mArchiveList.add(archiveInfos.get(i));
                                                        }


                                                        // The map goes to the adapter before the insert
                                                        // notification, so the new rows can find their items
                                                        // when bound. Example: originalSize 10 with 9 new
                                                        // rows notifies positions 10 to 18.
                                                        archiveMainRecyclerAdapter.updateArchiveDefinedMap(mArchiveDefinedMap);
                                                        archiveMainRecyclerAdapter.notifyItemRangeInserted(originalSize,archiveInfos.size());

                                                        // Cleared only here, after the rows are in, so a
                                                        // fast scroll cannot request the same page twice.
                                                        isLoadingMoreArchive = false;
                                                    }
                                                }.execute(bucketHashesString);

                                            }
                                        }.execute(uniqueItemHashesString);

                                    }
                                }.execute(dataSnapshot);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // The next scroll past the threshold asks for the page again.
                                isLoadingMoreArchive = false;
                            }
                        });

                    }
                }

            }
        });
    }

    /**
     * Opens the statistics dialog over the archive and passes it the banner visibility control.
     */
    public void displayStatistics(){

        // The banner is hidden before the dialog opens. After that the dialog's listener
        // controls banner visibility.
        mAdHelper.changeBannerVisibility(true);

        FragmentManager fm = getSupportFragmentManager();
        ArchiveStatisticsDialog archiveStatisticsDialog = new ArchiveStatisticsDialog();
        archiveStatisticsDialog.setBannerVisibilityListener(shouldHideBanner -> mAdHelper.changeBannerVisibility(shouldHideBanner));

        // The tag only names the fragment in the manager.
        archiveStatisticsDialog.show(fm,"Sample Fragment");

    }

    /**
     * Fills in and shows the purchase banner in place of a failed ad. The price comes from shared
     * preferences and shows "-" when none has been stored.
     */
    private void displayPremiumBanner(){
        TextView tvPremiumBannerHeader = findViewById(R.id.text_view_premium_banner_header);
        TextView tvPremiumBannerBody = findViewById(R.id.text_view_premium_banner_body);
        TextView tvPurchaseButton = findViewById(R.id.text_view_purchase_button);

        Typeface grotesk_bold = Typeface.createFromAsset(getAssets(),"fonts/grotesk_bold.ttf");
        Typeface grotesk_regular = Typeface.createFromAsset(getAssets(),"fonts/grotesk_regular.ttf");

        tvPremiumBannerHeader.setTypeface(grotesk_bold);
        tvPremiumBannerBody.setTypeface(grotesk_regular);
        tvPurchaseButton.setTypeface(grotesk_bold);

        String inAppPrice = getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("in_app_price","-");

        tvPremiumBannerHeader.setText("REMOVE ADS: " + inAppPrice);
        tvPremiumBannerBody.setText("Lifetime removal of ads with one-time purchase." );
        tvPurchaseButton.setText("BUY");

        // Tapping anywhere on the banner starts the purchase flow.
        mPremiumBannerLayout.setOnClickListener(v -> launchPurchaseFlow());

        mPremiumBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the shared InAppPurchaseHelper, which checkBillingManager creates in onResume when none
     * exists. A successful purchase hides the ad area.
     */
    private void launchPurchaseFlow(){
        InAppPurchaseHelper inAppPurchaseHelper = BillingManager.getInstance().getInAppPurchaseHelper();
        inAppPurchaseHelper.launchPurchaseFlow();
        inAppPurchaseHelper.setPurchaseListener(this::hideBannerAdLayout);
    }

    /**
     * Hides the ad border and the ad container, and changes the statistics margins to match.
     */
    private void hideBannerAdLayout(){
        setMargin();
        mImageViewAdBorder.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);
    }

    /**
     * Handles the settings screen's result. The data is read only for request code 2 with
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2){
            if (resultCode == Activity.RESULT_OK){
                // Kept in the field so finishActivity passes it on to this activity's caller.
                shouldReloadBanner = data.getBooleanExtra("should_reload_banner",false);

                // Hides the purchase banner and tries the ad again. The failure listener is
                // registered again inside loadBannerAd.
                if (shouldReloadBanner){
                    mPremiumBannerLayout.setVisibility(View.GONE);
                    loadBannerAd();
                }
            }
        }
    }

    /**
     * Runs on every return to the screen, so a purchase made elsewhere hides the ad here too. The
     * billing helper is also set up if it does not exist yet.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkForPremium();
        mAdHelper.checkInterstitialStatus();
        checkBillingManager();
    }

    /**
     * Acts only while the ad layout is still visible, so repeated resumes do not redo the hiding.
     */
    private void checkForPremium(){
        if (mAdHelper.isPremiumUser() && mAdLayout.getVisibility() == View.VISIBLE){
            hideBannerAdLayout();
        }
    }

    /**
     * Creates and registers the shared purchase helper once. Later activities reuse the one held
     * by BillingManager.
     */
    private void checkBillingManager(){
        BillingManager billingManager = BillingManager.getInstance();
        if (billingManager.getInAppPurchaseHelper() == null){
            InAppPurchaseHelper inAppPurchaseHelper = new InAppPurchaseHelper(ArchiveActivity.this);
            inAppPurchaseHelper.setUpBillingClient();
            billingManager.setInAppPurchaseHelper(inAppPurchaseHelper);
        }
    }

    /**
     * Bound to this activity's lifecycle and enabled from the start, so system back always runs
     * finishActivity.
     */
    private void setBackPressListener(){
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishActivity();
            }
        });
    }

}
