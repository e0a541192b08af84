/*
 * Lists items with how many times each was sold, shown as a bar and a number measured against the
 * total sale count. A tap on a row follows the same interstitial check as the archive item grid,
 * unless the item has the missing-icon path. Users who are not premium and are past the ad
 * interval see a loaded ad first. setAfterInterstitial then opens ItemDetailDialog with the item
 * as JSON once the ad closes or fails, or at once when no ad is shown. No banner listener is
 * involved here.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ArchiveStatisticsInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.dialogfragments.ItemDetailDialog;
import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArchiveStatisticsRecyclerAdapter extends RecyclerView.Adapter<ArchiveStatisticsRecyclerViewHolder> {

    private final ArrayList<ArchiveStatisticsInfo> mStatisticsList;
    /**
     * Total sale count, used as the maximum of every bar, so each bar shows one item's share: 12
     * of 48 fills a quarter.
     */
    private final Integer mTotalSaleNo;
    private final Context mContext;

    public ArchiveStatisticsRecyclerAdapter(ArrayList<ArchiveStatisticsInfo> inputList, Context context, Integer totalSales) {
        mStatisticsList = inputList;
        mContext = context;
        mTotalSaleNo = totalSales;
    }

    @NonNull
    @Override
    public ArchiveStatisticsRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_adapter_archive_statistics_layout, parent, false);
        return new ArchiveStatisticsRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArchiveStatisticsRecyclerViewHolder holder, int i) {
        // Bold font for the count text, created from the assets folder on each bind;
        // createFromAsset throws if the file is absent.
        Typeface tfBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");

        Picasso.with(mContext).load("https://www.bungie.net" + mStatisticsList.get(i).getItemSummaryInfo().getIconUrl())
                .placeholder(R.drawable.transparent_96x96)
                .error(R.drawable.blank_white_96x96).into(holder.mItemIcon);

        holder.mItemIcon.setBackgroundResource(R.drawable.white_border);

        // Stretches the bar four times vertically to thicken it, then tints its drawable in the
        // exotic colour.
        holder.mProgressBar.setScaleY(4f);
        Drawable pgDrawable = holder.mProgressBar.getProgressDrawable();
        // SRC_IN keeps the drawable's shape and replaces its colour.
        pgDrawable.setColorFilter(mContext.getResources().getColor(R.color.item_color_exotic), PorterDuff.Mode.SRC_IN);

        // The maximum is set before the progress so the value is not clamped against an older
        // maximum.
        holder.mProgressBar.setMax(mTotalSaleNo);
        Integer saleFrequency = mStatisticsList.get(i).getSaleFrequency();

        // The animated setProgress overload exists only from API 24 (N); older devices set the
        // value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            holder.mProgressBar.setProgress(saleFrequency, true);
        } else {
            holder.mProgressBar.setProgress(saleFrequency);
        }

        holder.mSaleFrequencyText.setTypeface(tfBold);

        // Counts of three or more digits, such as 100, switch to 15sp text so they fit. Shorter
        // counts keep the layout's 20sp.
        if (saleFrequency.toString().length() >= 3) {
            holder.mSaleFrequencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        } else {
            holder.mSaleFrequencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }
        holder.mSaleFrequencyText.setText(saleFrequency.toString());

        holder.mSpecificElementLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Uses the position at tap time, since rows can move after binding.
                ItemSummaryInfo currentSelectedItem = mStatisticsList.get(holder.getAdapterPosition()).getItemSummaryInfo();

                // A tap on an item with this icon path does nothing: no ad and no dialog.
                if (!currentSelectedItem.getIconUrl().equals("/img/misc/missing_icon.png")) {
                    SharedPreferences settings = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

                    AdHelper adHelper = new AdHelper(mContext);
                    boolean premium = adHelper.isPremiumUser();

                    if (!premium) {
                        // Same preferences file and key as the item grid, so both screens share
                        // one ad interval.
                        long interstitialAdLastSeen = settings.getLong("interstitial_ad_show_time", -123321);
                        long secsPassed = adHelper.secondsPassed(interstitialAdLastSeen);

                        // Strictly greater than the interval, as in the item grid.
                        if (secsPassed > adHelper.getInterstitialFrequency()) {
                            InterstitialAd interstitialAd = AdManager.getInstance().getInterstitialAd();

                            if (interstitialAd != null) {
                                // The dialog opens from the dismiss or failure callback, so it
                                // appears only after the ad is gone.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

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
                                        // Saves the show time as the ad appears.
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
                                // Needs mContext to be an Activity.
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
    }

    @Override
    public int getItemCount() {
        return mStatisticsList.size();
    }

    public void setAfterInterstitial(ArchiveStatisticsRecyclerViewHolder holder) {
        // Skips a holder that no longer maps to an item.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION){
            ItemSummaryInfo currentSelectedItem = mStatisticsList.get(holder.getAdapterPosition()).getItemSummaryInfo();

            Gson gson = new Gson();
            // The dialog rebuilds the item from this JSON in its arguments.
            String itemToPass = gson.toJson(currentSelectedItem);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_item_hash_value", itemToPass);

            FragmentManager manager = ((AppCompatActivity) mContext).getSupportFragmentManager();
            ItemDetailDialog myDialogFragment = new ItemDetailDialog();
            myDialogFragment.setArguments(bundle);
            myDialogFragment.show(manager, "Sample Fragment");
        }
    }
}
