/*
 * Binds one category's items into grid cells. Each cell gets an item icon, and once that icon has
 * loaded it also gets a watermark overlay, a tier frame and a quantity badge. Each cell also holds
 * a nested one-column list of the item's costs. A tap picks a detail dialog by the item's bucket
 * name and goes through checkAndDisplayInterstitial, which may first show a full-screen ad; the
 * dialog then opens after the ad is dismissed or fails, or at once when no ad is due. A long
 * press, enabled only when instance info is not requested, reports the item to the wish-list
 * listener, and every call to either optional listener is null-checked.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.dialogfragments.ItemDetailDialog;
import com.zenlenia.whereisxur.dialogfragments.NonWeaponArmorDetailDialog;
import com.zenlenia.whereisxur.mainscreens.ArmoryActivity2;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class InventoryChildRecyclerAdapter extends RecyclerView.Adapter<InventoryChildRecyclerViewHolder> {

    /**
     * Used for Picasso, assets, shared preferences and as the host for ads and dialogs, so it must
     * be an Activity, and an AppCompatActivity for the dialogs.
     */
    private final Context mContext;
    /**
     * Held by reference, not copied; holder positions index straight into it, so its size must not
     * change without the adapter being notified.
     */
    private final ArrayList<ItemSummaryInfo> mCategoryItemsList;
    /**
     * Cost definitions keyed by item hash, passed unchanged to each cell's cost adapter to look up
     * cost icons.
     */
    private final HashMap<String, ItemSummaryInfo> mCostDefinitionsMap;
    /**
     * Forwarded to ItemDetailDialog and, when false, enables long-press wish-listing.
     */
    private final boolean shouldRequestInstanceInfo;
    /**
     * Only ItemDetailDialog receives this map, as a Serializable bundle argument.
     */
    private final HashMap<String, Long> mTraitToEnhancedTraitMap;
    /**
     * Both listeners are set after construction and may stay null.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;
    private ArmoryActivity2.WishListSelectionListener mWishListSelectionListener;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener bannerVisibilityListener) {
        this.mBannerVisibilityListener = bannerVisibilityListener;
    }

    public void setWishListSelectionListener(ArmoryActivity2.WishListSelectionListener wishListSelectionListener) {
        this.mWishListSelectionListener = wishListSelectionListener;
    }

    public InventoryChildRecyclerAdapter(Context context,
                                         ArrayList<ItemSummaryInfo> categoryItemsList,
                                         HashMap<String, ItemSummaryInfo> costDefinitionsMap,
                                         HashMap<String, Long> traitToEnhancedTraitMap,
                                         boolean shouldRequestInstanceInfo) {
        mContext = context;
        mCategoryItemsList = categoryItemsList;
        mCostDefinitionsMap = costDefinitionsMap;
        mTraitToEnhancedTraitMap = traitToEnhancedTraitMap;
        this.shouldRequestInstanceInfo = shouldRequestInstanceInfo;
    }

    @NonNull
    @Override
    public InventoryChildRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_inventory_child_layout, parent, false);
        return new InventoryChildRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InventoryChildRecyclerViewHolder holder, int position) {
        // The icon goes first because its success callback applies the overlays and quantity; the
        // listeners are reattached on each bind but read the position only when an event fires.
        setItemIcon(holder, position);
        setCostsRecyclerView(holder, position);
        setOnClickListener(holder);
        setOnLongClickListener(holder);
    }

    @Override
    public int getItemCount() {
        return mCategoryItemsList.size();
    }

    private boolean isPngImage(String iconUrl) {
        // Takes the last three characters, so "/a/b.png" gives "png" and "/a/b.jpg" gives "jpg";
        // the comparison is case-sensitive.
        String extension = iconUrl.substring(iconUrl.length() - 3);
        //Icons that aren't png get a white border background in setItemIcon
        return extension.equals("png");
    }

    private void setItemIcon(InventoryChildRecyclerViewHolder holder, int position){
        // The background is set on both branches because holders are recycled, so a png item must
        // clear a border left by an earlier non-png item.
        if (!isPngImage(mCategoryItemsList.get(position).getIconUrl())){
            holder.mMainLayout.setBackgroundResource(R.drawable.white_border);
        } else {
            holder.mMainLayout.setBackground(null);
        }
        // The stored icon path is relative and is appended to the image host; the transparent
        // placeholder shows while loading and the blank white image on failure.
        Picasso.with(mContext).load("https://www.bungie.net" + mCategoryItemsList.get(position).getIconUrl())
                .placeholder(R.drawable.transparent_96x96)
                .error(R.drawable.blank_white_96x96)
                .into(holder.mItemIcon, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Overlays and quantity are applied only after a successful icon load;
                        // onError does nothing.
                        setItemOverlays(holder);
                        setItemQuantity(holder);
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    private void setItemOverlays(InventoryChildRecyclerViewHolder holder){
        // The load callback is asynchronous, so the holder may be detached by the time it fires;
        // NO_POSITION skips it, and the current adapter position is used rather than the one from
        // bind time.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION){
            ItemSummaryInfo currItem = mCategoryItemsList.get(holder.getAdapterPosition());
            // Choice order: a featured item with a real featured watermark uses that one,
            // otherwise any real regular watermark is used; the missing-icon path counts as no
            // watermark.
            if (currItem.isFeatured() && !currItem.getFeaturedWatermarkUrl().equals("/img/misc/missing_icon.png")){
                Picasso.with(mContext).load("https://www.bungie.net" + currItem.getFeaturedWatermarkUrl())
                        .into(holder.mItemOverlays);
            } else if (!currItem.getWatermarkUrl().equals("/img/misc/missing_icon.png")){
                Picasso.with(mContext).load("https://www.bungie.net" + currItem.getWatermarkUrl())
                        .into(holder.mItemOverlays);
            } else {
                // Cancelling any pending load into this view stops a request from an earlier
                // binding of this recycled holder from filling it in after it is cleared.
                Picasso.with(mContext).cancelRequest(holder.mItemOverlays);
                holder.mItemOverlays.setImageDrawable(null);
            }

            // The tier frame is drawn as a foreground over the watermark. Exotic items and tiers
            // outside 2–5 get none.
            int tierResourceId = getGearTierResourceId(currItem.getGearTier());
            // For example, a non-Exotic item of tier 3 gets gear_tier_3, while tier 1 maps to -1
            // and gets no frame.
            if (!currItem.getTierTypeName().equals("Exotic") && tierResourceId != -1){
                holder.mItemOverlays.setForeground(ContextCompat.getDrawable(mContext, tierResourceId));
            } else {
                holder.mItemOverlays.setForeground(null);
            }
        }
    }

    private void setItemQuantity(InventoryChildRecyclerViewHolder holder){
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION){
            Integer numOfItems = mCategoryItemsList.get(holder.getAdapterPosition()).getQuantity();
            // Quantities of 0 or 1 hide the badge; larger ones are drawn in bold, at 12sp,
            // dropping to 11sp from 100000 up.
            if (numOfItems > 1){
                if (numOfItems >= 100000){
                    holder.mItemQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
                } else {
                    holder.mItemQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }
                Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_regular.ttf");
                holder.mItemQuantity.setTypeface(typeface, Typeface.BOLD);
                // Groups digits with the default locale's separator, so 1234567 shows as 1,234,567
                // in an English locale; the value is an integer, so the .## part never prints.
                DecimalFormat myFormatter  = new DecimalFormat("#,###.##");
                holder.mItemQuantity.setText(myFormatter.format(numOfItems));
                holder.mItemQuantity.setVisibility(View.VISIBLE);
            } else {
                holder.mItemQuantity.setVisibility(View.GONE);
            }
        }
    }

    private void setCostsRecyclerView(InventoryChildRecyclerViewHolder holder, int position){
        // A one-column grid with vertical scrolling turned off, so the cost list lays out inside
        // the cell and never scrolls on its own.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mContext, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        holder.mCostsRecyclerView.setLayoutManager(layoutManager);

        // A new cost adapter is built on every bind, sharing the definitions map.
        InventoryItemCostRecyclerAdapter adapter = new InventoryItemCostRecyclerAdapter(mCategoryItemsList.get(position).getCostsList(),
                mCostDefinitionsMap, mContext);
        holder.mCostsRecyclerView.setAdapter(adapter);
    }

    private void setOnClickListener(InventoryChildRecyclerViewHolder holder){
        holder.mMainLayout.setOnClickListener(view -> {
            // The position is read when the tap happens, not when the listener was set, so it
            // follows later moves of the item.
            String bucketName = mCategoryItemsList.get(holder.getAdapterPosition()).getBucketName();
            // The eight weapon and armor bucket names select type 0, the full item dialog; any
            // other bucket selects type 1.
            if (bucketName.equals("Kinetic Weapons") ||
                    bucketName.equals("Energy Weapons") ||
                    bucketName.equals("Power Weapons") ||
                    bucketName.equals("Helmet") ||
                    bucketName.equals("Gauntlets") ||
                    bucketName.equals("Chest Armor") ||
                    bucketName.equals("Leg Armor") ||
                    bucketName.equals("Class Armor")){
                checkAndDisplayInterstitial(holder, 0);
            } else {
                checkAndDisplayInterstitial(holder, 1);
            }
        });
    }

    /**
     * Every path ends in redirectAfterAd, either at once or from an ad callback; premium users,
     * too little time since the last ad compared with the configured frequency, or no loaded ad
     * all skip the ad.
     */
    private void checkAndDisplayInterstitial(InventoryChildRecyclerViewHolder holder, int type){
        SharedPreferences preferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        AdHelper adHelper = new AdHelper(mContext);
        if (!adHelper.isPremiumUser()){
            // The last show time is read from the user_preferences file; the fixed default is
            // returned when none has been saved yet.
            long displayTime = preferences.getLong("interstitial_ad_show_time", -123321L);
            if (adHelper.secondsPassed(displayTime) > adHelper.getInterstitialFrequency()){
                InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
                if (interstitialAd != null){
                    // The callback is attached before show() so the display, dismiss and failure
                    // events are all caught.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // After a failed show, as after a dismissal, the used ad is cleared
                            // and a new one requested before the dialog opens.
                            adHelper.clearInterstitialAd();
                            adHelper.loadInterstitialAd();
                            redirectAfterAd(holder,type);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            // Only a successfully shown ad records a display time; a failed one
                            // does not.
                            adHelper.saveInterstitialDisplayDate();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            adHelper.clearInterstitialAd();
                            adHelper.loadInterstitialAd();
                            redirectAfterAd(holder,type);
                        }
                    });
                    // The cast requires mContext to be an Activity.
                    interstitialAd.show((Activity) mContext);
                } else {
                    redirectAfterAd(holder,type);
                }
            } else {
                redirectAfterAd(holder, type);
            }
        } else {
            redirectAfterAd(holder, type);
        }
    }

    private void redirectAfterAd(InventoryChildRecyclerViewHolder holder, int type){
        // 0 opens ItemDetailDialog and 1 opens NonWeaponArmorDetailDialog; any other value opens
        // nothing.
        switch (type){
            case 0:
                setAfterInterstitial(holder);
                break;
            case 1:
                setAfterInterstitialForNonWeaponArmor(holder);
                break;
        }
    }

    /**
     * This can run after an ad closes, so the position is checked again. The banner is hidden
     * before the dialog opens, and the dialog's own visibility changes are forwarded. The
     * whole item goes across as a Gson JSON string. mContext must be an AppCompatActivity.
     */
    private void setAfterInterstitial(InventoryChildRecyclerViewHolder holder){
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION){
            if (mBannerVisibilityListener != null){
                mBannerVisibilityListener.onChangeVisibility(true);
            }
            Gson gson = new Gson();
            String itemJson = gson.toJson(mCategoryItemsList.get(holder.getAdapterPosition()));
            Bundle itemDetailDialogArgs = new Bundle();
            itemDetailDialogArgs.putString("bundle_item_hash_value", itemJson);
            itemDetailDialogArgs.putBoolean("bundle_should_request_instance_info", shouldRequestInstanceInfo);
            itemDetailDialogArgs.putSerializable("bundle_trait_to_enhanced_trait_map", mTraitToEnhancedTraitMap);
            FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();

            ItemDetailDialog itemDetailDialog = new ItemDetailDialog();
            itemDetailDialog.setArguments(itemDetailDialogArgs);
            itemDetailDialog.setBannerVisibilityListener(shouldHideBanner -> {
                if (mBannerVisibilityListener != null){
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }});
            itemDetailDialog.show(fm, "Sample Fragment");
        }
    }

    /**
     * Same flow as setAfterInterstitial, including the position re-check after an ad and the
     * AppCompatActivity cast, but the dialog gets only the item JSON, without the instance-info
     * flag or trait map.
     */
    private void setAfterInterstitialForNonWeaponArmor(InventoryChildRecyclerViewHolder holder){
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION){
            if (mBannerVisibilityListener != null){
                mBannerVisibilityListener.onChangeVisibility(true);
            }
            Gson gson = new Gson();
            String itemJson = gson.toJson(mCategoryItemsList.get(holder.getAdapterPosition()));
            Bundle itemDetailDialogArgs = new Bundle();
            itemDetailDialogArgs.putString("bundle_item_hash_value", itemJson);
            FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();

            NonWeaponArmorDetailDialog itemDetailDialog = new NonWeaponArmorDetailDialog();
            itemDetailDialog.setArguments(itemDetailDialogArgs);
            itemDetailDialog.setBannerVisibilityListener(shouldHideBanner -> {
                if (mBannerVisibilityListener != null){
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            });
            itemDetailDialog.show(fm, "Sample Fragment");
        }
    }

    private void setOnLongClickListener(InventoryChildRecyclerViewHolder holder){
        // The flag is final, so every holder bound by this adapter either gets the long-press
        // listener or none.
        if (!shouldRequestInstanceInfo){
            holder.mMainLayout.setOnLongClickListener(view -> {
                // Checked at press time because the item may have been removed since binding; the
                // event is consumed even when nothing is reported.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION){
                    if (mWishListSelectionListener != null){
                        mWishListSelectionListener.onItemWishListed(mCategoryItemsList.get(holder.getAdapterPosition()));
                    }
                }
                //Return true to consume the event
                return true;
            });
        }
    }

    /**
     * Returns -1 for any tier without a frame drawable, which setItemOverlays treats as no frame;
     * for example, 5 gives gear_tier_5 and 1 gives -1.
     */
    public int getGearTierResourceId(int tierType){
        switch (tierType) {
            case 5:
                return R.drawable.gear_tier_5;
            case 4:
                return R.drawable.gear_tier_4;
            case 3:
                return R.drawable.gear_tier_3;
            case 2:
                return R.drawable.gear_tier_2;
            default:
                return -1;
        }
    }
}
