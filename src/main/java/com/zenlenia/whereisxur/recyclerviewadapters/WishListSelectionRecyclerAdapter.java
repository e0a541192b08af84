/*
 * Shows wish-list items as icon rows backed by the caller's ItemSummaryInfo list. A tap opens a
 * detail dialog, and unless the adapter is built for results, a long press removes the item. A tap
 * goes through checkAndDisplayInterstitial with a destination code (0 for weapon or armor buckets,
 * 1 otherwise). That method may show an interstitial first, then hands the code to redirectAfterAd
 * to open the matching dialog. The list is shared: getWishList returns the same object, and
 * addItemToWishList and long-press removal change it in place and notify the adapter.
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

public class WishListSelectionRecyclerAdapter extends RecyclerView.Adapter<WishListSelectionRecyclerViewHolder>{

    /**
     * Optional. It is called after each long-press removal, once the list and the adapter are
     * already updated.
     */
    private WishListItemRemovalListener mWishListItemRemovalListener;
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;
    /**
     * Cast to Activity to show ads and to AppCompatActivity to show dialogs, so it must be the
     * hosting AppCompatActivity.
     */
    private final Context mContext;
    private final ArrayList<ItemSummaryInfo> mList;
    /**
     * When true, rows get no long-press listener, so the list cannot be shortened from the rows.
     */
    private final boolean isWishListResults;

    public void setWishListItemRemovalListener(final WishListItemRemovalListener listener) {
        mWishListItemRemovalListener = listener;
    }

    public void setBannerVisibilityListener(final XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    public WishListSelectionRecyclerAdapter(final Context context, final boolean isResults, final ArrayList<ItemSummaryInfo> list) {
        mContext = context;
        // Stored by reference, so the caller sees every add and removal.
        mList = list;
        isWishListResults = isResults;
    }

    @NonNull
    @Override
    public WishListSelectionRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_wish_list_selection, parent, false);

        return new WishListSelectionRecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final WishListSelectionRecyclerViewHolder holder, int position) {
        setItemIcon(holder, position);
        // Listeners are set again on each bind. They read the holder's position when fired rather
        // than capturing position, which would be stale after a removal shifts later rows.
        setOnClickListener(holder);

        setOnLongClickListener(holder);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private void setItemIcon(final WishListSelectionRecyclerViewHolder holder, int position) {
        holder.mImageViewIcon.setBackgroundResource(R.drawable.white_border);
        // The border is set first and the icon loads over it. Relative icon paths get the site
        // root in front, with a transparent placeholder while loading and a blank white image on
        // error.
        Picasso.with(mContext)
                .load("https://www.bungie.net" + mList.get(position).getIconUrl())
                .placeholder(R.drawable.transparent_96x96)
                .error(R.drawable.blank_white_96x96)
                .into(holder.mImageViewIcon);
    }

    private void setOnClickListener(final WishListSelectionRecyclerViewHolder holder) {
        holder.mFrameLayoutMain.setOnClickListener(v -> {
            // For example, after the item at 0 is removed, the row bound at 2 now reports 1, so
            // the tap opens the right entry.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                String selectedItemBucket = mList.get(adapterPosition).getBucketName();

                // Code 0 later opens ItemDetailDialog and code 1 opens NonWeaponArmorDetailDialog.
                if(isWeapon(selectedItemBucket) || isArmor(selectedItemBucket)) {
                    checkAndDisplayInterstitial(holder, 0);
                } else {
                    checkAndDisplayInterstitial(holder, 1);
                }
            }
        });
    }

    /**
     * Exact, case-sensitive matches; a null bucket name throws.
     */
    private boolean isWeapon(final String bucketName) {
        return bucketName.equals("Kinetic Weapons") || bucketName.equals("Energy Weapons") || bucketName.equals("Power Weapons");
    }

    private boolean isArmor(final String bucketName) {
        return bucketName.equals("Helmet") || bucketName.equals("Gauntlets") || bucketName.equals("Chest Armor")
                || bucketName.equals("Leg Armor") || bucketName.equals("Class Armor");
    }

    /**
     * intentDestination is carried through the ad callbacks, so the same dialog opens whether that
     * happens at once or after the ad. A non-premium user sees an ad only when more seconds than
     * the frequency have passed since the last display and an ad is cached; otherwise the redirect
     * runs immediately.
     */
    private void checkAndDisplayInterstitial(final WishListSelectionRecyclerViewHolder holder, final int intentDestination) {
        // Check if Interstitial needs to be displayed
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        final AdHelper adHelper = new AdHelper(mContext);
        // The fixed default applies when no display time has been stored.
        long lastInterstitialDisplayTime = sharedPreferences.getLong("interstitial_ad_show_time", -123321);

        if (!adHelper.isPremiumUser()) {
            if (adHelper.secondsPassed(lastInterstitialDisplayTime) > adHelper.getInterstitialFrequency()) {
                final InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();

                if (interstitialAd != null) {
                    // On failure or dismissal, the used ad is cleared and a new one is loaded
                    // before redirecting. On show, the display time is saved, and the next
                    // interval check reads it.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            adHelper.clearInterstitialAd();

                            adHelper.loadInterstitialAd();
                            redirectAfterAd(holder, intentDestination);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            adHelper.saveInterstitialDisplayDate();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            adHelper.clearInterstitialAd();

                            adHelper.loadInterstitialAd();
                            redirectAfterAd(holder, intentDestination);
                        }
                    });

                    // The redirect does not happen here; it waits for the dismissal or failure
                    // callback.
                    interstitialAd.show((Activity)mContext);
                } else {
                    redirectAfterAd(holder, intentDestination);
                }
            } else {
                redirectAfterAd(holder, intentDestination);
            }
        } else {
            // Premium user detected, no delay needed
            redirectAfterAd(holder, intentDestination);
        }
    }

    /**
     * Any code other than 0 or 1 does nothing.
     */
    private void redirectAfterAd(final WishListSelectionRecyclerViewHolder holder, final int requestCode) {
        switch (requestCode) {
            case 0:
                setAfterInterstitial(holder);
                break;
            case 1:
                setAfterInterstitialForNonWeaponArmor(holder);
                break;
            default:
                // Do Nothing
                break;
        }
    }

    /**
     * Checks the position again because the row may have been removed while the ad was showing.
     * The list entry itself is serialized with Gson under the bundle key.
     */
    private void setAfterInterstitial(final WishListSelectionRecyclerViewHolder holder) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if(mBannerVisibilityListener != null) {
                // True is sent before the dialog opens. The dialog's later changes go to the same
                // listener, null-checked at call time.
                mBannerVisibilityListener.onChangeVisibility(true);
            }

            Gson gson = new Gson();
            String serializedListInfo = gson.toJson(mList.get(holder.getAdapterPosition()));

            Bundle bundle = new Bundle();
            bundle.putString("bundle_item_hash_value", serializedListInfo);

            FragmentManager fm = ((AppCompatActivity)mContext).getSupportFragmentManager();
            ItemDetailDialog fragmentDialog= new ItemDetailDialog();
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

    /**
     * Same steps as setAfterInterstitial but opens NonWeaponArmorDetailDialog.
     */
    private void setAfterInterstitialForNonWeaponArmor(final WishListSelectionRecyclerViewHolder holder) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if(mBannerVisibilityListener != null) {
                mBannerVisibilityListener.onChangeVisibility(true);
            }

            Gson gson = new Gson();
            String serializedListInfo = gson.toJson(mList.get(holder.getAdapterPosition()));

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

    private void setOnLongClickListener(final WishListSelectionRecyclerViewHolder holder) {
        if(!isWishListResults) {
            // The entry leaves the list before notifyItemRemoved, so the item count already
            // matches, and then the removal listener runs. Returning true consumes the long press,
            // so no click follows it.
            holder.mFrameLayoutMain.setOnLongClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    mList.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);

                    if(mWishListItemRemovalListener != null) {
                        mWishListItemRemovalListener.onWishListItemRemoved();
                    }
                }

                return true;
            });
        }
    }

    /**
     * Returns the live list, not a copy; changing it directly skips adapter notifications.
     */
    public ArrayList<ItemSummaryInfo> getWishList() {
        return mList;
    }

    public void addItemToWishList(final ItemSummaryInfo itemToAdd) {
        // Appends and notifies the last index. With 2 items, the new one becomes index 2 once size
        // is 3. Duplicates are not checked.
        mList.add(itemToAdd);
        notifyItemInserted(mList.size() - 1);
    }

    /**
     * Implemented by the host to react after a long-press removal.
     */
    public interface WishListItemRemovalListener {
        void onWishListItemRemoved();
    }
}
