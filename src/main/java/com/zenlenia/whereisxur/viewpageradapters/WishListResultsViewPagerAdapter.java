/*
 * Supplies three wish-list result tabs: exotic weapons, exotic armor and legendary weapons. They
 * are built from six lists given to the constructor or to updateLists. getItem groups the lists
 * per tab: the first tab shows weapons and catalysts, the second the three class armor lists, and
 * the third legendary weapons, each list with a title that may carry a vote count. updateLists
 * swaps in new lists; because getItemPosition always answers POSITION_NONE, the pager then
 * rebuilds every tab from them. Banner-visibility events from each tab are relayed to the listener
 * set on this adapter.
 */
package com.zenlenia.whereisxur.viewpageradapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenlenia.whereisxur.datamodels.WishListRecyclerInfo;
import com.zenlenia.whereisxur.fragments.FragmentWishListResultsTab;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import java.util.ArrayList;

public class WishListResultsViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * These lists are replaced as a group by updateLists and read only in getItem.
     */
    ArrayList<WishListRecyclerInfo> mExoticWeaponsList;
    ArrayList<WishListRecyclerInfo> mCatalystsList;
    ArrayList<WishListRecyclerInfo> mLegendaryWeaponsList;
    ArrayList<WishListRecyclerInfo> mExoticTitanArmorList;
    ArrayList<WishListRecyclerInfo> mExoticHunterArmorList;
    ArrayList<WishListRecyclerInfo> mExoticWarlockArmorList;
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    public WishListResultsViewPagerAdapter(FragmentManager fragmentManager, int behavior, ArrayList<WishListRecyclerInfo> exoticWeaponList,
                                           ArrayList<WishListRecyclerInfo> catalystList, ArrayList<WishListRecyclerInfo> legendaryWeaponList,
                                           ArrayList<WishListRecyclerInfo> exoticTitanArmorList, ArrayList<WishListRecyclerInfo> exoticHunterArmorList,
                                           ArrayList<WishListRecyclerInfo> exoticWarlockArmorList) {
        super(fragmentManager, behavior);

        mExoticWeaponsList = exoticWeaponList;
        mCatalystsList = catalystList;
        mLegendaryWeaponsList = legendaryWeaponList;
        mExoticTitanArmorList = exoticTitanArmorList;
        mExoticHunterArmorList = exoticHunterArmorList;
        mExoticWarlockArmorList = exoticWarlockArmorList;
    }

    @Override
    public Fragment getItem(int position) {

        FragmentWishListResultsTab wishListResultsTab = new FragmentWishListResultsTab();
        Bundle dataBundle = new Bundle();
        // Every bundle carries its position, even if the switch below matches no case.
        dataBundle.putInt("wish_list_tab_index", position);

        // Keys are numbered per tab, so list_1 holds exotic weapons on tab 0 but Titan armor on
        // tab 1. Tabs with fewer groups leave the higher-numbered keys unset.
        switch(position) {
            case 0 :
                dataBundle.putParcelableArrayList("wish_list_results_list_1", mExoticWeaponsList);
                dataBundle.putParcelableArrayList("wish_list_results_list_2", mCatalystsList);
                dataBundle.putString("wish_list_results_title_1", getTitleString("WEAPONS", mExoticWeaponsList));
                dataBundle.putString("wish_list_results_title_2", getTitleString("CATALYSTS", mCatalystsList));
                break;
            case 1 :
                dataBundle.putParcelableArrayList("wish_list_results_list_1", mExoticTitanArmorList);
                dataBundle.putParcelableArrayList("wish_list_results_list_2", mExoticHunterArmorList);
                dataBundle.putParcelableArrayList("wish_list_results_list_3", mExoticWarlockArmorList);
                dataBundle.putString("wish_list_results_title_1", getTitleString("TITAN ARMOR", mExoticTitanArmorList));
                dataBundle.putString("wish_list_results_title_2", getTitleString("HUNTER ARMOR", mExoticHunterArmorList));
                dataBundle.putString("wish_list_results_title_3", getTitleString("WARLOCK ARMOR", mExoticWarlockArmorList));
                break;
            case 2:
                dataBundle.putParcelableArrayList("wish_list_results_list_1", mLegendaryWeaponsList);
                dataBundle.putString("wish_list_results_title_1", getTitleString("WEAPONS", mLegendaryWeaponsList));
                break;
        }
        wishListResultsTab.setArguments(dataBundle);

        // The lambda reads mBannerVisibilityListener when the event fires. A listener set later
        // still gets events, and nothing is called while the field is null.
        wishListResultsTab.setBannerVisibilityListener((shouldHideBanner -> {
            if(mBannerVisibilityListener != null) {
                mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
            }
        }));

        return wishListResultsTab;
    }

    /**
     * Adds a second line with the vote total of the list's first entry, using the singular for
     * exactly one. For example, WEAPONS with a first entry of 3 votes gives WEAPONS, a newline and
     * 3 votes; with 1 it gives 1 vote. An empty list keeps the bare title, and a null list would
     * throw.
     */
    private String getTitleString(String originalTitle, ArrayList<WishListRecyclerInfo> wishListRecyclerInfoList) {
        String titleString = originalTitle;

        if (!wishListRecyclerInfoList.isEmpty()) {
            int totalVotes = wishListRecyclerInfoList.get(0).getTotalVotes();
            titleString = originalTitle + ("\n" + totalVotes + " " + (totalVotes == 1 ? "vote" : "votes"));
        }

        return titleString;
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

    /**
     * Without POSITION_NONE, the pager would keep its existing tabs after notifyDataSetChanged,
     * and they would go on showing the old lists.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void updateLists(ArrayList<WishListRecyclerInfo> exoticWeaponList,
                            ArrayList<WishListRecyclerInfo> catalystList, ArrayList<WishListRecyclerInfo> legendaryWeaponList,
                            ArrayList<WishListRecyclerInfo> exoticTitanArmorList, ArrayList<WishListRecyclerInfo> exoticHunterArmorList,
                            ArrayList<WishListRecyclerInfo> exoticWarlockArmorList) {

        mExoticWeaponsList = exoticWeaponList;
        mCatalystsList = catalystList;
        mLegendaryWeaponsList = legendaryWeaponList;
        mExoticTitanArmorList = exoticTitanArmorList;
        mExoticHunterArmorList = exoticHunterArmorList;
        mExoticWarlockArmorList = exoticWarlockArmorList;
        // The pager is told to refresh only after all six fields are replaced, so rebuilt tabs
        // never mix old and new lists.
        notifyDataSetChanged();
    }

}
