/*
 * Holds an item hash, a category name, a list of CostInfo prices, a quantity and a gear tier, all
 * set through the constructor. It carries a subset of the fields that ItemSummaryInfo keeps, and
 * it implements neither Parcelable nor Serializable.
 */
package com.zenlenia.whereisxur.datamodels;

import java.util.ArrayList;

public class ItemPreDefinitionInfo {

    private Long mItemHash;
    private String mCategoryName;
    private ArrayList<CostInfo> mCostsList;
    /**
     * Quantity and gear tier are primitive ints here but boxed Integers in ItemSummaryInfo, so
     * passing a null Integer from there into these setters or the constructor throws
     * NullPointerException on unboxing.
     */
    private int mQuantity;
    private int mGearTier;

    public ItemPreDefinitionInfo(Long itemHash, String categoryName, ArrayList<CostInfo> costsList, int quantity, int gearTier) {
        mItemHash = itemHash;
        mCategoryName = categoryName;
        mCostsList = costsList;
        mQuantity = quantity;
        mGearTier = gearTier;
    }

    public Long getItemHash() {
        return mItemHash;
    }

    public void setItemHash(Long itemHash) {
        mItemHash = itemHash;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public ArrayList<CostInfo> getCostsList() {
        return mCostsList;
    }

    public void setCostsList(ArrayList<CostInfo> costsList) {
        mCostsList = costsList;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public int getGearTier() {
        return mGearTier;
    }

    public void setGearTier(int gearTier) {
        mGearTier = gearTier;
    }
}
