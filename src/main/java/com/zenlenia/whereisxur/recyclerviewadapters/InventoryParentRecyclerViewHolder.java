/*
 * Holds the views of one parent section row, a title text view and a nested RecyclerView, both
 * found by id once when the holder is built.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class InventoryParentRecyclerViewHolder extends RecyclerView.ViewHolder {

    public TextView mCategoryName;
    public RecyclerView mCategoryItems;

    /**
     * Both lookups run against this row's own view, so the fields point at this row's title and
     * its nested list.
     */
    public InventoryParentRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        mCategoryName = itemView.findViewById(R.id.inv_parent_section_name);
        mCategoryItems = itemView.findViewById(R.id.inv_parent_child_recyclerview);

    }
}
