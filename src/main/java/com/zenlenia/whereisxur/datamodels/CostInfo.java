package com.zenlenia.whereisxur.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One price entry: the cost item's hash, kept as a String, and a boxed quantity that may be null.
 * Serializable as well, so an ItemSummaryInfo holding costs can be passed as a Serializable.
 */
public class CostInfo implements Parcelable, Serializable {

    private String mItemHash;
    private Integer mQuantity;

    public CostInfo(String itemHash, Integer quantity) {
        mItemHash = itemHash;
        mQuantity = quantity;
    }

    public String getItemHash() {
        return mItemHash;
    }

    public void setItemHash(String itemHash) {
        mItemHash = itemHash;
    }

    public Integer getQuantity() {
        return mQuantity;
    }

    public void setQuantity(Integer quantity) {
        mQuantity = quantity;
    }



    /**
     * Reads the hash, then a presence byte, then the int only if the byte is nonzero. This must
     * mirror writeToParcel exactly, or every later read in an enclosing parcel shifts.
     */
    protected CostInfo(Parcel in) {

        // Strings can be read directly
        mItemHash = in.readString();

        // A byte of 0 means the quantity was null, and no int follows.
        if (in.readByte() == 0) {
            mQuantity = null;
        }
        // So you can properly differentiate that the value is not 0 but just null.
        // So here it's not null.
        else {
            mQuantity = in.readInt();
        }
    }

    // Part of Parcelable implementation.
    public static final Parcelable.Creator<CostInfo> CREATOR = new Parcelable.Creator<CostInfo>() {
        @Override
        public CostInfo createFromParcel(Parcel in) {
            return new CostInfo(in);
        }

        @Override
        public CostInfo[] newArray(int size) {
            return new CostInfo[size];
        }
    };

    // Part of Parcelable implementation.
    @Override
    public int describeContents() {
        return 0;
    }

    // Part of Parcelable implementation.
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Strings can be written directly
        dest.writeString(mItemHash);

        // As this is an Object (Integer), Primitives (int) don't have 'null'
        if (mQuantity == null) {
            // The flag lets a null quantity differ from a quantity of 0 without writing an int.
            dest.writeByte((byte) 0);
        }
        // So you can properly differentiate that the value is not 0 but just null.
        else {
            // The flag comes before the value. For a quantity of 3, the parcel holds byte 1 then
            // int 3.
            dest.writeByte((byte) 1);
            dest.writeInt(mQuantity);
        }
    }
}
