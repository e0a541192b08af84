/*
 * Draws one cell per armor energy step and picks its look from a code in the input list: 0 gives
 * the inactive border, 1 gives the active border, and 2 gives a solid white background.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

import java.util.ArrayList;

public class ArmorEnergyRecyclerAdapter extends RecyclerView.Adapter<ArmorEnergyRecyclerViewHolder> {

    /**
     * Step codes in display order; the size of the list sets the number of cells.
     */
    private ArrayList<Integer> mEnergyStepList;
    private Context mContext;

    public ArmorEnergyRecyclerAdapter(ArrayList<Integer> inputList, Context context) {
        mEnergyStepList = inputList;
        mContext = context;
    }

    @NonNull
    @Override
    public ArmorEnergyRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_adapter_armor_energy_layout, parent, false);
        return new ArmorEnergyRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArmorEnergyRecyclerViewHolder holder, int i) {
        setEnergySteps(holder, i);
    }

    @Override
    public int getItemCount() {
        return mEnergyStepList.size();
    }

    /**
     * For example, [1, 1, 0] shows two active cells and then one inactive cell; codes other than
     * 0, 1 and 2 leave the background unchanged.
     */
    private void setEnergySteps(ArmorEnergyRecyclerViewHolder holder, int i) {
        switch (mEnergyStepList.get(i)){
            case 0:
                holder.mEnergyStepLayout.setBackgroundResource(R.drawable.energy_not_active_border);
                break;
            case 1:
                holder.mEnergyStepLayout.setBackgroundResource(R.drawable.energy_active_border);
                break;
            case 2:
                // Sets a colour instead of a drawable, so this cell shows no border.
                holder.mEnergyStepLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
                break;
        }
    }

}
