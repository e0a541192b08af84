/*
 * Decides which tabs an item's detail pager shows and builds each one. Two checks drive the
 * layout: isLegendaryArmor drops the reviews tab, and hasLore adds a lore tab at the end, giving
 * one to three tabs. getCount, getItem and getPageTitle each repeat the same nested branches, so
 * they stay in step only while all three are edited together. Each tab gets its own bundle: the
 * detail tab carries nearly every constructor value, the review tab the item hash and tier, and
 * the lore tab only the lore hash.
 */
package com.zenlenia.whereisxur.viewpageradapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenlenia.whereisxur.fragments.FragmentDetailTab;
import com.zenlenia.whereisxur.fragments.FragmentLoreTab;
import com.zenlenia.whereisxur.fragments.FragmentReviewTab;

import java.util.HashMap;

public class ItemAllDetailViewPagerAdapter extends FragmentPagerAdapter {

    private final String mItemDescription;
    private final String mScreenshotUrl;
    private final String mBucketName;
    private final String mItemType;
    private final String mItemName;
    private final String mTierTypename;
    /**
     * A lore hash of -1 means the item has no lore; any other value makes hasLore true.
     */
    private final Long mLoreHash;
    private final Long mDamageType;
    private final Integer mAmmoType;
    private final Long mItemHash;
    private final HashMap<String, Long> mTraitToEnhancedTraitMap;
    /**
     * This flag is passed straight through to the detail tab's bundle and is not otherwise used by
     * this adapter.
     */
    private final boolean shouldRequestInstanceInfo;

    public ItemAllDetailViewPagerAdapter(FragmentManager fragmentManager, String description, String screenshotUrl,
                                         Long damageType, Long itemHash, String bucketName,
                                         String itemType, Integer ammoType, String itemName, String tierTypename, Long loreHash, HashMap<String, Long> traitToEnhancedTraitMap,
                                         boolean shouldRequestInstanceInfo) {
        super(fragmentManager);
        mItemDescription = description;
        mScreenshotUrl = screenshotUrl;
        mDamageType = damageType;
        mItemHash = itemHash;
        mBucketName = bucketName;
        mItemType = itemType;
        mAmmoType = ammoType;
        mItemName = itemName;
        mTierTypename = tierTypename;
        mLoreHash = loreHash;
        mTraitToEnhancedTraitMap = traitToEnhancedTraitMap;
        this.shouldRequestInstanceInfo = shouldRequestInstanceInfo;
    }

    @Override
    public Fragment getItem(int position) {

        // Tab order depends on the layout. Legendary armor with lore is DETAILS, LORE; legendary
        // armor without lore is DETAILS alone; everything else is DETAILS, REVIEWS, then LORE when
        // present. For example, an exotic weapon with lore puts the lore tab at position 2, while
        // a legendary helmet with lore puts it at 1.
        if (isLegendaryArmor()) {
            if (hasLore()) {
                switch(position) {
                    case 0 :
                        return passDataToDetailFragment();
                    case 1 :
                        return passDataToLoreFragment();
                    default:
                        return null;
                }
            }
            else {
                switch(position) {
                    case 0 :
                        return passDataToDetailFragment();
                    default:
                        return null;
                }
            }
        }
        else {
            if (hasLore()) {
                switch(position) {
                    case 0 :
                        return passDataToDetailFragment();
                    case 1 :
                        return passDataToReviewFragment();
                    case 2 :
                        return passDataToLoreFragment();
                    default:
                        return null;
                }
            }
            else {
                switch(position) {
                    case 0 :
                        return passDataToDetailFragment();
                    case 1 :
                        return passDataToReviewFragment();
                    default:
                        return null;
                }
            }
        }
    }

