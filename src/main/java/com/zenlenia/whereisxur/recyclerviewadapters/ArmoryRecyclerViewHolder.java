/*
 * Wraps one inflated tile and looks up its icon ImageView once, so the adapter can load the image
 * and attach click handlers without searching the view again.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ArmoryRecyclerViewHolder extends RecyclerView.ViewHolder {
    public ImageView mItemIcon;

    public ArmoryRecyclerViewHolder(View itemView) {
        super(itemView);

        mItemIcon = itemView.findViewById(R.id.armory_recycler_adapter_item_icon);
    }
}
