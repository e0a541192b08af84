package com.zenlenia.whereisxur.datamodels;

/**
 * Adds an average rating to WishListRecyclerInfo.
 */
public class RatingInfo extends WishListRecyclerInfo {

    private Double mAverageRating;

    public RatingInfo(String name, String iconurl, String bucketName, String type, String itemDescription,
                      String screenshotUrl, Long hash, Long damageType, Integer itemVotes, Integer totalVotes,
                      Integer classType, Integer cost, Integer ammoType, Double averageRating, String tierTypeName, Long loreHash) {
        // averageRating sits between ammoType and tierTypeName in this signature, but it is not
        // passed to super. Only this class keeps it.
        super(name, iconurl, bucketName, type, itemDescription, screenshotUrl, hash, damageType, itemVotes,
                totalVotes, classType, cost, ammoType, tierTypeName, loreHash);
        this.mAverageRating = averageRating;
    }

    public Double getAverageRating() {
        return mAverageRating;
    }

    public void setAverageRating(Double averageRating) {
        mAverageRating = averageRating;
    }

}
