/*
 * Lays out a weapon's perks as columns. Each outer row holds a nested RecyclerView whose adapter
 * shows one inner list. The detail views and bucket name it gets are passed unchanged to every
 * child adapter, so all columns write into one shared detail panel. A new layout manager and a new
 * child adapter are built on every bind, so a recycled row never keeps the adapter of the column
 * it showed before.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.NodeCompleteDefinition;

import java.util.List;

public class InventoryWeaponsParentRecyclerAdapter extends RecyclerView.Adapter<InventoryWeaponsParentViewHolder>{

    /**
     * The outer index is the row position, and each inner list becomes one child adapter's data.
     * An empty inner list gives an empty nested list.
     */
    private final List<List<NodeCompleteDefinition>> mPerksList;
    private final TextView mNodeText;
    private final TextView mNodeName;
    private final LinearLayout mNodeLayout;
    private final LinearLayout mRecommendedNodeLayout;
    private final String mBucketName;

    /**
     * Set in onCreateViewHolder, which runs before any bind, so the layout manager built in
     * onBindViewHolder has a context.
     */
    private Context mContext;

    public InventoryWeaponsParentRecyclerAdapter(List<List<NodeCompleteDefinition>> perksList,
                                                 TextView nodeText,
                                                 TextView nodeName,
                                                 LinearLayout nodeLayout,
                                                 LinearLayout recommendedNodeLayout,
                                                 String bucketName){
        this.mPerksList = perksList;
        this.mNodeText = nodeText;
        this.mNodeName = nodeName;
        this.mNodeLayout = nodeLayout;
        this.mRecommendedNodeLayout = recommendedNodeLayout;
        this.mBucketName = bucketName;
    }

    @NonNull
    @Override
    public InventoryWeaponsParentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adapter_inventory_weapons_parent_layout, parent,false);
        mContext = view.getContext();
        return new InventoryWeaponsParentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InventoryWeaponsParentViewHolder holder, int position) {

        // A span count of 1 gives a single vertical column. Turning off vertical scrolling means
        // the nested list never takes vertical scrolls for itself.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // A layout manager can belong to only one RecyclerView, which is why a fresh one is made
        // for each bind and not shared between rows.
        holder.mChildRecyclerView.setLayoutManager(layoutManager);

        // The child gets only the inner list for this position, plus the same shared panel views
        // and bucket name as every other column.
        InventoryWeaponsChildRecyclerAdapter adapter = new InventoryWeaponsChildRecyclerAdapter(
                mPerksList.get(position),
                mNodeText,
                mNodeName,
                mNodeLayout,
                mRecommendedNodeLayout,
                mBucketName
        );

        holder.mChildRecyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        // One row per inner list. An empty outer list shows nothing.
        return mPerksList.size();
    }
}
