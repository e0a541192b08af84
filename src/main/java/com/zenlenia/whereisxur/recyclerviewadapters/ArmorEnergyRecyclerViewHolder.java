/*
 * Holds the layout of one energy step cell, found once when the cell view is created; its
 * background shows that step's state.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ArmorEnergyRecyclerViewHolder extends RecyclerView.ViewHolder{

    public LinearLayout mEnergyStepLayout;

    public ArmorEnergyRecyclerViewHolder(View itemView) {
        super(itemView);

        mEnergyStepLayout = itemView.findViewById(R.id.armor_energy_recycler_view_energy_step_layout);
    }
}
