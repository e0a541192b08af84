/*
 * Shows rating records as rows, each with an item icon, a progress bar on a 0 to 50 scale and the
 * average rating as a colored number. Tapping a row whose icon is not the missing-icon path may
 * first show a full-screen interstitial ad, depending on premium status and the time since the
 * last ad. After that it calls setAfterInterstitial, which turns the row into an ItemSummaryInfo,
 * serializes it with Gson into a Bundle and opens an ItemDetailDialog. The optional banner
 * visibility listener is called when the dialog opens and receives the dialog's own visibility
 * changes.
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
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.datamodels.RatingInfo;
import com.zenlenia.whereisxur.datamodels.WishListRecyclerInfo;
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

public class ExoticRatingsRecyclerAdapter extends RecyclerView.Adapter<ExoticRatingsRecyclerViewHolder> {

    private final ArrayList<RatingInfo> mList;
    /**
     * Optional; both uses check it for null, so rows work without it.
     */
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;
    private Context mContext;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    public ExoticRatingsRecyclerAdapter(ArrayList<RatingInfo> list) {
        this.mList = list;
    }

    @Override
    public ExoticRatingsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_adapter_exotic_ratings_layout, parent, false);
        // Reused for assets, resources, preferences and ad code. It is also cast to Activity and
        // AppCompatActivity, so the list must be hosted in an AppCompatActivity.
        mContext = view.getContext();

        return new ExoticRatingsRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExoticRatingsRecyclerViewHolder holder, int position) {

        // Any exception while binding is printed and swallowed. The row then stays only partly set
        // up, for example without a click listener if the failure comes before it.
        try{

            Typeface boldTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");

            //Set Item Icon
            Picasso.with(mContext).load("https://www.bungie.net" + mList.get(position).getIconUrl()).placeholder(R.drawable.transparent_96x96).error(R.drawable.blank_white_96x96).into(holder.mItemIcon);
            holder.mItemIcon.setBackgroundResource(R.drawable.white_border);

            //Progress Bar Bit
            holder.mProgressBar.setScaleY(4f);
            // SRC_IN tints the progress drawable with the exotic color while keeping its shape.
            holder.mProgressBar.getProgressDrawable().setColorFilter(mContext.getResources().getColor(R.color.item_color_exotic), PorterDuff.Mode.SRC_IN);
            holder.mProgressBar.setMax(50);

            //Set progress to equal rating * 10, since progress bar uses whole numbers
            Integer intRating = (int) Math.round(mList.get(position).getAverageRating() * 10);
            // The rating is rounded to tenths once, and both the bar and the text use that value.
            // An average of 4.26 becomes 43, which draws the bar at 43 of 50 and prints "4.3".
            Double doubleRating = intRating / 10.0;
            // The animated setProgress overload exists only from API level 24 (N); older devices
            // set the value without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                holder.mProgressBar.setProgress(intRating, true);
            } else {
                holder.mProgressBar.setProgress(intRating);
            }

            holder.mAverageRatingText.setTypeface(boldTypeface);
            holder.mAverageRatingText.setText(doubleRating.toString());
            // The bands are below 1, 1 to under 2.5, 2.5 to under 4, 4 to under 4.5, and 4.5 to 5,
            // each with a higher quality color. The 4.3 from the example lands in
            // item_quality_96_99. A value outside 0 to 5 leaves the text color unchanged.
            if (doubleRating >= 0 && doubleRating < 1 ) {
                holder.mAverageRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_85));
            } else if (doubleRating >= 1 && doubleRating < 2.5 ) {
                holder.mAverageRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_86_90));
            } else if (doubleRating >= 2.5 && doubleRating < 4) {
                holder.mAverageRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_91_95));
            } else if (doubleRating >= 4 && doubleRating < 4.5 ) {
                holder.mAverageRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_96_99));
            } else if (doubleRating >= 4.5 && doubleRating <= 5 ) {
                holder.mAverageRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_100));
            }

            holder.mSpecificElementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps on rows whose icon is the missing-icon path do nothing.
                    if (!mList.get(holder.getAdapterPosition()).getIconUrl().equals("/img/misc/missing_icon.png")) {
                        final SharedPreferences sharedPreferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                        final AdHelper adHelper = new AdHelper(mContext);

                        // Premium users go straight to the dialog. For other users, getLong
                        // returns -123321 when no show time has been stored. An ad is shown only
                        // when more seconds have passed than the configured frequency.
                        if (!adHelper.isPremiumUser()) {

                            // retrieve timestamp of when we last showed interstitial
                            long interstitialLastShowTime = sharedPreferences.getLong("interstitial_ad_show_time", -123321);

                            //time since last interstitial
                            double secondsSinceLastInterstitial = adHelper.secondsPassed(interstitialLastShowTime);

                            //do we show or not
                            if (secondsSinceLastInterstitial > adHelper.getInterstitialFrequency()) {

                                // If the shared manager has no interstitial loaded, the tap goes
                                // straight to the dialog without an ad.
                                InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();

                                if (interstitialAd != null) {
                                    // The dialog opens only after the ad ends. On failure or
                                    // dismissal the used ad is cleared, the next one is requested
                                    // and setAfterInterstitial runs. The show time is saved only
                                    // when the ad actually appears, which restarts the frequency
                                    // wait.
                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            super.onAdFailedToShowFullScreenContent(adError);

                                            adHelper.clearInterstitialAd();
                                            adHelper.loadInterstitialAd();
                                            setAfterInterstitial(holder);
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
                                            setAfterInterstitial(holder);
                                        }
                                    });
                                    interstitialAd.show((Activity) mContext);
                                } else {
                                    setAfterInterstitial(holder);
                                }
                            } else {
                                setAfterInterstitial(holder);
                            }
                        } else {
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
        return mList.size();
    }

    /**
     * Opens the detail dialog for the holder's current item. The NO_POSITION check covers a row
     * that was removed or unbound while an ad was on screen; in that case nothing happens, not
     * even the banner call.
     */
    public void setAfterInterstitial(ExoticRatingsRecyclerViewHolder holder) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if (mBannerVisibilityListener != null) {
                // Passes true before the dialog opens; after that, the dialog reports its own
                // changes through the relay set below.
                mBannerVisibilityListener.onChangeVisibility(true);
            }

            // RatingInfo entries are read through the WishListRecyclerInfo type, whose getters
            // supply the fields copied into the summary.
            WishListRecyclerInfo item = mList.get(holder.getAdapterPosition());

            final String itemJson;
            //Creating object to store item info which will be passed to ItemDetailDialog
            final ItemSummaryInfo itemInfo = new ItemSummaryInfo(item.getItemName(), item.getBucketName(), item.getItemType(), item.getIconUrl(), item.getItemDescription(), item.getScreenshotUrl(), item.getTierTypeName(),"/img/misc/missing_icon.png", "/img/misc/missing_icon.png", item.getClassType(), item.getAmmoType(), 0, 0, item.getItemHash(), item.getDamageType(), item.getLoreHash(), null, false);
            // Fields the row has no data for are filled with the missing-icon path, zeros, null
            // and false before the object is turned into JSON.
            Gson gson = new Gson();
            itemJson = gson.toJson(itemInfo);

            //Bundle object to send the item info to ItemDetailDialog
            Bundle bundle = new Bundle();
            // The full JSON string of the item, not a bare hash, is stored under this key in the
            // dialog's arguments.
            bundle.putString("bundle_item_hash_value",itemJson);

            AppCompatActivity activity = (AppCompatActivity) mContext;
            FragmentManager fm = activity.getSupportFragmentManager();
            ItemDetailDialog itemDetailDialog = new ItemDetailDialog();
            itemDetailDialog.setArguments(bundle);
            itemDetailDialog.setBannerVisibilityListener(shouldHideBanner -> {
                if (mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            });
            itemDetailDialog.show(fm, "Sample Fragment");
        }
    }
}
