/*
 * Holds the date label and the nested item grid of one archive row, both found once when the row
 * view is created.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ArchiveMainRecyclerViewHolder extends RecyclerView.ViewHolder{

    public TextView mDateAsString;

    /**
     * Gets a new layout manager and a new adapter on every bind.
     */
    public RecyclerView mArchiveItemsRecyclerView;

    public ArchiveMainRecyclerViewHolder(View itemView) {
        super(itemView);

        mDateAsString = itemView.findViewById(R.id.archive_main_recyclerview_date_text);
        mArchiveItemsRecyclerView = itemView.findViewById(R.id.archive_main_recyclerview_items_recyclerview);
    }

}
