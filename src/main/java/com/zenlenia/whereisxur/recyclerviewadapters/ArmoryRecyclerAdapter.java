/*
 * Shows each item of a caller-owned list as an icon tile. A tap may first show a full-screen ad,
 * depending on premium status and the time since the last ad, and then opens a detail dialog
 * through setAfterInterstitial. A long press hands the item to the wishlist listener, or raises a
 * warning for two excluded hashes. The context is cast to Activity and AppCompatActivity, so it
 * must be one.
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
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArmoryRecyclerAdapter extends RecyclerView.Adapter<ArmoryRecyclerViewHolder> {
    private final Context mContext;
    private final ArrayList<ItemSummaryInfo> mItemList;
    /**
     * All three listeners are optional; each use checks for null, so the adapter works before they
     * are set.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;
    private WishlistSelectionListener mWishlistSelectionListener;
    private WishlistWarningListener mWishlistWarningListener;

    public interface WishlistWarningListener {
        void onDisplayWarning(String errorMsg);
    }
    public interface WishlistSelectionListener {
        void onItemSelected(String iconUrl, Long itemHash, int itemClass);
    }

    public void setWishlistSelectionListener(WishlistSelectionListener listener) {
        mWishlistSelectionListener = listener;
    }
    public void setWishlistWarningListener(WishlistWarningListener listener) {
        mWishlistWarningListener = listener;
    }

    /**
     * The list is kept, not copied, so getItemCount and each bind see the caller's later edits,
     * which still need the usual notify calls.
     */
    public ArmoryRecyclerAdapter(ArrayList<ItemSummaryInfo> itemList, Context context) {
        this.mItemList = itemList;
        this.mContext = context;
    }

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    @Override
    public ArmoryRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_armory_layout, parent, false);
        return new ArmoryRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArmoryRecyclerViewHolder holder, int position) {
        // The stored icon path is relative and is appended to the host; a transparent image shows
        // while loading and a white one if loading fails.
        Picasso.with(mContext).load("https://www.bungie.net" + mItemList.get(position).getIconUrl()).placeholder(R.drawable.transparent_96x96)
                .error(R.drawable.blank_white_96x96).into(holder.mItemIcon);
        holder.mItemIcon.setBackgroundResource(R.drawable.white_border);
        holder.mItemIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ad is tried only for non-premium users and only when more seconds than the
                // configured frequency have passed since the stored show time; with no stored time
                // the fixed default is used. Every other path opens the dialog at once.
                SharedPreferences preferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                final AdHelper adHelper = new AdHelper(mContext);

                //Premium Check
                if (!adHelper.isPremiumUser()) {
                    //Interstitial Ad display frequency check
                    if (adHelper.secondsPassed(preferences.getLong("interstitial_ad_show_time", -123321L)) > adHelper.getInterstitialFrequency()) {
                        // The shared ad may not be loaded yet; then the tap skips the ad instead
                        // of waiting.
                        InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();
                        if (interstitialAd != null) {
                            // The dialog opens only once the ad is dismissed or fails to show, so
                            // it never sits under the ad; both paths drop the spent ad and start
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
                                    // The display time is saved when the ad appears, not when it
                                    // closes.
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
                            // This cast throws unless the adapter was built with an Activity
                            // context.
                            interstitialAd.show((Activity) mContext);
                        } else
                            setAfterInterstitial(holder);
                    } else {
                        setAfterInterstitial(holder);
                    }
                } else
                    setAfterInterstitial(holder);
            }
        });
        // Returning true consumes the long press, so the tap listener does not also fire.
        holder.mItemIcon.setOnLongClickListener(view -> {
            if (mWishlistSelectionListener != null) {
                // The current adapter position is read rather than the bound one, which can be
                // stale after the list changes.
                Long itemHash = mItemList.get(holder.getAdapterPosition()).getItemHash();
                // These two hashes are refused with a warning instead of being passed on.
                if (itemHash != 3856705927L && itemHash != 3654674561L)
                    mWishlistSelectionListener.onItemSelected(mItemList.get(holder.getAdapterPosition()).getIconUrl(), itemHash, mItemList.get(holder.getAdapterPosition()).getClassType());
                else if (mWishlistWarningListener != null)
                    mWishlistWarningListener.onDisplayWarning("This item is excluded from Guardian Wish List since it will be brought every week.");
            }
            return true;
        });
    }


    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Opens the detail dialog for the holder's current item, doing nothing when the holder is no
     * longer bound, which can happen while an ad was showing.
     */
    public void setAfterInterstitial(@NonNull ArmoryRecyclerViewHolder holder) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            // The banner listener gets true before the dialog opens; afterwards the dialog's own
            // visibility changes are passed through unchanged.
            if (mBannerVisibilityListener != null)
                mBannerVisibilityListener.onChangeVisibility(true);
            Gson gson = new Gson();
            // The item reaches the dialog as a Gson JSON string in its arguments, so its fields
            // must stay Gson-serializable.
            String json = gson.toJson(mItemList.get(holder.getAdapterPosition()));
            Bundle bundle = new Bundle();
            bundle.putString("bundle_item_hash_value", json);
            FragmentManager fragmentManager = ((AppCompatActivity) (mContext)).getSupportFragmentManager();
            ItemDetailDialog dialog = new ItemDetailDialog();
            dialog.setArguments(bundle);
            dialog.setBannerVisibilityListener(shouldHideBanner -> {
                if (mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            });
            dialog.show(fragmentManager, "Sample Fragment");
        }
    }
}
