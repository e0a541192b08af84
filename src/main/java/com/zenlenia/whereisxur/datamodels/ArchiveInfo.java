/*
 * Holds one archive record: a date kept as a String, boxed index, year and week numbers, and a
 * list of Long values, all set through the constructor and replaceable through setters. Nothing
 * here checks that the date text agrees with the year and week numbers.
 */
package com.zenlenia.whereisxur.datamodels;

import java.util.ArrayList;

public class ArchiveInfo {

    private String mDateAsString;
    private Integer mIndexNo;
    private Integer mYearNo;
    private Integer mWeekNo;
    /**
     * The list is stored and returned by reference, so changes made through getItemList show up
     * for every holder of that same list.
     */
    private ArrayList<Long> mItemList;

    public ArchiveInfo(String dateAsString, Integer indexNo, Integer yearNo, Integer weekNo, ArrayList<Long> itemList) {
        mDateAsString = dateAsString;
        mIndexNo = indexNo;
        mYearNo = yearNo;
        mWeekNo = weekNo;
        mItemList = itemList;
    }

    public String getDateAsString() {
        return mDateAsString;
    }

    public void setDateAsString(String dateAsString) {
        mDateAsString = dateAsString;
    }

    public Integer getIndexNo() {
        return mIndexNo;
    }

    public void setIndexNo(Integer indexNo) {
        mIndexNo = indexNo;
    }

    public Integer getYearNo() {
        return mYearNo;
    }

    public void setYearNo(Integer yearNo) {
        mYearNo = yearNo;
    }

    public Integer getWeekNo() {
        return mWeekNo;
    }

    public void setWeekNo(Integer weekNo) {
        mWeekNo = weekNo;
    }

    public ArrayList<Long> getItemList() {
        return mItemList;
    }

    public void setItemList(ArrayList<Long> itemList) {
        mItemList = itemList;
    }
}
