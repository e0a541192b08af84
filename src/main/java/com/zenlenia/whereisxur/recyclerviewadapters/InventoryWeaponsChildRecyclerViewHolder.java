/*
 * Holds the three views of one perk cell, found by id when the holder is built. The child adapter
 * sets the icon's image, border, foreground and tap listener, and switches the badge between
 * visible and gone.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class InventoryWeaponsChildRecyclerViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout mNodeLayout;
    public ImageView mNodeIcon;
    public ImageView mRecommendedIcon;

    public InventoryWeaponsChildRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        mNodeLayout = itemView.findViewById(R.id.inventory_weapons_child_node_layout);
        mNodeIcon = itemView.findViewById(R.id.inventory_weapons_child_node_icon);
        mRecommendedIcon = itemView.findViewById(R.id.inventory_weapons_child_node_recommended_icon);
    }
}
