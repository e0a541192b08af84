package com.zenlenia.whereisxur.datamodels;

/**
 * Adds an average rating to WishListRecyclerInfo.
 */
public class RatingInfo extends WishListRecyclerInfo {

    private Double mAverageRating;

    public RatingInfo(String name, String bucketName, String type, String iconurl, String itemDescription,
                      String screenshotUrl, Long hash, Long damageType, Integer classType, Integer ammoType,
                      Integer quantity, Integer gearTier, Integer count, Double averageRating, String watermarkUrl, Long loreHash) {
        // averageRating sits between count and watermarkUrl in this signature, but it is not
        // passed to super. Only this class keeps it.
        super(name, bucketName, type, iconurl, itemDescription, screenshotUrl, hash, damageType, classType,
                ammoType, quantity, gearTier, count, watermarkUrl, loreHash);
        this.mAverageRating = averageRating;
    }

    public Double getAverageRating() {
        return mAverageRating;
    }

    public void setAverageRating(Double averageRating) {
        mAverageRating = averageRating;
    }

}
