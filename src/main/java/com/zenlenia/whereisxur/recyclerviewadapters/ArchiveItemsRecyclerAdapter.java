/*
 * Shows a grid of item icons and, on a tap, opens a detail dialog for that item, sometimes after a
 * full-screen interstitial ad. onBindViewHolder loads each icon and sets a click listener that
 * sorts the item by bucket name into action 0 (weapon and armor buckets) or action 1 (anything
 * else). checkAndDisplayInterstitial decides whether an ad runs first, and each of its paths ends
 * in redirectAfterAd, which opens ItemDetailDialog or NonWeaponArmorDetailDialog. The item reaches
 * the dialog as Gson JSON in its arguments bundle. An optional banner listener is told to hide
 * before a dialog opens, and it then receives the dialog's later visibility changes.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

public class ArchiveItemsRecyclerAdapter extends RecyclerView.Adapter<ArchiveItemsRecyclerViewHolder> {

    /**
     * Items shown, one per cell, indexed by adapter position; the caller's list is kept as passed,
     * not copied.
     */
    private final ArrayList<ItemSummaryInfo> mItemList;
    /**
     * Used for Picasso, preferences and ads, and cast to Activity and AppCompatActivity to show
     * the ad and the dialogs, so it must be an AppCompatActivity.
     */
    private final Context mContext;
    /**
     * May stay null; every use checks for null first.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    /**
     * The field is read when a dialog opens, not when rows bind, so setting it after binding still
     * takes effect.
     */
    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    public ArchiveItemsRecyclerAdapter(ArrayList<ItemSummaryInfo> inputList, Context context) {
        mItemList = inputList;
        mContext = context;
    }

    @NonNull
    @Override
    public ArchiveItemsRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching (false), because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_adapter_armory_layout, parent, false);
        return new ArchiveItemsRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArchiveItemsRecyclerViewHolder holder, int i) {
        // The item's icon URL is a path appended to the site host; Picasso shows the transparent
        // placeholder while loading and the blank white image if loading fails.
        Picasso.with(mContext).load("https://www.bungie.net" + mItemList.get(i).getIconUrl())
                .placeholder(R.drawable.transparent_96x96)
                .error(R.drawable.blank_white_96x96)
                .into(holder.mItemIcon);

        // The border is the background, so it frames the cell whether or not the icon loads.
        holder.mItemIcon.setBackgroundResource(R.drawable.white_border);

        holder.mItemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position at click time rather than the bound index i, since items can
                // move after binding.
                String bucketName = mItemList.get(holder.getAdapterPosition()).getBucketName();

                // Exact, case-sensitive match on seven bucket names: "Helmet" gives action 0, and
                // any other name gives action 1.
                if (bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons")
                        || bucketName.equals("Power Weapons") || bucketName.equals("Helmet")
                        || bucketName.equals("Gauntlets") || bucketName.equals("Chest Armor")
                        || bucketName.equals("Leg Armor")) {
                    checkAndDisplayInterstitial(holder, 0);
                } else {
                    checkAndDisplayInterstitial(holder, 1);
                }
            }
        });
    }

    /**
     * Shows an interstitial only when the user is not premium, more than
     * getInterstitialFrequency() seconds have passed since the stored show time, and AdManager
     * holds a loaded ad; in every other case it calls redirectAfterAd at once. When an ad is
     * shown, the dialog opens from the dismiss or failure callback, so it appears after the ad.
     */
    private void checkAndDisplayInterstitial(ArchiveItemsRecyclerViewHolder holder, int action) {
        SharedPreferences settings = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        AdHelper adHelper = new AdHelper(mContext);
        boolean premium = adHelper.isPremiumUser();

        if (!premium) {
            // If no show time was saved yet, the fallback value given here is passed to
            // secondsPassed instead.
            long interstitialAdLastSeen = settings.getLong("interstitial_ad_show_time", -123321);
            long secsPassed = adHelper.secondsPassed(interstitialAdLastSeen);

            // The test is strictly greater: with a frequency of 300, an ad is skipped at 300
            // seconds and shown at 301.
            if (secsPassed > adHelper.getInterstitialFrequency()) {
                InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();

                if (interstitialAd != null) {
                    // The callback is set on the shared ad instance at every tap, so it always
                    // acts for this tap's holder and action.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // Drops the used ad and starts loading the next one, then still opens
                            // the dialog so the tap is not lost.
                            adHelper.clearInterstitialAd();
                            adHelper.loadInterstitialAd();

                            redirectAfterAd(holder, action);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            // The show time is saved when the ad appears, so the wait before the
                            // next ad counts from that moment.
                            adHelper.saveInterstitialDisplayDate();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // The same cleanup as the failure path, so the next tap finds a
                            // freshly loaded ad.
                            adHelper.clearInterstitialAd();
                            adHelper.loadInterstitialAd();

                            redirectAfterAd(holder, action);
                        }
                    });
                    // Needs mContext to be an Activity; the dialog opens later, from the callbacks
                    // above.
                    interstitialAd.show((Activity) mContext);
                } else {
                    redirectAfterAd(holder, action);
                }
            } else {
                redirectAfterAd(holder, action);
            }
        } else {
            redirectAfterAd(holder, action);
        }
    }

    /* 0: weapon or armor detail, 1: detail for other items */
    private void redirectAfterAd(ArchiveItemsRecyclerViewHolder holder, int action) {
        // Any action other than 0 or 1 does nothing.
        switch (action) {
            case 0:
                setAfterInterstitial(holder);
                break;
            case 1:
                setAfterInterstitialForNonWeaponArmor(holder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void setAfterInterstitial(ArchiveItemsRecyclerViewHolder holder) {
        // Skips a holder that no longer maps to an item, since the list may change while an ad is
        // on screen.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if (mBannerVisibilityListener != null) {
                // Hides the banner before the dialog opens. The dialog's own listener
                // forwards later changes.
                mBannerVisibilityListener.onChangeVisibility(true);
            }

            Gson gson = new Gson();
            // The whole item is serialised to JSON, so the dialog can rebuild it from its
            // arguments bundle.
            String itemToPass = gson.toJson(mItemList.get(holder.getAdapterPosition()));

            Bundle bundle = new Bundle();
            bundle.putString("bundle_item_hash_value", itemToPass);

            /* Display item detail dialog */
            FragmentManager manager = ((AppCompatActivity) mContext).getSupportFragmentManager();
            ItemDetailDialog myDialogFragment = new ItemDetailDialog();
            myDialogFragment.setArguments(bundle);
            // Relays the dialog's later changes through whatever listener this adapter holds when
            // they happen.
            myDialogFragment.setBannerVisibilityListener(shouldHideBanner -> {
                if (mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            });
            myDialogFragment.show(manager, "Sample Fragment");
        }
    }

    /**
     * Same flow as setAfterInterstitial, but opens NonWeaponArmorDetailDialog, which is used for
     * items outside the seven weapon and armor buckets.
     */
    public void setAfterInterstitialForNonWeaponArmor(ArchiveItemsRecyclerViewHolder holder) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if (mBannerVisibilityListener != null) {
                mBannerVisibilityListener.onChangeVisibility(true);
            }

            Gson gson = new Gson();
            String itemToPass = gson.toJson(mItemList.get(holder.getAdapterPosition()));

            Bundle bundle = new Bundle();
            bundle.putString("bundle_item_hash_value", itemToPass);

            /* Display item detail dialog */
            FragmentManager manager = ((AppCompatActivity) mContext).getSupportFragmentManager();
            NonWeaponArmorDetailDialog myDialogFragment = new NonWeaponArmorDetailDialog();
            myDialogFragment.setArguments(bundle);
            myDialogFragment.setBannerVisibilityListener(shouldHideBanner -> {
                if (mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            });
            myDialogFragment.show(manager, "Sample Fragment");
        }
    }

}
