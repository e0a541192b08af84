/*
 * Shows one armory category as a scrolling list of item groups. onViewCreated reads a parcelable
 * ArmoryCategoryInfo and a serialized map of ItemSummaryInfo keyed by string from the arguments,
 * and setRecyclerView passes both to InventoryParentRecyclerAdapter. The adapter's wish-list and
 * banner-visibility events are relayed to listeners that the host supplies through the two
 * setters. An event is dropped if no listener is set when it fires.
 */
package com.zenlenia.whereisxur.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ArmoryCategoryInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.recyclerviewadapters.InventoryParentRecyclerAdapter;

import java.util.HashMap;

public class FragmentArmoryTab extends Fragment {

    /**
     * Host-supplied receiver for wish-listed items; it may stay null, in which case wish-list
     * events go nowhere.
     */
    private ArmoryActivity2.WishListSelectionListener mWishListSelectionListener;

    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    /**
     * The adapter callbacks read this field when an event fires, not when the list is built, so
     * the listener can be set before or after the view exists.
     */
    public void setWishListSelectionListener(ArmoryActivity2.WishListSelectionListener wishListSelectionListener) {
        mWishListSelectionListener = wishListSelectionListener;
    }

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener bannerVisibilityListener) {
        mBannerVisibilityListener = bannerVisibilityListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_armory_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArmoryCategoryInfo mArmoryCategoryInfoData = getArguments().getParcelable("armory_category_info");
        // The cast is unchecked: the argument must have been stored as a HashMap, or this line
        // throws ClassCastException, and its entries are assumed to be String to ItemSummaryInfo.
        HashMap<String, ItemSummaryInfo> mArmoryCostDefinitionsMap = (HashMap<String, ItemSummaryInfo>) getArguments().getSerializable("armory_cost_definitions_map");

        setRecyclerView(view, mArmoryCategoryInfoData, mArmoryCostDefinitionsMap);

    }

    private void setRecyclerView(View view, ArmoryCategoryInfo mArmoryCategoryInfoData, HashMap<String, ItemSummaryInfo> mArmoryCostDefinitionsMap){

        RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view_armory_tab);

        // A single-span grid whose override always allows vertical scrolling, whatever the content
        // height.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1){

            @Override
            public boolean canScrollVertically() {
                return true;
            }

        });

        // The item and name lists both come from the same category object, and the cost map is
        // passed through unchanged.
        InventoryParentRecyclerAdapter mInventoryParentRecyclerAdapter = new InventoryParentRecyclerAdapter(getContext(),
                mArmoryCategoryInfoData.getCategoryItemsList(), mArmoryCategoryInfoData.getCategoryNamesList(),
                mArmoryCostDefinitionsMap, null, false);

        // The relay checks the field at every event, so events that arrive before a listener is
        // set are skipped rather than failing.
        mInventoryParentRecyclerAdapter.setWishListSelectionListener(mWishListItem -> {

            if (mWishListSelectionListener != null){
                mWishListSelectionListener.onItemWishListed(mWishListItem);
            }

        });

        mInventoryParentRecyclerAdapter.setBannerVisibilityListener(shouldHideBanner -> {

            if (mBannerVisibilityListener != null){
                mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
            }

        });

        mRecyclerView.setAdapter(mInventoryParentRecyclerAdapter);
        // The list is made visible only after its adapter is attached.
        mRecyclerView.setVisibility(View.VISIBLE);

    }

}
