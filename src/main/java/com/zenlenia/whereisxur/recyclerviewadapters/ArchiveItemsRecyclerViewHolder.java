/*
 * Holds the single icon view of one archive item cell, found once when the cell view is created.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ArchiveItemsRecyclerViewHolder extends RecyclerView.ViewHolder{

    public ImageView mItemIcon;

    public ArchiveItemsRecyclerViewHolder(View itemView) {
        super(itemView);

        mItemIcon = itemView.findViewById(R.id.armory_recycler_adapter_item_icon);
    }

}