    @Override
    public int getCount() {

        // These counts match the case lists in getItem: 2 or 1 for legendary armor with or without
        // lore, and 3 or 2 otherwise.
        if (isLegendaryArmor()) {
            if (hasLore())
                return 2;
            else
                return 1;
        }
        else {
            if (hasLore())
                return 3;
            else
                return 2;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles follow the same branches as getItem, so each label lines up with the fragment at
        // that position.
        if (isLegendaryArmor()) {
            if (hasLore()) {
                switch(position) {
                    case 0 :
                        return "DETAILS";
                    case 1 :
                        return "LORE";
                    default:
                        return null;
                }
            }
            else {
                switch(position) {
                    case 0 :
                        return "DETAILS";
                    default:
                        return null;
                }
            }

        }
        else {
            if (hasLore()) {
                switch(position) {
                    case 0 :
                        return "DETAILS";
                    case 1 :
                        return "REVIEWS";
                    case 2:
                        return "LORE";
                    default:
                        return null;
                }
            }
            else {
                switch(position) {
                    case 0 :
                        return "DETAILS";
                    case 1 :
                        return "REVIEWS";
                    default:
                        return null;
                }
            }
        }
    }


    /**
     * The item needs both the tier name Legendary and one of the five armor bucket names. A
     * legendary weapon or an exotic helmet fails this check and keeps the reviews tab. Both
     * strings are dereferenced, so neither may be null.
     */
    private boolean isLegendaryArmor() {
        return (mTierTypename.equals("Legendary") && (mBucketName.equals("Helmet") || mBucketName.equals("Gauntlets")
                || mBucketName.equals("Chest Armor") || mBucketName.equals("Leg Armor") || mBucketName.equals("Class Armor")));
    }

    /**
     * The comparison unboxes the Long, so a null lore hash would throw rather than count as no
     * lore.
     */
    private boolean hasLore() {
        return mLoreHash != -1;
    }


    private FragmentDetailTab passDataToDetailFragment() {

        Bundle dataBundle = new Bundle();
        dataBundle.putString("bundle_item_description_value", mItemDescription);
        dataBundle.putString("bundle_screenshot_url_value", mScreenshotUrl);
        // putLong and putInt take primitives, so the boxed damage type, ammo type and item hash
        // are unboxed here and must not be null.
        dataBundle.putLong("bundle_damage_type_value", mDamageType);
        dataBundle.putInt("bundle_ammo_type_value", mAmmoType);
        dataBundle.putLong("bundle_item_hash_value", mItemHash);
        dataBundle.putString("bundle_bucket_name_value", mBucketName);
        dataBundle.putString("bundle_item_type_value", mItemType);
        dataBundle.putString("bundle_item_name_value", mItemName);
        dataBundle.putString("bundle_tier_type_name_value", mTierTypename);
        dataBundle.putSerializable("bundle_trait_to_enhanced_trait_map", mTraitToEnhancedTraitMap);
        dataBundle.putBoolean("bundle_should_request_instance_info", shouldRequestInstanceInfo);

        FragmentDetailTab detailTab = new FragmentDetailTab();
        detailTab.setArguments(dataBundle);
        return detailTab;
    }

    private FragmentReviewTab passDataToReviewFragment() {

        Bundle dataBundle = new Bundle();
        // The review tab gets only the item hash and tier name, under the same key names the
        // detail tab uses.
        dataBundle.putLong("bundle_item_hash_value", mItemHash);
        dataBundle.putString("bundle_tier_type_name_value", mTierTypename);

        FragmentReviewTab reviewTab = new FragmentReviewTab();
        reviewTab.setArguments(dataBundle);
        return reviewTab;
    }

    private FragmentLoreTab passDataToLoreFragment() {

        Bundle dataBundle = new Bundle();
        // This method is reached only when hasLore is true, so the stored hash is never -1 here.
        dataBundle.putLong("bundle_lore_hash_value", mLoreHash);

        FragmentLoreTab loreTab = new FragmentLoreTab();
        loreTab.setArguments(dataBundle);
        return loreTab;
    }



}
