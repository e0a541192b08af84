/*
 * Holds the views of one comment row, found by id once when the row is inflated, so the adapter
 * can set name, rating, date and message directly.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;

public class CommentsRecyclerViewHolder extends RecyclerView.ViewHolder {

    public TextView mUserNameText;
    public TextView mUserRatingText;
    public TextView mDateText;
    public TextView mCommentMessageText;
    /**
     * Container around the rating text; the adapter hides or shows it together with
     * mUserRatingText.
     */
    public LinearLayout mUserRatingLayout;

    public CommentsRecyclerViewHolder(View itemView) {
        super(itemView);

        mUserNameText = itemView.findViewById(R.id.recycler_adapter_comment_username);
        mDateText = itemView.findViewById(R.id.recycler_adapter_comment_date);
        mUserRatingText = itemView.findViewById(R.id.recycler_adapter_comment_user_rating);
        mCommentMessageText = itemView.findViewById(R.id.recycler_adapter_comment_message);
        mUserRatingLayout = itemView.findViewById(R.id.recycler_adapter_comment_user_rating_layout);
    }

}
