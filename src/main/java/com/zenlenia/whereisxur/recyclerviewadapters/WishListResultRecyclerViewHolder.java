/*
 * Holds the four views of one wish-list result row. They are looked up by id once, when the holder
 * is created, so each bind reuses them. The adapter reads these public fields directly and puts
 * the row's tap listener on mSpecificElementLayout.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class WishListResultRecyclerViewHolder extends RecyclerView.ViewHolder {

    public ImageView mItemIcon;
    public LinearLayout mSpecificElementLayout;
    public ProgressBar mProgressBar;
    public TextView mPercentageText;

    public WishListResultRecyclerViewHolder(View itemView) {
        super(itemView);

        mItemIcon = itemView.findViewById(R.id.wishlist_result_item_icon);
        mProgressBar = itemView.findViewById(R.id.wishlist_result_progress_bar);
        mSpecificElementLayout = itemView.findViewById(R.id.wishlist_result_main_layout);
        mPercentageText = itemView.findViewById(R.id.wishlist_result_progress_text);
    }
}
