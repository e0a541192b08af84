/*
 * Plain data object that the Firebase Realtime Database fills with wish-list results, matching
 * stored keys to public field names. For each of six categories it holds a map from string key to
 * integer count, plus a matching int total. @IgnoreExtraProperties lets stored data carry keys
 * with no matching field without failing the mapping.
 */
package com.zenlenia.whereisxur.datamodels;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class WishListResultData {

    public HashMap<String, Integer> exoticWeapon;
    public HashMap<String, Integer> catalyst;
    public HashMap<String, Integer> legendaryWeapon;
    public HashMap<String, Integer> exoticTitan;
    public HashMap<String, Integer> exoticHunter;
    public HashMap<String, Integer> exoticWarlock;
    public int exoticWeaponTotal;
    public int catalystTotal;
    public int legendaryWeaponTotal;
    public int exoticTitanTotal;
    public int exoticHunterTotal;
    public int exoticWarlockTotal;


    /**
     * Firebase needs this empty constructor to create the object before filling its fields; any
     * map it does not fill stays null and any total stays 0.
     */
    public WishListResultData() {
    }

    public WishListResultData(HashMap<String, Integer> exoticWeapon, HashMap<String, Integer> catalyst, HashMap<String, Integer> legendaryWeapon, HashMap<String, Integer> exoticTitan, HashMap<String, Integer> exoticHunter, HashMap<String, Integer> exoticWarlock, int exoticWeaponTotal, int catalystTotal, int legendaryWeaponTotal, int exoticTitanTotal, int exoticHunterTotal, int exoticWarlockTotal) {
        this.exoticWeapon = exoticWeapon;
        this.catalyst = catalyst;
        this.legendaryWeapon = legendaryWeapon;
        this.exoticTitan = exoticTitan;
        this.exoticHunter = exoticHunter;
        this.exoticWarlock = exoticWarlock;
        this.exoticWeaponTotal = exoticWeaponTotal;
        this.catalystTotal = catalystTotal;
        this.legendaryWeaponTotal = legendaryWeaponTotal;
        this.exoticTitanTotal = exoticTitanTotal;
        this.exoticHunterTotal = exoticHunterTotal;
        this.exoticWarlockTotal = exoticWarlockTotal;
    }

}
