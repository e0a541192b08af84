/*
 * Plain mutable name and value pair for one armor stat, with no checks on either field.
 */
package com.zenlenia.whereisxur.datamodels;

public class ArmorStatInfo {

    private String mStatName;
    /**
     * Primitive, so unlike the boxed fields in the other models it can never hold null.
     */
    private int mStatValue;

    public ArmorStatInfo(String statName, int statValue) {
        mStatName = statName;
        mStatValue = statValue;
    }

    public String getStatName() {
        return mStatName;
    }
    public void setStatName(String statName) {
        mStatName = statName;
    }

    public int getStatValue() {
        return mStatValue;
    }
    public void setStatValue(int statValue) {
        mStatValue = statValue;
    }

}
