/*
 * Shows wish-list vote results as rows with an item icon and a progress bar giving each item's
 * share of the votes as a percent, and opens a detail dialog when a row is tapped. The tap handler
 * in onBindViewHolder may first show a full-screen interstitial. Every path that goes on ends in
 * setAfterInterstitial, which builds an ItemSummaryInfo from the row's WishListRecyclerInfo and
 * picks the dialog by bucket name. The context captured in onCreateViewHolder is shared by
 * binding, the ad flow and the dialogs, and is cast to Activity and AppCompatActivity, so the host
 * must be an AppCompatActivity.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.datamodels.WishListRecyclerInfo;
import com.zenlenia.whereisxur.dialogfragments.ItemDetailDialog;
import com.zenlenia.whereisxur.dialogfragments.NonWeaponArmorDetailDialog;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WishListResultRecyclerAdapter extends RecyclerView.Adapter<WishListResultRecyclerViewHolder> {

    /**
     * Optional. When set, it gets true just before a detail dialog opens, and it also gets every
     * visibility change the dialog forwards.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;
    /**
     * The caller's list is held by reference, not copied, and indexes into it are adapter
     * positions.
     */
    private final ArrayList<WishListRecyclerInfo> mItemList;
    /**
     * Set from the inflated row's context in onCreateViewHolder, so it stays null until
     * RecyclerView creates the first holder; binding, the ad flow and the dialogs all rely on that
     * order.
     */
    private Context mContext;

    public WishListResultRecyclerAdapter(ArrayList<WishListRecyclerInfo> itemList) {
        mItemList = itemList;
    }

    public void setBannerVisibilityListener(final XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    @NonNull
    @Override
    public WishListResultRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_wishlist_results_layout, parent, false);
        mContext = v.getContext();

        return new WishListResultRecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final WishListResultRecyclerViewHolder holder, int position) {
        // An exception thrown while binding is caught and printed, leaving the row partly bound.
        // Code inside the click listener runs later, outside this try.
        try {
            final Typeface myCustomTypeface =
                    Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");

            // Icon paths are relative, so the site root is put in front. The transparent drawable
            // shows while loading, and the blank white one shows if the load fails.
            Picasso
                    .with(mContext)
                    .load("https://www.bungie.net" + mItemList.get(position).getIconUrl())
                    .placeholder(R.drawable.transparent_96x96)
                    .error(R.drawable.blank_white_96x96)
                    .into(holder.mItemIcon);
            holder.mItemIcon.setBackgroundResource(R.drawable.white_border);

            // Set Progress Bar Values
            holder.mProgressBar.setMax(100);
            // Share of votes rounded to a whole percent. For 3 of 8 votes, 0.375 × 100 = 37.5,
            // which Math.round makes 38, shown as "38%". The casts to double keep the division
            // from being cut to 0 by integer division.
            final Integer progress = (int) Math.round(((double)mItemList.get(position).getItemVotes() / (double)mItemList.get(position).getTotalVotes())*100);
            // Makes the bar four times taller. SRC_IN tints only the pixels the bar's drawable
            // already draws, using the exotic item color.
            holder.mProgressBar.setScaleY(4f);
            holder.mProgressBar.getProgressDrawable().setColorFilter(mContext.getResources().getColor(R.color.item_color_exotic), PorterDuff.Mode.SRC_IN);

            // The animated setProgress overload exists only from API 24 (N), so older devices get
            // the value without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.mProgressBar.setProgress(progress, true);
            } else {
                holder.mProgressBar.setProgress(progress);
            }

            holder.mPercentageText.setTypeface(myCustomTypeface);
            holder.mPercentageText.setText(progress + "%");

            holder.mSpecificElementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time because rows may have
                    // moved since binding. Rows whose icon is the missing-icon path ignore taps.
                    if(!mItemList.get(holder.getAdapterPosition()).getIconUrl().equals("/img/misc/missing_icon.png")) {

                        // Check if Interstitial needs to be displayed
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                        final AdHelper adHelper = new AdHelper(mContext);
                        // getLong returns the fixed default when no display time has been stored
                        // yet.
                        long lastInterstitialDisplayTime = sharedPreferences.getLong("interstitial_ad_show_time", -123321);

                        // Only a non-premium user, past the interval, with an ad cached in
                        // AdManager sees the ad first. Premium users, taps inside the interval and
                        // the no-ad case all go straight to the dialog.
                        if (!adHelper.isPremiumUser()) {
                            // The ad is shown only when the elapsed seconds are strictly greater
                            // than the frequency from AdHelper.
                            if (adHelper.secondsPassed(lastInterstitialDisplayTime) > adHelper.getInterstitialFrequency()) {
                                final InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();

                                if (interstitialAd != null) {
                                    // The dialog opens from these callbacks rather than after
                                    // show(), so it appears only once the ad is dismissed or fails
                                    // to show. Both of those paths also drop the used ad and start
                                    // loading the next one.
                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                            super.onAdFailedToShowFullScreenContent(adError);
                                            adHelper.clearInterstitialAd();

                                            adHelper.loadInterstitialAd();
                                            setAfterInterstitial(holder);
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            super.onAdShowedFullScreenContent();
                                            // Saving the time once the ad is on screen feeds the
                                            // interval check on the next tap.
                                            adHelper.saveInterstitialDisplayDate();
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            super.onAdDismissedFullScreenContent();
                                            adHelper.clearInterstitialAd();

                                            adHelper.loadInterstitialAd();
                                            setAfterInterstitial(holder);
                                        }
                                    });
                                    interstitialAd.show((Activity)mContext);
                                } else {
                                    setAfterInterstitial(holder);
                                }
                            } else {
                                setAfterInterstitial(holder);
                            }
                        } else {
                            // Premium user, no interstitial delay needed
                            setAfterInterstitial(holder);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Opens the detail dialog for the holder's current row. It does nothing if the row has no
     * adapter position, which can happen when the row was removed while an ad was on screen.
     */
    public void setAfterInterstitial(final WishListResultRecyclerViewHolder holder) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if(mBannerVisibilityListener != null) {
                // True is sent before the dialog opens; in the relay below, the same parameter is
                // named shouldHideBanner.
                mBannerVisibilityListener.onChangeVisibility(true);
            }

            String selectedItemBucket = mItemList.get(holder.getAdapterPosition()).getBucketName();

            // Copies fields of the result entry into an ItemSummaryInfo. The two missing-icon
            // paths, the zeros, null and false are fixed values, not taken from the entry.
            ItemSummaryInfo itemSummaryInfo = new ItemSummaryInfo(
                    mItemList.get(holder.getAdapterPosition()).getItemName(),
                    selectedItemBucket,
                    mItemList.get(holder.getAdapterPosition()).getItemType(),
                    mItemList.get(holder.getAdapterPosition()).getIconUrl(),
                    mItemList.get(holder.getAdapterPosition()).getItemDescription(),
                    mItemList.get(holder.getAdapterPosition()).getScreenshotUrl(),
                    mItemList.get(holder.getAdapterPosition()).getTierTypeName(),
                    "/img/misc/missing_icon.png",
                    "/img/misc/missing_icon.png",
                    mItemList.get(holder.getAdapterPosition()).getClassType(),
                    mItemList.get(holder.getAdapterPosition()).getAmmoType(),
                    0,
                    0,
                    mItemList.get(holder.getAdapterPosition()).getItemHash(),
                    mItemList.get(holder.getAdapterPosition()).getDamageType(),
                    mItemList.get(holder.getAdapterPosition()).getLoreHash(),
                    null,
                    false
            );

            // Weapon and armor buckets get ItemDetailDialog; any other bucket gets
            // NonWeaponArmorDetailDialog.
            if(isWeapon(selectedItemBucket) || isArmor(selectedItemBucket)) {
                displayWeaponOrArmor(itemSummaryInfo);
            } else {
                displayNonWeaponOrArmor(itemSummaryInfo);
            }
        }
    }

    /**
     * Exact, case-sensitive match on three bucket names. A null bucket name throws
     * NullPointerException.
     */
    private boolean isWeapon(final String bucketName) {
        return bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons") || bucketName.equals("Power Weapons");
    }

    /**
     * Exact match on five armor bucket names; any other string is not armor.
     */
    private boolean isArmor(final String bucketName) {
        return bucketName.equals("Helmet") || bucketName.equals("Gauntlets") || bucketName.equals("Chest Armor")
                || bucketName.equals("Leg Armor") || bucketName.equals("Class Armor");
    }

    /**
     * The dialog gets the whole item as a Gson JSON string under the "bundle_item_hash_value" key.
     * The context must be an AppCompatActivity for the fragment-manager cast.
     */
    private void displayWeaponOrArmor(final ItemSummaryInfo itemInfo) {
        Gson gson = new Gson();
        String serializedListInfo = gson.toJson(itemInfo);

        Bundle bundle = new Bundle();
        bundle.putString("bundle_item_hash_value", serializedListInfo);

        FragmentManager fm = ((AppCompatActivity)mContext).getSupportFragmentManager();
        ItemDetailDialog fragmentDialog= new ItemDetailDialog();
        fragmentDialog.setArguments(bundle);
        // Relays the dialog's banner changes to this adapter's listener. The null check runs at
        // call time, so a listener set later is still reached.
        fragmentDialog.setBannerVisibilityListener(new XurStatusActivity.BannerVisibilityListener() {
            @Override
            public void onChangeVisibility(boolean shouldHideBanner) {
                if(mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            }
        });
        fragmentDialog.show(fm, "Sample Fragment");
    }

    /**
     * Same steps as displayWeaponOrArmor but opens NonWeaponArmorDetailDialog, with the same
     * bundle key and fragment tag.
     */
    private void displayNonWeaponOrArmor(final ItemSummaryInfo itemInfo) {
        Gson gson = new Gson();
        String serializedListInfo = gson.toJson(itemInfo);

        Bundle bundle = new Bundle();
        bundle.putString("bundle_item_hash_value", serializedListInfo);

        FragmentManager fm = ((AppCompatActivity)mContext).getSupportFragmentManager();
        NonWeaponArmorDetailDialog fragmentDialog= new NonWeaponArmorDetailDialog();
        fragmentDialog.setArguments(bundle);
        fragmentDialog.setBannerVisibilityListener(new XurStatusActivity.BannerVisibilityListener() {
            @Override
            public void onChangeVisibility(boolean shouldHideBanner) {
                if(mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            }
        });
        fragmentDialog.show(fm, "Sample Fragment");
    }
}
