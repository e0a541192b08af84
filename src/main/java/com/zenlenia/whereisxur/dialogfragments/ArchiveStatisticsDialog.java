/*
 * Shows a full-screen dialog that counts how often each item hash appears across all entries under
 * the "archive" node of the Firebase Realtime Database, then lists the items in four tabs ordered
 * by that count. getStatisticsAndDisplay binds the ViewPager to an adapter built over four empty
 * lists and reads the archive once. Three AsyncTasks then run in a chain, each started from the
 * previous one's onPostExecute: the first tallies hashes into a shared frequency map, the second
 * loads item definitions from the local "destiny2db" helper, and the third loads bucket
 * definitions. The last onPostExecute fills and sorts the adapter's lists in place, hides the
 * progress layout and notifies the adapter. Dismissal calls the banner listener with false.
 */
package com.zenlenia.whereisxur.dialogfragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.datamodels.ArchiveStatisticsInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.viewpageradapters.ArchiveStatisticsViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveStatisticsDialog extends DialogFragment {

    /**
     * Built over the four result lists; it stays null if setup throws, and the final step checks
     * for null before notifying it.
     */
    private ArchiveStatisticsViewPagerAdapter mAdapter;
    /**
     * Optional listener, set by the caller before showing; while it is null, dismissal notifies
     * nobody.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener = null;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener bannerVisibilityListener){
        mBannerVisibilityListener = bannerVisibilityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog gets its content, so it is done
        // here, before the layout is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.fragment_archive_statistics_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Only starts the asynchronous loading and returns at once; the pager stays hidden behind
        // the progress layout until the task chain finishes.
        getStatisticsAndDisplay(view);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the header text, wires up the empty pager, and then starts the Firebase read and task
     * chain that fill the pager's lists.
     */
    public void getStatisticsAndDisplay(View view){
        TextView mTitleText = view.findViewById(R.id.archive_statistics_title);
        TextView mDescriptionText = view.findViewById(R.id.archive_statistics_description);
        ViewPager viewPager = view.findViewById(R.id.archive_statistics_viewpager);
        TabLayout tabLayout = view.findViewById(R.id.archive_statistics_tablayout);

        LinearLayout progressBarLayout = view.findViewById(R.id.archive_statistics_progress_bar_layout);

        Typeface boldTypeFace = android.graphics.Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularTypeFace = android.graphics.Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");

        mTitleText.setTypeface(boldTypeFace);
        mTitleText.setText("STATISTICS");

        mDescriptionText.setTypeface(regularTypeFace);
        mDescriptionText.setText("NUMBER OF TIMES AN ITEM IS SOLD");

        // These lists go to the adapter empty and are filled in place later, so the adapter must
        // keep these same references for notifyDataSetChanged to show the data. Class type 0, 1
        // and 2 go to the first three lists, and class type 3 goes to weaponsList.
        ArrayList<ArchiveStatisticsInfo> titanList = new ArrayList<>();
        ArrayList<ArchiveStatisticsInfo> hunterList = new ArrayList<>();
        ArrayList<ArchiveStatisticsInfo> warlockList = new ArrayList<>();
        ArrayList<ArchiveStatisticsInfo> weaponsList = new ArrayList<>();

        // Cleared so that the later null check reflects only this call's setup.
        mAdapter = null;

        // If the pager setup throws, the error is only printed and mAdapter stays null. The lists
        // are still filled, but no adapter is notified.
        try {
            tabLayout.setupWithViewPager(viewPager);
            mAdapter = new ArchiveStatisticsViewPagerAdapter(getChildFragmentManager(), titanList, hunterList, warlockList, weaponsList);
            viewPager.setAdapter(mAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reads the node once, with no further updates. Each child is expected to hold an "items"
        // child whose values are item hashes.
        FirebaseDatabase.getInstance().getReference().child("archive").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing or empty archive ends here, so no task runs and the progress layout
                // stays visible.
                if (dataSnapshot.getValue() == null){
                    return;
                }

                // Maps each hash to its number of appearances. The first task writes it on a
                // background thread and the last onPostExecute reads it, and because each task
                // starts only after the previous one finishes, the two never touch it at the same
                // time. Example: hashes 5, 7, 5 give {5=2, 7=1}.
                HashMap<Long, Integer> frequencyMap = new HashMap<>();

                @SuppressLint("StaticFieldLeak") AsyncTask<DataSnapshot, Void, ArrayList<Long>> getItemHashes = new AsyncTask<DataSnapshot, Void, ArrayList<Long>>() {
                    @Override
                    protected ArrayList<Long> doInBackground(DataSnapshot... dataSnapshots) {
                        ArrayList<Long> allItemHashes = new ArrayList<>();

                        for (DataSnapshot data: dataSnapshots[0].getChildren()){
                            for(DataSnapshot snapshot: data.child("items").getChildren()){
                                // The value's text form is parsed, so both a stored number and a
                                // numeric string yield the same Long.
                                Long itemHashValue = Long.parseLong(snapshot.getValue().toString());

                                // Duplicates are kept here on purpose, and they are removed in
                                // onPostExecute.
                                allItemHashes.add(itemHashValue);

                                if (frequencyMap.get(itemHashValue) == null){
                                    frequencyMap.put(itemHashValue, 1);
                                }else {
                                    Integer frequencyValue = frequencyMap.get(itemHashValue);

                                    frequencyMap.put(itemHashValue, frequencyValue + 1);
                                }
                            }
                        }

                        return allItemHashes;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Long> allItemHashes) {
                        super.onPostExecute(allItemHashes);

                        // Removes duplicates while keeping first-seen order, using a linear
                        // contains check for each element. Example: [5, 7, 5] becomes ["5", "7"].
                        ArrayList<String> uniqueItemHashesList = new ArrayList<>();
                        String uniqueItemHashesString = "";

                        for (int i = 0; i < allItemHashes.size(); i++){
                            if (!uniqueItemHashesList.contains(allItemHashes.get(i).toString())){
                                uniqueItemHashesList.add(allItemHashes.get(i).toString());
                            }
                        }

                        // Joins the hashes with ", " and no trailing separator. For example, ["5",
                        // "7"] becomes "5, 7", and an empty list gives "".
                        for (int i = 0; i < uniqueItemHashesList.size(); i++){
                            if (i != uniqueItemHashesList.size() - 1){
                                uniqueItemHashesString = uniqueItemHashesString + uniqueItemHashesList.get(i) + ", ";
                            }else {
                                uniqueItemHashesString = uniqueItemHashesString + uniqueItemHashesList.get(i);
                            }
                        }

                        // This final reference points to the same list, so the nested anonymous
                        // tasks can capture it and index items by position.
                        final ArrayList<String> uniqueItemHashesFinal = uniqueItemHashesList;
                        @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, HashMap<Long, JSONObject>> getItemObjects = new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {
                            @Override
                            protected HashMap<Long, JSONObject> doInBackground(String... strings) {

                                HashMap<Long, JSONObject> itemHashObjectsMap = new HashMap<>();

                                try{
                                    // A JSONException leaves the map empty, so every item is
                                    // treated as one without a definition.
                                    itemHashObjectsMap = SqlLiteOpenHelper.getInstance(getContext(), "destiny2db").getItemDefinitionObjectAllAtOnce(strings[0]);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }

                                return itemHashObjectsMap;
                            }

                            @Override
                            protected void onPostExecute(HashMap<Long, JSONObject> itemHashObjectsMap) {
                                super.onPostExecute(itemHashObjectsMap);

                                HashMap<Long, ItemSummaryInfo> summaryItemMap = new HashMap<>();
                                List<Long> bucketLongs = new ArrayList<>();
                                String bucketHashesString = "";

                                // Builds the bucket list at the same indexes as
                                // uniqueItemHashesFinal. The third task relies on that match when
                                // it looks up bucketLongs.get(i).
                                for (int i = 0; i < uniqueItemHashesFinal.size(); i++){
                                    JSONObject itemObject = itemHashObjectsMap.get(Long.parseLong(uniqueItemHashesFinal.get(i)));
                                    Long bucketValue = 0L;

                                    try{
                                        // A missing definition (a null itemObject) or a missing
                                        // field throws and is caught, leaving 0 as the bucket
                                        // hash.
                                        bucketValue = itemObject.getJSONObject("inventory").getLong("bucketTypeHash");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    bucketLongs.add(bucketValue);

                                    // The bucket string can repeat a hash when several items share
                                    // a bucket, for example "A, A, B".
                                    if (i != uniqueItemHashesFinal.size() - 1){
                                        bucketHashesString = bucketHashesString + bucketValue.toString() + ", ";
                                    }else {
                                        bucketHashesString = bucketHashesString + bucketValue.toString();
                                    }
                                }

                                @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, HashMap<Long, JSONObject>> getBucketNames = new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {
                                    @Override
                                    protected HashMap<Long, JSONObject> doInBackground(String... strings) {
                                        // On a JSONException this stays null. Every later bucket
                                        // lookup then throws and is caught, so the fallback bucket
                                        // names are used.
                                        HashMap<Long, JSONObject> bucketsMap = null;

                                        try {
                                            bucketsMap = SqlLiteOpenHelper.getInstance(getContext(), "destiny2db").getBucketDefinitionObjectAllAtOnce(strings[0]);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        return bucketsMap;
                                    }

                                    @Override
                                    protected void onPostExecute(HashMap<Long, JSONObject> bucketsMap) {
                                        super.onPostExecute(bucketsMap);

                                        // These values are the same placeholders for every item.
                                        String mSecondaryIcon = "/img/misc/missing_icon.png";
                                        String mWatermarkIcon = "/img/misc/missing_icon.png";
                                        Integer mIsMasterwork = 0;
                                        Integer mFlavorObjectiveHash = 0;
                                        boolean mIsHidden = false;

                                        for (int i = 0; i < uniqueItemHashesFinal.size(); i++){

                                            Long currentItemHash = Long.parseLong(uniqueItemHashesFinal.get(i));
                                            JSONObject itemJsonObject = itemHashObjectsMap.get(currentItemHash);

                                            // Defaults for each item. They remain whenever a field
                                            // below cannot be read.
                                            String mItemName = "";
                                            String mItemDescription = "";
                                            String mIconUrl = "/img/misc/missing_icon.png";
                                            String mScreenshotUrl = "/img/misc/missing_icon.png";
                                            String mItemType = "";
                                            String mTierTypeName = "";
                                            String mBucketName;
                                            Integer mClassType = -1;
                                            Integer mAmmoType;
                                            Long mDamageType;
                                            Long mLoreHash = -1L;

                                            // The outer try needs displayProperties and a name; if
                                            // either is missing, every field here keeps its
                                            // default. The inner reads stop at the first missing
                                            // field, in the order icon, type, class, screenshot,
                                            // flavor text. Example: if "screenshot" is missing,
                                            // the icon, type and classType are kept, but the
                                            // screenshot and description stay at their defaults.
                                            try{
                                                JSONObject displayProperties = itemJsonObject.getJSONObject("displayProperties");

                                                mItemName = displayProperties.getString("name");

                                                try {
                                                    mIconUrl = displayProperties.getString("icon");
                                                    mItemType = itemJsonObject.getString("itemTypeDisplayName");
                                                    mClassType = itemJsonObject.getInt("classType");
                                                    mScreenshotUrl = itemJsonObject.getString("screenshot");
                                                    mItemDescription = itemJsonObject.getString("flavorText");

                                                    // An empty flavor text falls back to the display
                                                    // description.
                                                    if (mItemDescription.equals("")){
                                                        mItemDescription = displayProperties.getString("description");
                                                    }
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            } catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            try{
                                                // A missing definition or field gives 0.
                                                mDamageType = itemHashObjectsMap.get(currentItemHash).getLong("defaultDamageTypeHash");
                                            }catch (Exception e){
                                                mDamageType = 0L;
                                            }

                                            try{
                                                mAmmoType = itemHashObjectsMap.get(currentItemHash).getJSONObject("equippingBlock").getInt("ammoType");
                                            }catch (Exception e){
                                                mAmmoType = 0;
                                            }

                                            try {
                                                // Index i is the same position used when bucketLongs
                                                // was built, so the item and its bucket match.
                                                JSONObject bucketObject = bucketsMap.get(bucketLongs.get(i));

                                                mBucketName = bucketObject.getJSONObject("displayProperties").getString("name");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // When the bucket name cannot be read, the item is
                                                // labelled "Engram" only if its name contains
                                                // "Engram"; otherwise the label is "". Neither name
                                                // passes the bucket filter below, so such items
                                                // never reach a tab.
                                                mBucketName = "Engram";

                                                if (!mItemName.contains("Engram")){
                                                    mBucketName = "";
                                                }
                                            }

                                            // The lore hash is only read when the tier name is available
                                            try{
                                                mTierTypeName = itemJsonObject.getJSONObject("inventory").getString("tierTypeName");
                                                // A missing loreHash gives -1, the same as the
                                                // default.
                                                mLoreHash = itemJsonObject.optLong("loreHash", -1);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            // Hashes here are already unique, so each put adds a
                                            // new entry.
                                            summaryItemMap.put(currentItemHash, new ItemSummaryInfo(mItemName, mBucketName, mItemType, mIconUrl, mItemDescription, mScreenshotUrl, mTierTypeName, mSecondaryIcon, mWatermarkIcon, mClassType, mAmmoType, mIsMasterwork, mFlavorObjectiveHash, currentItemHash, mDamageType, mLoreHash, null, mIsHidden));
                                        }

                                        // HashMap values come in no defined order. The sorts below
                                        // fix the final order, and ties keep this iteration order
                                        // because Collections.sort is stable.
                                        Collection<ItemSummaryInfo> valueList = summaryItemMap.values();

                                        for (ItemSummaryInfo value: valueList){
                                            // Looked up by the hash stored in the summary, which
                                            // is the key that the first task counted.
                                            Integer frequency = frequencyMap.get(value.getItemHash());

                                            String bucketName = value.getBucketName();
                                            // Only these seven bucket names are kept. Every other
                                            // item is left out of all tabs, including items
                                            // labelled "", "Engram" or "Class Armor".
                                            if (bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons") || bucketName.equals("Power Weapons")
                                                    || bucketName.equals("Helmet") || bucketName.equals("Gauntlets") || bucketName.equals("Chest Armor") || bucketName.equals("Leg Armor")){

                                                int classNum = value.getClassType();

                                                // A class type of -1 (the default) or any value
                                                // above 3 matches no case, so the item is dropped.
                                                switch (classNum){
                                                    case 0:
                                                        titanList.add(new ArchiveStatisticsInfo(frequency, value));
                                                        break;
                                                    case 1:
                                                        hunterList.add(new ArchiveStatisticsInfo(frequency, value));
                                                        break;
                                                    case 2:
                                                        warlockList.add(new ArchiveStatisticsInfo(frequency, value));
                                                        break;
                                                    case 3:
                                                        weaponsList.add(new ArchiveStatisticsInfo(frequency, value));
                                                        break;
                                                }
                                            }
                                        }

                                        // Sorts in descending order of sale frequency. Example:
                                        // counts 1, 4, 2 become 4, 2, 1.
                                        Collections.sort(titanList, new Comparator<ArchiveStatisticsInfo>() {
                                            @Override
                                            public int compare(ArchiveStatisticsInfo o1, ArchiveStatisticsInfo o2) {
                                                return o2.getSaleFrequency().compareTo(o1.getSaleFrequency());
                                            }
                                        });

                                        Collections.sort(hunterList, new Comparator<ArchiveStatisticsInfo>() {
                                            @Override
                                            public int compare(ArchiveStatisticsInfo o1, ArchiveStatisticsInfo o2) {
                                                return o2.getSaleFrequency().compareTo(o1.getSaleFrequency());
                                            }
                                        });

                                        Collections.sort(warlockList, new Comparator<ArchiveStatisticsInfo>() {
                                            @Override
                                            public int compare(ArchiveStatisticsInfo o1, ArchiveStatisticsInfo o2) {
                                                return o2.getSaleFrequency().compareTo(o1.getSaleFrequency());
                                            }
                                        });

                                        Collections.sort(weaponsList, new Comparator<ArchiveStatisticsInfo>() {
                                            @Override
                                            public int compare(ArchiveStatisticsInfo o1, ArchiveStatisticsInfo o2) {
                                                return o2.getSaleFrequency().compareTo(o1.getSaleFrequency());
                                            }
                                        });

                                        // onPostExecute runs on the main thread, so changing the
                                        // views here is allowed.
                                        progressBarLayout.setVisibility(View.GONE);
                                        viewPager.setVisibility(View.VISIBLE);
                                        // The lists are already filled in place; this only tells
                                        // the pager to redraw its pages.
                                        if (mAdapter != null){
                                            mAdapter.notifyDataSetChanged();
                                        }

                                    }
                                };

                                // Starts the third task with the joined bucket hashes.
                                getBucketNames.execute(bucketHashesString);
                            }
                        };

                        // Starts the second task with the joined item hashes.
                        getItemObjects.execute(uniqueItemHashesString);
                    }
                };

                // Starts the first task in the chain with the whole archive snapshot.
                getItemHashes.execute(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls super first, then tells the listener, if one is set, with false.
        super.onDismiss(dialog);

        if (mBannerVisibilityListener != null){
            mBannerVisibilityListener.onChangeVisibility(false);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the full-screen size is applied again each time the dialog
        // comes back.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Set the dialog size
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Set the new LayoutParams
        getDialog().getWindow().setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }
}
