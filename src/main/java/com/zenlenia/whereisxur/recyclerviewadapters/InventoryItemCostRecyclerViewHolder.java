/*
 * Holds the icon and amount views of one cost row, found by id once so
 * InventoryItemCostRecyclerAdapter can rebind them when the row is recycled.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class InventoryItemCostRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ImageView mCostIcon;
    public TextView mCostQuantityText;

    public InventoryItemCostRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        mCostIcon = itemView.findViewById(R.id.inv_costs_icon);
        mCostQuantityText = itemView.findViewById(R.id.inv_costs_quantity);
    }
}
