package com.zenlenia.whereisxur.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Item data that can be passed as a Serializable or a Parcelable. The Parcelable layout is fixed
 * by the order of writeToParcel and the Parcel constructor, not by field declaration order.
 */
public class ItemSummaryInfo implements Serializable, Parcelable {

    private String mItemName;
    private String mBucketName;
    private String mItemType;
    private String mIconUrl;
    private String mItemDescription;
    private String mScreenshotUrl;

    private String mTierTypeName;
    private String mWatermarkUrl;
    private String mFeaturedWatermarkUrl;
    private Integer mClassType;
    private Integer mAmmoType;
    private Integer mQuantity;
    private Integer mGearTier;

    private Long mItemHash;
    private Long mDamageType;
    private Long mLoreHash;

    private ArrayList<CostInfo> mCostsList;

    private boolean isFeatured;


    /**
     * Leaves every reference field null and isFeatured false. Callers fill fields through setters.
     */
    public ItemSummaryInfo() {
    }

    /**
     * The parameter order is not the field order: hash, damage type and lore hash come after
     * gearTier. Callers must pass arguments by this signature.
     */
    public ItemSummaryInfo(String name, String bucketName, String type, String iconurl, String itemDescription, String screenshotUrl,
                           String tierTypeName, String watermarkUrl,  String featuredWatermarkUrl, Integer classType,  Integer ammoType, Integer quantity,
                           Integer gearTier, Long hash, Long damageType, Long loreHash, ArrayList<CostInfo> costsList, boolean featured){
        mItemName = name;
        mBucketName = bucketName;
        mItemType = type;
        mIconUrl = iconurl;
        mItemDescription = itemDescription;
        mScreenshotUrl = screenshotUrl;

        mTierTypeName = tierTypeName;
        mWatermarkUrl = watermarkUrl;
        mFeaturedWatermarkUrl = featuredWatermarkUrl;

        mClassType = classType;
        mAmmoType = ammoType;
        mQuantity = quantity;
        mGearTier = gearTier;

        mItemHash = hash;
        mDamageType = damageType;
        mLoreHash = loreHash;

        mCostsList = costsList;

        isFeatured = featured;
    }

    public String getItemName(){
        return mItemName;
    }
    public void setItemName(String name){
         mItemName = name;
    }

    public String getBucketName(){
        return mBucketName;
    }
    public void setBucketName(String bucketName){
         mBucketName = bucketName;
    }

    public String getItemType(){
        return mItemType;
    }
    public void setItemType(String type)  {
         mItemType = type;
    }

    public void setIconUrl(String iconurl){
        mIconUrl = iconurl;
    }
    public String getIconUrl(){
        return mIconUrl;
    }

    public void setItemDescription(String itemDescription){
        mItemDescription = itemDescription;
    }
    public String getItemDescription(){
        return mItemDescription;
    }

    public void setScreenshotUrl(String screenshotUrl){
        mScreenshotUrl = screenshotUrl;
    }
    public String getScreenshotUrl(){
        return mScreenshotUrl;
    }

    public void setTierTypeName(String tierTypeName){
        mTierTypeName = tierTypeName;
    }
    public String getTierTypeName(){
        return mTierTypeName;
    }

    public void setWatermarkUrl(String watermarkUrl){
        mWatermarkUrl = watermarkUrl;
    }
    public String getWatermarkUrl(){
        return mWatermarkUrl;
    }

    public void setFeaturedWatermarkUrl(String featuredWatermarkUrl){
        mFeaturedWatermarkUrl = featuredWatermarkUrl;
    }
    public String getFeaturedWatermarkUrl(){
        return mFeaturedWatermarkUrl;
    }

    public void setClassType(Integer classType){
        mClassType = classType;
    }
    public Integer getClassType(){
        return mClassType;
    }

    public void setAmmoType(Integer ammoType){
        mAmmoType = ammoType;
    }
    public Integer getAmmoType(){
        return mAmmoType;
    }

    public void setQuantity(Integer quantity){
        mQuantity = quantity;
    }
    public Integer getQuantity(){
        return mQuantity;
    }

    public void setGearTier(Integer gearTier){
        mGearTier = gearTier;
    }
    public Integer getGearTier() { return mGearTier; }

    public void setItemHash(Long hash){
        mItemHash = hash;
    }
    public Long getItemHash(){
        return mItemHash;
    }

    public void setDamageType(Long damageType){
        mDamageType = damageType;
    }
    public Long getDamageType(){
        return mDamageType;
    }

    public void setLoreHash(Long loreHash){
        mLoreHash = loreHash;
    }
    public Long getLoreHash(){
        return mLoreHash;
    }

    public void setCostsList(ArrayList<CostInfo> costsList){
        mCostsList = costsList;
    }
    public ArrayList<CostInfo> getCostsList() { return mCostsList; }

