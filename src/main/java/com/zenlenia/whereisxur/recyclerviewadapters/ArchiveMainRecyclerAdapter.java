/*
 * Lists archive entries, each with an upper-cased date and a nested, non-scrolling grid of item
 * icons six columns wide. For each row it turns the entry's item hashes into ItemSummaryInfo
 * objects by looking them up in the defined map. It then builds a fresh
 * ArchiveItemsRecyclerAdapter for the grid and forwards that adapter's banner visibility changes
 * to this adapter's own listener.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.ArchiveInfo;
import com.zenlenia.whereisxur.datamodels.ItemSummaryInfo;
import com.zenlenia.whereisxur.mainscreens.XurStatusActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ArchiveMainRecyclerAdapter extends RecyclerView.Adapter<ArchiveMainRecyclerViewHolder> {

    private final ArrayList<ArchiveInfo> mArchiveList;
    /**
     * Maps each item hash to its item summary; it is replaced through updateArchiveDefinedMap and
     * read only when rows bind.
     */
    private HashMap<Long, ItemSummaryInfo> mArchiveDefinedMap;
    private final Context mContext;
    private XurStatusActivity.BannerVisibilityListener mBannerVisibilityListener;

    public void setBannerVisibilityListener(XurStatusActivity.BannerVisibilityListener listener) {
        mBannerVisibilityListener = listener;
    }

    public ArchiveMainRecyclerAdapter(ArrayList<ArchiveInfo> inputList, HashMap<Long, ItemSummaryInfo> definedMap, Context context) {
        mArchiveList = inputList;
        mArchiveDefinedMap = definedMap;
        mContext = context;
    }

    @NonNull
    @Override
    public ArchiveMainRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_adapter_archive_main_layout, parent, false);
        return new ArchiveMainRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArchiveMainRecyclerViewHolder holder, int i) {
        holder.mDateAsString.setText(mArchiveList.get(i).getDateAsString().toUpperCase());

        // A raw list whose elements are used directly as map keys, so they must be Long values to
        // match the map's keys.
        ArrayList itemHashes = mArchiveList.get(i).getItemList();
        ArrayList<ItemSummaryInfo> output = new ArrayList<>();

        for (int j = 0; j < itemHashes.size(); j++) {
            // A hash with no entry in the map adds null at that position.
            output.add(mArchiveDefinedMap.get(itemHashes.get(j)));
        }

        // Vertical scrolling is off, so the outer list does the scrolling; with 6 spans, 8 items
        // fill one row of 6 and one row of 2.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 6) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        holder.mArchiveItemsRecyclerView.setLayoutManager(layoutManager);
        // A new adapter is made on every bind, so a recycled row shows only this entry's items.
        ArchiveItemsRecyclerAdapter adapter = new ArchiveItemsRecyclerAdapter(output, mContext);
        // Reads mBannerVisibilityListener when the event fires, so a listener set later still
        // receives it.
        adapter.setBannerVisibilityListener(new XurStatusActivity.BannerVisibilityListener() {
            @Override
            public void onChangeVisibility(boolean shouldHideBanner) {
                if (mBannerVisibilityListener != null) {
                    mBannerVisibilityListener.onChangeVisibility(shouldHideBanner);
                }
            }
        });
        holder.mArchiveItemsRecyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return mArchiveList.size();
    }

    /**
     * Affects only rows bound afterwards; grids that are already bound keep their items until they
     * are bound again.
     */
    public void updateArchiveDefinedMap(HashMap<Long, ItemSummaryInfo> inputMap) {
        mArchiveDefinedMap = inputMap;
    }
}
