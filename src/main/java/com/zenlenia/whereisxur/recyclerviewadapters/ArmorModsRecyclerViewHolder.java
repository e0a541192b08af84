/*
 * Finds the mod icon and watermark icon views once per inflated row, so the adapter can bind
 * images to them directly.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ArmorModsRecyclerViewHolder extends RecyclerView.ViewHolder{

    public ImageView mModIcon;
    public ImageView mWatermarkIcon;

    public ArmorModsRecyclerViewHolder(View itemView) {
        super(itemView);

        mModIcon = itemView.findViewById(R.id.armor_mods_recycler_view_mod_icon);
        mWatermarkIcon = itemView.findViewById(R.id.armor_mods_recycler_view_watermark_icon);

    }
}
