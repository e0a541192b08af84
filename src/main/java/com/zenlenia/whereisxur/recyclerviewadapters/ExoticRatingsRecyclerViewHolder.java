/*
 * Holds the icon, progress bar, clickable row layout and average-rating text of one rating row,
 * found once by id, so the adapter can bind them through fields.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class ExoticRatingsRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ImageView mItemIcon;
    /**
     * Its scale, tint, maximum and progress are all set by the adapter on each bind.
     */
    public ProgressBar mProgressBar;
    public LinearLayout mSpecificElementLayout;
    public TextView mAverageRatingText;

    public ExoticRatingsRecyclerViewHolder(View itemView) {
        super(itemView);

        mItemIcon = itemView.findViewById(R.id.exotic_ratings_item_icon);
        mProgressBar = itemView.findViewById(R.id.exotic_ratings_progress_bar);
        mSpecificElementLayout = itemView.findViewById(R.id.exotic_ratings_main_layout);
        mAverageRatingText = itemView.findViewById(R.id.exotic_ratings_average_rating_text);

    }
}
