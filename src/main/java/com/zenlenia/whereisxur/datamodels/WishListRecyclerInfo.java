/*
 * Holds one wish-list entry's display data (names, image URLs, description, numeric ids and vote
 * counts) as boxed, nullable fields with plain getters and setters, and lets it pass through
 * Android Parcels. writeToParcel and the Parcel constructor form a matched pair: the seven strings
 * go first, then each boxed number as a presence byte followed by its value. Both sides must keep
 * exactly the same order so that unparceling through CREATOR restores the same object.
 */
package com.zenlenia.whereisxur.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class WishListRecyclerInfo implements Parcelable{

    private String mItemName;
    private String mIconUrl;
    private String mBucketName;
    private String mItemType;
    private String mItemDescription;
    private String mScreenshotUrl;
    /**
     * The numeric fields are boxed so each can be null; the parcel code records that with a flag
     * byte per field instead of a default value.
     */
    private Long mItemHash;
    private Long mDamageType;
    private Integer mItemVotes;
    private Integer mTotalVotes;
    private Integer mClassType;
    private Integer mCost;
    private Integer mAmmoType;
    private String mTierTypeName;
    private Long mLoreHash;

    /**
     * Takes all fifteen values positionally and stores them as given, nulls included. Several
     * neighbouring parameters share the same String, Long or Integer type, so swapped arguments
     * compile without error; callers must match this order.
     */
    public WishListRecyclerInfo(String mItemName, String mIconUrl, String mBucketName, String mItemType, String mItemDescription, String mScreenshotUrl, Long mItemHash, Long mDamageType, Integer mItemVotes, Integer mTotalVotes, Integer mClassType, Integer mCost, Integer mAmmoType, String mTierTypeName, Long mLoreHash) {
        this.mItemName = mItemName;
        this.mIconUrl = mIconUrl;
        this.mBucketName = mBucketName;
        this.mItemType = mItemType;
        this.mItemDescription = mItemDescription;
        this.mScreenshotUrl = mScreenshotUrl;
        this.mItemHash = mItemHash;
        this.mDamageType = mDamageType;
        this.mItemVotes = mItemVotes;
        this.mTotalVotes = mTotalVotes;
        this.mClassType = mClassType;
        this.mCost = mCost;
        this.mAmmoType = mAmmoType;
        this.mTierTypeName = mTierTypeName;
        this.mLoreHash = mLoreHash;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String mItemName) {
        this.mItemName = mItemName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public void setBucketName(String mBucketName) {
        this.mBucketName = mBucketName;
    }

    public String getItemType() {
        return mItemType;
    }

    public void setItemType(String mItemType) {
        this.mItemType = mItemType;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public void setItemDescription(String mItemDescription) {
        this.mItemDescription = mItemDescription;
    }

    public String getScreenshotUrl() {
        return mScreenshotUrl;
    }

    public void setScreenshotUrl(String mScreenshotUrl) {
        this.mScreenshotUrl = mScreenshotUrl;
    }

    public Long getItemHash() {
        return mItemHash;
    }

    public void setItemHash(Long mItemHash) {
        this.mItemHash = mItemHash;
    }

    public Long getDamageType() {
        return mDamageType;
    }

    public void setDamageType(Long mDamageType) {
        this.mDamageType = mDamageType;
    }

    public Integer getItemVotes() {
        return mItemVotes;
    }

    public void setItemVotes(Integer mItemVotes) {
        this.mItemVotes = mItemVotes;
    }

    public Integer getTotalVotes() {
        return mTotalVotes;
    }

    public void setTotalVotes(Integer mTotalVotes) {
        this.mTotalVotes = mTotalVotes;
    }

    public Integer getClassType() {
        return mClassType;
    }

    public void setClassType(Integer mClassType) {
        this.mClassType = mClassType;
    }

    public Integer getCost() {
        return mCost;
    }

    public void setCost(Integer mCost) {
        this.mCost = mCost;
    }

    public Integer getAmmoType() {
        return mAmmoType;
    }

    public void setAmmoType(Integer mAmmoType) {
        this.mAmmoType = mAmmoType;
    }

    public String getTierTypeName() {
        return mTierTypeName;
    }

    public void setTierTypeName(String mTierTypeName) {
        this.mTierTypeName = mTierTypeName;
    }

    public Long getLoreHash() {
        return mLoreHash;
    }

    public void setLoreHash(Long mLoreHash) {
        this.mLoreHash = mLoreHash;
    }

    /**
     * Rebuilds an instance by reading in the same order writeToParcel wrote: the seven strings,
     * then for each boxed field a flag byte where 0 means null and no value follows. Reading a
     * field out of order or skipping a flag shifts every later read onto the wrong bytes.
     */
    protected WishListRecyclerInfo(Parcel in) {
        mItemName = in.readString();
        mIconUrl = in.readString();
        mBucketName = in.readString();
        mItemType = in.readString();
        mItemDescription = in.readString();
        mScreenshotUrl = in.readString();
        // mTierTypeName is read here, right after the other strings and not in declaration order,
        // because writeToParcel writes it in this slot.
        mTierTypeName = in.readString();
        // Example: if mItemHash was null, the stream holds just byte 0 here, so no long is read
        // and the next byte is mDamageType's flag. If it was 5, the stream holds byte 1 followed
        // by the long 5.
        if (in.readByte() == 0) {
            mItemHash = null;
        } else {
            mItemHash = in.readLong();
        }
        if (in.readByte() == 0) {
            mDamageType = null;
        } else {
            mDamageType = in.readLong();
        }
        // mLoreHash comes before the Integer fields, matching its slot in writeToParcel rather
        // than its declaration position.
        if (in.readByte() == 0) {
            mLoreHash = null;
        } else {
            mLoreHash = in.readLong();
        }
        if (in.readByte() == 0) {
            mItemVotes = null;
        } else {
            mItemVotes = in.readInt();
        }
        if (in.readByte() == 0) {
            mTotalVotes = null;
        } else {
            mTotalVotes = in.readInt();
        }
        if (in.readByte() == 0) {
            mClassType = null;
        } else {
            mClassType = in.readInt();
        }
        if (in.readByte() == 0) {
            mCost = null;
        } else {
            mCost = in.readInt();
        }
        if (in.readByte() == 0) {
            mAmmoType = null;
        } else {
            mAmmoType = in.readInt();
        }
    }

    /**
     * Writes the layout the Parcel constructor reads back, so a new field must be added at the
     * same position in both methods. Strings are written directly because Parcel.writeString
     * accepts null. Each boxed number gets a presence byte (0 null, 1 present) because writeLong
     * and writeInt take primitives, and unboxing null would throw a NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mItemName);
        dest.writeString(mIconUrl);
        dest.writeString(mBucketName);
        dest.writeString(mItemType);
        dest.writeString(mItemDescription);
        dest.writeString(mScreenshotUrl);
        dest.writeString(mTierTypeName);
        if (mItemHash == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(mItemHash);
        }
        if (mDamageType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(mDamageType);
        }
        if (mLoreHash == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(mLoreHash);
        }
        if (mItemVotes == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mItemVotes);
        }
        if (mTotalVotes == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mTotalVotes);
        }
        if (mClassType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mClassType);
        }
        if (mCost == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mCost);
        }
        if (mAmmoType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mAmmoType);
        }
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable contract needs this public static CREATOR to unparcel instances.
     * createFromParcel delegates to the protected Parcel constructor, and newArray allocates an
     * array of nulls of the requested size.
     */
    public static final Creator<WishListRecyclerInfo> CREATOR = new Creator<WishListRecyclerInfo>() {
        @Override
        public WishListRecyclerInfo createFromParcel(Parcel in) {
            return new WishListRecyclerInfo(in);
        }

        @Override
        public WishListRecyclerInfo[] newArray(int size) {
            return new WishListRecyclerInfo[size];
        }
    };

}
