/*
 * Pairs a sale frequency count with an ItemSummaryInfo; unlike ItemSummaryInfo, this class
 * implements neither Parcelable nor Serializable.
 */
package com.zenlenia.whereisxur.datamodels;

public class ArchiveStatisticsInfo {

    /**
     * Boxed, so it may be null; unboxing a null into an int throws NullPointerException.
     */
    private Integer mSaleFrequency;
    private ItemSummaryInfo mItemSummaryInfo;

    public ArchiveStatisticsInfo(Integer saleFrequency, ItemSummaryInfo itemSummaryInfo) {
        mSaleFrequency = saleFrequency;
        mItemSummaryInfo = itemSummaryInfo;
    }

    public Integer getSaleFrequency() {
        return mSaleFrequency;
    }

    public void setSaleFrequency(Integer saleFrequency) {
        mSaleFrequency = saleFrequency;
    }

    public ItemSummaryInfo getItemSummaryInfo() {
        return mItemSummaryInfo;
    }

    public void setItemSummaryInfo(ItemSummaryInfo itemSummaryInfo) {
        mItemSummaryInfo = itemSummaryInfo;
    }
}
