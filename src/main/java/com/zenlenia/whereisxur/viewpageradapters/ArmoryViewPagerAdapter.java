/*
 * Supplies three armory tabs: exotic weapons, exotic armor and legendary weapons. Each is a
 * FragmentArmoryTab built from one ArmoryCategoryInfo plus the shared cost definitions map.
 * Wish-list and banner-visibility events raised inside each tab are relayed through this adapter
 * to whichever listener is set on it. The hosting screen therefore sets its listeners here rather
 * than on the tabs, which the state adapter may destroy and recreate.
 */
package com.zenlenia.whereisxur.viewpageradapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenlenia.whereisxur.datamodels.ArmoryCategoryInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.fragments.FragmentArmoryTab;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import java.util.HashMap;

public class ArmoryViewPagerAdapter extends FragmentStatePagerAdapter {

    private final HashMap<String, ItemSummaryInfo> mCostDefinitionsMap;
    private final ArmoryCategoryInfo mFragment1ArmoryInfo;
    private final ArmoryCategoryInfo mFragment2ArmoryInfo;
    private final ArmoryCategoryInfo mFragment3ArmoryInfo;
    /**
     * These listeners may be set at any time or left null. The tab callbacks read these fields
     * when an event fires, not when the tab is built.
     */
    private ArmoryActivity2.WishListSelectionListener mWishListSelectionListener;
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    public void setWishListSelectionListener(ArmoryActivity2.WishListSelectionListener listener) {
        mWishListSelectionListener = listener;
    }
    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    public ArmoryViewPagerAdapter(FragmentManager fragmentManager, int behavior, ArmoryCategoryInfo fragment1Info, ArmoryCategoryInfo fragment2Info,
                                  ArmoryCategoryInfo fragment3Info, HashMap<String, ItemSummaryInfo> costDefinitionsMap) {
        super(fragmentManager, behavior);
        mFragment1ArmoryInfo = fragment1Info;
        mFragment2ArmoryInfo = fragment2Info;
        mFragment3ArmoryInfo = fragment3Info;
        mCostDefinitionsMap = costDefinitionsMap;
    }

    @Override
    public Fragment getItem(int position) {

        FragmentArmoryTab armoryTab = new FragmentArmoryTab();
        Bundle dataBundle = new Bundle();
        // A position outside 0 to 2 leaves the bundle without category info, yet that tab still
        // gets the cost map and the listeners.
        switch(position) {
            case 0 :
                dataBundle.putParcelable("armory_category_info", mFragment1ArmoryInfo);
                break;
            case 1 :
                dataBundle.putParcelable("armory_category_info", mFragment2ArmoryInfo);
                break;
            case 2 :
                dataBundle.putParcelable("armory_category_info", mFragment3ArmoryInfo);
                break;
        }

        // Every tab receives the same cost definitions map, whatever its category.
        dataBundle.putSerializable("armory_cost_definitions_map", mCostDefinitionsMap);
        armoryTab.setArguments(dataBundle);

        // Relaying through a lambda, instead of passing the listener itself, means a listener set
        // after this tab was created still receives its events. Events raised while no listener is
        // set are dropped.
        armoryTab.setWishListSelectionListener((itemSummaryInfo -> {
            if (mWishListSelectionListener != null) {
                mWishListSelectionListener.onItemWishListed(itemSummaryInfo);
            }
        }));

        armoryTab.setBannerVisibilityListener((shouldHideBanner -> {
            if(mBannerVisibilityListener != null) {
                mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
            }
        }));

        return armoryTab;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "EXOTIC WEAPONS";
            case 1:
                return "EXOTIC ARMOR";
            case 2:
                return "LEGENDARY WEAPONS";

            default:
                return null;
        }
    }
}
