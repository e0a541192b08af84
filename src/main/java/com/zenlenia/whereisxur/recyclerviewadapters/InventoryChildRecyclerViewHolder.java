/*
 * Holds the five views of one inventory grid cell, looked up by id once when the holder is created
 * so InventoryChildRecyclerAdapter can rebind them without searching again.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class InventoryChildRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ImageView mItemIcon;
    public ImageView mItemOverlays;
    public RecyclerView mCostsRecyclerView;
    /**
     * Root of the cell: it carries the tap and long-press listeners and the white border for
     * non-png icons.
     */
    public FrameLayout mMainLayout;
    public TextView mItemQuantity;


    public InventoryChildRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        mItemIcon = itemView.findViewById(R.id.inv_child_item_icon);
        mItemOverlays = itemView.findViewById(R.id.inv_child_item_overlays);
        mCostsRecyclerView = itemView.findViewById(R.id.inv_child_costs_recyclerview);
        mMainLayout = itemView.findViewById(R.id.inv_child_main_layout);
        mItemQuantity = itemView.findViewById(R.id.inv_child_item_quantity);
    }
}
