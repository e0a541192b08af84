package com.zenlenia.whereisxur.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds category names and one item list per category. Both the write and read paths handle the
 * names first and the item lists second, so that order must not change.
 */
public class ArmoryCategoryInfo implements Parcelable {

    private ArrayList<String> mCategoryNamesList;
    private ArrayList<ArrayList<ItemSummaryInfo>> mCategoryItemsList;

    public ArmoryCategoryInfo(ArrayList<String> categoryNamesList, ArrayList<ArrayList<ItemSummaryInfo>> categoryItemsList) {
        mCategoryNamesList = categoryNamesList;
        mCategoryItemsList = categoryItemsList;
    }

    public ArrayList<String> getCategoryNamesList() {
        return mCategoryNamesList;
    }

    public void setCategoryNamesList(ArrayList<String> categoryNamesList) {
        mCategoryNamesList = categoryNamesList;
    }

    public ArrayList<ArrayList<ItemSummaryInfo>> getCategoryItemsList() {
        return mCategoryItemsList;
    }

    public void setCategoryItemsList(ArrayList<ArrayList<ItemSummaryInfo>> categoryItemsList) {
        mCategoryItemsList = categoryItemsList;
    }




    // Reads the category names, then the number of item lists followed by each list
    protected ArmoryCategoryInfo(Parcel in) {

        // Get the CategoryNamesList
        mCategoryNamesList   = in.createStringArrayList();

        // Get the size of the mCategoryItemsList
        int size = in.readInt();
        // Initialize the mCategoryItemsList
        mCategoryItemsList = new ArrayList<>(size);

        // Reads exactly as many lists as writeToParcel counted. Each list is read with
        // createTypedArrayList, which needs the same element CREATOR that writeTypedList used.
        for (int i = 0; i < size; i++) {

            // This calls the Parcelable constructor of the items
            ArrayList arrayList = in.createTypedArrayList(ItemSummaryInfo.CREATOR);

            // Add it to the ArrayList
            mCategoryItemsList.add(arrayList);
        }
    }

    // Part of Parcelable implementation.
    public static final Creator<ArmoryCategoryInfo> CREATOR = new Creator<ArmoryCategoryInfo>() {
        @Override
        public ArmoryCategoryInfo createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in the order writeToParcel
            // wrote them.
            return new ArmoryCategoryInfo(in);
        }

        @Override
        public ArmoryCategoryInfo[] newArray(int size) {
            return new ArmoryCategoryInfo[size];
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

        // Write the Data
        dest.writeStringList(mCategoryNamesList);

        // Write the Entries Data
        if (mCategoryItemsList == null) {
            // A null outer list is written as a count of 0, so it comes back as an empty list
            // rather than null.
            dest.writeInt(0);
        } else {
            dest.writeInt(mCategoryItemsList.size());
            for (ArrayList arrayList : mCategoryItemsList) {
                // Each inner list is written by writeTypedList. A null inner list is written as -1
                // and read back as null, so nulls survive at that position.
                dest.writeTypedList(arrayList);
            }
        }
    }
}
