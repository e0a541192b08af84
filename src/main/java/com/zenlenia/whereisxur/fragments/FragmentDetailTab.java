/*
 * Builds a detail tab for one item from the fragment arguments, then takes a weapon path or an
 * armor path depending on the bucket name. When the arguments ask for instance data, a single
 * Firebase read runs first. That read stores the stats map, draws the energy bar and records
 * socket and plug hashes in fields, and only then calls setItemDetails, whose later steps read
 * those fields. Definitions, stat names, socket category names and perk descriptions come from the
 * local SQLite helper through chains of AsyncTasks. Each task starts the next one from its
 * onPostExecute, so each lookup already has the result of the one before it. Each path ends in
 * hideLoadingProgressLayout, so a failure that stops a chain leaves the main layout unrevealed.
 */
package com.zenlenia.whereisxur.fragments;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.databaseobjects.SqlLiteOpenHelper;
import com.zenlenia.whereisxur.databaseobjects.WishListHelper;
import com.zenlenia.whereisxur.datamodels.ArmorStatInfo;
import com.zenlenia.whereisxur.datamodels.NodeCompleteDefinition;
import com.zenlenia.whereisxur.datamodels.NodePreDefinition;
import com.zenlenia.whereisxur.recyclerviewadapters.ArmorEnergyRecyclerAdapter;
import com.zenlenia.whereisxur.recyclerviewadapters.ArmorModsRecyclerAdapter;
import com.zenlenia.whereisxur.recyclerviewadapters.InventoryWeaponsParentRecyclerAdapter;
import com.zenlenia.whereisxur.recyclerviewadapters.PerkTreeRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Firebase callback writes the instance fields and the later definition tasks read them. When
 * instance data is not requested, the fields stay null, and the tasks check for null before using
 * instance values.
 */
public class FragmentDetailTab extends Fragment {

    /**
     * Maps a stat hash (the Firebase child key, as text) to its rolled value; getStatsMap builds
     * it. While it is null, getWeaponStats uses only definition values, setExactStatsInfo shows no
     * note, and getArmorV2Perks gets no stats to show.
     */
    private HashMap<String, Integer> mStatsMap;
    /**
     * Holds the plug hash of every instance socket whose h value is not -1, one entry per such
     * socket, with duplicates kept. getItemPerksForXurInventory marks a node active when its plug
     * hash appears here.
     */
    private ArrayList<Long> mActivePlugHashesList;
    /**
     * Holds each distinct plug hash seen in the instance sockets and plugs nodes, in the order
     * first seen. getItemPerksForXurInventory joins it into one comma-separated string and uses
     * that as the plug definition query.
     */
    private ArrayList<Long> mAllPlugHashesList;
    /**
     * Holds one inner list per socket that produced nodes; each entry is a NodePreDefinition built
     * with 0L as its second argument. getItemPerksForXurInventory turns each inner list into one
     * row of NodeCompleteDefinition. When it stays null, getWeaponStats falls back to
     * definition-only perks.
     */
    private ArrayList<ArrayList<NodePreDefinition>> mNotDefinedCompletePlugsList;
    /**
     * Taken from the arguments with an unchecked cast and passed as it is to
     * WishListHelper.checkForGodRollPerks. It is null when the caller did not put the key in the
     * bundle.
     */
    private HashMap<String, Long> mTraitToEnhancedTraitMap;
    /**
     * Copied from the arguments in onViewCreated. It decides whether Firebase is queried at all,
     * and later, in getWeaponStats, whether the instance perk path can be taken.
     */
    private boolean shouldRequestInstanceInfo;

    /**
     * Receives the wish-list result. getItemPerksForXurInventory treats a null set as no match. A
     * non-null set, even an empty one, shows the indicator, and every plug hash it contains is
     * marked recommended.
     */
    public interface GodRollCallback {
        void onComplete(Set<Long> plugHashes);
    }