    public boolean isFeatured() { return isFeatured; }
    public void setFeatured(boolean featured) { isFeatured = featured; }



    protected ItemSummaryInfo(Parcel in) {

        // The read order is nine strings, then seven flag-prefixed numbers (four Integers, then
        // three Longs), then the cost list, then the featured byte. Adding a field means inserting
        // matching read and write calls at the same position in both methods.
        mItemName = in.readString();
        mBucketName = in.readString();
        mItemType = in.readString();
        mIconUrl = in.readString();
        mItemDescription = in.readString();
        mScreenshotUrl = in.readString();

        mTierTypeName = in.readString();
        mWatermarkUrl = in.readString();
        mFeaturedWatermarkUrl = in.readString();

        // Each boxed number is preceded by a presence byte. A 0 byte means null and no value
        // follows, so nothing else is read for that field.
        if (in.readByte() == 0) {
            mClassType = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mClassType = in.readInt();
        }
        if (in.readByte() == 0) {
            mAmmoType = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mAmmoType = in.readInt();
        }
        if (in.readByte() == 0) {
            mQuantity = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mQuantity = in.readInt();
        }
        if (in.readByte() == 0) {
            mGearTier = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mGearTier = in.readInt();
        }
        // From here the values are Longs and are read with readLong, matching writeLong. Reading
        // them as ints would misalign every later field.
        if (in.readByte() == 0) {
            mItemHash = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mItemHash = in.readLong();
        }
        if (in.readByte() == 0) {
            mDamageType = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mDamageType = in.readLong();
        }
        if (in.readByte() == 0) {
            mLoreHash = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mLoreHash = in.readLong();
        }

        // This uses CostInfo's CREATOR. A null list written by writeTypedList comes back as null,
        // not as an empty list.
        mCostsList = in.createTypedArrayList(CostInfo.CREATOR);

        // Any nonzero byte reads as true. The writer only ever uses 1 or 0.
        isFeatured = in.readByte() != 0;
    }

    // Part of Parcelable implementation.
    public static final Parcelable.Creator<ItemSummaryInfo> CREATOR = new Parcelable.Creator<ItemSummaryInfo>() {
        @Override
        public ItemSummaryInfo createFromParcel(Parcel in) {
            return new ItemSummaryInfo(in);
        }

        @Override
        public ItemSummaryInfo[] newArray(int size) {
            return new ItemSummaryInfo[size];
        }
    };

    // Part of Parcelable implementation.
    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    // Part of Parcelable implementation.
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Strings can be written directly
        dest.writeString(mItemName);
        dest.writeString(mBucketName);
        dest.writeString(mItemType);
        dest.writeString(mIconUrl);
        dest.writeString(mItemDescription);
        dest.writeString(mScreenshotUrl);

        // These strings are written directly. Parcel keeps null strings, so no presence flag is
        // needed.
        dest.writeString(mTierTypeName);
        dest.writeString(mWatermarkUrl);
        dest.writeString(mFeaturedWatermarkUrl);

        // As this is an Object (Integer), Primitives (int) don't have 'null'
        if (mClassType == null) {
            dest.writeByte((byte) 0);
        } else {
            // For a class type of 2, the parcel holds byte 1 then int 2. A null writes only byte
            // 0.
            dest.writeByte((byte) 1);
            dest.writeInt(mClassType);
        }
        // As this is an Object (Integer), Primitives (int) don't have 'null'
        if (mAmmoType == null) {
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            dest.writeByte((byte) 1);
            dest.writeInt(mAmmoType);
        }
        // As this is an Object (Integer), Primitives (int) don't have 'null'
        if (mQuantity == null) {
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            dest.writeByte((byte) 1);
            dest.writeInt(mQuantity);
        }
        // As this is an Object (Integer), Primitives (int) don't have 'null'
        if (mGearTier == null) {
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            dest.writeByte((byte) 1);
            dest.writeInt(mGearTier);
        }
        // As this is an Object (Long), Primitives (long) don't have 'null'
        if (mItemHash == null) {
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            // The flag is still a single byte, but the value is written as a long to match
            // readLong in the constructor.
            dest.writeByte((byte) 1);
            dest.writeLong(mItemHash);
        }
        // As this is an Object (Long), Primitives (long) don't have 'null'
        if (mDamageType == null) {
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            dest.writeByte((byte) 1);
            dest.writeLong(mDamageType);
        }
        // As this is an Object (Long), Primitives (long) don't have 'null'
        if (mLoreHash == null) {
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            dest.writeByte((byte) 1);
            dest.writeLong(mLoreHash);
        }

        // The cost list goes after all numeric fields and before the featured byte. The
        // constructor reads it at that same position.
        dest.writeTypedList(mCostsList);
        // The boolean is stored as a byte, 1 or 0, read back as nonzero means true.
        dest.writeByte((byte) (isFeatured ? 1 : 0));
    }

}
