/*
 * Builds the four statistics tabs of a pager, one per list passed to the constructor: Titan,
 * Hunter, Warlock and weapons, in that order. getItem turns the list for a position into a JSON
 * string with Gson and hands it to a new FragmentArchiveStatistics through its arguments bundle,
 * while getPageTitle gives the matching tab label. getCount, getItem and getPageTitle share the
 * same position numbering, so adding a tab needs a case in all three.
 */
package com.zenlenia.whereisxur.viewpageradapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenlenia.whereisxur.datamodels.ArchiveStatisticsInfo;
import com.zenlenia.whereisxur.fragments.FragmentArchiveStatistics;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ArchiveStatisticsViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * The four lists are held by reference and read only when a tab is built, so changes made to
     * them before getItem runs show up in that tab's JSON.
     */
    private ArrayList<ArchiveStatisticsInfo> mTitanList;
    private ArrayList<ArchiveStatisticsInfo> mHunterList;
    private ArrayList<ArchiveStatisticsInfo> mWarlockList;
    private ArrayList<ArchiveStatisticsInfo> mWeaponList;

    public ArchiveStatisticsViewPagerAdapter(FragmentManager fragmentManager, ArrayList<ArchiveStatisticsInfo> titanList,
                                             ArrayList<ArchiveStatisticsInfo> hunterList, ArrayList<ArchiveStatisticsInfo> warlockList,
                                             ArrayList<ArchiveStatisticsInfo> weaponList) {
        super(fragmentManager);
        mTitanList = titanList;
        mHunterList = hunterList;
        mWarlockList = warlockList;
        mWeaponList = weaponList;
    }

    @Override
    public Fragment getItem(int position) {

        String statisticsInfoListJson;
        Gson gson = new Gson();

        FragmentArchiveStatistics statisticsTab;
        Bundle dataBundle;

        // The cases differ only in which list is serialized. The list is stored as a JSON string
        // under the key archive_statistics_list rather than as parcelables. Positions above 3
        // return null, which the pager never requests while getCount stays at 4.
        switch (position) {
            case 0:
                statisticsInfoListJson = gson.toJson(mTitanList);

                dataBundle = new Bundle();
                dataBundle.putString("archive_statistics_list", statisticsInfoListJson);

                statisticsTab = new FragmentArchiveStatistics();
                statisticsTab.setArguments(dataBundle);
                return statisticsTab;
            case 1:
                statisticsInfoListJson = gson.toJson(mHunterList);

                dataBundle = new Bundle();
                dataBundle.putString("archive_statistics_list", statisticsInfoListJson);

                statisticsTab = new FragmentArchiveStatistics();
                statisticsTab.setArguments(dataBundle);
                return statisticsTab;
            case 2:
                statisticsInfoListJson = gson.toJson(mWarlockList);

                dataBundle = new Bundle();
                dataBundle.putString("archive_statistics_list", statisticsInfoListJson);

                statisticsTab = new FragmentArchiveStatistics();
                statisticsTab.setArguments(dataBundle);
                return statisticsTab;
            case 3:
                statisticsInfoListJson = gson.toJson(mWeaponList);

                dataBundle = new Bundle();
                dataBundle.putString("archive_statistics_list", statisticsInfoListJson);

                statisticsTab = new FragmentArchiveStatistics();
                statisticsTab.setArguments(dataBundle);
                return statisticsTab;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "TITAN";
            case 1:
                return "HUNTER";
            case 2:
                return "WARLOCK";
            case 3:
                return "WEAPONS";

            default:
                return null;
        }
    }

    /**
     * Returning POSITION_NONE marks every existing tab as gone whenever the pager's data set is
     * reported changed. The pager then removes those tabs and calls getItem again, rebuilding each
     * tab from the current lists.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


}
