/*
 * Holds the single icon view of a perk tree row, found by id once so the adapter can set its
 * image, background and tap listener.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class PerkTreeRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ImageView mTalentTreeIcon;

    public PerkTreeRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        mTalentTreeIcon = itemView.findViewById(R.id.talent_tree_icon);
    }
}
