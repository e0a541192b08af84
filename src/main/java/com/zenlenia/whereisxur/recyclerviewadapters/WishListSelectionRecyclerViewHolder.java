/*
 * Holds the clickable frame and the icon view of one wish-list row, looked up by id once per
 * holder. The selection adapter puts click and long-click listeners on the frame and loads the
 * icon into the image view.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class WishListSelectionRecyclerViewHolder extends RecyclerView.ViewHolder{

    public FrameLayout mFrameLayoutMain;
    public ImageView mImageViewIcon;

    public WishListSelectionRecyclerViewHolder(View itemView) {
        super(itemView);

        mFrameLayoutMain = itemView.findViewById(R.id.frame_layout_wish_list_item);
        mImageViewIcon = itemView.findViewById(R.id.image_view_wish_list_item);
    }
}
