/*
 * Holds the nested RecyclerView of one perk column row, found by id so the parent adapter can give
 * it a layout manager and adapter on each bind.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class InventoryWeaponsParentViewHolder extends RecyclerView.ViewHolder {

    public RecyclerView mChildRecyclerView;

    public InventoryWeaponsParentViewHolder(@NonNull View itemView) {
        super(itemView);
        mChildRecyclerView = itemView.findViewById(R.id.inventory_weapons_parent_recycler_view);
    }
}
