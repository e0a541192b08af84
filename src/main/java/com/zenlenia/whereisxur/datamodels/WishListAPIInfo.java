/*
 * Holds four maps from String keys to Integer values, under titan, hunter, warlock and weapons, in
 * a form the Firebase Realtime Database client can read and write by property name. Because of the
 * annotation, keys stored under other names are ignored on reading. A branch missing from the data
 * leaves its map null, so readers must check before use.
 */
package com.zenlenia.whereisxur.datamodels;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class WishListAPIInfo {
    public HashMap<String, Integer> titan;
    public HashMap<String, Integer> hunter;
    public HashMap<String, Integer> warlock;
    public HashMap<String, Integer> weapons;

    /**
     * Kept public and empty so Firebase can build the object before it sets the maps.
     */
    public WishListAPIInfo(){
    }

    /**
     * The maps are kept by reference, not copied.
     */
    public WishListAPIInfo(HashMap<String, Integer> titan, HashMap<String, Integer> hunter, HashMap<String, Integer> warlock, HashMap<String, Integer> weapons) {
        this.titan = titan;
        this.hunter = hunter;
        this.warlock = warlock;
        this.weapons = weapons;
    }

    public HashMap<String, Integer> getTitan() {
        return titan;
    }

    public void setTitan(HashMap<String, Integer> titan) {
        this.titan = titan;
    }

    public HashMap<String, Integer> getHunter() {
        return hunter;
    }

    public void setHunter(HashMap<String, Integer> hunter) {
        this.hunter = hunter;
    }

    public HashMap<String, Integer> getWarlock() {
        return warlock;
    }

    public void setWarlock(HashMap<String, Integer> warlock) {
        this.warlock = warlock;
    }

    public HashMap<String, Integer> getWeapons() {
        return weapons;
    }

    public void setWeapons(HashMap<String, Integer> weapons) {
        this.weapons = weapons;
    }
}
