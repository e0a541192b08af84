/*
 * Holds the views of one statistics row: the icon, the bar, the count text, and the layout that
 * takes the tap. Each is found once when the row view is created.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ArchiveStatisticsRecyclerViewHolder extends RecyclerView.ViewHolder{

    public ImageView mItemIcon;
    /**
     * Tinted, scaled and filled on every bind.
     */
    public ProgressBar mProgressBar;
    public LinearLayout mSpecificElementLayout;
    public TextView mSaleFrequencyText;

    public ArchiveStatisticsRecyclerViewHolder(View itemView) {
        super(itemView);

        mItemIcon = itemView.findViewById(R.id.archive_statistics_adapter_item_icon);
        mProgressBar = itemView.findViewById(R.id.archive_statistics_adapter_progress_bar);
        // The whole row layout takes clicks, not just the icon.
        mSpecificElementLayout = itemView.findViewById(R.id.archive_statistics_adapter_main_layout);
        mSaleFrequencyText = itemView.findViewById(R.id.archive_statistics_adapter_sale_frequency_text);
    }

}
