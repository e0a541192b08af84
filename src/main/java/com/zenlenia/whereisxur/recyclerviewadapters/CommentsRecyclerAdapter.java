/*
 * Binds comment records to rows that show a user name, an optional colored rating, a formatted
 * date and the message text. Each bind loads two fonts from assets, shortens long names and picks
 * the rating color from the rating value. It also formats the timestamp as a month, day and year
 * date.
 */
package com.zenlenia.whereisxur.recyclerviewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.datamodels.CommentInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentsRecyclerAdapter extends RecyclerView.Adapter<CommentsRecyclerViewHolder> {

    private ArrayList<CommentInfo> mCommentInfoList;
    private Context mContext;

    public CommentsRecyclerAdapter(ArrayList<CommentInfo> commentInfoList) {
        this.mCommentInfoList = commentInfoList;
    }

    @Override
    public CommentsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_adapter_comments_layout, parent, false);

        // Used for asset and color lookups in onBindViewHolder; a row is always created before any
        // bind, so this is set in time.
        mContext = view.getContext();

        return new CommentsRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentsRecyclerViewHolder holder, int position) {

        Typeface boldTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_bold.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/grotesk_regular.ttf");
        holder.mUserNameText.setTypeface(boldTypeface);
        holder.mUserRatingText.setTypeface(regularTypeface);
        holder.mDateText.setTypeface(regularTypeface);
        holder.mCommentMessageText.setTypeface(regularTypeface);

        final String userName;
        // Names longer than 16 characters are cut to their first 15 plus "..". A 17-character name
        // shows 15 characters and two dots, while a name of exactly 16 characters is shown whole.
        if(mCommentInfoList.get(position).getUserName().length() > 16) {
            userName = mCommentInfoList.get(position).getUserName().substring(0, 15) + "..";
        } else {
            userName = mCommentInfoList.get(position).getUserName();
        }
        holder.mUserNameText.setText(userName);

        final int userRating = mCommentInfoList.get(position).getUserRating();
        // Rating 0 hides both the rating text and its layout. Ratings 1 to 5 show both and pick a
        // color, from item_quality_85 for 1 up to item_quality_100 for 5. Any other value leaves
        // visibility and color as the layout or a previous bind left them.
        switch (userRating) {
            case 0: {
                holder.mUserRatingText.setVisibility(View.GONE);
                holder.mUserRatingLayout.setVisibility(View.GONE);
                break;
            }
            case 1: {
                holder.mUserRatingText.setVisibility(View.VISIBLE);
                holder.mUserRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_85));
                holder.mUserRatingLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                holder.mUserRatingText.setVisibility(View.VISIBLE);
                holder.mUserRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_86_90));
                holder.mUserRatingLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                holder.mUserRatingText.setVisibility(View.VISIBLE);
                holder.mUserRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_91_95));
                holder.mUserRatingLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                holder.mUserRatingText.setVisibility(View.VISIBLE);
                holder.mUserRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_96_99));
                holder.mUserRatingLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 5: {
                holder.mUserRatingText.setVisibility(View.VISIBLE);
                holder.mUserRatingText.setTextColor(ContextCompat.getColor(mContext, R.color.item_quality_100));
                holder.mUserRatingLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {}
        }
        // The number is written even when rating 0 has hidden the view.
        String ratingText = mCommentInfoList.get(position).getUserRating().toString();
        holder.mUserRatingText.setText(ratingText);

        // No locale or time zone is passed, so the device defaults apply. The Date constructor
        // reads the timestamp as milliseconds since the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        final Date date = new Date(mCommentInfoList.get(position).getTimeStamp());
        String recentTimeStampFormat = sdf.format(date);
        holder.mDateText.setText(recentTimeStampFormat);

        String commentMessage = mCommentInfoList.get(position).getMessage();
        holder.mCommentMessageText.setText(commentMessage);
    }

    @Override
    public int getItemCount() {
        return mCommentInfoList.size();
    }
}