    /**
     * Only inflates the layout. All filling happens in onViewCreated, once the view exists and can
     * be passed down every call chain below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail_tab_layout, container, false);
    }

    /**
     * Reads every item value from the arguments and starts one of two flows. With instance info
     * requested, the Firebase read runs first and calls setItemDetails from its callback.
     * Otherwise setItemDetails runs at once, with every instance field still null.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity mActivity = getActivity();

        // This attached-and-has-activity check is repeated in most methods below, because they run
        // from Firebase and AsyncTask callbacks that can arrive after the fragment was detached.
        if (isAdded() && mActivity != null) {

            // Arguments are required: no null check is made, so a fragment created without a
            // bundle fails on the first read. Missing number keys read as zero; an absent ammo
            // type gives 0, and getAmmoTypeFromEnum then hides the ammo icon.
            final Bundle bundle = getArguments();
            final String itemDescription = bundle.getString("bundle_item_description_value");
            final Long currentHash = bundle.getLong("bundle_item_hash_value");
            // The definition hash can differ from the hash in the arguments, because
            // convertItemHashForDetails swaps listed hashes for their counterparts and passes all
            // others through. currentHash keeps the original value for the Firebase instance node
            // and for the availability lookup.
            final Long itemHash = convertItemHashForDetails(currentHash.toString());
            final String bucketName = bundle.getString("bundle_bucket_name_value");
            final String itemType = bundle.getString("bundle_item_type_value");
            final Long damageType = bundle.getLong("bundle_damage_type_value");
            final String itemScreenshotUrl = bundle.getString("bundle_screenshot_url_value");
            final Integer ammoType = bundle.getInt("bundle_ammo_type_value");
            final String itemName = bundle.getString("bundle_item_name_value");
            final String tierTypeName = bundle.getString("bundle_tier_type_name_value");
            // Null when the key is absent. The cast is unchecked, so a value of another map type
            // would only fail where its entries are read.
            mTraitToEnhancedTraitMap = (HashMap<String, Long>) bundle.getSerializable("bundle_trait_to_enhanced_trait_map");
            shouldRequestInstanceInfo = bundle.getBoolean("bundle_should_request_instance_info");

            if (shouldRequestInstanceInfo) {
                getItemInstanceInfo(view, itemDescription, itemHash, currentHash, bucketName, itemType, damageType, ammoType, itemScreenshotUrl, itemName, tierTypeName);
            }
            else {
                setItemDetails(view, itemDescription, itemHash, currentHash, bucketName, itemType, damageType, ammoType, itemScreenshotUrl, itemName, tierTypeName);
            }
        }
    }

    /**
     * Reads the instance node once under instanceInfoForTheEdgeOfFate, keyed by the unconverted
     * hash. The listener is single-value, so later changes to the node are not delivered to this
     * fragment.
     */
    private void getItemInstanceInfo(final View view, final String itemDescription, final Long itemHash, final Long currentHash, final String bucketName, final String itemType, final Long damageType, final Integer ammoType, final String itemScreenshotUrl, final String itemName, final String tierTypeName) {

        FirebaseDatabase.getInstance().getReference().child("instanceInfoForTheEdgeOfFate").child(currentHash.toString()).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Order matters: these three readers fill mStatsMap, the energy views and
                        // the socket fields before setItemDetails starts the tasks that read them.
                        // Calling setItemDetails first would let the weapon path see null fields
                        // and fall back to definition data.
                        getStatsMap(dataSnapshot);
                        // Of the three readers, only getEnergyInfo draws into the view, so it
                        // repeats the attached check. The stats and sockets readers only fill
                        // fields.
                        getEnergyInfo(dataSnapshot, view);
                        getSocketsInfo(dataSnapshot);
                        setItemDetails(view, itemDescription, itemHash, currentHash, bucketName, itemType, damageType, ammoType, itemScreenshotUrl, itemName, tierTypeName);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        // On cancellation only a warning is logged. setItemDetails is not called,
                        // so no detail content is filled from this request.
                        Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                    }
                }
        );
    }

    /**
     * Copies each child of the stats node into a new map, keyed by the child's key text, with the
     * value parsed from its text as an int. For example, key A with value 42 becomes A→42. A
     * non-numeric value throws NumberFormatException inside the Firebase callback. Without a stats
     * node the field is left as it was, which is null on a fresh fragment.
     */
    private void getStatsMap(DataSnapshot dataSnapshot) {

        DataSnapshot statsSnapshot = dataSnapshot.child("stats");

        if (statsSnapshot.getValue() != null) {

            // A new map replaces any earlier one, so values from two different reads never mix.
            mStatsMap = new HashMap<>();

            for (DataSnapshot entry : statsSnapshot.getChildren()) {

                String statHash = entry.getKey();
                Integer statValue = Integer.parseInt(entry.getValue().toString());

                mStatsMap.put(statHash, statValue);
            }
        }
    }

    /**
     * Shows the energy block only when the instance has an energy node. The capacity, unused and
     * used children must all be present and numeric, because each is parsed without a null check.
     */
    private void getEnergyInfo(final DataSnapshot dataSnapshot, View view) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            DataSnapshot energySnapshot = dataSnapshot.child("energy");

            if (energySnapshot.getValue() != null) {

                Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");

                LinearLayout energyInfoLayout = view.findViewById(R.id.detail_tab_energy_layout);

                TextView energyAmountText = view.findViewById(R.id.detail_tab_energy_capacity_text);
                TextView unusedEnergyText = view.findViewById(R.id.detail_tab_unused_energy_text);
                TextView energyTypeText = view.findViewById(R.id.detail_tab_energy_name_text);
                RecyclerView energyRecyclerView = view.findViewById(R.id.detail_tab_energy_recycler_view);

                energyAmountText.setTypeface(font_regular);
                unusedEnergyText.setTypeface(font_regular);
                energyTypeText.setTypeface(font_regular);

                Integer energyCapacity = Integer.parseInt(energySnapshot.child("capacity").getValue().toString());
                Integer unusedEnergy = Integer.parseInt(energySnapshot.child("unused").getValue().toString());
                Integer usedEnergy = Integer.parseInt(energySnapshot.child("used").getValue().toString());

                // setEnergyValues fills the two labels and setEnergyRecyclerView builds the
                // segment grid. The layout and the grid are made visible only after both have run.
                setEnergyValues(energyCapacity, unusedEnergy, energyAmountText, unusedEnergyText);
                setEnergyRecyclerView(usedEnergy, unusedEnergy, energyCapacity, energyRecyclerView);

                // Only an item with an energy node reaches this line. Any other item leaves the
                // energy block as the layout file defines it.
                energyInfoLayout.setVisibility(View.VISIBLE);
                energyRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Capacity is shown as a plain number. Zero unused energy shows Charged; otherwise the label
     * is Unused, two spaces, then the amount, so 3 unused gives "Unused  3".
     */
    private void setEnergyValues(Integer energyCapacity, Integer unusedEnergy, TextView energyAmountText, TextView unusedEnergyText) {

        energyAmountText.setText(energyCapacity.toString());

        if (unusedEnergy == 0) {
            unusedEnergyText.setText("Charged");
        }
        else {
            unusedEnergyText.setText("Unused  " + unusedEnergy.toString());
        }
    }

    /**
     * Builds one list entry per energy segment for ArmorEnergyRecyclerAdapter: 2 for used, 1 for
     * unused and 0 for slots beyond capacity. The grid has 10 columns, or 11 when capacity is
     * exactly 11, so all segments fit one row.
     */
    private void setEnergyRecyclerView(Integer usedEnergy, Integer unusedEnergy, Integer energyCapacity, RecyclerView energyRecyclerView) {

        int maxEnergyLength = 10;

        if (energyCapacity == 11) {
            maxEnergyLength = 11;
        }

        // Example: capacity 8 with 5 used and 3 unused gives five 2s, three 1s and 10 - 8 = 2
        // zeros, ten cells in total. Capacity 11 gives 11 columns and no zeros. A capacity above
        // 11 makes this negative, and the zero loop then adds nothing.
        int emptyEnergy = maxEnergyLength - energyCapacity;
        ArrayList<Integer> energyList = new ArrayList<>();

        for (int i = 0; i < usedEnergy; i++) {

            energyList.add(2);
        }

        for (int i = 0; i < unusedEnergy; i++) {

            energyList.add(1);
        }

        for (int i = 0; i < emptyEnergy; i++) {

            energyList.add(0);
        }

        // Vertical scrolling is turned off so this grid does not scroll on its own and shows as a
        // fixed block.
        energyRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), maxEnergyLength) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        energyRecyclerView.setAdapter(new ArmorEnergyRecyclerAdapter(energyList, getContext()));
    }

    /**
     * Rebuilds the three plug fields from the instance sockets and plugs nodes. Socket and column
     * keys are parsed as integers, and every socket entry and listed plug entry needs an h child.
     * Otherwise parsing throws inside the Firebase callback and setItemDetails is never reached.
     */
    private void getSocketsInfo(DataSnapshot dataSnapshot) {

        DataSnapshot socketsSnapshot = dataSnapshot.child("sockets");
        DataSnapshot plugsSnapshot = dataSnapshot.child("plugs");

        // With no sockets node, the three fields keep their previous values, which are null on a
        // fresh fragment. getWeaponStats reads that null as having no instance perk data.
        if (socketsSnapshot.getValue() != null) {

            mActivePlugHashesList = new ArrayList<>();
            mAllPlugHashesList = new ArrayList<>();
            mNotDefinedCompletePlugsList = new ArrayList<>();

            for (DataSnapshot entry : socketsSnapshot.getChildren()) {

                String socketIndex = entry.getKey();

                long activePlugHash = Long.parseLong(dataSnapshot.child("sockets").child(socketIndex).child("h").getValue().toString());

                // -1 marks a socket with nothing plugged. Such a socket adds no active hash, but
                // it can still produce a row from the plugs node.
                if (!(activePlugHash == -1)) {

                    mActivePlugHashesList.add(activePlugHash);

                    if (!(mAllPlugHashesList.contains(activePlugHash))) {
                        mAllPlugHashesList.add(activePlugHash);
                    }
                }

                // A row is built for each socket but added only when the plugs node exists and
                // either lists this socket or the socket has an active plug. If the whole plugs
                // node is missing, no row is added and the list stays empty but non-null.
                ArrayList<NodePreDefinition> col = new ArrayList<>();

                if (!(plugsSnapshot.getValue() == null)) {

                    // Plug entries are looked up under the same key as the socket, so both nodes
                    // must use matching socket keys for a socket to get its alternatives.
                    DataSnapshot socketSnapshot = plugsSnapshot.child(socketIndex);

                    if (socketSnapshot.getValue() != null) {

                        for (DataSnapshot plugEntry : socketSnapshot.getChildren()) {

                            String columnIndex = plugEntry.getKey();
                            // Each column entry's h child is the plug hash. The column key is
                            // parsed and passed together with the parsed socket index, so both
                            // must be numeric.
                            long plugHash = Long.parseLong(dataSnapshot.child("plugs").child(socketIndex).child(columnIndex).child("h").getValue().toString());

                            // When a socket lists exactly one plug, the node takes the active hash
                            // instead of the listed one, so it matches what is plugged; if the
                            // socket is empty, the node carries -1. The listed hash is still
                            // recorded in mAllPlugHashesList below.
                            if (socketSnapshot.getChildrenCount() == 1) {

                                col.add(new NodePreDefinition(activePlugHash, 0L, Integer.parseInt(columnIndex), Integer.parseInt(socketIndex)));
                            }
                            else {

                                col.add(new NodePreDefinition(plugHash, 0L, Integer.parseInt(columnIndex), Integer.parseInt(socketIndex)));
                            }

                            // Duplicates are removed with a linear contains check, so each hash is
                            // queried only once later and the order of first appearance is kept.
                            if (!(mAllPlugHashesList.contains(plugHash))) {
                                mAllPlugHashesList.add(plugHash);
                            }
                        }

                        // Added once per socket, after all its columns. The outer index therefore
                        // follows the order sockets were visited, not the socket key: a socket
                        // that adds no row shifts every later row down by one.
                        mNotDefinedCompletePlugsList.add(col);
                    }
                    else if (!(activePlugHash == -1)) {

                        // A socket with an active plug but no plugs entry still gives a one-node
                        // row in column 0, so plugged items without listed alternatives are shown.
                        col.add(new NodePreDefinition(activePlugHash, 0L, 0, Integer.parseInt(socketIndex)));

                        mNotDefinedCompletePlugsList.add(col);

                        if (!(mAllPlugHashesList.contains(activePlugHash))) {
                            mAllPlugHashesList.add(activePlugHash);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the common header (screenshot, description, availability, exact-roll note), then
     * dispatches on bucketName. The three weapon buckets go to getWeaponStats; every other bucket,
     * armor or not, goes to getArmorV2Details. itemScreenshotUrl and bucketName must be non-null,
     * because equals is called on them.
     */
    public void setItemDetails(final View view, final String itemDescription, final Long itemHash, Long currentHash, String bucketName, String itemType, Long damageType, Integer ammoType, String itemScreenshotUrl, String itemName, String tierTypeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            final FrameLayout damageAmmoTypeLayout = view.findViewById(R.id.detail_tab_damage_ammo_type_layout);
            TextView itemDescriptionText = view.findViewById(R.id.detail_tab_item_description);
            ImageView damageIcon = view.findViewById(R.id.detail_tab_item_damagetype_icon);
            ImageView ammoIcon = view.findViewById(R.id.detail_tab_item_ammotype_icon);
            ImageView itemScreenshot = view.findViewById(R.id.detail_tab_item_screenshot);
            FrameLayout itemScreenshotLayout = view.findViewById(R.id.detail_tab_image_layout);
            ImageView infoImageView = view.findViewById(R.id.detail_tap_primary_help_icon);
            LinearLayout exactStatRollsLayout = view.findViewById(R.id.detail_tab_exact_stat_rolls_layout);
            TextView exactStatRollsTextView = view.findViewById(R.id.detail_tab_exact_stat_rolls_text);
            TextView dlcInfoText = view.findViewById(R.id.detail_tab_dlc_info);
            TextView lastBroughtText = view.findViewById(R.id.detail_tab_last_brought_date);
            LinearLayout itemAvailibilityLayout = view.findViewById(R.id.detail_tab_item_availability_layout);

            Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");

            itemDescriptionText.setTypeface(font_regular, Typeface.ITALIC);
            exactStatRollsTextView.setTypeface(font_regular);
            dlcInfoText.setTypeface(font_regular);
            lastBroughtText.setTypeface(font_regular);

            // The fixed missing-icon path means there is no screenshot, so the whole image frame
            // is hidden instead of showing an empty area. Any other path is prefixed with the
            // remote host and loaded with both Glide caches skipped, so the image is fetched again
            // each time it is shown.
            if (!(itemScreenshotUrl.equals("/img/misc/missing_icon.png"))) {
                Glide.with(getContext()).load("https://www.bungie.net" + itemScreenshotUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .centerCrop()
                        .placeholder(R.drawable.transparent_bg)
                        .crossFade()
                        .into(itemScreenshot);
            }
            else {

                itemScreenshotLayout.setVisibility(View.GONE);
            }

            itemDescriptionText.setText(itemDescription);

            // Availability uses currentHash, the unconverted argument value, while the stat and
            // perk lookups below use the converted itemHash.
            setItemAvailability(currentHash, tierTypeName, dlcInfoText, lastBroughtText, itemAvailibilityLayout);

            // Runs before setInfoButtons. When instance stats exist it hides the info icon, though
            // setInfoButtons still attaches a click listener to it.
            setExactStatsInfo(itemName, bucketName, exactStatRollsTextView, exactStatRollsLayout, infoImageView);

            // Bucket names are compared as exact, case-sensitive strings, so a bucket spelled
            // differently falls into the armor branch.
            if (bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons") || bucketName.equals("Power Weapons")) {

                setInfoButtons(infoImageView, true);

                // Damage and ammo icons apply only to weapons, which is why the whole damage and
                // ammo frame is hidden on the armor branch.
                getDamageTypeFromHash(damageType, damageIcon);
                getAmmoTypeFromEnum(ammoType, ammoIcon);

                damageAmmoTypeLayout.setVisibility(View.VISIBLE);
                getWeaponStats(view, itemHash, bucketName, itemType, tierTypeName);
            }
            else {

                setInfoButtons(infoImageView, false);

                damageAmmoTypeLayout.setVisibility(View.GONE);
                // The armor path receives no damage or ammo values; tierTypeName is passed on only
                // to colour the stat bars.
                getArmorV2Details(view, itemHash, tierTypeName);
            }
        }
    }

    /**
     * Adds the exact-roll note only when instance stats were read, that is, when mStatsMap is
     * non-null. Weapons get stat-and-perk wording and the four armor buckets get stat wording; any
     * other bucket gets no note. The info icon is hidden in both cases, since its dialog text
     * speaks of base values.
     */
    private void setExactStatsInfo(String itemName, String bucketName, TextView exactStatRollsText, LinearLayout exactStatRollsLayout, ImageView infoImageView) {

        if (!(mStatsMap == null)) {

            if (bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons") || bucketName.equals("Power Weapons")) {

                exactStatRollsText.setText("These are the exact stat and perk rolls for " + itemName + " sold this week.");
                exactStatRollsLayout.setVisibility(View.VISIBLE);
                infoImageView.setVisibility(View.GONE);
            }
            else if (bucketName.equals("Helmet") || bucketName.equals("Gauntlets") || bucketName.equals("Chest Armor") || bucketName.equals("Leg Armor")) {

                exactStatRollsText.setText("These are the exact stat rolls for " + itemName + " sold this week.");
                exactStatRollsLayout.setVisibility(View.VISIBLE);
                infoImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only Exotic items query the availability node; every other tier hides the block. The key
     * comes from convertItemHashForAvailability, so for a listed pair either hash reaches the same
     * node. For example, 2132672800 is turned into 1488061763, and 1488061763 passes through
     * unchanged.
     */
    private void setItemAvailability(Long currentHash, String tierTypeName, TextView dlcInfoText, TextView lastBroughtText, LinearLayout itemAvailibilityLayout) {

        if (tierTypeName.equals("Exotic")) {

            FirebaseDatabase.getInstance().getReference().child("itemAvailability").child(convertItemHashForAvailability(currentHash.toString()).toString()).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // No node for this item hides the whole availability block. A node
                            // without dlcRequired leaves dlcInfoText as the layout set it.
                            if (dataSnapshot.getValue() == null) {

                                itemAvailibilityLayout.setVisibility(View.GONE);
                            }
                            else {

                                if (dataSnapshot.child("dlcRequired").getValue() != null) {

                                    // The plain label is set first and the bold span is appended
                                    // after it, so only the DLC name is bold. The span covers
                                    // exactly the name's length.
                                    SpannableString requiresLabel = new SpannableString("Requires ");
                                    dlcInfoText.setText(requiresLabel);

                                    String dlc = dataSnapshot.child("dlcRequired").getValue().toString();
                                    Spannable boldDlcName = new SpannableString(dlc);
                                    boldDlcName.setSpan(new StyleSpan(Typeface.BOLD), 0, boldDlcName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    dlcInfoText.append(boldDlcName);
                                }

                                // A missing lastBroughtOn shows a fixed message. Otherwise the
                                // stored value is shown bold exactly as stored, with no date
                                // parsing or formatting.
                                if (dataSnapshot.child("lastBroughtOn").getValue() == null) {

                                    lastBroughtText.setText("Not offered since Forsaken release");
                                }
                                else {

                                    SpannableString lastOfferedLabel = new SpannableString("Last time offered: ");
                                    lastBroughtText.setText(lastOfferedLabel);

                                    String lastBroughtDate = dataSnapshot.child("lastBroughtOn").getValue().toString();
                                    Spannable boldDate = new SpannableString(lastBroughtDate);
                                    boldDate.setSpan(new StyleSpan(Typeface.BOLD), 0, lastBroughtDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    lastBroughtText.append(boldDate);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            // Cancellation only logs, so the availability texts keep whatever the
                            // layout gave them.
                            Log.w("Xur Alert", "loadPost:onCancelled", databaseError.toException());
                        }
                    }
            );
        }
        else {

            itemAvailibilityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the weapon or armor explanation once and attaches it to the info icon. A new dialog is
     * built and shown on every tap, using the strings captured here.
     */
    private void setInfoButtons(ImageView infoImageView, boolean isWeapon) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            String infoTitle;
            String infoMessage;

            if (isWeapon) {

                infoTitle = "Weapon Stats Info";
                infoMessage = "Weapon stats show the base stats without the effects of the perks applied.\n\n" +
                        "The actual weapon you get from Xur will -usually- have higher stats than what is shown here.";
            }
            else {

                infoTitle = "Armor Stats Info";
                infoMessage = "Armor stats show the base stats of the armor piece.\n\n" +
                        "The actual roll of the armor may differ from what is shown here.\n\n" +
                        "If an armor is currently sold by Xur; you can check its exact stat rolls under the 'This Week's Items' page.";
            }

            infoImageView.setOnClickListener((View v) -> {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(infoTitle);
                // The positive button's handler is empty; tapping it still closes the dialog,
                // which is the default for AlertDialog buttons.
                builder.setMessage(infoMessage).setPositiveButton("Got it!", (DialogInterface dialog, int which) -> { });

                AlertDialog dialog = builder.create();

                // Button colours are set in the show listener because the dialog creates its
                // buttons only when it is first shown.
                dialog.setOnShowListener(dialogInterface -> {

                    (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(getResources().getColor(R.color.dialog_fragment_background));
                    (dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(getResources().getColor(R.color.dialog_fragment_background));
                });

                dialog.show();
            });
        }
    }

    /**
     * Loads the item definition, merges its base stats with any instance stats, resolves stat
     * names and then picks the perk path. The two AsyncTasks run in sequence; the second starts
     * from the first's onPostExecute because it needs the joined stat hash list.
     */
    private void getWeaponStats(final View view, final Long itemHash, final String bucketName, final String itemType, final String tierTypeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            // The definition task takes the item hash as text and returns a map keyed by Long. Its
            // result is read with the converted itemHash as a Long, so a hash absent from the
            // result yields null and the next step throws into the outer catch.
            new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                @Override
                protected HashMap<Long, JSONObject> doInBackground(String... params) {

                    try {

                        // Runs off the main thread. A JSON error returns null, which makes the
                        // lookup in onPostExecute throw, and the outer catch then ends this path
                        // with only a stack trace.
                        return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getItemDefinitionObjectAllAtOnce(params[0]);
                    }
                    catch (JSONException e) {

                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(final HashMap<Long, JSONObject> itemCompleteDefinitionHashMap) {

                    super.onPostExecute(itemCompleteDefinitionHashMap);

                    // This try covers only this task's onPostExecute. Exceptions in the nested
                    // task's callbacks run later, in their own invocation, and are not caught
                    // here.
                    try {

                        JSONObject itemCompleteDefinition = itemCompleteDefinitionHashMap.get(itemHash);

                        // The definition must contain stats.stats. If either level is missing,
                        // getJSONObject throws and nothing of the weapon view is drawn after this
                        // point.
                        JSONObject statsJsonObject = itemCompleteDefinition.getJSONObject("stats");
                        JSONObject statsObject = statsJsonObject.getJSONObject("stats");

                        final List<String> statsHashList = new ArrayList<>();
                        // The order of keys in the JSON object becomes the order of stats. A hash
                        // whose entry lacks an int value stays in statsHashList but gets no entry
                        // in statsValueMap.
                        Iterator<String> iter = statsObject.keys();

                        while (iter.hasNext()) {

                            statsHashList.add(iter.next());
                        }

                        final HashMap<String, Integer> statsValueMap = new HashMap<>();

                        for (int i = 0; i < statsHashList.size(); i++) {

                            String statHash = statsHashList.get(i);

                            try {

                                statsValueMap.put(statHash, statsObject.getJSONObject(statHash).getInt("value"));
                            }
                            catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                        // Instance stats missing from the definition are appended together with
                        // their instance values. Example: definition {A:50, B:40} and instance
                        // {A:55, C:10} give list [A, B, C] and values {A:50, B:40, C:10}; A's
                        // instance value is applied later.
                        if (!(mStatsMap == null)) {

                            for (Map.Entry<String, Integer> entry : mStatsMap.entrySet()) {

                                String statHash = entry.getKey();
                                Integer statValue = entry.getValue();

                                if (!(statsHashList.contains(statHash))) {

                                    statsHashList.add(statHash);
                                    statsValueMap.put(statHash, statValue);
                                }
                            }
                        }

                        // Joined with a comma and a space and no trailing separator, so [A, B, C]
                        // becomes "A, B, C". An empty list gives an empty query string.
                        String statHashes = "";

                        for (int j = 0; j < statsHashList.size(); j++) {

                            if (j != statsHashList.size() - 1) {
                                statHashes = statHashes + statsHashList.get(j) + ", ";
                            }
                            else {
                                statHashes = statHashes + statsHashList.get(j);
                            }
                        }

                        new AsyncTask<String, Void, HashMap<String, String>>() {

                            @Override
                            protected HashMap<String, String> doInBackground(String... params) {

                                // On a JSON error this task returns the empty map rather than
                                // null, so onPostExecute still runs its loop and every stat name
                                // resolves to null.
                                HashMap<String, String> statNamesMap = new HashMap<>();

                                try {

                                    // The query is the joined hash list, so names come back keyed
                                    // by the same hash text that statsHashList holds.
                                    return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getStatNamesDefinition(params[0]);
                                }
                                catch (JSONException e) {

                                    e.printStackTrace();
                                    return statNamesMap;
                                }
                            }

                            @Override
                            protected void onPostExecute(final HashMap<String, String> statNames) {

                                super.onPostExecute(statNames);

                                // Keys switch here from stat hash to display name, because
                                // showWeaponStats looks each stat up by its name.
                                final HashMap<String, Integer> readyToUseStatDefinitionMap = new HashMap<>();

                                for (int k = 0; k < statsHashList.size(); k++) {

                                    if (mStatsMap == null) {

                                        readyToUseStatDefinitionMap.put(statNames.get(statsHashList.get(k)), statsValueMap.get(statsHashList.get(k)));
                                    }
                                    else {

                                        // Example continued: A is in mStatsMap with 55, so 55 is
                                        // used. B is not, so the definition value 40 stays. C was
                                        // appended from mStatsMap and gives 10.
                                        Integer statValue = mStatsMap.get(statsHashList.get(k));

                                        if (statValue == null) {
                                            statValue = statsValueMap.get(statsHashList.get(k));
                                        }

                                        // Two hashes that resolve to the same name become a single
                                        // entry, and the later hash in the list wins.
                                        readyToUseStatDefinitionMap.put(statNames.get(statsHashList.get(k)), statValue);
                                    }
                                }

                                // Legendaries take the instance perk path whenever the instance
                                // data had a sockets node. Exotics take it only when the sockets
                                // produced at least one row. Otherwise (no sockets node read, or
                                // no instance data requested), perks come from the definition
                                // alone.
                                if (shouldRequestInstanceInfo && tierTypeName.equals("Legendary") && mNotDefinedCompletePlugsList != null) {

                                    getItemPerksForXurInventory(view, itemHash, bucketName, itemType, itemCompleteDefinition, readyToUseStatDefinitionMap, tierTypeName, statNames);
                                }
                                else if (shouldRequestInstanceInfo && tierTypeName.equals("Exotic") && mNotDefinedCompletePlugsList != null && mNotDefinedCompletePlugsList.size() > 0) {

                                    getItemPerksForXurInventory(view, itemHash, bucketName, itemType, itemCompleteDefinition, readyToUseStatDefinitionMap, tierTypeName, statNames);
                                }
                                else {

                                    // Definition-only perks need no stat names, so nodes on that
                                    // path carry an empty investment stat name and 0.
                                    getItemPerks(view, bucketName, itemType, itemCompleteDefinition, readyToUseStatDefinitionMap, tierTypeName);
                                }
                            }
                        }.execute(statHashes);
                    }
                    catch (Exception exception) {

                        exception.printStackTrace();
                    }
                }
            }.execute(itemHash.toString());
        }
    }

    /**
     * Builds perk rows from the instance sockets collected by getSocketsInfo instead of the
     * definition's plug lists. It maps definition socket indexes to category hashes, then chains
     * three lookups: plug definitions for mAllPlugHashesList, category names, and perk
     * descriptions for the plugs' perks. Rows are then sorted into perks, mods, cosmetics and
     * intrinsic trait, and the wish-list check triggers the drawing.
     */
    private void getItemPerksForXurInventory(final View view, final Long itemHash, final String bucketName, final String itemType, final JSONObject itemCompleteDefinition, final HashMap<String, Integer> readyToUseStatDefinitionMap, final String tierTypeName, final HashMap<String, String> statNamesMap) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            try {

                // A socket index listed under several categories keeps the hash of the last
                // category processed, since put overwrites.
                final HashMap<Integer, Long> socketIndexToSocketCategoryHashMap = new HashMap<>();
                final ArrayList<ArrayList<NodeCompleteDefinition>> completePlugsList = new ArrayList<>();

                // The definition's sockets object must contain socketCategories; otherwise the
                // outer catch ends this path before any lookup starts.
                JSONObject socketsJsonObject = itemCompleteDefinition.getJSONObject("sockets");

                JSONArray socketCategoriesArray = socketsJsonObject.getJSONArray("socketCategories");
                List<String> socketCategoryHashList = new ArrayList<>();

                for (int j = 0; j < socketCategoriesArray.length(); j++) {

                    JSONObject socketCategoryObject = socketCategoriesArray.getJSONObject(j);
                    Long socketCategoryHash = socketCategoryObject.getLong("socketCategoryHash");
                    JSONArray socketIndexesArray = socketCategoryObject.getJSONArray("socketIndexes");

                    for (int k = 0; k < socketIndexesArray.length(); k++) {

                        socketIndexToSocketCategoryHashMap.put(socketIndexesArray.getInt(k), socketCategoryHash);
                    }

                    socketCategoryHashList.add(socketCategoryHash.toString());
                }

                // Joined with a comma and a space and nothing trailing. An empty
                // mAllPlugHashesList, as when no socket had a plug, sends an empty string to the
                // lookup.
                String plugItemHashes = "";

                for (int i = 0; i < mAllPlugHashesList.size(); i++) {

                    if (i != mAllPlugHashesList.size() - 1) {
                        plugItemHashes = plugItemHashes + mAllPlugHashesList.get(i).toString() + ", ";
                    }
                    else {

                        plugItemHashes = plugItemHashes + mAllPlugHashesList.get(i).toString();
                    }
                }

                String socketCategoryHashes = "";

                for (int l = 0; l < socketCategoryHashList.size(); l++) {

                    if (l != socketCategoryHashList.size() - 1) {
                        socketCategoryHashes = socketCategoryHashes + socketCategoryHashList.get(l) + ", ";
                    }
                    else {

                        socketCategoryHashes = socketCategoryHashes + socketCategoryHashList.get(l);
                    }
                }

                // Copied into a final local so the anonymous task below can capture it.
                final String finalSocketCategoryHashesCombined = socketCategoryHashes;

                // The lookups run in a fixed order: plug definitions, then category names, then
                // perk descriptions. Each result stays reachable from later callbacks as a final
                // parameter captured by the inner classes.
                new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                    @Override
                    protected HashMap<Long, JSONObject> doInBackground(String... params) {

                        try {

                            return SqlLiteOpenHelper.getInstance(getContext(), "destiny2db").getItemDefinitionObjectAllAtOnce(params[0]);
                        }
                        catch (JSONException exception) {

                            exception.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final HashMap<Long, JSONObject> plugHashDefinitionMap) {

                        super.onPostExecute(plugHashDefinitionMap);

                        new AsyncTask<String, Void, HashMap<Long, String>>() {

                            @Override
                            protected HashMap<Long, String> doInBackground(String... params) {

                                try {

                                    return SqlLiteOpenHelper.getInstance(getContext(), "destiny2db").getSocketCategoryDefinition(params[0]);
                                }
                                catch (JSONException exception) {

                                    exception.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(final HashMap<Long, String> socketCategoryDefinitionMap) {

                                super.onPostExecute(socketCategoryDefinitionMap);

                                // perkHashList can hold duplicates when several plugs share a
                                // perk; all of them are sent to the description lookup.
                                List<Long> perkHashList = new ArrayList<>();
                                HashMap<Long, Long> plugHashToPerkHashMap = new HashMap<>();

                                // Every perk hash of every plug goes into perkHashList, but
                                // plugHashToPerkHashMap keeps only the last one per plug, because
                                // put overwrites. Example: a plug with perks P1 then P2 sends both
                                // hashes to the query, yet its node later uses P2's description.
                                for (Map.Entry<Long, JSONObject> definitionMap : plugHashDefinitionMap.entrySet()) {

                                    // optJSONArray gives null for a plug without perks, which
                                    // skips it. Its node later falls back to the plug's own
                                    // description.
                                    JSONArray perksArray = definitionMap.getValue().optJSONArray("perks");

                                    if (perksArray != null) {

                                        for (int m = 0; m < perksArray.length(); m++) {

                                            try {

                                                JSONObject perkObject = perksArray.getJSONObject(m);
                                                Long perkHash = perkObject.getLong("perkHash");

                                                perkHashList.add(perkHash);

                                                plugHashToPerkHashMap.put(definitionMap.getKey(), perkHash);
                                            }
                                            catch (Exception exception) {

                                                exception.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                StringBuilder perkHashBuilder = new StringBuilder();

                                // Joined like the other hash lists. A plug set with no perks at
                                // all gives an empty query string.
                                for (int n = 0; n < perkHashList.size(); n++) {

                                    if (perkHashList.size() > 0) {

                                        if (n != perkHashList.size() - 1) {
                                            perkHashBuilder.append(perkHashList.get(n).toString()).append(", ");
                                        }
                                        else {

                                            perkHashBuilder.append(perkHashList.get(n).toString());
                                        }
                                    }
                                }

                                new AsyncTask<String, Void, HashMap<Long, String>>() {

                                    @Override
                                    protected HashMap<Long, String> doInBackground(String... params) {

                                        try {

                                            // The result maps a perk hash to its description. A
                                            // perk missing from it gives null, which the fallback
                                            // below replaces.
                                            return SqlLiteOpenHelper.getInstance(getContext(), "destiny2db").getSandboxPerkDefinition(params[0]);
                                        }
                                        catch (JSONException exception) {

                                            exception.printStackTrace();
                                            return null;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(final HashMap<Long, String> perkDescriptionHashMap) {

                                        super.onPostExecute(perkDescriptionHashMap);

                                        // Each socket row from getSocketsInfo becomes one row of
                                        // complete nodes, in the same order, so row positions
                                        // follow the rows recorded from the instance.
                                        for (int m = 0; m < mNotDefinedCompletePlugsList.size(); m++) {

                                            ArrayList<NodeCompleteDefinition> itemPlugsRow = new ArrayList<>();

                                            for (int n = 0; n < mNotDefinedCompletePlugsList.get(m).size(); n++) {

                                                NodePreDefinition preDefinition = mNotDefinedCompletePlugsList.get(m).get(n);
                                                int rowIndex = preDefinition.getRow();
                                                int columnIndex = preDefinition.getColumn();
                                                Long plugHash = preDefinition.getPlugItemHash();
                                                Long socketCategoryHash = socketIndexToSocketCategoryHashMap.get(columnIndex);
                                                // A socket index listed under no category has no
                                                // category hash, so it gets no name and its nodes
                                                // join no group below.
                                                String socketCategoryName = socketCategoryHash == null ? "" : socketCategoryDefinitionMap.get(socketCategoryHash);
                                                // A node is active when its plug hash appears among
                                                // the instance's plugged hashes. An alternative that
                                                // shares its hash with a plug plugged in another
                                                // socket therefore also reads as active.
                                                boolean isPlugActive = mActivePlugHashesList.contains(plugHash);

                                                JSONObject plugDefinition = plugHashDefinitionMap.get(plugHash);

                                                String icon = "";
                                                String itemName = "";
                                                String itemDescription = "";
                                                String itemTypeName = "";
                                                // These are the values used when the definition
                                                // lacks a field. getString throws on the first
                                                // missing key, so fields read before it keep their
                                                // values and later ones keep these defaults. An
                                                // empty name later drops the node.
                                                String itemWatermark = "/img/misc/missing_icon.png";
                                                int itemRequirementEnergy = 0;

                                                try {
                                                    JSONObject displayProperties = plugDefinition.getJSONObject("displayProperties");
                                                    icon = displayProperties.getString("icon");
                                                    itemDescription = displayProperties.getString("description");
                                                    itemName = displayProperties.getString("name");
                                                    itemTypeName = plugDefinition.getString("itemTypeDisplayName");
                                                    itemWatermark = plugDefinition.optString("iconWatermark");
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // Description preference: the description of the
                                                // plug's recorded perk if it is non-empty, otherwise
                                                // the plug's own description. Plugs with no recorded
                                                // perk always use their own description.
                                                Long perkHash = plugHashToPerkHashMap.get(plugHash);
                                                String perkDescription = "";

                                                if (perkHash != null) {
                                                    perkDescription = perkDescriptionHashMap.get(perkHash);

                                                    if (perkDescription == null || perkDescription.equals("")) {
                                                        perkDescription = itemDescription;
                                                    }
                                                }
                                                else {
                                                    perkDescription = itemDescription;
                                                }

                                                // Only the first investment stat is shown. Its name
                                                // comes from statNamesMap, which was queried with
                                                // the weapon's stat hashes only, so a stat outside
                                                // that set leaves both defaults. For example, a
                                                // first entry with value 5 on an unnamed stat yields
                                                // ("", 0).
                                                String investmentStatName = "";
                                                int investmentStatValue = 0;

                                                try {

                                                    JSONArray investmentStatsArray = plugDefinition.getJSONArray("investmentStats");

                                                    if (investmentStatsArray.length() > 0) {

                                                        JSONObject statObject = investmentStatsArray.getJSONObject(0);
                                                        Long statHash = statObject.optLong("statTypeHash", -1);
                                                        String statName = statNamesMap.get(statHash.toString());

                                                        if (statName == null) {
                                                            investmentStatName = "";
                                                        }
                                                        else {
                                                            investmentStatName = statName;

                                                            investmentStatValue = statObject.getInt("value");
                                                        }
                                                    }
                                                }
                                                catch (Exception exception) {

                                                    exception.printStackTrace();
                                                }

                                                // Nodes with no resolved name are dropped, so a plug
                                                // with an unreadable definition leaves a shorter row
                                                // instead of a blank cell.
                                                if (!(itemName.equals(""))) {

                                                    itemPlugsRow.add(new NodeCompleteDefinition(plugHash, socketCategoryHash, rowIndex, columnIndex, isPlugActive, icon, itemName, perkDescription, socketCategoryName, itemTypeName, itemWatermark, investmentStatName, investmentStatValue));
                                                }
                                            }

                                            // Added even when empty, so the row indexes stay
                                            // aligned with mNotDefinedCompletePlugsList; the
                                            // sorting loop below skips empty rows.
                                            completePlugsList.add(itemPlugsRow);
                                        }

                                        List<List<NodeCompleteDefinition>> perkTreesList = new ArrayList<>();
                                        List<NodeCompleteDefinition> modsList = new ArrayList<>();
                                        List<NodeCompleteDefinition> cosmeticsList = new ArrayList<>();

                                        Set<Long> perkHashes = new HashSet<>();

                                        NodeCompleteDefinition intrinsicTrait = null;

                                        // Each row is sorted by its first node: the category,
                                        // active flag and name of that node decide what happens to
                                        // the whole row. Rows whose category matches none of the
                                        // branches are not shown.
                                        for (int m = 0; m < completePlugsList.size(); m++) {

                                            if (completePlugsList.get(m).size() > 0) {

                                                NodeCompleteDefinition completeDefinition = completePlugsList.get(m).get(0);

                                                String socketCategoryName = completeDefinition.getSocketCategoryName();
                                                boolean isActive = completeDefinition.isActive();
                                                String nodeName = completeDefinition.getNodeName();

                                                // Perk rows are kept whole so the grid can show
                                                // alternatives. A row whose first node is named
                                                // Tracker Disabled is not displayed, yet its hashes
                                                // still go into perkHashes for the wish-list check.
                                                if (socketCategoryName.equals("WEAPON PERKS") || socketCategoryName.equals("ARMOR PERKS") || socketCategoryName.equals("GHOST SHELL PERKS")) {

                                                    if (!(nodeName.equals("Tracker Disabled"))) {

                                                        perkTreesList.add(completePlugsList.get(m));
                                                    }

                                                    for (NodeCompleteDefinition completeNode: completePlugsList.get(m)) {
                                                        perkHashes.add(completeNode.getPlugItemHash());
                                                    }
                                                }
                                                else if (socketCategoryName.equals("WEAPON MODS") || socketCategoryName.equals("ARMOR MODS") || socketCategoryName.equals("GHOST SHELL MODS")) {

                                                    // Mods, cosmetics and the intrinsic trait keep only
                                                    // the row's first node, and only when it is active.
                                                    // For the intrinsic trait, a later active row
                                                    // replaces an earlier one.
                                                    if (isActive) {
                                                        modsList.add(completeDefinition);
                                                    }
                                                }
                                                else if (socketCategoryName.equals("WEAPON COSMETICS") || socketCategoryName.equals("ARMOR COSMETICS")) {

                                                    if (isActive) {
                                                        cosmeticsList.add(completeDefinition);
                                                    }
                                                }
                                                else if (socketCategoryName.equals("INTRINSIC TRAITS")) {

                                                    if (isActive) {
                                                        intrinsicTrait = completeDefinition;
                                                    }
                                                }
                                            }
                                        }

                                        // The wish-list check needs a context. Without one,
                                        // nothing is drawn on this path and
                                        // hideLoadingProgressLayout is not called.
                                        if (getContext() != null) {

                                            // A new helper is created for each call, and its
                                            // result comes back only through the callback below.
                                            WishListHelper wishListHelper = new WishListHelper();
                                            final NodeCompleteDefinition finalIntrinsicTrait = intrinsicTrait;
                                            // mTraitToEnhancedTraitMap is passed as read from the
                                            // arguments and may be null. perkHashes holds the plug
                                            // hashes of every perk row, including hidden tracker
                                            // rows.
                                            wishListHelper.checkForGodRollPerks(getContext(), perkHashes, mTraitToEnhancedTraitMap, itemHash, new GodRollCallback() {
                                                    @Override
                                                    public void onComplete(Set<Long> godRollHashes) {

                                                        // The context is checked again in the callback, so
                                                        // nothing is drawn if the fragment has lost it by
                                                        // the time the answer arrives.
                                                        if (getContext() != null) {

                                                            // Stats are drawn inside the callback, so on this
                                                            // path stats and perks appear only after the
                                                            // wish-list check has answered.
                                                            showWeaponStats(view, readyToUseStatDefinitionMap, itemType, tierTypeName);

                                                            // Must run before showWeaponPerksForXurInventory, so
                                                            // the node objects are already marked when the
                                                            // adapter receives them.
                                                            setRecommendedRolls(perkTreesList, godRollHashes);
                                                            checkToDisplayGodRollIndicator(view, godRollHashes != null);

                                                            showWeaponPerksForXurInventory(view, perkTreesList, modsList, cosmeticsList, finalIntrinsicTrait, bucketName);
                                                        }
                                                    }
                                            });
                                        }
                                    }
                                }.execute(perkHashBuilder.toString());
                            }
                        }.execute(finalSocketCategoryHashesCombined);
                    }
                }.execute(plugItemHashes);
            }
            catch (Exception exception) {

                // Catches setup failures such as a missing sockets or socketCategories object.
                // Failures inside the task callbacks happen later and are not caught here.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Marks every node in the perk rows whose plug hash is in the wish-list set; a null set marks
     * nothing. The nodes are changed in place, so the lists given to the adapter afterwards carry
     * the flags.
     */
    private void setRecommendedRolls(List<List<NodeCompleteDefinition>> perkTreesList, Set<Long> godRollHashes) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            if (!(godRollHashes == null)) {

                for (int i = 0; i < perkTreesList.size(); i++) {

                    for (int j = 0; j < perkTreesList.get(i).size(); j++) {

                        NodeCompleteDefinition node = perkTreesList.get(i).get(j);
                        Long perkHash = node.getPlugItemHash();

                        if (godRollHashes.contains(perkHash)) {

                            node.setRecommended(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the instance perk view: intrinsic trait, perk grid, and the mods and cosmetics grids.
     * All three grids receive the same legendary node detail views.
     */
    private void showWeaponPerksForXurInventory(View view, List<List<NodeCompleteDefinition>> perkTreesList, List<NodeCompleteDefinition> modsList, List<NodeCompleteDefinition> cosmeticsList, NodeCompleteDefinition intrinsicTrait, String bucketName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            final LinearLayout perkModsLayout = view.findViewById(R.id.detail_tab_weapon_perks_mods_layout);
            final LinearLayout intrinsicTraitLayout = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_layout);
            final LinearLayout nodeLayoutForLegendary = view.findViewById(R.id.detail_tab_node_layout_for_legendary);
            final LinearLayout recommendedNodeLayout = view.findViewById(R.id.detail_tab_recommended_node_layout);
            final TextView nodeTextForLegendary = view.findViewById(R.id.detail_tab_node_text_for_legendary);
            final TextView nodeNameForLegendary = view.findViewById(R.id.detail_tab_node_name_for_legendary);
            final TextView recommendedNodeText = view.findViewById(R.id.detail_tab_recommended_node_text);
            final TextView perkTreeName = view.findViewById(R.id.detail_tab_perk_tree_name);
            final TextView perkTitle = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_title);
            final TextView modsTitle = view.findViewById(R.id.detail_tab_weapon_mods_title);
            final TextView cosmeticsTitle = view.findViewById(R.id.detail_tab_weapon_cosmetics_title);
            final ImageView perkIcon = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_icon);
            final TextView perkName = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_name);
            final TextView perkDescription = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_description);
            final RecyclerView perkTreeRecyclerView = view.findViewById(R.id.detail_tab_perk_tree_recyclerview);
            final RecyclerView modsRecyclerView = view.findViewById(R.id.detail_tab_weapon_mods_recycler_view);
            final RecyclerView cosmeticsRecyclerView = view.findViewById(R.id.detail_tab_weapon_cosmetics_recycler_view);

            Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
            Typeface font_bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_bold.ttf");

            perkTreeName.setTypeface(font_bold);
            perkTitle.setTypeface(font_bold);
            modsTitle.setTypeface(font_bold);
            cosmeticsTitle.setTypeface(font_bold);
            perkName.setTypeface(font_bold);
            nodeNameForLegendary.setTypeface(font_bold);
            recommendedNodeText.setTypeface(font_regular);
            nodeTextForLegendary.setTypeface(font_regular);
            perkDescription.setTypeface(font_regular);

            // Both titles are shown whatever the list sizes. setModsAndCosmeticsRecyclerView hides
            // only an empty grid, not its title.
            modsTitle.setVisibility(View.VISIBLE);
            cosmeticsTitle.setVisibility(View.VISIBLE);

            setExoticIntrinsicPerk(intrinsicTrait, intrinsicTraitLayout, perkIcon, perkName, perkDescription);

            setWeaponPerksForXurInventory(perkTreesList, bucketName, nodeTextForLegendary, nodeNameForLegendary, nodeLayoutForLegendary, recommendedNodeLayout, perkTreeRecyclerView);

            // The mods and cosmetics grids reuse the legendary node detail views. The definition
            // and armor paths use the plain node views instead.
            setModsAndCosmeticsRecyclerView(modsList, modsRecyclerView, nodeLayoutForLegendary, nodeTextForLegendary, nodeNameForLegendary);
            setModsAndCosmeticsRecyclerView(cosmeticsList, cosmeticsRecyclerView, nodeLayoutForLegendary, nodeTextForLegendary, nodeNameForLegendary);

            perkModsLayout.setVisibility(View.VISIBLE);

            // The last step of this path; the main layout fades in only here.
            hideLoadingProgressLayout(view);
        }
    }

    /**
     * Hides the loading layout and fades the main layout from alpha 0 to 1 over 300 ms. fillAfter
     * keeps the final alpha when the animation ends instead of snapping back.
     */
    private void hideLoadingProgressLayout(View view) {

        LinearLayout loadingLayout = view.findViewById(R.id.detail_tab_loading_loading_progress_layout);
        LinearLayout mainLayout = view.findViewById(R.id.detail_tab_main_layout);
        loadingLayout.setVisibility(View.GONE);

        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        mainLayout.startAnimation(animation);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The grid gets one column per perk row, so four socket rows become four side-by-side columns.
     * An empty list hides the view instead, which also avoids a GridLayoutManager with zero spans,
     * a count it rejects.
     */
    private void setWeaponPerksForXurInventory(List<List<NodeCompleteDefinition>> perkTreesList, String bucketName, TextView nodeTextForLegendary, TextView nodeNameForLegendary, LinearLayout nodeLayoutForLegendary, LinearLayout recommendedNodeLayout, RecyclerView perkTreeRecyclerView) {

        if (!perkTreesList.isEmpty()) {

            perkTreeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), perkTreesList.size()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            perkTreeRecyclerView.setAdapter(new InventoryWeaponsParentRecyclerAdapter(perkTreesList, nodeTextForLegendary, nodeNameForLegendary, nodeLayoutForLegendary, recommendedNodeLayout, bucketName));
        }
        else {
            perkTreeRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Definition-only perk path, used when no usable instance sockets exist. Each socket entry
     * contributes its initial plug, when non-zero, and all of its reusable plugs, each tagged with
     * the entry index. Plug definitions and category names are then loaded in sequence, nodes are
     * built, and only active weapon perks and the intrinsic trait are shown.
     */
    private void getItemPerks(final View view, final String bucketName, final String itemType, final JSONObject itemCompleteDefinition, final HashMap<String, Integer> readyToUseStatDefinitionMap, final String tierTypeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            // These three accumulators are captured by the tasks: pre-definitions from the
            // definition's sockets, socket index to category hash, and the finished nodes.
            final List<NodePreDefinition> nodePreDefinitionList = new ArrayList<>();
            final HashMap<Integer, Long> socketIndexToSocketCategoryHashMap = new HashMap<>();
            final List<NodeCompleteDefinition> completeNodeList = new ArrayList<>();

            try {

                JSONObject socketsJsonObject = itemCompleteDefinition.getJSONObject("sockets");

                // socketEntries is required. Its index j is passed with every node from that entry
                // and later selects the entry's category.
                JSONArray socketEntriesArray = socketsJsonObject.getJSONArray("socketEntries");

                for (int j = 0; j < socketEntriesArray.length(); j++) {

                    JSONArray socketEntryArray = socketEntriesArray.getJSONObject(j).optJSONArray("reusablePlugItems");
                    // optLong returns 0 for a missing key, so 0 means the socket has no initial
                    // plug and no node is added for it.
                    Long singleInitialItemHash = socketEntriesArray.getJSONObject(j).optLong("singleInitialItemHash");

                    if (!(singleInitialItemHash == 0)) {

                        // The initial plug is recorded with -1 in the position where reusable
                        // plugs record their index k, which keeps it apart from the list entries.
                        nodePreDefinitionList.add(new NodePreDefinition(singleInitialItemHash, -1L, -1, j));
                    }

                    if (!(socketEntryArray == null)) {

                        for (int k = 0; k < socketEntryArray.length(); k++) {

                            JSONObject socketEntryObject = socketEntryArray.getJSONObject(k);

                            // getLong throws on a reusable plug without plugItemHash, which ends
                            // this path in the catch at the bottom before any task starts.
                            Long plugItemHash = socketEntryObject.getLong("plugItemHash");

                            nodePreDefinitionList.add(new NodePreDefinition(plugItemHash, -1L, k, j));
                        }
                    }
                }

                JSONArray socketCategoriesArray = socketsJsonObject.getJSONArray("socketCategories");
                List<String> socketCategoryHashList = new ArrayList<>();
                // Filled later, in the second task's onPostExecute; it is declared here so the
                // anonymous task can capture it.
                final List<Long> enabledPlugHashesList = new ArrayList<>();

                for (int j = 0; j < socketCategoriesArray.length(); j++) {

                    JSONObject socketCategoryObject = socketCategoriesArray.getJSONObject(j);
                    Long socketCategoryHash = socketCategoryObject.getLong("socketCategoryHash");
                    JSONArray socketIndexesArray = socketCategoryObject.getJSONArray("socketIndexes");

                    for (int k = 0; k < socketIndexesArray.length(); k++) {

                        // As in the instance path, a socket index listed in several categories
                        // ends up with the last category's hash.
                        socketIndexToSocketCategoryHashMap.put(socketIndexesArray.getInt(k), socketCategoryHash);
                    }

                    socketCategoryHashList.add(socketCategoryHash.toString());
                }

                // Joined with a comma and a space and no trailing separator. A plug that is both a
                // socket's initial plug and one of its reusable plugs appears twice in the query.
                String plugItemHashes = "";

                for (int i = 0; i < nodePreDefinitionList.size(); i++) {

                    if (i != nodePreDefinitionList.size() - 1) {
                        plugItemHashes = plugItemHashes + nodePreDefinitionList.get(i).getPlugItemHash() + ", ";
                    }
                    else {
                        plugItemHashes = plugItemHashes + nodePreDefinitionList.get(i).getPlugItemHash();
                    }
                }

                String socketCategoryHashes = "";

                for (int l = 0; l < socketCategoryHashList.size(); l++) {

                    if (l != socketCategoryHashList.size() - 1) {
                        socketCategoryHashes = socketCategoryHashes + socketCategoryHashList.get(l) + ", ";
                    }
                    else {
                        socketCategoryHashes = socketCategoryHashes + socketCategoryHashList.get(l);
                    }
                }

                final String finalSocketCategoryHashes = socketCategoryHashes;

                // Two tasks run in sequence, plug definitions then category names. All node
                // building happens in the second task's onPostExecute, once both maps exist.
                new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                    @Override
                    protected HashMap<Long, JSONObject> doInBackground(String... params) {

                        try {

                            return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getItemDefinitionObjectAllAtOnce(params[0]);
                        }
                        catch (JSONException perkException) {

                            perkException.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final HashMap<Long, JSONObject> plugHashDefinitionMap) {

                        super.onPostExecute(plugHashDefinitionMap);

                        new AsyncTask<String, Void, HashMap<Long, String>>() {

                            @Override
                            protected HashMap<Long, String> doInBackground(String... params) {

                                try {

                                    return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getSocketCategoryDefinition(params[0]);
                                }
                                catch (JSONException e) {

                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(final HashMap<Long, String> socketCategoryDefinitionMap) {

                                super.onPostExecute(socketCategoryDefinitionMap);

                                try {

                                    // The sockets object is read again from the captured
                                    // definition to collect every initial plug. A failure is only
                                    // logged and leaves the list partly filled.
                                    JSONObject socketsJsonObject = itemCompleteDefinition.getJSONObject("sockets");
                                    JSONArray socketEntriesArray = socketsJsonObject.getJSONArray("socketEntries");

                                    for (int j = 0; j < socketEntriesArray.length(); j++) {

                                        Long singleInitialItemHash = socketEntriesArray.getJSONObject(j).optLong("singleInitialItemHash");

                                        // Zeros from sockets without an initial plug are added as
                                        // well.
                                        enabledPlugHashesList.add(singleInitialItemHash);
                                    }
                                }
                                catch (Exception exception) {

                                    exception.printStackTrace();
                                }

                                List<Integer> perkIndexes = new ArrayList<>();

                                for (int i = 0; i < nodePreDefinitionList.size(); i++) {

                                    int rowIndex = nodePreDefinitionList.get(i).getRow();
                                    int columnIndex = nodePreDefinitionList.get(i).getColumn();
                                    Long plugItemHash = nodePreDefinitionList.get(i).getPlugItemHash();
                                    Long socketCategoryHash = socketIndexToSocketCategoryHashMap.get(columnIndex);
                                    // A socket index listed under no category has no category hash,
                                    // so it gets no name and its nodes join no group below.
                                    String socketCategoryName = socketCategoryHash == null ? "" : socketCategoryDefinitionMap.get(socketCategoryHash);

                                    if (socketCategoryName.equals("WEAPON PERKS") || socketCategoryName.equals("ARMOR PERKS") || socketCategoryName.equals("GHOST SHELL PERKS")) {
                                        perkIndexes.add(columnIndex);
                                    }

                                    // A node is active when its plug is some socket's initial
                                    // plug. A reusable entry with the same hash as an initial plug
                                    // is therefore also active.
                                    boolean isActive = enabledPlugHashesList.contains(plugItemHash);

                                    JSONObject plugDefinition = plugHashDefinitionMap.get(plugItemHash);

                                    String icon = "";
                                    String itemName = "";
                                    String itemDescription = "";
                                    String itemTypeName = "";
                                    String itemWatermark = "/img/misc/missing_icon.png";

                                    // getString throws on the first missing key. Fields read
                                    // before it keep their values and the rest keep the defaults
                                    // above; an empty name keeps the node out of the shown perks.
                                    try {

                                        JSONObject displayProperties = plugDefinition.getJSONObject("displayProperties");
                                        icon = displayProperties.getString("icon");
                                        itemDescription = displayProperties.getString("description");
                                        itemName = displayProperties.getString("name");
                                        itemTypeName = plugDefinition.getString("itemTypeDisplayName");
                                        itemWatermark = plugDefinition.optString("iconWatermark");
                                    }
                                    catch (JSONException e) {

                                        e.printStackTrace();
                                    }

                                    // For weapons, any plug whose name contains Tracker is
                                    // dropped. That covers Tracker Disabled and any other name
                                    // with Tracker in it.
                                    if (bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons") || bucketName.equals("Power Weapons")) {

                                        if (!(itemName.contains("Tracker"))) {

                                            // On this path the investment stat name and value are
                                            // always empty and 0.
                                            completeNodeList.add(new NodeCompleteDefinition(plugItemHash, socketCategoryHash, rowIndex, columnIndex, isActive, icon, itemName, itemDescription, socketCategoryName, itemTypeName, itemWatermark, "", 0));
                                        }
                                    }
                                    else {
                                        completeNodeList.add(new NodeCompleteDefinition(plugItemHash, socketCategoryHash, rowIndex, columnIndex, isActive, icon, itemName, itemDescription, socketCategoryName, itemTypeName, itemWatermark, "", 0));
                                    }
                                }

                                List<NodeCompleteDefinition> weaponPerkList = new ArrayList<>();
                                NodeCompleteDefinition intrinsicTrait = null;

                                // Only active, named WEAPON PERKS nodes whose row is not 0 are
                                // shown. The intrinsic trait is the last active, named INTRINSIC
                                // TRAITS node in list order.
                                for (int k = 0; k < completeNodeList.size(); k++) {

                                    if (completeNodeList.get(k).getSocketCategoryName().equals("WEAPON PERKS")) {

                                        if (completeNodeList.get(k).isActive() && !(completeNodeList.get(k).getNodeName().equals("")) && !(completeNodeList.get(k).getRow() == 0)) {
                                            weaponPerkList.add(completeNodeList.get(k));
                                        }
                                    }
                                    else if (completeNodeList.get(k).getSocketCategoryName().equals("INTRINSIC TRAITS")) {

                                        if (completeNodeList.get(k).isActive() && !(completeNodeList.get(k).getNodeName().equals(""))) {
                                            intrinsicTrait = completeNodeList.get(k);
                                        }
                                    }
                                }

                                // Stats are drawn only after both definition lookups, so stats and
                                // perks appear together with the fade-in at the end of
                                // showWeaponPerks.
                                showWeaponStats(view, readyToUseStatDefinitionMap, itemType, tierTypeName);
                                showWeaponPerks(view, weaponPerkList, intrinsicTrait);
                            }
                        }.execute(finalSocketCategoryHashes);
                    }
                }.execute(plugItemHashes);
            }
            catch (Exception exception) {

                // Catches setup failures, such as a missing sockets, socketEntries or
                // socketCategories object, before any task starts.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Relabels a fixed set of stat rows for the weapon type and fills values by display name from
     * the merged map. Magazine, RPM and recoil direction rows have no bar. None of the ten bars
     * gets a max here, so each keeps the one it already had.
     */
    public void showWeaponStats(View view, HashMap<String, Integer> readyToUseStatDefinitionMap, String itemType, String tierTypeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            Typeface font_bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_bold.ttf");
            Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");

            LinearLayout statsLayout = view.findViewById(R.id.detail_tab_stats_layout);
            final TextView primaryStatsText = view.findViewById(R.id.detail_tab_primary_stats);
            primaryStatsText.setTypeface(font_bold);

            final TextView impactText = view.findViewById(R.id.detail_tab_impact_text);
            final TextView impactTextValue = view.findViewById(R.id.detail_tab_impact_text_value);
            final ProgressBar impactProgressBar = view.findViewById(R.id.detail_tab_progress_bar_impact);
            impactText.setTypeface(font_regular);
            impactTextValue.setTypeface(font_bold);

            final TextView rangeText = view.findViewById(R.id.detail_tab_range_text);
            final TextView rangeTextValue = view.findViewById(R.id.detail_tab_range_text_value);
            final ProgressBar rangeProgressBar = view.findViewById(R.id.detail_tab_progress_bar_range);
            rangeText.setTypeface(font_regular);
            rangeTextValue.setTypeface(font_bold);

            final TextView stabilityText = view.findViewById(R.id.detail_tab_stability_text);
            final TextView stabilityTextValue = view.findViewById(R.id.detail_tab_stability_text_value);
            final ProgressBar stabilityProgressBar = view.findViewById(R.id.detail_tab_progress_bar_stability);
            stabilityText.setTypeface(font_regular);
            stabilityTextValue.setTypeface(font_bold);

            final TextView handlingText = view.findViewById(R.id.detail_tab_handling_text);
            final TextView handlingTextValue = view.findViewById(R.id.detail_tab_handling_text_value);
            final ProgressBar handlingProgressBar = view.findViewById(R.id.detail_tab_progress_bar_handling);
            handlingText.setTypeface(font_regular);
            handlingTextValue.setTypeface(font_bold);

            final TextView reloadText = view.findViewById(R.id.detail_tab_reload_text);
            final TextView reloadTextValue = view.findViewById(R.id.detail_tab_reload_text_value);
            final ProgressBar reloadProgressBar = view.findViewById(R.id.detail_tab_progress_bar_reload);
            reloadText.setTypeface(font_regular);
            reloadTextValue.setTypeface(font_bold);

            LinearLayout strengthLayout = view.findViewById(R.id.detail_tab_strength_layout);
            final TextView strengthText = view.findViewById(R.id.detail_tab_strength_text);
            final TextView strengthTextValue = view.findViewById(R.id.detail_tab_strength_text_value);
            final ProgressBar strengthProgressBar = view.findViewById(R.id.detail_tab_progress_bar_strength);
            strengthText.setTypeface(font_regular);
            strengthTextValue.setTypeface(font_bold);

            final LinearLayout rpmLayout = view.findViewById(R.id.detail_tab_rpm_layout);
            final TextView rpmText = view.findViewById(R.id.detail_tab_rpm_text);
            final TextView rpmTextValue = view.findViewById(R.id.detail_tab_rpm_value_text);
            rpmText.setTypeface(font_regular);
            rpmTextValue.setTypeface(font_bold);

            final LinearLayout magazineLayout = view.findViewById(R.id.detail_tab_magazine_layout);
            final TextView magazineText = view.findViewById(R.id.detail_tab_magazine_text);
            final TextView magazineTextValue = view.findViewById(R.id.detail_tab_magazine_value_text);
            magazineText.setTypeface(font_regular);
            magazineTextValue.setTypeface(font_bold);

            final LinearLayout zoomLayout = view.findViewById(R.id.detail_tab_zoom_layout);
            final TextView zoomText = view.findViewById(R.id.detail_tab_zoom_text);
            final TextView zoomTextValue = view.findViewById(R.id.detail_tab_zoom_text_value);
            final ProgressBar zoomProgressBar = view.findViewById(R.id.detail_tab_progress_bar_zoom);
            zoomText.setTypeface(font_regular);
            zoomTextValue.setTypeface(font_bold);

            final LinearLayout aimAssistLayout = view.findViewById(R.id.detail_tab_aim_assist_layout);
            final TextView aimAssistText = view.findViewById(R.id.detail_tab_aim_assist_text);
            final TextView aimAssistTextValue = view.findViewById(R.id.detail_tab_aim_assist_text_value);
            final ProgressBar aimAssistProgressBar = view.findViewById(R.id.detail_tab_progress_bar_aim_assist);
            aimAssistText.setTypeface(font_regular);
            aimAssistTextValue.setTypeface(font_bold);

            final LinearLayout recoilDirectionLayout = view.findViewById(R.id.detail_tab_recoil_direction_layout);
            final TextView recoilDirectionText = view.findViewById(R.id.detail_tab_recoil_direction_text);
            final TextView recoilDirectionTextValue = view.findViewById(R.id.detail_tab_recoil_direction_text_value);
            recoilDirectionText.setTypeface(font_regular);
            recoilDirectionTextValue.setTypeface(font_bold);

            final LinearLayout airborneEffectivenessLayout = view.findViewById(R.id.detail_tab_airborne_effectiveness_layout);
            final TextView airborneEffectivenessText = view.findViewById(R.id.detail_tab_airborne_effectiveness_text);
            final TextView airborneEffectivenessTextValue = view.findViewById(R.id.detail_tab_airborne_effectiveness_text_value);
            final ProgressBar airborneEffectivenessProgressBar = view.findViewById(R.id.detail_tab_progress_bar_airborne_effectiveness);
            airborneEffectivenessText.setTypeface(font_regular);
            airborneEffectivenessTextValue.setTypeface(font_bold);

            final LinearLayout ammoGenerationLayout = view.findViewById(R.id.detail_tab_ammo_generation_layout);
            final TextView ammoGenerationText = view.findViewById(R.id.detail_tab_ammo_generation_text);
            final TextView ammoGenerationTextValue = view.findViewById(R.id.detail_tab_ammo_generation_text_value);
            final ProgressBar ammoGenerationProgressBar = view.findViewById(R.id.detail_tab_progress_bar_ammo_generation);
            ammoGenerationText.setTypeface(font_regular);
            ammoGenerationTextValue.setTypeface(font_bold);

            // All ten bars are styled, including the ones hidden afterwards for some weapon types.
            setProgressBarStyle(impactProgressBar, tierTypeName);
            setProgressBarStyle(rangeProgressBar, tierTypeName);
            setProgressBarStyle(stabilityProgressBar, tierTypeName);
            setProgressBarStyle(handlingProgressBar, tierTypeName);
            setProgressBarStyle(reloadProgressBar, tierTypeName);
            setProgressBarStyle(zoomProgressBar, tierTypeName);
            setProgressBarStyle(aimAssistProgressBar, tierTypeName);
            setProgressBarStyle(strengthProgressBar, tierTypeName);
            setProgressBarStyle(airborneEffectivenessProgressBar, tierTypeName);
            setProgressBarStyle(ammoGenerationProgressBar, tierTypeName);

            // The stats block is shown first and hidden again only when the map is empty or
            // filling throws.
            statsLayout.setVisibility(View.VISIBLE);
            // Only the sword branch needs a seventh bar, so the strength row starts hidden and
            // only that branch shows it.
            strengthLayout.setVisibility(View.GONE);

            try {

                if (!readyToUseStatDefinitionMap.isEmpty()) {

                    // Launchers reuse the first two bars for Blast Radius and Velocity instead of
                    // Impact and Range.
                    if (itemType.equals("Rocket Launcher") || itemType.equals("Grenade Launcher")) {

                        int blastRadius = getStatValue(readyToUseStatDefinitionMap, "Blast Radius");
                        int velocity = getStatValue(readyToUseStatDefinitionMap, "Velocity");
                        int stability = getStatValue(readyToUseStatDefinitionMap, "Stability");
                        int handling = getStatValue(readyToUseStatDefinitionMap, "Handling");
                        int reloadSpeed = getStatValue(readyToUseStatDefinitionMap, "Reload Speed");
                        int aimAssist = getStatValue(readyToUseStatDefinitionMap, "Aim Assistance");
                        int zoom = getStatValue(readyToUseStatDefinitionMap, "Zoom");
                        int airborneEffectiveness = getStatValue(readyToUseStatDefinitionMap, "Airborne Effectiveness");
                        int ammoGeneration = getStatValue(readyToUseStatDefinitionMap, "Ammo Generation");
                        int roundsPerMinute = getStatValue(readyToUseStatDefinitionMap, "Rounds Per Minute");
                        int magazine = getStatValue(readyToUseStatDefinitionMap, "Magazine");
                        int recoilDirection = getStatValue(readyToUseStatDefinitionMap, "Recoil Direction");

                        impactText.setText("Blast Radius");
                        rangeText.setText("Velocity");
                        stabilityText.setText("Stability");
                        handlingText.setText("Handling");
                        reloadText.setText("Reload S.");
                        aimAssistText.setText("Aim Assist.");
                        zoomText.setText("Zoom");
                        airborneEffectivenessText.setText("Airborne Eff.");
                        ammoGenerationText.setText("Ammo Gen.");
                        rpmText.setText("RPM");
                        magazineText.setText("Magazine");
                        recoilDirectionText.setText("Recoil D.");

                        impactTextValue.setText(String.valueOf(blastRadius));
                        rangeTextValue.setText(String.valueOf(velocity));
                        stabilityTextValue.setText(String.valueOf(stability));
                        handlingTextValue.setText(String.valueOf(handling));
                        reloadTextValue.setText(String.valueOf(reloadSpeed));
                        aimAssistTextValue.setText(String.valueOf(aimAssist));
                        zoomTextValue.setText(String.valueOf(zoom));
                        airborneEffectivenessTextValue.setText(String.valueOf(airborneEffectiveness));
                        ammoGenerationTextValue.setText(String.valueOf(ammoGeneration));
                        rpmTextValue.setText(String.valueOf(roundsPerMinute));
                        magazineTextValue.setText(String.valueOf(magazine));
                        recoilDirectionTextValue.setText(String.valueOf(recoilDirection));

                        impactProgressBar.setProgress(blastRadius);
                        rangeProgressBar.setProgress(velocity);
                        stabilityProgressBar.setProgress(stability);
                        handlingProgressBar.setProgress(handling);
                        reloadProgressBar.setProgress(reloadSpeed);
                        aimAssistProgressBar.setProgress(aimAssist);
                        zoomProgressBar.setProgress(zoom);
                        airborneEffectivenessProgressBar.setProgress(airborneEffectiveness);
                        ammoGenerationProgressBar.setProgress(ammoGeneration);
                    }
                    else if (itemType.contains("Fusion Rifle")) {

                        // This branch is chosen with contains rather than equals, so any type name
                        // with Fusion Rifle inside it lands here. The RPM row shows Charge Time.
                        int impact = getStatValue(readyToUseStatDefinitionMap, "Impact");
                        int range = getStatValue(readyToUseStatDefinitionMap, "Range");
                        int stability = getStatValue(readyToUseStatDefinitionMap, "Stability");
                        int handling = getStatValue(readyToUseStatDefinitionMap, "Handling");
                        int reloadSpeed = getStatValue(readyToUseStatDefinitionMap, "Reload Speed");
                        int aimAssist = getStatValue(readyToUseStatDefinitionMap, "Aim Assistance");
                        int zoom = getStatValue(readyToUseStatDefinitionMap, "Zoom");
                        int airborneEffectiveness = getStatValue(readyToUseStatDefinitionMap, "Airborne Effectiveness");
                        int ammoGeneration = getStatValue(readyToUseStatDefinitionMap, "Ammo Generation");
                        int chargeTime = getStatValue(readyToUseStatDefinitionMap, "Charge Time");
                        int magazine = getStatValue(readyToUseStatDefinitionMap, "Magazine");
                        int recoilDirection = getStatValue(readyToUseStatDefinitionMap, "Recoil Direction");

                        impactText.setText("Impact");
                        rangeText.setText("Range");
                        stabilityText.setText("Stability");
                        handlingText.setText("Handling");
                        reloadText.setText("Reload S.");
                        aimAssistText.setText("Aim Assist.");
                        zoomText.setText("Zoom");
                        airborneEffectivenessText.setText("Airborne Eff.");
                        ammoGenerationText.setText("Ammo Gen.");
                        rpmText.setText("Charge T.");
                        magazineText.setText("Magazine");
                        recoilDirectionText.setText("Recoil D.");

                        impactTextValue.setText(String.valueOf(impact));
                        rangeTextValue.setText(String.valueOf(range));
                        stabilityTextValue.setText(String.valueOf(stability));
                        handlingTextValue.setText(String.valueOf(handling));
                        reloadTextValue.setText(String.valueOf(reloadSpeed));
                        aimAssistTextValue.setText(String.valueOf(aimAssist));
                        zoomTextValue.setText(String.valueOf(zoom));
                        airborneEffectivenessTextValue.setText(String.valueOf(airborneEffectiveness));
                        ammoGenerationTextValue.setText(String.valueOf(ammoGeneration));
                        rpmTextValue.setText(String.valueOf(chargeTime));
                        magazineTextValue.setText(String.valueOf(magazine));
                        recoilDirectionTextValue.setText(String.valueOf(recoilDirection));

                        impactProgressBar.setProgress(impact);
                        rangeProgressBar.setProgress(range);
                        stabilityProgressBar.setProgress(stability);
                        handlingProgressBar.setProgress(handling);
                        reloadProgressBar.setProgress(reloadSpeed);
                        aimAssistProgressBar.setProgress(aimAssist);
                        zoomProgressBar.setProgress(zoom);
                        airborneEffectivenessProgressBar.setProgress(airborneEffectiveness);
                        ammoGenerationProgressBar.setProgress(ammoGeneration);
                    }
                    else if (itemType.equals("Sword")) {

                        // Swords remap the rows. Swing Speed, Charge Rate, Guard Resistance and
                        // Guard Efficiency take the range, stability, handling and reload slots;
                        // Guard Endurance uses the strength bar and Ammo Capacity the magazine
                        // row. Rows that have no sword meaning are hidden.
                        int impact = getStatValue(readyToUseStatDefinitionMap, "Impact");
                        int swingSpeed = getStatValue(readyToUseStatDefinitionMap, "Swing Speed");
                        int chargeRate = getStatValue(readyToUseStatDefinitionMap, "Charge Rate");
                        int guardResistance = getStatValue(readyToUseStatDefinitionMap, "Guard Resistance");
                        int guardEfficiency = getStatValue(readyToUseStatDefinitionMap, "Guard Efficiency");
                        int guardEndurance = getStatValue(readyToUseStatDefinitionMap, "Guard Endurance");
                        int ammoCapacity = getStatValue(readyToUseStatDefinitionMap, "Ammo Capacity");

                        impactText.setText("Impact");
                        rangeText.setText("Swing S.");
                        stabilityText.setText("Charge R.");
                        magazineText.setText("Ammo C.");

                        impactTextValue.setText(String.valueOf(impact));
                        rangeTextValue.setText(String.valueOf(swingSpeed));
                        stabilityTextValue.setText(String.valueOf(chargeRate));
                        magazineTextValue.setText(String.valueOf(ammoCapacity));

                        impactProgressBar.setProgress(impact);
                        rangeProgressBar.setProgress(swingSpeed);
                        stabilityProgressBar.setProgress(chargeRate);

                        handlingText.setText("Guard Res.");
                        handlingTextValue.setText(String.valueOf(guardResistance));
                        handlingProgressBar.setProgress(guardResistance);

                        reloadText.setText("Guard Eff.");
                        reloadTextValue.setText(String.valueOf(guardEfficiency));
                        reloadProgressBar.setProgress(guardEfficiency);

                        strengthText.setText("Guard End.");
                        strengthTextValue.setText(String.valueOf(guardEndurance));
                        strengthProgressBar.setProgress(guardEndurance);

                        strengthLayout.setVisibility(View.VISIBLE);

                        aimAssistLayout.setVisibility(View.GONE);
                        zoomLayout.setVisibility(View.GONE);
                        airborneEffectivenessLayout.setVisibility(View.GONE);
                        ammoGenerationLayout.setVisibility(View.GONE);
                        rpmLayout.setVisibility(View.GONE);
                        recoilDirectionLayout.setVisibility(View.GONE);
                    }
                    else if (itemType.equals("Combat Bow")) {

                        // Bows show Accuracy in the range slot and Draw Time in the RPM row, and
                        // hide the magazine row.
                        int impact = getStatValue(readyToUseStatDefinitionMap, "Impact");
                        int accuracy = getStatValue(readyToUseStatDefinitionMap, "Accuracy");
                        int stability = getStatValue(readyToUseStatDefinitionMap, "Stability");
                        int handling = getStatValue(readyToUseStatDefinitionMap, "Handling");
                        int reloadSpeed = getStatValue(readyToUseStatDefinitionMap, "Reload Speed");
                        int aimAssist = getStatValue(readyToUseStatDefinitionMap, "Aim Assistance");
                        int zoom = getStatValue(readyToUseStatDefinitionMap, "Zoom");
                        int airborneEffectiveness = getStatValue(readyToUseStatDefinitionMap, "Airborne Effectiveness");
                        int ammoGeneration = getStatValue(readyToUseStatDefinitionMap, "Ammo Generation");
                        int drawTime = getStatValue(readyToUseStatDefinitionMap, "Draw Time");
                        int recoilDirection = getStatValue(readyToUseStatDefinitionMap, "Recoil Direction");

                        impactText.setText("Impact");
                        rangeText.setText("Accuracy");
                        stabilityText.setText("Stability");
                        handlingText.setText("Handling");
                        reloadText.setText("Reload S.");
                        aimAssistText.setText("Aim Assist.");
                        zoomText.setText("Zoom");
                        airborneEffectivenessText.setText("Airborne Eff.");
                        ammoGenerationText.setText("Ammo Gen.");
                        rpmText.setText("Draw T.");
                        recoilDirectionText.setText("Recoil D.");

                        impactTextValue.setText(String.valueOf(impact));
                        rangeTextValue.setText(String.valueOf(accuracy));
                        stabilityTextValue.setText(String.valueOf(stability));
                        handlingTextValue.setText(String.valueOf(handling));
                        reloadTextValue.setText(String.valueOf(reloadSpeed));
                        aimAssistTextValue.setText(String.valueOf(aimAssist));
                        zoomTextValue.setText(String.valueOf(zoom));
                        airborneEffectivenessTextValue.setText(String.valueOf(airborneEffectiveness));
                        ammoGenerationTextValue.setText(String.valueOf(ammoGeneration));
                        rpmTextValue.setText(String.valueOf(drawTime));
                        recoilDirectionTextValue.setText(String.valueOf(recoilDirection));

                        impactProgressBar.setProgress(impact);
                        rangeProgressBar.setProgress(accuracy);
                        stabilityProgressBar.setProgress(stability);
                        handlingProgressBar.setProgress(handling);
                        reloadProgressBar.setProgress(reloadSpeed);
                        aimAssistProgressBar.setProgress(aimAssist);
                        zoomProgressBar.setProgress(zoom);
                        airborneEffectivenessProgressBar.setProgress(airborneEffectiveness);
                        ammoGenerationProgressBar.setProgress(ammoGeneration);

                        magazineLayout.setVisibility(View.GONE);
                    }
                    else if (itemType.equals("Glaive")) {

                        // Glaives show Shield Duration in the stability slot; every other row
                        // matches the default branch.
                        int impact = getStatValue(readyToUseStatDefinitionMap, "Impact");
                        int range = getStatValue(readyToUseStatDefinitionMap, "Range");
                        int shieldDuration = getStatValue(readyToUseStatDefinitionMap, "Shield Duration");
                        int handling = getStatValue(readyToUseStatDefinitionMap, "Handling");
                        int reloadSpeed = getStatValue(readyToUseStatDefinitionMap, "Reload Speed");
                        int aimAssist = getStatValue(readyToUseStatDefinitionMap, "Aim Assistance");
                        int zoom = getStatValue(readyToUseStatDefinitionMap, "Zoom");
                        int airborneEffectiveness = getStatValue(readyToUseStatDefinitionMap, "Airborne Effectiveness");
                        int ammoGeneration = getStatValue(readyToUseStatDefinitionMap, "Ammo Generation");
                        int roundsPerMinute = getStatValue(readyToUseStatDefinitionMap, "Rounds Per Minute");
                        int magazine = getStatValue(readyToUseStatDefinitionMap, "Magazine");
                        int recoilDirection = getStatValue(readyToUseStatDefinitionMap, "Recoil Direction");

                        impactText.setText("Impact");
                        rangeText.setText("Range");
                        stabilityText.setText("Shield D.");
                        handlingText.setText("Handling");
                        reloadText.setText("Reload S.");
                        aimAssistText.setText("Aim Assist.");
                        zoomText.setText("Zoom");
                        airborneEffectivenessText.setText("Airborne Eff.");
                        ammoGenerationText.setText("Ammo Gen.");
                        rpmText.setText("RPM");
                        magazineText.setText("Magazine");
                        recoilDirectionText.setText("Recoil D.");

                        impactTextValue.setText(String.valueOf(impact));
                        rangeTextValue.setText(String.valueOf(range));
                        stabilityTextValue.setText(String.valueOf(shieldDuration));
                        handlingTextValue.setText(String.valueOf(handling));
                        reloadTextValue.setText(String.valueOf(reloadSpeed));
                        aimAssistTextValue.setText(String.valueOf(aimAssist));
                        zoomTextValue.setText(String.valueOf(zoom));
                        airborneEffectivenessTextValue.setText(String.valueOf(airborneEffectiveness));
                        ammoGenerationTextValue.setText(String.valueOf(ammoGeneration));
                        rpmTextValue.setText(String.valueOf(roundsPerMinute));
                        magazineTextValue.setText(String.valueOf(magazine));
                        recoilDirectionTextValue.setText(String.valueOf(recoilDirection));

                        impactProgressBar.setProgress(impact);
                        rangeProgressBar.setProgress(range);
                        stabilityProgressBar.setProgress(shieldDuration);
                        handlingProgressBar.setProgress(handling);
                        reloadProgressBar.setProgress(reloadSpeed);
                        aimAssistProgressBar.setProgress(aimAssist);
                        zoomProgressBar.setProgress(zoom);
                        airborneEffectivenessProgressBar.setProgress(airborneEffectiveness);
                        ammoGenerationProgressBar.setProgress(ammoGeneration);
                    }
                    else {

                        // The default branch covers every other weapon type, with standard labels
                        // and RPM.
                        int impact = getStatValue(readyToUseStatDefinitionMap, "Impact");
                        int range = getStatValue(readyToUseStatDefinitionMap, "Range");
                        int stability = getStatValue(readyToUseStatDefinitionMap, "Stability");
                        int handling = getStatValue(readyToUseStatDefinitionMap, "Handling");
                        int reloadSpeed = getStatValue(readyToUseStatDefinitionMap, "Reload Speed");
                        int aimAssist = getStatValue(readyToUseStatDefinitionMap, "Aim Assistance");
                        int zoom = getStatValue(readyToUseStatDefinitionMap, "Zoom");
                        int airborneEffectiveness = getStatValue(readyToUseStatDefinitionMap, "Airborne Effectiveness");
                        int ammoGeneration = getStatValue(readyToUseStatDefinitionMap, "Ammo Generation");
                        int roundsPerMinute = getStatValue(readyToUseStatDefinitionMap, "Rounds Per Minute");
                        int magazine = getStatValue(readyToUseStatDefinitionMap, "Magazine");
                        int recoilDirection = getStatValue(readyToUseStatDefinitionMap, "Recoil Direction");

                        impactText.setText("Impact");
                        rangeText.setText("Range");
                        stabilityText.setText("Stability");
                        handlingText.setText("Handling");
                        reloadText.setText("Reload S.");
                        aimAssistText.setText("Aim Assist.");
                        zoomText.setText("Zoom");
                        airborneEffectivenessText.setText("Airborne Eff.");
                        ammoGenerationText.setText("Ammo Gen.");
                        rpmText.setText("RPM");
                        magazineText.setText("Magazine");
                        recoilDirectionText.setText("Recoil D.");

                        impactTextValue.setText(String.valueOf(impact));
                        rangeTextValue.setText(String.valueOf(range));
                        stabilityTextValue.setText(String.valueOf(stability));
                        handlingTextValue.setText(String.valueOf(handling));
                        reloadTextValue.setText(String.valueOf(reloadSpeed));
                        aimAssistTextValue.setText(String.valueOf(aimAssist));
                        zoomTextValue.setText(String.valueOf(zoom));
                        airborneEffectivenessTextValue.setText(String.valueOf(airborneEffectiveness));
                        ammoGenerationTextValue.setText(String.valueOf(ammoGeneration));
                        rpmTextValue.setText(String.valueOf(roundsPerMinute));
                        magazineTextValue.setText(String.valueOf(magazine));
                        recoilDirectionTextValue.setText(String.valueOf(recoilDirection));

                        impactProgressBar.setProgress(impact);
                        rangeProgressBar.setProgress(range);
                        stabilityProgressBar.setProgress(stability);
                        handlingProgressBar.setProgress(handling);
                        reloadProgressBar.setProgress(reloadSpeed);
                        aimAssistProgressBar.setProgress(aimAssist);
                        zoomProgressBar.setProgress(zoom);
                        airborneEffectivenessProgressBar.setProgress(airborneEffectiveness);
                        ammoGenerationProgressBar.setProgress(ammoGeneration);
                    }
                }
                else {
                    // An empty map, as when the definition listed no stats and no instance stats
                    // were read, hides the whole stats block.
                    statsLayout.setVisibility(View.GONE);
                }
            }
            catch (Exception exception) {

                // Any failure while filling hides the block, so rows filled before the failure are
                // not left on screen.
                exception.printStackTrace();
                statsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An absent stat counts as 0, so its row shows 0 and an empty bar instead of failing.
     */
    private int getStatValue(Map<String, Integer> statsMap, String statName) {

        Integer value = statsMap.get(statName);

        if (!(value == null)) {
            return value;
        }
        else {
            return 0;
        }
    }

    /**
     * Tries the primary name, then the fallback, and the returned info carries whichever name was
     * used. Example: with no Mobility but Health 30 it returns (Health, 30); with neither present
     * it returns (Health, 0), so the fallback name is what gets displayed.
     */
    private ArmorStatInfo getArmorStatValue(Map<String, Integer> statsMap, String statName, String fallbackName) {

        Integer initialValue = statsMap.get(statName);

        if (initialValue == null) {

            Integer fallbackValue = statsMap.get(fallbackName);
            int value;

            if (!(fallbackValue == null)) {
                value = fallbackValue;
            }
            else {
                value = 0;
            }

            return new ArmorStatInfo(fallbackName, value);
        }
        else {

            return new ArmorStatInfo(statName, initialValue);
        }
    }

    /**
     * Makes the bar four times taller and tints its progress drawable with SRC_IN: the exotic
     * colour for Exotic, the legendary colour for every other tier.
     */
    private void setProgressBarStyle(ProgressBar progressBar, String rarity) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            progressBar.setScaleY(4f);

            if (rarity.equals("Exotic")) {
                progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.item_color_exotic), PorterDuff.Mode.SRC_IN);
            }
            else {
                progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.item_color_legendary_progressbar), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Only ever reveals the god-roll layout. A false flag leaves it as the layout file defines it.
     */
    private void checkToDisplayGodRollIndicator(View view, boolean isGodRoll) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            if (isGodRoll) {

                LinearLayout godRollLayout = view.findViewById(R.id.detail_tab_god_roll_layout);
                TextView godRollTextView = view.findViewById(R.id.detail_tab_god_roll_text);

                Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");

                godRollTextView.setTypeface(font_regular);
                godRollTextView.setText("This weapon has a perk combination highly recommended by Destiny 2 experts.");

                godRollLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws the definition-path perk view: the perks sit in a single grid row with one column per
     * perk, and the intrinsic trait gets its own block. With no perks the grid is left untouched,
     * because GridLayoutManager rejects zero spans.
     */
    private void showWeaponPerks(View view, List<NodeCompleteDefinition> weaponPerkList, NodeCompleteDefinition intrinsicTrait) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            LinearLayout perkModsLayout = view.findViewById(R.id.detail_tab_weapon_perks_mods_layout);
            LinearLayout intrinsicTraitLayout = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_layout);
            LinearLayout nodeLayout = view.findViewById(R.id.detail_tab_node_layout);
            TextView nodeText = view.findViewById(R.id.detail_tab_node_text);
            TextView nodeName = view.findViewById(R.id.detail_tab_node_name);
            TextView perkTreeName = view.findViewById(R.id.detail_tab_perk_tree_name);
            TextView perkTitle = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_title);
            ImageView perkIcon = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_icon);
            TextView perkName = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_name);
            TextView perkDescription = view.findViewById(R.id.detail_tab_weapon_intrinsic_perk_description);

            Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
            Typeface font_bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_bold.ttf");

            perkTreeName.setTypeface(font_bold);
            perkTitle.setTypeface(font_bold);
            nodeName.setTypeface(font_bold);
            perkName.setTypeface(font_bold);
            nodeText.setTypeface(font_regular);
            perkDescription.setTypeface(font_regular);

            setExoticIntrinsicPerk(intrinsicTrait, intrinsicTraitLayout, perkIcon, perkName, perkDescription);

            final int width = weaponPerkList.size();

            if (weaponPerkList.size() > 0) {

                final RecyclerView recyclerViewPerk = view.findViewById(R.id.detail_tab_perk_tree_recyclerview);
                recyclerViewPerk.setLayoutManager(new GridLayoutManager(getContext(), width) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                recyclerViewPerk.setAdapter(new PerkTreeRecyclerAdapter(weaponPerkList, nodeName, nodeText, nodeLayout));
            }

            perkModsLayout.setVisibility(View.VISIBLE);

            hideLoadingProgressLayout(view);
        }
    }

    /**
     * Loads the armor definition, collects its investment stat hashes and values, and hands them
     * to getArmorV2Perks. A failed lookup or a missing investmentStats array stops the armor view
     * here, without the fade-in.
     */
    private void getArmorV2Details(final View view, final Long itemHash, final String tierTypeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                @Override
                protected HashMap<Long, JSONObject> doInBackground(String... params) {

                    try {
                        return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getItemDefinitionObjectAllAtOnce(params[0]);
                    }
                    catch (JSONException exception) {

                        exception.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(final HashMap<Long, JSONObject> itemCompleteDefinitionMap) {

                    super.onPostExecute(itemCompleteDefinitionMap);

                    try {

                        // The same Long-keyed lookup as on the weapon path; a missing definition
                        // gives null and the next line throws into the catch.
                        JSONObject itemCompleteDefinition = itemCompleteDefinitionMap.get(itemHash);

                        JSONArray statsArray = itemCompleteDefinition.getJSONArray("investmentStats");
                        HashMap<String, Integer> statsMap = new HashMap<>();
                        List<String> statsHashesList = new ArrayList<>();

                        for (int i = 0; i < statsArray.length(); i++) {

                            Long statHash = statsArray.getJSONObject(i).getLong("statTypeHash");
                            Integer statValue = statsArray.getJSONObject(i).getInt("value");

                            // Keys are stat hash text, the same form as the mStatsMap keys.
                            statsMap.put(statHash.toString(), statValue);

                            String statHashString = statHash.toString();
                            statsHashesList.add(statHashString);
                        }

                        getArmorV2Perks(view, itemCompleteDefinition, statsMap, tierTypeName, statsHashesList);
                    }
                    catch (Exception exception) {

                        exception.printStackTrace();
                    }
                }
            }.execute(itemHash.toString());
        }
    }

    /**
     * Armor counterpart of getItemPerks. It builds nodes from the definition's socket entries,
     * then loads plug definitions, category names and stat names in three chained tasks. Finally
     * it shows stats, archetype, exotic perk, mods and cosmetics.
     */
    private void getArmorV2Perks(final View view, final JSONObject itemCompleteDefinition, final HashMap<String, Integer> statsMap, final String tierTypeName, final List<String> statsHashesList) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            final List<NodePreDefinition> nodePreDefinitionList = new ArrayList<>();
            final HashMap<Integer, Long> socketIndexToSocketCategoryHashMap = new HashMap<>();

            try {

                JSONObject socketsJsonObject = itemCompleteDefinition.getJSONObject("sockets");
                JSONArray socketEntriesArray = socketsJsonObject.getJSONArray("socketEntries");

                for (int i = 0; i < socketEntriesArray.length(); i++) {

                    JSONArray socketEntryArray = socketEntriesArray.getJSONObject(i).optJSONArray("reusablePlugItems");
                    Long singleInitialItemHash = socketEntriesArray.getJSONObject(i).optLong("singleInitialItemHash");

                    // optLong gives 0 for a missing key, so a socket without an initial plug adds
                    // no node for it.
                    if (!(singleInitialItemHash == 0)) {

                        nodePreDefinitionList.add(new NodePreDefinition(singleInitialItemHash, -1L, -1, i));
                    }

                    if (!(socketEntryArray == null)) {

                        for (int j = 0; j < socketEntryArray.length(); j++) {

                            JSONObject socketEntryObject = socketEntryArray.getJSONObject(j);

                            Long plugItemHash = socketEntryObject.getLong("plugItemHash");

                            nodePreDefinitionList.add(new NodePreDefinition(plugItemHash, -1L, j, i));
                        }
                    }
                }

                JSONArray socketCategoriesArray = socketsJsonObject.getJSONArray("socketCategories");
                List<String> socketCategoryHashList = new ArrayList<>();

                for (int i = 0; i < socketCategoriesArray.length(); i++) {

                    JSONObject socketCategoryObject = socketCategoriesArray.getJSONObject(i);
                    Long socketCategoryHash = socketCategoryObject.getLong("socketCategoryHash");
                    JSONArray socketIndexesArray = socketCategoryObject.getJSONArray("socketIndexes");

                    for (int j = 0; j < socketIndexesArray.length(); j++) {

                        socketIndexToSocketCategoryHashMap.put(socketIndexesArray.getInt(j), socketCategoryHash);
                    }

                    socketCategoryHashList.add(socketCategoryHash.toString());
                }

                String plugItemHashes = "";

                for (int i = 0; i < nodePreDefinitionList.size(); i++) {

                    if (i != nodePreDefinitionList.size() - 1) {
                        plugItemHashes = plugItemHashes + nodePreDefinitionList.get(i).getPlugItemHash() + ", ";
                    }
                    else {

                        plugItemHashes = plugItemHashes + nodePreDefinitionList.get(i).getPlugItemHash();
                    }
                }

                String socketCategoryHashes = "";

                for (int i = 0; i < socketCategoryHashList.size(); i++) {

                    if (i != socketCategoryHashList.size() - 1) {
                        socketCategoryHashes = socketCategoryHashes + socketCategoryHashList.get(i) + ", ";
                    }
                    else {

                        socketCategoryHashes = socketCategoryHashes + socketCategoryHashList.get(i);
                    }
                }

                final String finalSocketCategoryHashesCombined = socketCategoryHashes;

                new AsyncTask<String, Void, HashMap<Long, JSONObject>>() {

                    @Override
                    protected HashMap<Long, JSONObject> doInBackground(String... params) {

                        try {

                            return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getItemDefinitionObjectAllAtOnce(params[0]);
                        }
                        catch (JSONException exception) {

                            exception.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final HashMap<Long, JSONObject> plugHashDefinitionMap) {

                        super.onPostExecute(plugHashDefinitionMap);

                        new AsyncTask<String, Void, HashMap<Long, String>>() {

                            @Override
                            protected HashMap<Long, String> doInBackground(String... params) {

                                try {

                                    return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getSocketCategoryDefinition(params[0]);
                                }
                                catch (JSONException e) {

                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(final HashMap<Long, String> socketCategoryDefinitionMap) {

                                super.onPostExecute(socketCategoryDefinitionMap);

                                // Holds the initial plug hash of every socket, including 0 for
                                // sockets without one; a node is active when its hash is in this
                                // list.
                                List<Long> activePlugHashes = new ArrayList<>();

                                try {

                                    JSONObject socketsJsonObject = itemCompleteDefinition.getJSONObject("sockets");
                                    JSONArray socketEntriesArray = socketsJsonObject.getJSONArray("socketEntries");

                                    for (int j = 0; j < socketEntriesArray.length(); j++) {
                                        activePlugHashes.add(socketEntriesArray.getJSONObject(j).optLong("singleInitialItemHash"));
                                    }
                                }
                                catch (Exception exception) {

                                    exception.printStackTrace();
                                }

                                final List<NodeCompleteDefinition> completeNodeList = new ArrayList<>();

                                for (int i = 0; i < nodePreDefinitionList.size(); i++) {

                                    int rowIndex = nodePreDefinitionList.get(i).getRow();
                                    int columnIndex = nodePreDefinitionList.get(i).getColumn();
                                    Long plugItemHash = nodePreDefinitionList.get(i).getPlugItemHash();
                                    Long socketCategoryHash = socketIndexToSocketCategoryHashMap.get(columnIndex);
                                    // A socket index listed under no category has no category hash,
                                    // so it gets no name and its nodes join no group below.
                                    String socketCategoryName = socketCategoryHash == null ? "" : socketCategoryDefinitionMap.get(socketCategoryHash);

                                    JSONObject nodePlugDefinition = plugHashDefinitionMap.get(plugItemHash);

                                    boolean isActive = activePlugHashes.contains(plugItemHash);
                                    // The icon starts as the missing-icon path, so a node without
                                    // a readable definition carries the same path that
                                    // setExoticIntrinsicPerk skips when loading.
                                    String icon = "/img/misc/missing_icon.png";
                                    String itemName = "";
                                    String itemDescription = "";
                                    String itemTypeName = "";
                                    String itemWatermark = "/img/misc/missing_icon.png";

                                    try {

                                        // optString returns an empty string for a missing field,
                                        // so here a missing name does not stop the other reads.
                                        // Only a missing displayProperties object leaves every
                                        // default in place.
                                        JSONObject displayProperties = nodePlugDefinition.getJSONObject("displayProperties");
                                        icon = displayProperties.optString("icon");
                                        itemName = displayProperties.optString("name");
                                        itemDescription = displayProperties.optString("description");
                                        itemTypeName = nodePlugDefinition.optString("itemTypeDisplayName");
                                        itemWatermark = nodePlugDefinition.optString("iconWatermark");
                                    }
                                    catch (JSONException e) {

                                        e.printStackTrace();
                                    }

                                    // Every node is kept here, named or not; filtering happens
                                    // only when the lists below are built.
                                    completeNodeList.add(new NodeCompleteDefinition(plugItemHash, socketCategoryHash, rowIndex, columnIndex, isActive, icon, itemName, itemDescription, socketCategoryName, itemTypeName, itemWatermark, "", 0));
                                }

                                final List<NodeCompleteDefinition> modsList = new ArrayList<>();
                                final List<NodeCompleteDefinition> cosmeticList = new ArrayList<>();
                                NodeCompleteDefinition exoticPerk = null;

                                for (int i = 0; i < completeNodeList.size(); i++) {

                                    // Mods are active ARMOR MODS nodes whose perk type, compared
                                    // in lower case, does not contain artifice.
                                    if (completeNodeList.get(i).getSocketCategoryName().equals("ARMOR MODS")) {

                                        if (completeNodeList.get(i).isActive() && !(completeNodeList.get(i).getPerkType().toLowerCase().contains("artifice"))) {
                                            modsList.add(completeNodeList.get(i));
                                        }
                                    }
                                    else if (completeNodeList.get(i).getSocketCategoryName().equals("ARMOR COSMETICS")) {

                                        // Cosmetics are only the active nodes whose row is -1.
                                        if (completeNodeList.get(i).isActive() && completeNodeList.get(i).getRow() == -1) {
                                            cosmeticList.add(completeNodeList.get(i));
                                        }
                                    }
                                    else if (completeNodeList.get(i).getSocketCategoryName().equals("ARMOR PERKS")) {

                                        // The exotic perk is the last active, named ARMOR PERKS
                                        // node. If none qualifies it stays null, and
                                        // setExoticIntrinsicPerk hides its block.
                                        if (completeNodeList.get(i).isActive() && !(completeNodeList.get(i).getNodeName().equals(""))) {
                                            exoticPerk = completeNodeList.get(i);
                                        }
                                    }
                                }

                                StringBuilder statHashBuilder = new StringBuilder();
                                // The six fixed stat hashes are queried ahead of the item's own,
                                // so their names are looked up even when the definition lists none
                                // of them. The trailing ", " is then cut with setLength; the fixed
                                // prefix means the builder is never empty at that point. With list
                                // [X, Y] the query is the prefix followed by "X, Y".
                                statHashBuilder = statHashBuilder.append("2996146975, 1943323491, 392767087, 144602215, 1735777505, 4244567218, ");

                                for (String s : statsHashesList) {
                                    statHashBuilder.append(s).append(", ");
                                }

                                if (statHashBuilder.length() > 0) {
                                    statHashBuilder.setLength(statHashBuilder.length() - 2);
                                }

                                final NodeCompleteDefinition finalExoticPerk = exoticPerk;

                                new AsyncTask<String, Void, HashMap<String, String>>() {

                                    @Override
                                    protected HashMap<String, String> doInBackground(String... params) {

                                        HashMap<String, String> statHashesMap = new HashMap<>();

                                        try {

                                            return SqlLiteOpenHelper.getInstance(getActivity(), "destiny2db").getStatNamesDefinition(params[0]);
                                        }
                                        catch (JSONException e) {

                                            e.printStackTrace();
                                            // A JSON error yields an empty map here, so no
                                            // instance stat finds a name, the stats block is
                                            // hidden and no archetype is chosen.
                                            return statHashesMap;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(final HashMap<String, String> statNamesMap) {

                                        super.onPostExecute(statNamesMap);

                                        // Armor stats come only from the instance map, keyed by
                                        // name where the lookup found one. Without instance stats
                                        // the map stays empty, so showArmorV2Stats hides the block
                                        // and getArmorArchetype returns null.
                                        HashMap<String, Integer> readyToUseStatsMap = new HashMap<>();

                                        if (!(mStatsMap == null)) {

                                            for (Map.Entry<String, Integer> mapEntry : mStatsMap.entrySet()) {

                                                Integer statValue = mapEntry.getValue();

                                                // Instance stats with no name in the lookup are
                                                // dropped rather than shown by hash.
                                                if (statNamesMap.containsKey(mapEntry.getKey())) {
                                                    readyToUseStatsMap.put(statNamesMap.get(mapEntry.getKey()), statValue);
                                                }
                                            }
                                        }

                                        // Stats are shown first, then sockets. The archetype is
                                        // derived from the same name-keyed map, so both agree on
                                        // which stats exist.
                                        showArmorV2Stats(view, readyToUseStatsMap, tierTypeName);
                                        showArmorV2Sockets(view, modsList, cosmeticList, getArmorArchetype(readyToUseStatsMap), finalExoticPerk);
                                    }
                                }.execute(statHashBuilder.toString());
                            }
                        }.execute(finalSocketCategoryHashesCombined);
                    }
                }.execute(plugItemHashes);
            }
            catch (Exception exception) {

                exception.printStackTrace();
            }
        }
    }

    /**
     * Reuses the weapon stat rows for six armor stats, plus a Total in the RPM row. Each slot
     * tries a primary name and then a fallback name, the bars are capped at 42, and the
     * weapon-only rows are hidden.
     */
    private void showArmorV2Stats(View view, HashMap<String, Integer> readyToUseStatsMap, String tierTypeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            final LinearLayout statLayout = view.findViewById(R.id.detail_tab_stats_layout);
            final TextView primaryStatText = view.findViewById(R.id.detail_tab_primary_stats);

            final TextView statName1 = view.findViewById(R.id.detail_tab_impact_text);
            final TextView statValue1 = view.findViewById(R.id.detail_tab_impact_text_value);
            final ProgressBar statProgressBar1 = view.findViewById(R.id.detail_tab_progress_bar_impact);

            final TextView statName2 = view.findViewById(R.id.detail_tab_range_text);
            final TextView statValue2 = view.findViewById(R.id.detail_tab_range_text_value);
            final ProgressBar statProgressBar2 = view.findViewById(R.id.detail_tab_progress_bar_range);

            final TextView statName3 = view.findViewById(R.id.detail_tab_stability_text);
            final TextView statValue3 = view.findViewById(R.id.detail_tab_stability_text_value);
            final ProgressBar statProgressBar3 = view.findViewById(R.id.detail_tab_progress_bar_stability);

            final TextView statName4 = view.findViewById(R.id.detail_tab_handling_text);
            final TextView statValue4 = view.findViewById(R.id.detail_tab_handling_text_value);
            final ProgressBar statProgressBar4 = view.findViewById(R.id.detail_tab_progress_bar_handling);

            final TextView statName5 = view.findViewById(R.id.detail_tab_reload_text);
            final TextView statValue5 = view.findViewById(R.id.detail_tab_reload_text_value);
            final ProgressBar statProgressBar5 = view.findViewById(R.id.detail_tab_progress_bar_reload);

            final TextView statName6 = view.findViewById(R.id.detail_tab_strength_text);
            final TextView statValue6 = view.findViewById(R.id.detail_tab_strength_text_value);
            final ProgressBar statProgressBar6 = view.findViewById(R.id.detail_tab_progress_bar_strength);

            final TextView statName7 = view.findViewById(R.id.detail_tab_rpm_text);
            final TextView statValue7 = view.findViewById(R.id.detail_tab_rpm_value_text);

            final LinearLayout magazineLayout = view.findViewById(R.id.detail_tab_magazine_layout);
            final LinearLayout zoomLayout = view.findViewById(R.id.detail_tab_zoom_layout);
            final LinearLayout aimAssistLayout = view.findViewById(R.id.detail_tab_aim_assist_layout);
            final LinearLayout recoilDirectionLayout = view.findViewById(R.id.detail_tab_recoil_direction_layout);
            final LinearLayout airborneEffectivenessLayout = view.findViewById(R.id.detail_tab_airborne_effectiveness_layout);
            final LinearLayout ammoGenerationLayout = view.findViewById(R.id.detail_tab_ammo_generation_layout);

            final Typeface font_bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_bold.ttf");
            final Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");

            primaryStatText.setTypeface(font_bold);
            statName1.setTypeface(font_regular);
            statValue1.setTypeface(font_bold);
            statName2.setTypeface(font_regular);
            statValue2.setTypeface(font_bold);
            statName3.setTypeface(font_regular);
            statValue3.setTypeface(font_bold);
            statName4.setTypeface(font_regular);
            statValue4.setTypeface(font_bold);
            statName5.setTypeface(font_regular);
            statValue5.setTypeface(font_bold);
            statName6.setTypeface(font_regular);
            statValue6.setTypeface(font_bold);
            statName7.setTypeface(font_regular);
            statValue7.setTypeface(font_bold);

            setProgressBarStyle(statProgressBar1, tierTypeName);
            setProgressBarStyle(statProgressBar2, tierTypeName);
            setProgressBarStyle(statProgressBar3, tierTypeName);
            setProgressBarStyle(statProgressBar4, tierTypeName);
            setProgressBarStyle(statProgressBar5, tierTypeName);
            setProgressBarStyle(statProgressBar6, tierTypeName);

            // The block is shown first and hidden again only when the map is empty or filling
            // throws.
            statLayout.setVisibility(View.VISIBLE);

            try {

                if (!(readyToUseStatsMap.isEmpty())) {

                    // Example: a map holding only Health 30 and Melee 12 gives Health 30 and Melee
                    // 12, then Grenade, Super, Class and Weapons at 0, and a total of 42.
                    ArmorStatInfo statInfo1 = getArmorStatValue(readyToUseStatsMap, "Mobility", "Health");
                    ArmorStatInfo statInfo2 = getArmorStatValue(readyToUseStatsMap, "Resilience", "Melee");
                    ArmorStatInfo statInfo3 = getArmorStatValue(readyToUseStatsMap, "Recovery", "Grenade");
                    ArmorStatInfo statInfo4 = getArmorStatValue(readyToUseStatsMap, "Discipline", "Super");
                    ArmorStatInfo statInfo5 = getArmorStatValue(readyToUseStatsMap, "Intellect", "Class");
                    ArmorStatInfo statInfo6 = getArmorStatValue(readyToUseStatsMap, "Strength", "Weapons");

                    int totalValue = (statInfo1.getStatValue() + statInfo2.getStatValue() + statInfo3.getStatValue() + statInfo4.getStatValue() + statInfo5.getStatValue() + statInfo6.getStatValue());

                    statName1.setText(statInfo1.getStatName());
                    statValue1.setText(String.valueOf(statInfo1.getStatValue()));
                    statName2.setText(statInfo2.getStatName());
                    statValue2.setText(String.valueOf(statInfo2.getStatValue()));
                    statName3.setText(statInfo3.getStatName());
                    statValue3.setText(String.valueOf(statInfo3.getStatValue()));
                    statName4.setText(statInfo4.getStatName());
                    statValue4.setText(String.valueOf(statInfo4.getStatValue()));
                    statName5.setText(statInfo5.getStatName());
                    statValue5.setText(String.valueOf(statInfo5.getStatValue()));
                    statName6.setText(statInfo6.getStatName());
                    statValue6.setText(String.valueOf(statInfo6.getStatValue()));

                    // The RPM row is relabelled Total and shows the sum of the six displayed
                    // values, fallback values included.
                    statName7.setText("Total");
                    statValue7.setText(String.valueOf(totalValue));

                    // Each bar has a max of 42; a larger value simply fills the bar, since
                    // ProgressBar clamps progress to its max.
                    statProgressBar1.setMax(42);
                    statProgressBar2.setMax(42);
                    statProgressBar3.setMax(42);
                    statProgressBar4.setMax(42);
                    statProgressBar5.setMax(42);
                    statProgressBar6.setMax(42);

                    statProgressBar1.setProgress(statInfo1.getStatValue());
                    statProgressBar2.setProgress(statInfo2.getStatValue());
                    statProgressBar3.setProgress(statInfo3.getStatValue());
                    statProgressBar4.setProgress(statInfo4.getStatValue());
                    statProgressBar5.setProgress(statInfo5.getStatValue());
                    statProgressBar6.setProgress(statInfo6.getStatValue());

                    // Weapon-only rows are hidden only on the filled branch; an empty map hides
                    // the whole block anyway.
                    magazineLayout.setVisibility(View.GONE);
                    zoomLayout.setVisibility(View.GONE);
                    aimAssistLayout.setVisibility(View.GONE);
                    recoilDirectionLayout.setVisibility(View.GONE);
                    airborneEffectivenessLayout.setVisibility(View.GONE);
                    ammoGenerationLayout.setVisibility(View.GONE);
                }
                else {

                    statLayout.setVisibility(View.GONE);
                }
            }
            catch (Exception exception) {

                exception.printStackTrace();
                statLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the armor sockets block: archetype, exotic perk, and the mods and cosmetics grids.
     * Both grids share one detail panel (nodeLayout, nodeText, nodeName). It ends by revealing the
     * main layout.
     */
    private void showArmorV2Sockets(View view, List<NodeCompleteDefinition> modsList, List<NodeCompleteDefinition> cosmeticList, NodeCompleteDefinition armorArchetype, NodeCompleteDefinition exoticPerk) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            final LinearLayout perkModsLayout = view.findViewById(R.id.detail_tab_armor_perks_mods_layout);
            final LinearLayout armorPerkLayout = view.findViewById(R.id.detail_tab_armor_perk_layout);
            final LinearLayout archetypePerkLayout = view.findViewById(R.id.detail_tab_armor_archetype_layout);
            final ImageView armorPerkIcon = view.findViewById(R.id.detail_tab_armor_perk_icon);
            final ImageView archetypePerkIcon = view.findViewById(R.id.detail_tab_armor_archetype_icon);
            final TextView armorPerkTitle = view.findViewById(R.id.detail_tab_armor_perk_title);
            final TextView armorPerkName = view.findViewById(R.id.detail_tab_armor_perk_name);
            final TextView armorPerkDescription = view.findViewById(R.id.detail_tab_armor_perk_description);
            final TextView archetypePerkTitle = view.findViewById(R.id.detail_tab_armor_archetype_title);
            final TextView archetypePerkName = view.findViewById(R.id.detail_tab_armor_archetype_name);
            final TextView archetypePerkDescription = view.findViewById(R.id.detail_tab_armor_archetype_description);
            final TextView armorModsTitle = view.findViewById(R.id.detail_tab_armor_tier_title);
            final TextView armorCosmeticsTitle = view.findViewById(R.id.detail_tab_armor_cosmetics_title);
            final RecyclerView armorModsRecyclerView = view.findViewById(R.id.detail_tab_armor_mods_recycler_view);
            final RecyclerView armorCosmeticsRecyclerView = view.findViewById(R.id.detail_tab_armor_cosmetics_recycler_view);

            final LinearLayout nodeLayout = view.findViewById(R.id.detail_tab_node_layout);
            final TextView nodeText = view.findViewById(R.id.detail_tab_node_text);
            final TextView nodeName = view.findViewById(R.id.detail_tab_node_name);

            final Typeface font_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_regular.ttf");
            final Typeface font_bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/grotesk_bold.ttf");

            armorPerkTitle.setTypeface(font_bold);
            archetypePerkTitle.setTypeface(font_bold);
            armorPerkName.setTypeface(font_bold);
            archetypePerkName.setTypeface(font_bold);
            armorModsTitle.setTypeface(font_bold);
            armorCosmeticsTitle.setTypeface(font_bold);
            nodeName.setTypeface(font_bold);
            armorPerkDescription.setTypeface(font_regular);
            archetypePerkDescription.setTypeface(font_regular);
            nodeText.setTypeface(font_regular);

            setArmorArchetype(armorArchetype, archetypePerkLayout, archetypePerkIcon, archetypePerkName, archetypePerkDescription);

            setExoticIntrinsicPerk(exoticPerk, armorPerkLayout, armorPerkIcon, armorPerkName, armorPerkDescription);

            setModsAndCosmeticsRecyclerView(modsList, armorModsRecyclerView, nodeLayout, nodeText, nodeName);
            setModsAndCosmeticsRecyclerView(cosmeticList, armorCosmeticsRecyclerView, nodeLayout, nodeText, nodeName);

            perkModsLayout.setVisibility(View.VISIBLE);

            hideLoadingProgressLayout(view);
        }
    }

    /**
     * Picks the archetype from the highest of six named stats. Ties go to the name earlier in the
     * array, because only a strictly greater value replaces the leader. Example: Health 20,
     * Grenade 20 and Super 15 yield Health, and so Bulwark. If none of the names is present, it
     * returns null, which hides the archetype block.
     */
    private NodeCompleteDefinition getArmorArchetype(HashMap<String, Integer> readyToUseStatsMap) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            String[] statNames = new String[] {"Health", "Melee", "Grenade", "Super", "Class", "Weapons"};

            // Starting at Integer.MIN_VALUE lets any present value, even 0, become the first
            // leader.
            int maxValue = Integer.MIN_VALUE;
            String maxKey = null;

            for (int i = 0; i < statNames.length; i++) {

                String key = statNames[i];
                Integer value = readyToUseStatsMap.get(key);

                if (value != null && value > maxValue) {
                    maxValue = value;
                    maxKey = key;
                }
            }

            if (maxKey == null) {
                return null;
            }

            String archetypeName;
            String archetypeDescription;
            int archetypeIcon;

            switch (maxKey) {

                case "Health":

                    archetypeName = "Bulwark";
                    archetypeDescription = "Armor configured for Guardians unwilling to fall in battle.\n\n" +
                            "Primary Stat: Health\n" +
                            "Secondary Stat: Class";

                    archetypeIcon = R.drawable.archetype_bulwark;

                    break;

                case "Melee":

                    archetypeName = "Brawler";
                    archetypeDescription = "Armor configured for Guardians who love getting in the first punch.\n\n" +
                            "Primary Stat: Melee\n" +
                            "Secondary Stat: Health";

                    archetypeIcon = R.drawable.archetype_brawler;

                    break;

                case "Grenade":

                    archetypeName = "Grenadier";
                    archetypeDescription = "Armor configured for Guardians who believe effectiveness is measured by blast radius.\n\n" +
                            "Primary Stat: Grenade\n" +
                            "Secondary Stat: Super";

                    archetypeIcon = R.drawable.archetype_grenadier;

                    break;

                case "Super":

                    archetypeName = "Paragon";
                    archetypeDescription = "Armor configured for Guardians who prioritize paracausal attunement.\n\n" +
                            "Primary Stat: Super\n" +
                            "Secondary Stat: Melee";

                    archetypeIcon = R.drawable.archetype_paragon;

                    break;

                case "Class":

                    archetypeName = "Specialist";
                    archetypeDescription = "Armor configured for Guardians who seek a flexible approach to combat.\n\n" +
                            "Primary Stat: Class\n" +
                            "Secondary Stat: Weapons";

                    archetypeIcon = R.drawable.archetype_specialist;

                    break;

                case "Weapons":

                    archetypeName = "Gunner";
                    archetypeDescription = "Armor configured for Guardians who take a weapon-centric approach.\n\n" +
                            "Primary Stat: Weapons\n" +
                            "Secondary Stat: Grenade";

                    archetypeIcon = R.drawable.archetype_gunner;

                    break;

                default:

                    archetypeName = "";
                    archetypeDescription = "";

                    archetypeIcon = R.drawable.transparent_96x96;

                    break;
            }

            // The result is a display-only node with -1 hashes and indexes. setArmorArchetype uses
            // this node's getMasterworkStatValue as the drawable id for its icon.
            return new NodeCompleteDefinition(-1L, -1L, -1, -1, false, "/img/misc/missing_icon.png", archetypeName, archetypeDescription, "", "", "", "", archetypeIcon);
        }

        // Returned when the fragment is not attached.
        return null;
    }

    /**
     * A non-null archetype fills the icon from a bundled drawable, the name in upper case and the
     * description. A null archetype hides the whole archetype layout.
     */
    private void setArmorArchetype(NodeCompleteDefinition archetypePerk, LinearLayout archetypePerkLayout, final ImageView archetypePerkIcon, TextView archetypePerkName, TextView archetypePerkDescription) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            if (!(archetypePerk == null)) {

                archetypePerkIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), archetypePerk.getMasterworkStatValue()));

                archetypePerkName.setText(archetypePerk.getNodeName().toUpperCase());
                archetypePerkDescription.setText(archetypePerk.getNodeDescription());
            }
            else {

                archetypePerkLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the weapon intrinsic trait and the armor exotic perk. The icon is loaded from the
     * remote host unless it is the missing-icon path, in which case the image view keeps what it
     * already showed; transparent drawables cover loading and errors. A null node hides the
     * layout.
     */
    private void setExoticIntrinsicPerk(NodeCompleteDefinition intrinsicTrait, LinearLayout intrinsicTraitLayout, final ImageView perkIcon, TextView perkName, TextView perkDescription) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            if (!(intrinsicTrait == null)) {

                final String iconUrl = intrinsicTrait.getIconUrl();
                String iconFinalUrl = "";

                if (!(iconUrl.equals("/img/misc/missing_icon.png"))) {

                    iconFinalUrl = "https://www.bungie.net" + iconUrl;

                    Picasso.with(getContext())
                            .load(iconFinalUrl)
                            .placeholder(R.drawable.transparent_5x5)
                            .error(R.drawable.transparent_5x5)
                            .into(perkIcon);
                }

                perkName.setText(intrinsicTrait.getNodeName().toUpperCase());
                perkDescription.setText(intrinsicTrait.getNodeDescription());
            }
            else {

                intrinsicTraitLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A five-column, non-scrolling grid used for both mods and cosmetics. An empty list hides the
     * grid; otherwise it is made visible.
     */
    private void setModsAndCosmeticsRecyclerView(List<NodeCompleteDefinition> modsDefinitionList, RecyclerView recyclerView, LinearLayout nodeLayout, TextView nodeText, TextView nodeName) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            if (modsDefinitionList.size() != 0) {

                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                recyclerView.setAdapter(new ArmorModsRecyclerAdapter(modsDefinitionList, nodeText, nodeName, nodeLayout));
                recyclerView.setVisibility(View.VISIBLE);
            }
            else {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps 1, 2 and 3 to the three ammo icons, and also tints 2 and 3 with MULTIPLY. Any other
     * value, including the 0 read when the argument is missing, makes the icon INVISIBLE, which
     * keeps its space in the layout.
     */
    public void getAmmoTypeFromEnum(Integer ammoTypeEnum, ImageView ammoIcon) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            switch (ammoTypeEnum) {

                case 1:
                    ammoIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ammo_primary));
                    break;

                case 2:
                    // The tint is set before the drawable; an ImageView colour filter applies to
                    // whatever drawable it later shows.
                    ammoIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.ammo_type_special), PorterDuff.Mode.MULTIPLY);
                    ammoIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ammo_secondary));
                    break;

                case 3:
                    ammoIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.ammo_type_heavy), PorterDuff.Mode.MULTIPLY);
                    ammoIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ammo_heavy));
                    break;

                default:
                    ammoIcon.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Matches the damage type hash as decimal text: three hashes load remote images through
     * Picasso, and three use bundled drawables. Any other hash, including 0 from a missing
     * argument, makes the icon INVISIBLE.
     */
    public void getDamageTypeFromHash(Long damageTypeHash, ImageView damageIcon) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            switch (damageTypeHash.toString()) {

                case "2303181850":
                    Picasso.with(getContext())
                            .load("https://www.bungie.net/img/destiny_content/damage_types/destiny2/arc_large.png")
                            .into(damageIcon);
                    break;

                case "3454344768":
                    damageIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fixed_void_icon));
                    break;

                case "1847026933":
                    Picasso.with(getContext())
                            .load("https://www.bungie.net/img/destiny_content/damage_types/destiny2/thermal_large.png")
                            .into(damageIcon);
                    break;

                case "3373582085":
                    Picasso.with(getContext())
                            .load("https://www.bungie.net/img/destiny_content/damage_types/destiny2/kinetic_large.png")
                            .into(damageIcon);
                    break;

                case "3949783978":
                    damageIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.strand_damage_icon));
                    break;
                case "151347233":
                    damageIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.stasis_damage_icon));
                    break;

                default:
                    damageIcon.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Swaps each listed item hash for its paired hash before the definition lookups; any hash not
     * listed is parsed and returned unchanged. For example, 1488061763 becomes 2132672800, while
     * an unlisted value comes back as the same number. Non-numeric text makes parseLong throw.
     * Returns 0 when detached, which onViewCreated never hits because it checks first.
     */
    private Long convertItemHashForDetails(String itemHash) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            switch (itemHash) {

                case "1488061763":
                    return 2132672800L;

                case "3918600864":
                    return 1249787553L;

                case "2166230715":
                    return 3987871714L;

                case "1315823811":
                    return 81398002L;

                case "2268523867":
                    return 2767482390L;

                case "458095280":
                    return 3768376418L;

                case "458095281":
                    return 3768376419L;

                case "458095282":
                    return 2094927311L;

                case "576499615":
                    return 512777670L;

                case "1190497097":
                    return 2551549824L;

                case "2808445048":
                    return 3608857511L;

                case "1035680664":
                    return 3649264718L;

                case "1035680665":
                    return 2002759682L;

                case "1035680666":
                    return 2002759681L;

                case "2523259392":
                    return 925466717L;

                case "2523259393":
                    return 925466716L;

                case "2523259394":
                    return 3050017626L;

                case "2523259395":
                    return 925466718L;

                case "2829609851":
                    return 2999866952L;

                case "1667080809":
                    return 671504994L;

                case "1667080810":
                    return 3960926756L;

                case "1667080811":
                    return 3960926757L;

                case "1098931324":
                    return 3883286571L;

                case "1098931325":
                    return 3883286570L;

                case "1484674161":
                    return 2046130360L;

                case "1219761634":
                    return 2177224557L;

                case "2600992433":
                    return 3721047650L;

                case "1906855381":
                    return 796577360L;

                case "1862800745":
                    return 900910756L;

                case "1862800746":
                    return 900910759L;

                case "1862800747":
                    return 950745251L;

                case "68357813":
                    return 507400048L;

                case "3257252969":
                    return 3450721096L;

                case "2422973183":
                    return 2966741808L;

                case "1537074069":
                    return 2439379860L;

                case "1786557270":
                    return 1611241895L;

                case "510504540":
                    return 858758105L;

                case "866590993":
                    return 4035625646L;

                case "1799380614":
                    return 3139221735L;

                case "3008550972":
                    return 994038265L;

                case "1362342075":
                    return 943320520L;

                case "3790373072":
                    return 1437375562L;

                case "3790373074":
                    return 53126581L;

                case "3790373075":
                    return 53126580L;

                case "1902412292":
                    return 3182840395L;

                case "3897389303":
                    return 132452792L;

                case "235591051":
                    return 3864952146L;

                case "2897117448":
                    return 2553961985L;

                case "146629029":
                    return 4002939008L;

                case "2782999716":
                    return 1179169099L;

                case "2782999717":
                    return 599049453L;

                case "809007410":
                    return 1203306857L;

                case "809007411":
                    return 1203306856L;

                case "4070560770":
                    return 1168370783L;

                case "4070560771":
                    return 1168370782L;

                case "2203146422":
                    return 3400283633L;

                case "1643575148":
                    return 3692827145L;

                case "3392742912":
                    return 3642110725L;

                case "2326396534":
                    return 1429817243L;

                case "3070357340":
                    return 4177778015L;

                case "3295711091":
                    return 2749457084L;

                case "2389062558":
                    return 3261527845L;

                case "1656912113":
                    return 2615220262L;

                case "2822465023":
                    return 728668916L;

                case "574694189":
                    return 1737050140L;

                case "1245809812":
                    return 2405271939L;

                case "1245809813":
                    return 2405271938L;

                case "1245809814":
                    return 2405271937L;

                case "419976108":
                    return 368733541L;

                case "419976110":
                    return 368733543L;

                case "419976111":
                    return 1803778317L;

                case "197761152":
                    return 4060352315L;

                case "197761153":
                    return 1407595207L;

                case "2076339106":
                    return 859709617L;

                case "2954558332":
                    return 418363297L;

                case "2954558333":
                    return 3337759189L;

                case "2970800254":
                    return 171695625L;

                case "1996008488":
                    return 1747063685L;

                case "4284305242":
                    return 405059572L;

                case "4284305243":
                    return 2574019120L;

                case "3488362706":
                    return 3545094011L;

                case "3488362707":
                    return 3545094010L;

                case "1462291111":
                    return 502173648L;

                case "3926392527":
                    return 407148246L;

                default:
                    return Long.parseLong(itemHash);
            }
        }

        return 0L;
    }

    /**
     * Reverses each pair of convertItemHashForDetails, so a converted hash maps back to the hash
     * it came from, and unlisted hashes pass through parsed. Returns 0 when detached; its only
     * caller runs inside the attached check of setItemDetails.
     */
    private Long convertItemHashForAvailability(String itemHash) {

        final FragmentActivity mActivity = getActivity();

        if (isAdded() && mActivity != null) {

            switch (itemHash) {

                case "2132672800":
                    return 1488061763L;

                case "1249787553":
                    return 3918600864L;

                case "3987871714":
                    return 2166230715L;

                case "81398002":
                    return 1315823811L;

                case "2767482390":
                    return 2268523867L;

                case "3768376418":
                    return 458095280L;

                case "3768376419":
                    return 458095281L;

                case "2094927311":
                    return 458095282L;

                case "512777670":
                    return 576499615L;

                case "2551549824":
                    return 1190497097L;

                case "3608857511":
                    return 2808445048L;

                case "3649264718":
                    return 1035680664L;

                case "2002759682":
                    return 1035680665L;

                case "2002759681":
                    return 1035680666L;

                case "925466717":
                    return 2523259392L;

                case "925466716":
                    return 2523259393L;

                case "3050017626":
                    return 2523259394L;

                case "925466718":
                    return 2523259395L;

                case "2999866952":
                    return 2829609851L;

                case "671504994":
                    return 1667080809L;

                case "3960926756":
                    return 1667080810L;

                case "3960926757":
                    return 1667080811L;

                case "3883286571":
                    return 1098931324L;

                case "3883286570":
                    return 1098931325L;

                case "2046130360":
                    return 1484674161L;

                case "2177224557":
                    return 1219761634L;

                case "3721047650":
                    return 2600992433L;

                case "796577360":
                    return 1906855381L;

                case "900910756":
                    return 1862800745L;

                case "900910759":
                    return 1862800746L;

                case "950745251":
                    return 1862800747L;

                case "507400048":
                    return 68357813L;

                case "3450721096":
                    return 3257252969L;

                case "2966741808":
                    return 2422973183L;

                case "2439379860":
                    return 1537074069L;

                case "1611241895":
                    return 1786557270L;

                case "858758105":
                    return 510504540L;

                case "4035625646":
                    return 866590993L;

                case "3139221735":
                    return 1799380614L;

                case "994038265":
                    return 3008550972L;

                case "943320520":
                    return 1362342075L;

                case "1437375562":
                    return 3790373072L;

                case "53126581":
                    return 3790373074L;

                case "53126580":
                    return 3790373075L;

                case "3182840395":
                    return 1902412292L;

                case "132452792":
                    return 3897389303L;

                case "3864952146":
                    return 235591051L;

                case "2553961985":
                    return 2897117448L;

                case "4002939008":
                    return 146629029L;

                case "1179169099":
                    return 2782999716L;

                case "599049453":
                    return 2782999717L;

                case "1203306857":
                    return 809007410L;

                case "1203306856":
                    return 809007411L;

                case "1168370783":
                    return 4070560770L;

                case "1168370782":
                    return 4070560771L;

                case "3400283633":
                    return 2203146422L;

                case "3692827145":
                    return 1643575148L;

                case "3642110725":
                    return 3392742912L;

                case "1429817243":
                    return 2326396534L;

                case "4177778015":
                    return 3070357340L;

                case "2749457084":
                    return 3295711091L;

                case "3261527845":
                    return 2389062558L;

                case "2615220262":
                    return 1656912113L;

                case "728668916":
                    return 2822465023L;

                case "1737050140":
                    return 574694189L;

                case "2405271939":
                    return 1245809812L;

                case "2405271938":
                    return 1245809813L;

                case "2405271937":
                    return 1245809814L;

                case "368733541":
                    return 419976108L;

                case "368733543":
                    return 419976110L;

                case "1803778317":
                    return 419976111L;

                case "4060352315":
                    return 197761152L;

                case "1407595207":
                    return 197761153L;

                case "859709617":
                    return 2076339106L;

                case "418363297":
                    return 2954558332L;

                case "3337759189":
                    return 2954558333L;

                case "171695625":
                    return 2970800254L;

                case "1747063685":
                    return 1996008488L;

                case "405059572":
                    return 4284305242L;

                case "2574019120":
                    return 4284305243L;

                case "3545094011":
                    return 3488362706L;

                case "3545094010":
                    return 3488362707L;

                case "502173648":
                    return 1462291111L;

                case "407148246":
                    return 3926392527L;

                default:
                    return Long.parseLong(itemHash);
            }
        }

        return 0L;
    }
}
