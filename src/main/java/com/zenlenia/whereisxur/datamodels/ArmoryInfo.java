/*
 * Holds four lists of Long values, one each for hunter, titan, warlock and weapons, in a form the
 * Firebase Realtime Database client can map to and from by property name. The annotation makes
 * Firebase skip stored keys that match no field instead of reporting them, and a branch absent
 * from the data leaves its list null.
 */
package com.zenlenia.whereisxur.datamodels;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;

@IgnoreExtraProperties
public class ArmoryInfo {
    public ArrayList<Long> hunter;
    public ArrayList<Long> titan;
    public ArrayList<Long> warlock;
    public ArrayList<Long> weapons;

    /**
     * Firebase needs this public no-argument constructor to create the object before it fills the
     * lists.
     */
    public ArmoryInfo() {
    }

    /**
     * The lists are stored by reference, so later changes the caller makes to them show through
     * here.
     */
    public ArmoryInfo(ArrayList<Long> hunter, ArrayList<Long> titan, ArrayList<Long> warlock, ArrayList<Long> weapons) {
        this.hunter = hunter;
        this.titan = titan;
        this.warlock = warlock;
        this.weapons = weapons;
    }

    public ArrayList<Long> getHunter() {
        return hunter;
    }

    public void setHunter(ArrayList<Long> hunter) {
        this.hunter = hunter;
    }

    public ArrayList<Long> getTitan() {
        return titan;
    }

    public void setTitan(ArrayList<Long> titan) {
        this.titan = titan;
    }

    public ArrayList<Long> getWarlock() {
        return warlock;
    }

    public void setWarlock(ArrayList<Long> warlock) {
        this.warlock = warlock;
    }

    public ArrayList<Long> getWeapons() {
        return weapons;
    }

    public void setWeapons(ArrayList<Long> weapons) {
        this.weapons = weapons;
    }
}
